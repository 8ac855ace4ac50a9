/*
 * Task kinds, with index() giving each a fixed int code from 0 to 5.
 */
package com.cyvolio.thunder;

enum ETM_TASK_TYPE {
	ETT_URL,
	ETT_BT,
	ETT_TCID,
	ETT_KANKAN,
	ETT_EMULE,
	ETT_FILE; 
	
	/**
	 * Each code equals the constant's declaration position; passing null throws
	 * NullPointerException at the switch.
	 */
	public static int index(ETM_TASK_TYPE type)
	{
		int result = -1;
		switch(type)
		{
			case ETT_URL:		
			{
				result = 0;
				break;
			}
			case ETT_BT:		
			{
				result = 1;
				break;
			}
			case ETT_TCID:		
			{
				result = 2;
				break;
			}
			case ETT_KANKAN:			
			{
				result = 3;
				break;
			}
			case ETT_EMULE:			
			{
				result = 4;
				break;
			}
			case ETT_FILE:		
			{
				result = 5;
				break;
			}
			default:
			{
				result = -1;
				break;
			}
		}
		return result;
	}
	
};

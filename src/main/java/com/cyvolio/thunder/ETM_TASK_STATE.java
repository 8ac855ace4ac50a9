/*
 * Download task states; index() gives each one the fixed int code that task records store in their
 * state field.
 */
package com.cyvolio.thunder;

enum ETM_TASK_STATE
{
	ETS_TASK_WAITING,
	ETS_TASK_RUNNING,
	ETS_TASK_PAUSED,
	ETS_TASK_SUCCESS,
	ETS_TASK_FAILED,
	ETS_TASK_DELETED;
	
	/**
	 * Codes 0 to 5 follow declaration order, so every constant maps to its ordinal; -1 is never
	 * returned for a real constant, and a null argument throws at the switch.
	 */
	public static int index(ETM_TASK_STATE type)
	{
		int result = -1;
		switch(type)
		{
			case ETS_TASK_WAITING:		// 等待被下载
			{
				result = 0;
				break;
			}
			case ETS_TASK_RUNNING:		// 正在下载
			{
				result = 1;
				break;
			}
			case ETS_TASK_PAUSED:			// 暂停
			{
				result = 2;
				break;
			}
			case ETS_TASK_SUCCESS:		// 下载成功
			{
				result = 3;
				break;
			}
			case ETS_TASK_FAILED:			// 下载失败
			{
				result = 4;
				break;
			}
			case ETS_TASK_DELETED:		// 下载已删除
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
}

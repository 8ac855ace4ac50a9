/*
 * Categories for the task list.
 */
package com.cyvolio.thunder;

enum CLASS_TYPE{
	UI_CURRENT_CLASS,
	UI_VIDEO_CLASS,
	UI_MUSIC_CLASS,
	UI_BOOK_CLASS,
	UI_SOFWARE_CLASS,
	UI_OTHER_CLASS,
	UI_BT_CLASS,
	UI_EMULE_CLASS,
	UI_ALL_CLASS;
	/**
	 * Gives each constant its declaration position, 0 to 8, the same as ordinal(); a null type
	 * throws NullPointerException at the switch.
	 */
	static public int index(CLASS_TYPE type){
		switch(type){
		case UI_CURRENT_CLASS:
			return 0;
		case UI_VIDEO_CLASS:
			return 1;
		case UI_MUSIC_CLASS:
			return 2;
		case UI_BOOK_CLASS:
			return 3;
		case UI_SOFWARE_CLASS:
			return 4;
		case UI_OTHER_CLASS:
			return 5;
		case UI_BT_CLASS:
			return 6;
		case UI_EMULE_CLASS:
			return 7;
		case UI_ALL_CLASS:
			return 8;
		default:
			return -1;
	      }
	}
}

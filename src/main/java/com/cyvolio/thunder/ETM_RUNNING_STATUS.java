/*
 * Running-task snapshot: state, type, speeds, byte counts and pipe counts.
 */
package com.cyvolio.thunder;

class ETM_RUNNING_STATUS
{
	int _state;
	int _type;

	int _dl_speed;
	int _ul_speed;

	long _downloaded_data_size;
	long _file_size;

	int  _connecting_pipe_num;
	int  _downloading_pipe_num;
};

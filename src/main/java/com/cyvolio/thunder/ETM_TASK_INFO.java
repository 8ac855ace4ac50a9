/*
 * Task record: id, type, state, failure details, name, path, sizes, flags and times.
 */
package com.cyvolio.thunder;

class ETM_TASK_INFO
{
	int _task_id;
	int _type;
		
	/**
	 * Holds an int that the list compares against ETM_TASK_STATE.index results.
	 */
	int _state;     // 任务状态

	int _failed_code;//失败错误代码
	boolean _is_no_disk;//是否磁盘导致任务失败
		
	String _file_name;
	String _file_path;
	long _file_size;
	long _downloaded_data_size;
		
	boolean _is_deleted;    // 任务是否删除

	boolean _check_data;	// 任务是否重新校验数据

	int  _bt_total_file_num;    // BT任务中的文件个数
	int _start_time;
	int _finished_time;
		
};

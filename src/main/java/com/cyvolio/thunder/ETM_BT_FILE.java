/*
 * Plain data holder for one file's index, status, flags, byte counts and failure code.
 */
package com.cyvolio.thunder;

class ETM_BT_FILE {
	int _file_index;
	int _status;
	int _need_download;
	long _downloaded_data_size;
	long _file_size;
	int _failed_code;
};

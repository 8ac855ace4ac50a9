/*
 * Data holder for one file's index, offset, size, name, path and their lengths.
 */
package com.cyvolio.thunder;

class ETM_TORRENT_FILE_INFO {
	int _file_index;
	long _file_offset;
	long _file_size;
	String _file_name;
	int _file_name_len;
	String _file_path;
	int _file_path_len;
}

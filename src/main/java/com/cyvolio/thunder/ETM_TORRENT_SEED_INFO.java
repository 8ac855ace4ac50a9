/*
 * Seed data holder for total size, hash, file count, encoding, title and an untyped file-info
 * array.
 */
package com.cyvolio.thunder;

class ETM_TORRENT_SEED_INFO {
	long _file_total_size;
	String _info_hash;
	int _file_num;
	int _encoding;
	String _title_name;
	int _title_name_len;
	Object[] file_info_array_ptr;
}

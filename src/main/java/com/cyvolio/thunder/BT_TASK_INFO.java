/*
 * Mutable holder of everything createbttask needs: the seed info, the chosen seed file indexes
 * with their count, the total selected size, the paths, and flags that choose a normal index array
 * or an offline _tasklist.
 */
package com.cyvolio.thunder;

import java.util.ArrayList;

class  BT_TASK_INFO
{
	/**
	 * Readers cast this to ETM_TORRENT_SEED_INFO.
	 */
	Object	_etm_torrent_seed_info	;// 种子信息
	int                 _file_num                  ; //下载的文件个数
	int                 _download_file_index_array[] ;//下载的文件索引
	long                _select_file_size	    ;// 选择文件总大小
	String              _download_path             ;//存储路径
	String              _seed_path                 ;//种子路径
	//针对批量创建和下载时使用记录所有文件原始序列号
	int   _offline_task                           ;
	int   _normal_task                            ;
	ArrayList<Integer>  _tasklist                 ;
}

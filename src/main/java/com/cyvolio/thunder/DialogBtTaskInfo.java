/*
 * Lets the user choose which files of a torrent seed to download before a BT task is created. The
 * seed path comes in the intent, the engine parses it, and each non-padding file becomes a
 * checkbox row. mArrayIsTaskChecked holds one flag per row, and bt_task_info._select_file_size
 * keeps the running total of checked sizes shown in the size label. OK turns the checked rows into
 * seed indexes in bt_task_info, has the engine create the task and returns its array under "RET"
 * with result code 1. If the seed cannot be parsed, the dialog returns at once with a fixed
 * two-element array.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DialogBtTaskInfo extends Activity {
	private TextView mTxtSeedTitle;
	private TextView mTxtPath;
	private TextView mTxtFileSize;
	private TextView mTxtStorage;
	private ListView mListTask;
	private Button mBtnOK;
	private Button mBtnCancel;

	/**
	 * Runs in step with listItem: entry n is the check state of row n. Both are appended in the
	 * same addItem call, so they stay the same length.
	 */
	Vector<Boolean> mArrayIsTaskChecked = new Vector<Boolean>();

	ETM_TORRENT_SEED_INFO etm_torrent_seed_info;
	ArrayList<HashMap<String, String>> listItem;
	SimpleAdapter listItemAdapter;

	private BT_TASK_INFO bt_task_info;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		ThunderLog.i("Thunder", "onCreate");
		super.onCreate(savedInstanceState);
		setTheme(R.style.FullHeightDialog);
		setContentView(R.layout.bttaskinfo);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		mTxtSeedTitle = (TextView) this.findViewById(R.id.txtSeedTitle);
		mTxtPath = (TextView) this.findViewById(R.id.txtPath);
		mTxtPath.setText("存储路径：" + Thunder.get_downloadengine().getdownloadpath());
		mTxtFileSize = (TextView) this.findViewById(R.id.txtFileSize);		
		mTxtStorage = (TextView) this.findViewById(R.id.txtStorage);

		// Used space is the total external storage minus the available space.
		long TotalSize = new comStorage().getTotalExternalMemorySize();
		long AvailableSize = new comStorage().getAvailableExternalMemorySize();
		mTxtStorage.setText("存储详情：已用" + Thunder.get_downloadengine().formatFileSize(TotalSize - AvailableSize) + " 剩余" + Thunder.get_downloadengine().formatFileSize(AvailableSize));

		mListTask = (ListView) this.findViewById(R.id.listtask);

		mBtnOK = (Button) this.findViewById(R.id.btnok);
		mBtnOK.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				CreateBtTask();
				DialogBtTaskInfo.this.finish();
			}
		});

		mBtnCancel = (Button) this.findViewById(R.id.btncancel);
		mBtnCancel.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				DialogBtTaskInfo.this.finish();
			}
		});

		// The caller must supply the seed file path as the "SEEDPATH" extra.
		String seedpath = bundle.getString("SEEDPATH");
		etm_torrent_seed_info = (ETM_TORRENT_SEED_INFO) Thunder
				.get_downloadengine().getbtseedinfo(seedpath, Thunder.get_downloadengine().getdownloadpath());
		// Every row and size below reads file_info_array_ptr, so nothing can go on without parsed
		// seed info. The result reuses the incoming intent.
		if (etm_torrent_seed_info == null){
			Bundle b = new Bundle();
			int ret[] = {15371,-1};
			b.putIntArray("RET", ret);					
			intent.putExtras(b);	
			setResult(1, intent);
			DialogBtTaskInfo.this.finish();
			return;
		}

		mTxtSeedTitle.setText("种子标题：" + etm_torrent_seed_info._title_name);
		mListTask = (ListView) this.findViewById(R.id.listtask);
		listItem = new ArrayList<HashMap<String, String>>();
		listItemAdapter = new SimpleAdapter(this, listItem,
				R.layout.bttaskitem, new String[] { "taskindex", "tasksize" },
				new int[] { R.id.cbtasknameitem, R.id.txtFileSize });
		// 勾选框显示序号和文件名，勾选时更新所选文件大小
		listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
			public boolean setViewValue(View view, Object data, String textRepresentation) {
				// 判断是否为我们要处理的对象
				if (view.getId() == R.id.cbtasknameitem) {
					// The row and its seed file are found by the seed index the row holds, since
					// files in different folders may share a name.
					final int index = getListSelectedIndex(data.toString());
					final String str = getListSelectedTaskName(index);
					final CheckBox cb = (CheckBox) view;					
					// Binding runs each time a row is shown, so the state comes from
					// mArrayIsTaskChecked and not from the reused CheckBox.
					cb.setChecked(mArrayIsTaskChecked.get(index));
					// Rows are numbered from 1 by row position. For example, seed files 0
					// (padding), 1 and 2 give rows "1  name1" and "2  name2", and row 2 holds
					// taskindex "2".
					cb.setText(String.format("%d  ", index+1) + str);
					cb.setOnClickListener(new View.OnClickListener(){
					   @Override
					   public void onClick(View v) {					
					   CheckBox cb = (CheckBox) v;					   
					   mArrayIsTaskChecked.set(index, cb.isChecked());
		               // The seed index is kept in the row because row positions skip padding files.
		               int file_info_array_index = Integer.parseInt(data.toString());
		               // The total goes up or down by the file's exact byte size, so checking and
		               // then unchecking the same file restores its earlier value.
		               if (cb.isChecked() == true) {   			    
				    	bt_task_info._select_file_size += ((ETM_TORRENT_FILE_INFO) etm_torrent_seed_info.file_info_array_ptr[file_info_array_index])._file_size;
		               } else {
				    	bt_task_info._select_file_size -= ((ETM_TORRENT_FILE_INFO) etm_torrent_seed_info.file_info_array_ptr[file_info_array_index])._file_size;
		               }
		               mTxtFileSize.setText("文件大小：" + Thunder.get_downloadengine().formatFileSize(bt_task_info._select_file_size));   
					 }
					});
				} else if (view.getId() == R.id.txtFileSize) {
					TextView tv = (TextView) view;
					tv.setText(data.toString());
				}
				// Returning true tells SimpleAdapter that both views are already set, so it does
				// no binding of its own.
				return true;
			}
		});

		// 设置控件的Divider样式
		mListTask.setDivider(new ColorDrawable(Color.rgb(58, 134, 212)));
		mListTask.setDividerHeight(1);
		mListTask.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListTask.setCacheColorHint(Color.TRANSPARENT);

		mListTask.setAdapter(listItemAdapter);       

		// 添加任务
		bt_task_info       = new BT_TASK_INFO();
		bt_task_info._seed_path = seedpath;
		bt_task_info._download_path = Thunder.get_downloadengine().getdownloadpath();//默认存储路径
		bt_task_info._etm_torrent_seed_info = etm_torrent_seed_info;

		// This dialog builds a normal task; with _offline_task at 0, CreateBtTask skips the
		// _tasklist branch and calls createbttask.
		bt_task_info._normal_task = 1;
		bt_task_info._offline_task = 0;
		
		for (int i = 0; i < etm_torrent_seed_info._file_num; i++) {
			ETM_TORRENT_FILE_INFO file_info = (ETM_TORRENT_FILE_INFO) etm_torrent_seed_info.file_info_array_ptr[i];
			String strFileName = file_info._file_name;
			
			// Files over 5 KiB (5120 bytes) and up to 2 GiB start checked. A 4096-byte file or a 3
			// GiB file starts unchecked, and a 1 MiB file starts checked. The 2L keeps the product
			// in long, since 2*1024*1024*1024 in int overflows to a negative value.
			if (file_info._file_size > 5*1024 && file_info._file_size <= 2L*1024*1024*1024){
			   addItem(strFileName, Thunder.get_downloadengine().formatFileSize(file_info._file_size),true, i);
			}else
			   addItem(strFileName,	Thunder.get_downloadengine().formatFileSize(file_info._file_size), false, i);
   			
		}
		mTxtFileSize.setText("文件大小：" + Thunder.get_downloadengine().formatFileSize(bt_task_info._select_file_size));	
	}

	/**
	 * i is the seed index. It is stored as the string "taskindex" so a row can later be mapped
	 * back to file_info_array_ptr.
	 */
	private void addItem(String taskitemtitle, String taskitemsize,final boolean checked,int i) {
		// 排除额外构造的padding file
		if (taskitemtitle.indexOf("_____padding_file_") != -1)
			return;

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("taskname", taskitemtitle);
		map.put("tasksize", taskitemsize);
		map.put("taskindex", String.valueOf(i));
		listItem.add(map);

		mArrayIsTaskChecked.add(checked);
		//计算总文件大小
		if (checked == true){
			bt_task_info._select_file_size += ((ETM_TORRENT_FILE_INFO)etm_torrent_seed_info.file_info_array_ptr[i])._file_size;
		}
		listItemAdapter.notifyDataSetChanged();
	}

	/**
	 * Called on OK before finish, so the result is set while the activity is still alive.
	 */
	private void CreateBtTask() {
		if (bt_task_info._normal_task == 1){
			if (bt_task_info._download_file_index_array != null && bt_task_info._file_num > 0){
				bt_task_info._download_file_index_array = null;
				bt_task_info._file_num                  = 0;	
			}
		   // Sized to the full seed file count. This bounds the checked rows, because padding
		   // files have no row, and only the first _file_num slots get filled.
		   bt_task_info._download_file_index_array = new int [((ETM_TORRENT_SEED_INFO)bt_task_info._etm_torrent_seed_info)._file_num];
		}
		if (bt_task_info._offline_task == 1){
			if (bt_task_info._tasklist != null){
				bt_task_info._tasklist = null;				
			}
		   bt_task_info._tasklist	= new ArrayList<Integer>();
		}
		// Rows are walked in list order, so indexes reach the engine in seed order. For example,
		// checked rows holding taskindex 1 and 3 give the array {1, 3, 0, ...} with _file_num 2.
		for (int i = 0; i < mListTask.getCount(); ++i) {
			if (mArrayIsTaskChecked.get(i) == true) {
				int file_info_array_index = Integer.parseInt(listItem.get(i).get("taskindex"));
				
		 	   if (bt_task_info._normal_task == 1){
				    bt_task_info._download_file_index_array[bt_task_info._file_num ] = file_info_array_index;
				    bt_task_info._file_num ++ ;
		 	   }
		 	   if (bt_task_info._offline_task == 1){
		 			 bt_task_info._tasklist.add(file_info_array_index);
		 	   }
			}
		}
		Bundle b = new Bundle();
		Intent i = new Intent(DialogBtTaskInfo.this, Thunder.class);
		// -1 remains the result only when the offline flag skips createbttask.
		int ret[] = {-1};
	    if (bt_task_info._offline_task != 1){       	
	    ret = Thunder.get_downloadengine().createbttask(bt_task_info);              
	    }
        b.putIntArray("RET", ret);					
	    i.putExtras(b);			     
	    DialogBtTaskInfo.this.setResult(1,i);		
	}
	/**
	 * The row holding that seed index; getCount() when no row has it.
	 */
	private int getListSelectedIndex(String taskindex) {
		int index = 0;
		// A linear scan by exact string match, so "1" does not match "10".
		while (index < mListTask.getCount()) {
			HashMap<String, String> obj = (HashMap<String, String>) mListTask
					.getItemAtPosition(index);
			String str = obj.get("taskindex").toString();
			if (taskindex.compareTo(str) != 0) {
				index++;
			} else {
				break;
			}
		}
		return index;
	}

	private String getListSelectedTaskName(int index) {
		HashMap<String, String> obj = (HashMap<String, String>) mListTask
				.getItemAtPosition(index);
		String str = obj.get("taskname").toString();
		return str;
	}
}

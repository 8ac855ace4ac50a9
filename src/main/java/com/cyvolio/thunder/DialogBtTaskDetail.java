/*
 * Shows a read-only view of one BT download task. The task id from the launching intent is used to
 * ask the download engine for the task, its seed file and each file's progress, and each file
 * becomes one row in a SimpleAdapter list backed by listItem. Picking a row returns that file's
 * name and folder to the caller with result code 1 and closes the dialog. The OK button closes it
 * without setting a result.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

public class DialogBtTaskDetail extends Activity {

	
	private TextView mTxtSeedTitle;
	private TextView mTxtPath;
	private TextView mTxtFileSize;
	private ListView mListTask;
	private Button mBtnOK;
	
	Vector<Boolean> mArrayIsTaskChecked = new Vector<Boolean>();
	
	ETM_TORRENT_SEED_INFO etm_torrent_seed_info;
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setTheme(R.style.FullHeightDialog);
		setContentView(R.layout.bttaskdetail);
		
		Intent i = getIntent();
		// The caller must supply an int extra "TASKID"; every engine query below uses this id.
		int task_id = i.getExtras().getInt("TASKID");
		ETM_TASK_INFO etm_task_info = (ETM_TASK_INFO)Thunder.get_downloadengine().gettaskinfo(task_id);
		mTxtSeedTitle = (TextView)this.findViewById(R.id.txtSeedTitle);
		mTxtSeedTitle.setText("种子标题：" + etm_task_info._file_name);
		mTxtPath = (TextView)this.findViewById(R.id.txtPath);
		mTxtPath.setText("存储路径：" + Thunder.get_downloadengine().getdownloadpath());
		mTxtFileSize = (TextView)this.findViewById(R.id.txtFileSize);
		mTxtFileSize.setText("文件大小：" + Thunder.get_downloadengine().formatFileSize(etm_task_info._file_size));
		
		mListTask = (ListView)this.findViewById(R.id.listtask);
		
		mBtnOK = (Button)this.findViewById(R.id.btnok);
		mBtnOK.setOnClickListener( 
	            new Button.OnClickListener(){ 
	                public void onClick(View v) { 
	                	DialogBtTaskDetail.this.finish();
	                } 
	            }); 
		
		String seedpath = Thunder.get_downloadengine().getseedpath(task_id);
		// This local shadows the field of the same name, which stays null.
		ETM_TORRENT_SEED_INFO etm_torrent_seed_info = (ETM_TORRENT_SEED_INFO)Thunder.get_downloadengine().getbtseedinfo(seedpath, Thunder.get_downloadengine().getdownloadpath());
		
		mListTask = (ListView)this.findViewById(R.id.listtask);
		listItem = new ArrayList<HashMap<String, Object>>();
		listItemAdapter = new SimpleAdapter(this, 
											listItem, 
											R.layout.bttaskdetailitem, 
											new String[]{"taskname","tasksize"},
											new int[]{R.id.txttasknameitem,R.id.txtFileSize});
		// Returning false makes SimpleAdapter do its own text binding for every view.
		listItemAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {						
				public boolean setViewValue(View view, Object data,	String textRepresentation) {								

				return false;
			}
		});
		// 点击文件时返回文件名和路径
		mListTask.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				Bundle b = new Bundle(); 
				Intent i = new Intent(DialogBtTaskDetail.this, Thunder.class);  
				 // Click positions index listItem directly, because the adapter is backed by that
				 // same list.
				 b.putString("filename", listItem.get(position).get("taskname").toString());
				 // The folder sent back is the download path plus the task name and a slash, and
				 // it is the same for every row.
				 b.putString("filepath", listItem.get(position).get("taskpath").toString());
			     i.putExtras(b);	
			     DialogBtTaskDetail.this.setResult(1,i);
			     DialogBtTaskDetail.this.finish();

			}
		 });
		// 设置控件的Divider样式
		mListTask.setDivider(new ColorDrawable(Color.rgb(58, 134, 212)));
		mListTask.setDividerHeight(1);        	        
		mListTask.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListTask.setCacheColorHint(Color.TRANSPARENT);
		
		mListTask.setAdapter(listItemAdapter);
		
		for (int j = 0;j<etm_task_info._bt_total_file_num;j++){			
			ETM_BT_FILE etm_bt_file = (ETM_BT_FILE)Thunder.get_downloadengine().getbtfileinfo(task_id, j);
			// Files the engine gives no entry for are left out, so the row count can be lower than
			// _bt_total_file_num. Without its seed file (moved or deleted) no file has a name to
			// list.
			if (etm_bt_file != null && etm_torrent_seed_info != null){
			  // Seed entry j is taken to be the same file as engine file j.
			  ETM_TORRENT_FILE_INFO file_info = (ETM_TORRENT_FILE_INFO)etm_torrent_seed_info.file_info_array_ptr[j];				
		      // The size column shows the downloaded size, a slash, then the total size, both
		      // formatted by formatFileSize.
		      addItem(file_info._file_name,Thunder.get_downloadengine().getdownloadpath() + etm_task_info._file_name + "/",Thunder.get_downloadengine().formatFileSize(etm_bt_file._downloaded_data_size)+"/"
					                                                                          +Thunder.get_downloadengine().formatFileSize(etm_bt_file._file_size));
			}
		}		
	}
    /**
     * Each call adds at most one row and refreshes the adapter right away.
     */
    private void addItem(String taskitemtitle,String taskitempath,String taskitemsize){     
    	// 排除额外构造的padding file
    	if (taskitemtitle.indexOf("_____padding_file_") != -1)
    		return;
		HashMap<String,Object> map = new HashMap<String, Object>();
		map.put("taskname", taskitemtitle);
		map.put("tasksize",taskitemsize);
		// taskpath is not bound to any view; only the click handler reads it.
		map.put("taskpath", taskitempath);
		listItem.add(map);
		listItemAdapter.notifyDataSetChanged();
	}
}

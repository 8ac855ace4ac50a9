/*
 * Shows in-progress download tasks as a list, one row per map in dataList, and lets a tap pause or
 * resume the tapped task. addItem(ETM_TASK_INFO) builds a row from the engine's task info,
 * updateItem rewrites an existing row in place, and refresh() makes the adapter redraw. Neither
 * addItem nor updateItem notifies the adapter, so callers must call refresh afterwards. The
 * adapter reads the row keys (downloadingFileName, stateInfo, speed, sizeInfo, downloadPercent,
 * pb_percent, tasktype) and chooses icons and colours by matching the stateInfo text. The
 * constructor needs the context to be a Thunder, which also receives every touch event and owns
 * the refresh timer.
 */
package com.cyvolio.thunder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 正在下载界面
public class DownloadingListView extends ListView
{

	/**
	 * Holds the child views of one row; getView fills a new one on every call, so no holder
	 * outlives its row.
	 */
	final class ViewHolder    
		{     
			public ImageView imgStatus;
			public ImageView imgType;
			public TextView downloadFileName;
			public TextView stateInfo;
			public TextView speed;
			public TextView sizeInfo;
			public TextView downloadPercent;
			public ProgressBar progress;
		}        



	/**
	 * Host activity, cast from the constructor's context; used for resources, the refresh timer
	 * and touch forwarding.
	 */
	private Thunder thunderMain = null;
	/**
	 * Backing rows shared with the adapter; the list index is the row position, and rows made by
	 * addItem(ETM_TASK_INFO) carry taskId as an Integer.
	 */
	private List<Map<String, Object>> dataList = null; 
	public downloadingListAdapter adapter = null;

	@SuppressWarnings("deprecation")
	public DownloadingListView(Context context)
	{
		super(context);

		// Throws ClassCastException if the view is created with any context that is not a Thunder.
		thunderMain = (Thunder)context;
		dataList = new ArrayList<Map<String, Object>>();

		adapter = new downloadingListAdapter (thunderMain); 

		this.setOnItemClickListener
		(new OnItemClickListener()
		// 处理用户点击正在下载列表中的每一项
		{
			public void onItemClick(AdapterView<?> adapterView, 
					  View view, 
					  int position, 
					  long id)
			{
				int result = 0;
		
				// Unboxing fails with NullPointerException if the row has no taskId, as can happen
				// for maps added through addItem(Map).
				int taskid = (Integer)dataList.get(position).get("taskId");
				ETM_TASK_INFO taskResInfo = (ETM_TASK_INFO) Thunder.get_downloadengine().gettaskinfo(taskid);
				// Only paused or failed tasks resume and only running or waiting tasks pause; a
				// tap in any other state does nothing.
				int taskstate = taskResInfo._state;
				if( taskstate == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_PAUSED) || 
					taskstate == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_FAILED)	)	// 如果用户点击的是暂停或下载失败的正在下载任务
				// 恢复任务下载
				{
					try {
						result =  Thunder.get_downloadengine().resumedownloadtask(taskid);
						// A resume result of 3173 is passed to the engine's error handler with the
						// host; any other result goes straight on to starting the timer.
						if(result == 3173)
						{
							Thunder.get_downloadengine().Handle_download_task_error(result, thunderMain);
						}
						thunderMain.startFreshTimer();
					} catch (Exception ex) {
						ThunderLog.i("taskResume", ": " + ex.toString());
					}
				}
				else if(taskstate == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING ) || 
						taskstate == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_WAITING)	)	// 如果用户点击的是正在下载或正在连接的正在下载任务
				{
					try 
					{
						Thunder.get_downloadengine().pausedownloadtask(taskid);	// 暂停用户点击的正在下载项
						// The row is marked paused locally and redrawn at once, without reading
						// the state back from the engine.
						dataList.get(position).put("stateInfo", "暂停");
						dataList.get(position).put("speed", "未知");
						refresh();
						

						thunderMain.stopFreshTimer();
					} catch (Exception ex) {
						ThunderLog.i("taskPause", ": " + ex.toString());
					}
				}
			}
		});


		// A 1-pixel blue divider, single selection and a transparent cache hint so the background
		// shows through while scrolling.
		DownloadingListView.this.setDivider(new ColorDrawable(Color.rgb(58, 134, 212))); 
		DownloadingListView.this.setDividerHeight(1);
		DownloadingListView.this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		DownloadingListView.this.setCacheColorHint(Color.TRANSPARENT);

		setAdapter(adapter);

	}


	/**
	 * Appends the map unchecked; if a key getView reads is missing, that row's drawing stops at
	 * the first missing key.
	 */
	public void addItem(Map<String, Object> map) 
	{
		dataList.add(map);
	}	

	/**
	 * Builds a new row from engine task info; only running, waiting, paused and failed states set
	 * stateInfo and speed. For a running task the state text is the current speed, e.g. a
	 * formatted size followed by "/s".
	 */
	public void addItem(ETM_TASK_INFO taskResInfo) 
	{
		try 
		{
			Map<String, Object> map = new HashMap<String, Object>();
			String speed = "";

			// 第一步：显示下载状态信息
			if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING))
			{
				ETM_RUNNING_STATUS taskStatus = (ETM_RUNNING_STATUS)Thunder.get_downloadengine().gettaskrunningstatus(taskResInfo._task_id);
				speed = Thunder.get_downloadengine().formatFileSize(taskStatus._dl_speed) + "/s";
				map.put("stateInfo", speed);
				map.put("speed", speed);
			}
			else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_WAITING))
			{
				map.put("stateInfo", "正在连接...");
				map.put("speed", "未知");
			}
			else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_PAUSED))
			{
				map.put("stateInfo", "暂停");
				map.put("speed", "未知");
			}
			else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_FAILED))
			{
				map.put("stateInfo", "下载失败");
				map.put("speed", "未知");
			}

			// 第二步：显示文件名
			map.put("downloadingFileName", taskResInfo._file_name);

			// 第三步：显示下载类型
			map.put("tasktype", Thunder.get_downloadengine().gettasktype(taskResInfo._task_id));

			// 第四步：显示任务ID
			map.put("taskId", taskResInfo._task_id);


			// 第五步：显示下载文件大小
			String sizeInfo = Thunder.get_downloadengine().formatFileSize(taskResInfo._downloaded_data_size) + "/" +
				Thunder.get_downloadengine().formatFileSize(taskResInfo._file_size);
			map.put("sizeInfo", sizeInfo);

			// 第六步：显示下载百分比
			double percent = 0;
			// A zero or negative file size leaves percent at 0 instead of dividing by it.
			if(taskResInfo._file_size > 0)
			{
				percent = (double)taskResInfo._downloaded_data_size * 100 / taskResInfo._file_size;
			}
			// Rounds to one decimal for display: 1 of 3 bytes gives 33.333…, times 10 is 333.33,
			// which rounds to 333, then 33.3, shown as "33.3%".
			String pro = String.valueOf(Math.round((percent) * 10) / 10.0);
			pro = pro + "%";
			map.put("downloadPercent", pro);

			// 第七步：显示进度条百分比
			map.put("pb_percent", percent);
			// The row is appended only after every key is set; if any engine call throws, the
			// exception is logged and no row is added.
			dataList.add(map);

		} catch (Exception ex) {
			ThunderLog.i("downloadList", ": " + ex.toString());
		}
	}

	/**
	 * Updates the row at position in place, and only for a running task does it refresh sizes and
	 * percentages. Other states change only the status text, and name, type and id are never
	 * touched. There is no try block, so an invalid position throws out to the caller.
	 */
	public void updateItem(ETM_TASK_INFO taskResInfo, int position) 
	{
		String speed = "";

		// 第一步：显示下载状态信息
		if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING))
		{
			ETM_RUNNING_STATUS taskStatus = (ETM_RUNNING_STATUS)Thunder.get_downloadengine().gettaskrunningstatus(taskResInfo._task_id);
			speed = Thunder.get_downloadengine().formatFileSize(taskStatus._dl_speed) + "/s";
			dataList.get(position).put("stateInfo", speed);
			dataList.get(position).put("speed", speed);
			String sizeInfo = Thunder.get_downloadengine().formatFileSize(taskResInfo._downloaded_data_size) + "/" +
				Thunder.get_downloadengine().formatFileSize(taskResInfo._file_size);
			dataList.get(position).put("sizeInfo", sizeInfo);

			double percent = 0;
			if(taskResInfo._file_size > 0)
			{
				percent = (double)taskResInfo._downloaded_data_size * 100 / taskResInfo._file_size;
			}
			String pro = String.valueOf(Math.round((percent) * 10) / 10.0);
			pro = pro + "%";
			dataList.get(position).put("downloadPercent", pro);
			dataList.get(position).put("pb_percent", percent);

		}
		else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_WAITING))
		{
			dataList.get(position).put("stateInfo", "正在连接...");
			dataList.get(position).put("speed", "未知");
		}
		else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_PAUSED))
		{
			dataList.get(position).put("stateInfo", "暂停");
			dataList.get(position).put("speed", "未知");
		}
		else if(taskResInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_FAILED))
		{
			dataList.get(position).put("stateInfo", "下载失败");
			dataList.get(position).put("speed", "未知");
		}
	}
	

	/**
	 * Redraws the visible rows from dataList; needed after addItem or updateItem.
	 */
	public void refresh()
	{
		adapter.notifyDataSetChanged();
	}

	/**
	 * Returns the live list rather than a copy; changes made through it appear at the next
	 * refresh.
	 */
	public List<Map<String, Object>> getDataList()
	{
		return dataList;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// The host sees the event first, and then normal list handling, including item clicks,
		// still runs.
		thunderMain.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	// 自定义正在下载列表项适配器
	class downloadingListAdapter extends BaseAdapter
	{

		private LayoutInflater mInflater;

		public downloadingListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context); 
		}

		@Override
		public int getCount()
		{
			return dataList.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			// Row id is the position itself, as no separate id is kept.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{ 
			ThunderLog.i("downloadList", ": [getView]---position:" + String.valueOf(position));

			ViewHolder holder = new ViewHolder();     
			// Each call inflates a fresh row, so no icon, colour or progress state is carried over
			// from another row.
			convertView = mInflater.inflate(R.layout.downloadinglistitem, null);     
			holder.imgStatus = (ImageView)convertView.findViewById(R.id.imgStatus);   
			holder.imgType = (ImageView)convertView.findViewById(R.id.imgType);
			holder.downloadFileName = (TextView)convertView.findViewById(R.id.downloadingFileName);     
			holder.stateInfo = (TextView)convertView.findViewById(R.id.stateInfo);  
			holder.speed = (TextView)convertView.findViewById(R.id.speed);  
			holder.sizeInfo = (TextView)convertView.findViewById(R.id.sizeInfo);  
			holder.downloadPercent = (TextView)convertView.findViewById(R.id.downloadPercent);  
			holder.progress = (ProgressBar)convertView.findViewById(R.id.progress);  
			int count = dataList.size();
			try
			{
				// This guard is false only while dataList is empty.
				if(count > 0)
				{
					// 第一步：显示文件名
					String downloadingFileName = (String)dataList.get(position).get("downloadingFileName");
					// Names over 30 characters are cut to their first 30 plus "...", so a
					// 35-character name shows as 33 characters.
					if(downloadingFileName.length() > 30)
					{
						downloadingFileName = downloadingFileName.substring(0, 30) + "...";
					}
					holder.downloadFileName.setText(downloadingFileName);

					// 第二步：显示下载状态信息
					String strState = (String)dataList.get(position).get("stateInfo"); 
					holder.stateInfo.setText(strState);
					// The three fixed labels ("connecting", "paused" and "download failed") pick
					// their own look; any other text, such as a running task's speed, takes the
					// downloading style.
					if(strState.compareTo("正在连接...") == 0)
					{
						holder.imgStatus.setBackgroundResource(R.drawable.statewaiting);
						holder.progress.setProgressDrawable(thunderMain.getResources().getDrawable(R.drawable.progresscolorpause));
						holder.downloadFileName.setTextColor(Color.BLACK);
					}
					else if(strState.compareTo("暂停") == 0)
					{
						holder.progress.setProgressDrawable(thunderMain.getResources().getDrawable(R.drawable.progresscolorpause));
						holder.imgStatus.setBackgroundResource(R.drawable.statepause);
						holder.downloadFileName.setTextColor(Color.GRAY);
					}
					else if(strState.compareTo("下载失败") == 0)
					{
						holder.progress.setProgressDrawable(thunderMain.getResources().getDrawable(R.drawable.progresscolorfailed));
						holder.imgStatus.setBackgroundResource(R.drawable.statefailed);
						holder.downloadFileName.setTextColor(Color.GRAY);
					}
					else
					{
						holder.progress.setProgressDrawable(thunderMain.getResources().getDrawable(R.drawable.progresscolordownloading));
						holder.imgStatus.setBackgroundResource(R.drawable.statedownloading);
						holder.downloadFileName.setTextColor(Color.BLACK);
					}

					// 第三步：显示下载类型
					int tasktype = (Integer)dataList.get(position).get("tasktype");	
					// Type codes are compared as ints; any code not matched below shows the
					// "other" icon.
					if(tasktype == CLASS_TYPE.index(CLASS_TYPE.UI_VIDEO_CLASS))
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypevideo);
					}
					else if(tasktype == CLASS_TYPE.index(CLASS_TYPE.UI_MUSIC_CLASS))
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypemusic);
					}
					else if(tasktype == CLASS_TYPE.index(CLASS_TYPE.UI_SOFWARE_CLASS))
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypesoftware);
					}
					else if(tasktype == CLASS_TYPE.index(CLASS_TYPE.UI_BT_CLASS))
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypebt);
					}
					else if(tasktype == CLASS_TYPE.index(CLASS_TYPE.UI_EMULE_CLASS))
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypeemule);
					}
					else
					{
						holder.imgType.setBackgroundResource(R.drawable.tasktypeother);
					}

					// 第四步：显示下载速度
					holder.speed.setText((String)dataList.get(position).get("speed")); 

					// 第五步：显示下载大小
					holder.sizeInfo.setText((String)dataList.get(position).get("sizeInfo")); 

					// 第六步：显示下载百分比
					holder.downloadPercent.setText((String)dataList.get(position).get("downloadPercent")); 

					// 第七步：设置进度条百分比
					double percent = (Double)dataList.get(position).get("pb_percent");
					// Scales percent to the bar's maximum and truncates: with max 100 and 33.33
					// percent this gives 33, and with max 1000 it gives 333.
					int calc = (int)(holder.progress.getMax()*percent/100);
					holder.progress.setProgress(calc);
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
			return convertView;
		} 
	}
}

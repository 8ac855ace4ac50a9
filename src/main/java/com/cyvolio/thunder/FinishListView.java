/*
 * Shows the finished tasks as a ListView. Its inner adapter draws each map in dataList as a row of
 * name, size and finish time. addItem only appends to dataList, so callers must follow it with
 * refresh() before the screen changes. The context must be the Thunder activity, which receives
 * every touch on the list before the list handles it.
 */
package com.cyvolio.thunder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// 已完成界面
public class FinishListView extends ListView
{
	/**
	 * Set from the constructor's context by a cast, so building the view with any other Context
	 * throws ClassCastException.
	 */
	private Thunder thunderMain = null;
	/**
	 * One map per row: "taskId" and "tasktype" are Integers, the rest Strings.
	 */
	private List<Map<String, Object>> dataList = null;
	public finishListAdapter adapter = null;
	private ComPlay comPlay = new ComPlay();

	public FinishListView(Context context)
	{
		super(context);
		thunderMain = (Thunder)context;
		dataList = new ArrayList<Map<String, Object>>();
		adapter = new finishListAdapter(thunderMain);

		FinishListView.this.setDivider(new ColorDrawable(Color.rgb(58, 134, 212)));
		FinishListView.this.setDividerHeight(1);
		FinishListView.this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		FinishListView.this.setCacheColorHint(Color.TRANSPARENT);

		setAdapter(adapter);
	}

	/**
	 * Builds a row from a finished task and appends it; call refresh() to show it.
	 */
	public void addItem(ETM_TASK_INFO taskResInfo)
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("taskId", taskResInfo._task_id);
		// The type and the size text come from Thunder's shared download engine, looked up by task
		// id.
		map.put("tasktype", Thunder.get_downloadengine().gettasktype(taskResInfo._task_id));
		map.put("finishFileName", taskResInfo._file_name);
		map.put("finishFilePath", taskResInfo._file_path);
		map.put("finishFileSize", Thunder.get_downloadengine().formatFileSize(taskResInfo._file_size));
		// _finished_time is in seconds. Multiplying by 1000L makes the product a long in
		// milliseconds, so a value of 60 gives 60000 ms, one minute past the epoch, formatted in
		// the device's time zone.
		map.put("finishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(taskResInfo._finished_time * 1000L)));
		dataList.add(map);
	}

	public void refresh()
	{
		adapter.notifyDataSetChanged();
	}

	public List<Map<String, Object>> getDataList()
	{
		return dataList;
	}

	public ComPlay getComPlay()
	{
		return comPlay;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Thunder handles each touch first, and the list then still scrolls and clicks as usual.
		thunderMain.onTouchEvent(event);
		return super.onTouchEvent(event);
	}

	// 已完成列表项适配器
	class finishListAdapter extends BaseAdapter
	{
		private LayoutInflater mInflater;

		public finishListAdapter(Context context)
		{
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount()
		{
			// The row count follows dataList directly, so the list learns of added rows only when
			// notifyDataSetChanged runs.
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh row is inflated on every call, and its three texts are read back from the
			// map keys that addItem wrote.
			convertView = mInflater.inflate(R.layout.finishlistitem, null);
			Map<String, Object> map = dataList.get(position);
			((TextView)convertView.findViewById(R.id.finishFileName)).setText((String)map.get("finishFileName"));
			((TextView)convertView.findViewById(R.id.finishFileSize)).setText((String)map.get("finishFileSize"));
			((TextView)convertView.findViewById(R.id.finishTime)).setText((String)map.get("finishTime"));
			return convertView;
		}
	}
}

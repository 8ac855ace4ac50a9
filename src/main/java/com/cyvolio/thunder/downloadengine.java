/*
 * Bridges Java to a native download engine: it lists task details by state, formats byte counts,
 * shows a toast for engine error codes, works out a network-type flag word and relays callbacks
 * between threads. The task list methods first ask the engine for a count of task ids in a state,
 * then for an id array of that size, then for details of each id. Callbacks are passed to
 * sendMessage, posted to the shared static mHandler, and handed back to native sendMessageHandler
 * on the handler's thread, so initHandler must run before any sendMessage.
 */
package com.cyvolio.thunder;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.io.Serializable;
import java.util.ArrayList;

public class downloadengine implements Serializable {
	
	/**
	 * Static, so every instance shares one handler; it stays null until initHandler runs.
	 */
	static Handler mHandler = null;
	
	public ArrayList<ETM_TASK_INFO> get_all_task_info_array() {
		
		ArrayList<ETM_TASK_INFO> task_info_array=new ArrayList();
		
		// Walks every state index below the index of ETS_TASK_DELETED, so tasks in that state and
		// in any later index are never collected.
		for (int i = 0; i < ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_DELETED); i++) {
		
			int task_id_num = gettaskids(i);
			
		    // The count from gettaskids sizes the id array, so the two calls must use the same
		    // state index.
		    int[] task_id_array = gettaskidarray(task_id_num, i);
			
		    for (int j = 0; j < task_id_num; j++) {
				
		    	Object task_info = gettaskinfo(task_id_array[j]);
				
		    	// The native result is cast, so an object of another type throws
		    	// ClassCastException here and no list is returned.
		    	task_info_array.add((ETM_TASK_INFO)task_info);
		    	
			}
		    
		}
		
		return task_info_array;
	}
	
	public ArrayList<ETM_RUNNING_TASK_INFO> get_running_task_info_array() {
		
		ArrayList<ETM_RUNNING_TASK_INFO> running_task_info_array=new ArrayList();
		
		int task_id_num = gettaskids(ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING));
		
	    int[] task_id_array = gettaskidarray(task_id_num, ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING));
		
	    for (int i = 0; i < task_id_num; i++) {
	    	
	       // Each entry pairs a running task's id with its status as returned by
	       // gettaskrunningstatus.
	       ETM_RUNNING_TASK_INFO ti = new ETM_RUNNING_TASK_INFO();
	    	
	       ti._task_id = task_id_array[i];
	    	
	       Object object = gettaskrunningstatus(task_id_array[i]);
	    	
	       ti.taskStatus = (ETM_RUNNING_STATUS)object;
	       
	       running_task_info_array.add(ti);
	    
	    }
		
		return running_task_info_array;
	}
	
	public String formatFileSize(long fSize) {
		
		String fileSize;
		
		// Thresholds use whole-unit integer division: at least 1024 MiB selects G, at least 1024
		// KiB selects M, at least 1024 bytes selects K.
		if (fSize / 1048576L >= 1024L) {
			// Scales by 100, rounds to a whole number, then divides by 100, leaving at most two
			// decimals; 1610612736 bytes gives 150 and then "1.5G".
			double size = Math.round(fSize / 1073741824.0 * 100.0);
			fileSize = String.valueOf(size / 100.0) + "G";
		} else if (fSize / 1024L >= 1024L) {
			double size = Math.round(fSize / 1048576.0 * 100.0);
			fileSize = String.valueOf(size / 100.0) + "M";
		} else if (fSize >= 1024L) {
			double size = Math.round(fSize / 1024.0 * 100.0);
			// For 1536 bytes, 1.5 times 100 rounds to 150, giving "1.5K".
			fileSize = String.valueOf(size / 100.0) + "K";
		} else {
			// Values below 1024, including zero and negatives, print as raw bytes, so 512 gives
			// "512B".
			fileSize = String.valueOf(fSize) + "B";
		}
		
		return fileSize;
	}
	
	
	/**
	 * Called after gettaskids with that call's count and the same state index.
	 */
	private native int[] gettaskidarray(int task_id_num, int state_index);

	private native int gettaskids(int state_index);
	
		/**
		 * Receives the callback and user data that the handler unpacked from a message.
		 */
		public static native void sendMessageHandler(int callBack, int userData);
	
		public native int[] createdownloadtask(String URI,String cid,String path,String filename);
		
		public native int[] createemuletask(String ed2k_url,String path,String filename);
	
		public native int[] createbttask(BT_TASK_INFO  bt_task_info);
	
		public native int destroydownloadtask(int task_id,boolean delete_file);
		
		public native int pausedownloadtask(int task_id);
		
		public native int resumedownloadtask(int task_id);
	
		public native Object gettaskinfo(int task_id);
		
		public native Object getbtseedinfo(String URI,String path);
		
		public native Object getbtfileinfo(int task_id,int file_index);
	
		public native String getfilenamebyurl(String URI);
		
		public native long getfilesizebyurl(String URI);
		
		public native Object gettaskrunningstatus(int task_id);
		
		public native String getdownloadpath();
		
		public native int setdownloadpath(String path);
		
		public native int getprompttonemode();
		
		public native int setprompttonemode(int mode);
		
		public native String gettaskurl(int task_id);
		
		public native int gettasktype(int task_id);
		
		public native String gettaskcid(int task_id);
		
		public native String getseedpath(int task_id);
		
		public native int getmaxtasks();
		
		public native int setmaxtasks(int max_task_count);
		
		public native int setnettype(int nettype);
		
		public native int init(int[] setting,Thunder icallback,downloadengine down);
		
		public native int uninit();
	
	
	  
	
	/**
	 * Maps an engine error code to a string resource and shows it as a long toast; every code,
	 * known or not, ends in a toast.
	 */
	public void Handle_download_task_error(int error,Context context) {
		
		// Created with empty text because every branch sets the text before show.
		Toast toast = Toast.makeText(context,"",Toast.LENGTH_LONG);
	
		switch(error) {
		    case 1 :
		       {
		    	   toast.setText(R.string.TASK_ALREADY_EXIST_STR);
		       }
		    	break;
		    case 3  :
		    	{
		    		toast.setText(R.string.INVALID_BT_SEED_PATH_STR);
		    	}
		    	break;
		    case 3173:
		    	{
		    		toast.setText(R.string.INVALID_STORAGE_SIZE_STR);
		    	}
		    	break;
		    case 15362:
		      {
		    	  toast.setText(R.string.INVALID_TORRENT_FILE_STR);
		      }	
		      break;
		    case 15364:
		    	{
		    		toast.setText(R.string.INVALID_FILE_INDEX_STR);
		    	}
		    	break;
		    case 15371:
		    	{
		    		toast.setText(R.string.INVALID_FILE_TORRENT_STR);
		    	}
		    	break;
		    // Uses the same message as code 1.
		    case 102409 :
		       {
		    	   toast.setText(R.string.TASK_ALREADY_EXIST_STR);
		       }
		    	break;
		    case 102416 :
		    	{
		    		toast.setText(R.string.FILE_ALREADY_EXIST_STR);
		    	}
		    	break;
		    case 102438 :
		    	{
		    		toast.setText(R.string.INVALID_FILE_PATH_STR);
		    	}
		    	break;
		    case 102439:
		    	{
		    		toast.setText(R.string.INVALID_URL_STR);
		    	}
		    	break;
		    case 102444 :
		    	{
		    		toast.setText(R.string.INVALID_FILE_NAME_STR);
		    	}
		    	break;
			default:
				{
				// Appends the numeric code to the generic message so unmapped codes can still be
				// told apart.
				String s = context.getResources().getString(R.string.UNKNOWN_ERROR);	
				
                   s += String.valueOf(error);
				    
				    toast.setText(s);
				}
		}
		
		toast.show();
	}

	
	/*
	 *  获取当前网络状态
	 *  返回值为运营商类型与网络属性标志按位或的结果，
	 *  wifi 返回 0x80000，无网络或无法识别时返回 0
	 */
	
	public int checkNetworkType(Context context)
	{
		// Stays 0 when there is no connectivity service, no active network, a mobile network with
		// a null subscriber id, or any type other than mobile or Wi-Fi.
		int hNetworkType = 0;
		
		Context applicationContext = context.getApplicationContext();
		ConnectivityManager cm = (ConnectivityManager)applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		//判断当前网络是否连接
		if(cm != null){
			NetworkInfo mNetworkInfo = cm.getActiveNetworkInfo();
			if(mNetworkInfo != null)
			{
				if(mNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					TelephonyManager tm = (TelephonyManager)applicationContext.getSystemService(Context.TELEPHONY_SERVICE);
					int networkType = tm.getNetworkType();
					String imsi = tm.getSubscriberId();
					// A null subscriber id skips the early return and the method falls through to
					// return 0.
					if(imsi != null)
					{
						
						String proxyAddr = Proxy.getDefaultHost();
						
	            	// Only a subscriber id starting with "460" is matched against the two digits
	            	// at offset 3; if none of the listed pairs match, the value stays 0 and 0 is
	            	// returned.
	            	if(imsi.startsWith("460", 0))
	            	{
	            		// Example: a subscriber id with "00" at offset 3 and no proxy gives 1 |
	            		// 0x20000 = 0x20001.
	            		if(imsi.startsWith("00", 3) || imsi.startsWith("02", 3))//中国移动
	            		{
	            	        hNetworkType = 1;
	            			
	            			if(proxyAddr != null)//使用代理连接网络
	            			{
	            				hNetworkType |= 0x10000;
	            			}
	            			else
	            			{
	            				hNetworkType |= 0x20000;
	            			}
	            		}
	            		else if(imsi.startsWith("01", 3))//中国联通
	            		{
	            			hNetworkType = 2;
	            			
	            			if(proxyAddr != null)//使用代理连接网络
	            			{
	            				// With a proxy, this branch picks the flag by radio type instead
	            				// of always using 0x10000.
	            				if(networkType == TelephonyManager.NETWORK_TYPE_EDGE)
	        					{
	        						hNetworkType |= 0x20000;
	        					}
	        					else if(networkType == TelephonyManager.NETWORK_TYPE_HSPA)
	        					{
	        						hNetworkType |= 0x40000;
	        					}
	        					else if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
	        					{
	        						hNetworkType |= 0x40000;
	        					}
	        					else
	        					{
	        						hNetworkType |= 0x10000;
	        					}
	            			}
	            			else
	            			{
	            				// Example: no proxy on UMTS gives 2 | 0x40000 = 0x40002; radio
	            				// types not listed fall back to 0x20000.
	            				if(networkType == TelephonyManager.NETWORK_TYPE_UMTS)
	        					{
	        						hNetworkType |= 0x40000;
	        					}
	        					else if(networkType == TelephonyManager.NETWORK_TYPE_EDGE)
	        					{
	        						hNetworkType |= 0x20000;
	        					}
	        					else if(networkType == TelephonyManager.NETWORK_TYPE_HSPA)
	        					{
	        						hNetworkType |= 0x40000;
	        					}
	        					else if(networkType == TelephonyManager.NETWORK_TYPE_HSDPA)
	        					{
	        						hNetworkType |= 0x40000;
	        					}
	        					else
	        					{
	        						hNetworkType |= 0x20000;
	        					}
	            			}
	            		}
	            		else if(imsi.startsWith("03", 3))//中国电信
	            		{
	            			hNetworkType = 4;
	            			
	            			if(proxyAddr != null)//使用代理连接网络
	            			{
	            				hNetworkType |= 0x10000;
	            			}
	            			else
	            			{
	            				hNetworkType |= 0x40000;
	            			}
	            		}
	            	}
	            	else//其它运营商的网络接入方式
	            	{
	            		// For other prefixes, 32768 (0x8000) is combined with the proxy flag or
	            		// with a UMTS or non-UMTS flag.
	            		hNetworkType = 32768;
	            		if(proxyAddr != null)
	            		{
	            			hNetworkType |= 0x10000;
	            		}
	            		else
	            		{
	            			if(networkType == TelephonyManager.NETWORK_TYPE_UMTS)
	    					{
	    						hNetworkType |= 0x40000;
	    					}
	    					else
	    					{
	    						hNetworkType |= 0x20000;
	    					}
	            		}
	            	}
						return hNetworkType;
					}
				} 
				else if(mNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI)
				{
					// Wi-Fi returns 524288 (0x80000) alone, with no operator or proxy bits.
					hNetworkType = 524288;
					return hNetworkType;
				}
			}
		}
		
		return hNetworkType;
	}
	            	   
	
	/**
	 * Packs both ints into a Bundle under the keys "CallBack" and "UserData", which handleMessage
	 * reads back.
	 */
	public void sendMessage(int callBack, int userData)
	{
        Message msg = new Message();
        Bundle data = new Bundle();
        
        data.putInt("CallBack", callBack);
        data.putInt("UserData", userData);
        
        msg.setData(data);
        // Throws NullPointerException if initHandler has not yet been called.
        mHandler.sendMessage(msg);
		
	}
	
	public void initHandler(){
		
		// The no-argument Handler binds to the calling thread's Looper, so this must run on a
		// thread that has one, and every message is handled there.
		mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                ThunderLog.d("Thunder", "receive message!");
        		
                Bundle data = msg.getData();
        		// Missing keys read as 0, so a message not built by sendMessage passes 0 and 0 on
        		// to the native side.
        		int nCallBack = data.getInt("CallBack");
        		int nUserData = data.getInt("UserData");
        		
        		downloadengine.sendMessageHandler(nCallBack, nUserData);
            }
        };
	}
	
		
}

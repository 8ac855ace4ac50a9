/*
 * Runs the main screen of a download manager built on a native downloadengine. It shows a
 * first-run agreement screen, then a 500 ms splash, then two swipeable task lists in a
 * ViewFlipper: one for unfinished tasks and one for finished tasks. init() must run before
 * startMainView(), because it creates the engine and both list views that every later handler
 * reads. A reference-counted Timer polls the engine each second and moves completed tasks to the
 * finished list. A connectivity receiver pauses or resumes tasks by sending typed messages to
 * mainHandler.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class Thunder extends Activity 
{
	/**
	 * Created in onCreate before anything else. Message 100 shows the toast in "StrMsg", and
	 * message 101 carries a "Type" set by ShowNetChangedAlert. Timer threads reach the UI only
	 * through this handler.
	 */
	private Handler mainHandler = null;
	/**
	 * Static so that get_downloadengine() works without an activity reference. It is set in init()
	 * and cleared in onDestroy(), so it is null until the splash task has run.
	 */
	private static downloadengine download_engine;
	
	private ImageButton mBtnDownloading = null;
	/**
	 * Tab button for the finished list, which also shows the finished-task count through
	 * SetFinishTaskNum.
	 */
	private FinishViewButton mBtnFinish = null;
	private Button mBtnNewTask = null;
	private Button mBtnMenu = null;
	private Button mBtnOK = null;
    private Button mBtnCancel = null;
    private CheckBox mCbAgree = null;
    
	/**
	 * The splash handler and task are built once an agreement exists. The task opens
	 * UpdateActivity and then runs init() 500 ms after posting.
	 */
	private Handler splashHandler;
	private Runnable splashTask;

	/**
	 * Null until startMainView(). onTouchEvent, onKeyUp and refreshTitleByFlipper check for null,
	 * but isFinishListShown() expects it to be set.
	 */
	private ViewFlipper flipper;
	private GestureDetector detector;

	/**
	 * Static flag set at the start of init() and cleared there if the SD card check fails. It
	 * gates the back key, onNewIntent, onDestroy, timer starts on resume and the non-WiFi alert
	 * handling.
	 */
	private static boolean isThunderReady = false;
	private Timer freshTimer = null;
	private TimerTask freshTimerTask = null;
	/**
	 * Count of startFreshTimer() calls not yet matched by stopFreshTimer(). The Timer exists while
	 * this count is above zero.
	 */
	private int timerCount = 0;
	private DownloadingListView downloadingListView = null;
	private FinishListView finishListView = null;
	
	static
	{
		// Runs once, when the class is first loaded, so the native libraries are in place before
		// any engine object is made. A missing library throws UnsatisfiedLinkError at that point.
		System.loadLibrary("common");
		System.loadLibrary("download_engine");
		System.loadLibrary("androidCommon");
	}
	
	public static String dePath = "/sdcard/minithunder/";
	
	/**
	 * Built lazily by CreateDialog() on the first menu request and reused after that. Only its
	 * grid adapter is swapped to match the list that is showing.
	 */
	private Dialog menuDialog;
	private GridView menuGrid;
	private View menuView;
	/**
	 * Created on the first non-WiFi switch and shown again on later switches. The WiFi message
	 * dismisses it.
	 */
	private AlertDialog DialogNetSwitchAlert;
	
    /**
     * Filled by getScreenSize() during init() and zero before then. Exact pixel pairs of these
     * values choose the layout and the menu's vertical offset.
     */
    private int screenHeight;
    private int screenWidth;  
    
    private IntentFilter mWifiStateFilter;
    /**
     * Countdown used while no network is active. NetTimeoutCount rises once per second; at 150 the
     * timer stops and raises alert type 1.
     */
    private Timer NetTimeoutTimer = null;
    private TimerTask NetTimeoutTimerTask = null;
    private int NetTimeoutCount = 0;
    
    /**
     * X positions of the last down and up touches, compared in onTouchEvent to detect a horizontal
     * swipe.
     */
    private int oldX = 0;
    private int newX = 0;    
    
    /**
     * Ids of tasks that PauseAll(true) paused because of a network change. They are resumed when
     * WiFi returns or when the non-WiFi prompt is confirmed, and stay here if that prompt is
     * cancelled.
     */
    private ArrayList<Integer> mNetChangePausedTaskIdArray = new ArrayList<Integer>();
    
	/**
	 * Registered only once the agreement is stored or accepted. It reacts only to
	 * CONNECTIVITY_ACTION, turning each network state into a timer call or a typed message for
	 * mainHandler.
	 */
	private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				ThunderLog.e("ThunderNet", "CONNECTIVITY_ACTION");
				 ConnectivityManager connectivityManager = (ConnectivityManager)Thunder.this.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
				 NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
				 // A null active network means no connection at all. Instead of alerting at once,
				 // the timeout timer waits up to 150 seconds for the network to return.
				 if (activeNetInfo != null)
				 {
				     // A non-WiFi network is active. The alert fires only when WiFi is fully
				     // DISCONNECTED, so any other WiFi state, such as connecting, raises nothing.
				     if(activeNetInfo.getType() != ConnectivityManager.TYPE_WIFI)
				     {
				    	 NetworkInfo wlanNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				    	 if(wlanNetInfo.getState() == State.DISCONNECTED)
				         {
				    		 ThunderLog.e("ThunderNet", "3G NET");
							 // A network is back, so any running no-network countdown is cancelled
							 // before the alert is posted.
							 stopNetTimeoutTimer();
				             ShowNetChangedAlert(3);
				         }
				     }
				     else if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
				     {
				         ThunderLog.e("ThunderNet", "WIFI");
						 stopNetTimeoutTimer();
				         ShowNetChangedAlert(2);
				     }
				 }
				 else //no net;
				 {
					 ThunderLog.e("ThunderNet", "NO Net");
					 startNetTimeoutTimer();
				 }
			}
			else
			{
				ThunderLog.e("Thunder", intent.getAction().toString());
			}
		}
	};
	
	/**
	 * Resumes every remembered task. Each resumed task adds one refresh timer reference, which its
	 * completion releases. The list is cleared so a second confirmation cannot resume the same
	 * tasks twice.
	 */
	private void resumeNetChangePausedTasks()
	{
		for(int i = 0;i < mNetChangePausedTaskIdArray.size();i++)
		{
			download_engine.resumedownloadtask(mNetChangePausedTaskIdArray.get(i));
			
			// Refresh-timer references are added only after init() has set the flag.
			if(isThunderReady == true)
			{
				startFreshTimer();
			}
		}
		
		mNetChangePausedTaskIdArray.clear();
	}
	
    /**
     * Labels for the grid menu over the unfinished list. Their order must match the ACTION_UP
     * switch: new task, start all, pause all, delete all, settings, quit. The touch handler also
     * checks the tapped label against the entry at the same index.
     */
    private String[] menuname_array = {"新建任务","全部开始","全部暂停","全部删除","设置","退出"};
	/**
	 * Normal and pressed icons. Index i here must match index i of menuname_array, because the
	 * touch listener swaps icons by grid position.
	 */
	private int[] menuimage_array = {R.drawable.menunewtask, R.drawable.menustartall, R.drawable.menupauseall, R.drawable.menudeleteall, R.drawable.menusetting,R.drawable.menuexit};
	private int[] menuimage_arraya = {R.drawable.menunewtaska, R.drawable.menustartalla, R.drawable.menupausealla, R.drawable.menudeletealla, R.drawable.menusettinga,R.drawable.menuexita};
	/**
	 * Shorter menu for the finished list, matching cases 0 to 3 of its switch: new task, delete
	 * all, settings, quit.
	 */
	private String[] finish_menuname_array = {"新建任务","全部删除","设置","退出"};
	private int[] finish_menuimage_array = {R.drawable.menunewtask, R.drawable.menudeleteall, R.drawable.menusetting,R.drawable.menuexit};
	private int[] finish_menuimage_arraya = {R.drawable.menunewtaska, R.drawable.menudeletealla, R.drawable.menusettinga,R.drawable.menuexita};
	/**
	 * Set when MENU goes down and required when MENU comes up. A key-up whose key-down was taken
	 * by the open menu dialog, which clears this flag, therefore does not reopen the menu.
	 */
	private boolean isMenuKeyPressed = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);  
		// The handler exists before the agreement check, so ShowNetChangedAlert(4) already works
		// on the agreement screen.
		mainHandler =  new Handler(){
			public void handleMessage(Message msg)
			{
				if (msg.what == 100)
				{
					Context context = Thunder.this;
			        String str = msg.getData().getString("StrMsg");
					Toast.makeText(context,str,Toast.LENGTH_LONG).show();
					
				}
				else if (msg.what == 101)
				{
					int type = msg.getData().getInt("Type");
					if (type == 1)
					{
						// Type 1 comes from the network timeout. PauseAll(true) removes the
						// refresh Timer and records which tasks it paused.
						String str = "网络连接失败,请切换接入点！"; 
						Toast.makeText(Thunder.this,str,Toast.LENGTH_LONG).show();
						PauseAll(true);
					}
					else if (type == 2)
					{
						// Type 2 means WiFi is active. Any pending non-WiFi prompt is dismissed,
						// and the recorded tasks resume without asking.
						if (DialogNetSwitchAlert != null)
							{
								DialogNetSwitchAlert.dismiss();
							}
						String str = "已经连接到WIFI！"; 
						Toast.makeText(Thunder.this,str,Toast.LENGTH_LONG).show();
						
						resumeNetChangePausedTasks();
					}
					else if (type == 3)
					{
						// Before init() there is no engine and no list, so the non-WiFi event is
						// ignored.
						if (isThunderReady == true)
						{
							// The order is: pause and record tasks, then tell the engine the new
							// network type, then ask the user. Confirming resumes the recorded
							// tasks; the negative button leaves them paused and recorded.
							PauseAll(true);
							download_engine.setnettype(download_engine.checkNetworkType(Thunder.this));
							if (DialogNetSwitchAlert == null)
							{
								DialogNetSwitchAlert = new AlertDialog.Builder(Thunder.this)
								.setMessage("您当前已切换为收费网络,是否继续下载！")
								.setPositiveButton("确认", new DialogInterface.OnClickListener()
								{
							        public void onClick(DialogInterface dialog, int which) 
							        {
										resumeNetChangePausedTasks();
							        }
							     }) 
								.setNegativeButton("取消", new DialogInterface.OnClickListener() 
								{  
								     public void onClick(DialogInterface dialog, int which) 
								     {
								     }
								}) 
								.show();
							}
							else
							{
								// Reusing the dialog avoids stacking a new one on each network
								// switch.
								if (DialogNetSwitchAlert.isShowing() == false)
								{
									DialogNetSwitchAlert.show();
								}
							}
						}
					}
					else if (type == 4)
					{
						// Type 4 is raised by the agreement button when the check box is not
						// ticked.
						String str = ""; 
						Toast.makeText(Thunder.this,str,Toast.LENGTH_LONG);
						str = "请确认您已看过并同意《迅雷软件许可协议》";
						Toast.makeText(Thunder.this,str,Toast.LENGTH_LONG).show();
					}
					
				}
			}
		};
		// A null AgreeInfo means no stored agreement, so the agreement screen is shown. Otherwise
		// the receiver is registered and the splash starts at once.
		AgreeInfo ai = new AgreeInfo().ReadAgreeInfo();
		if (ai == null)
		{
	        // requestWindowFeature has to come before the first setContentView. This is why the
	        // accept path below only sets the fullscreen flag and does not request the feature
	        // again.
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
			setContentView(R.layout.agreement);
		    mBtnOK = (Button)findViewById(R.id.btnagree);
		    mBtnOK.setOnClickListener(new OnClickListener(){
		    	public void onClick(View v) 
		    	{
		    		// Only a ticked box saves the agreement. It then registers the receiver and
		    		// runs the same splash path as the stored-agreement branch.
		    		if (mCbAgree.isChecked() == true)
		    		{
		    			AgreeInfo ai = new AgreeInfo();
		    			ai.setAgreed(true).SaveUserInfo();
		
			    		mWifiStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			    		registerReceiver(mWifiStateReceiver, mWifiStateFilter);
			    		
				        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				                WindowManager.LayoutParams.FLAG_FULLSCREEN);
				        
				        setContentView(R.layout.startlogo);
				        splashHandler = new Handler();
				        splashTask = new Runnable()
				        {
							public void run() 
							{
								// startActivity returns immediately, so init() runs right after it
								// in this same main-thread callback.
								Intent updateIntent = new Intent();
								updateIntent.setClass(Thunder.this, UpdateActivity.class);
								startActivity(updateIntent);
								init();
							}
				        };
				        // The 500 ms delay keeps the logo on screen before the heavier init()
				        // work.
				        splashHandler.postDelayed(splashTask, 500);
		    		}
		    		else
		    		{
						ShowNetChangedAlert(4);
		    		}
		    	}
		    }
		    );
		    mBtnCancel = (Button)findViewById(R.id.btnnoagree);
		    mBtnCancel.setOnClickListener(new OnClickListener(){
		    	public void onClick(View v) 
		    	{
		    		// Declining closes the activity without saving anything and without
		    		// registering the receiver.
		    		Thunder.this.finish();
		    	}
		    }
		    );
		    mCbAgree = (CheckBox)findViewById(R.id.cbagree);
			
		}
		else
		{
    		// Here the receiver is registered before the splash, because the agreement was
    		// accepted earlier.
    		mWifiStateFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    		registerReceiver(mWifiStateReceiver, mWifiStateFilter);
            
    		//splash
	        requestWindowFeature(Window.FEATURE_NO_TITLE);
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                WindowManager.LayoutParams.FLAG_FULLSCREEN);
	        
	        setContentView(R.layout.startlogo);
	        splashHandler = new Handler();
	        splashTask = new Runnable()
	        {
				public void run() 
				{
					Intent updateIntent = new Intent();
					updateIntent.setClass(Thunder.this, UpdateActivity.class);
					startActivity(updateIntent);
					init();
				}
	        };
	        splashHandler.postDelayed(splashTask, 500);			
		}

	}
	
	public void init()
	{		        
		// Set before the SD check so that a failed check can clear it. finish() then ends the
		// activity before any engine exists, and onDestroy skips uninit.
		isThunderReady = true;
		
		// check SD card is ok
		if (externalMemoryAvailable() == false)
		{
			String str = "手机迅雷：\r\n文件系统有误，请确认SD卡已插入。";
			Toast.makeText(this, str, Toast.LENGTH_LONG).show();
			
			isThunderReady = false;
			
			finish();
			return;
		}
		
		//init download engine
		int[] RetArray = new int[4];

		// The order matters: initHandler, then init with this activity and the engine itself, then
		// the network type taken from the current connection.
		download_engine = new downloadengine();
		download_engine.initHandler();
		download_engine.init(RetArray, this, download_engine);
		download_engine.setnettype(download_engine.checkNetworkType(Thunder.this));
		
		downloadingListView = new DownloadingListView(this);
		finishListView = new FinishListView(this);
	    
		// Both lists are filled from the engine's stored tasks before their first refresh.
		getListData();
		downloadingListView.refresh();
		finishListView.refresh();
		
		//start bho task
		Intent intent = getIntent();
		// If the launching intent carries a URI that ThunderBho recognises, it is passed on now
		// that the engine exists. Later intents take the onNewIntent path instead.
		ThunderBho bho = new ThunderBho(this);
		String bhoUri =  bho.getBhoUri(intent);
		if(bhoUri != null)
		{
			ThunderLog.i("startBHO", ": startBHO");
			bho.sendBhoUriToThunder(bhoUri);
		}
		
		// Must run before startMainView(), which chooses its layout from these values.
		getScreenSize();
        
		ThunderLog.e("onNewIntent", "init8");
		startMainView();
	}
	
    public void startMainView()
    {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
       
        // Each width and height pair is accepted in either orientation. For example, 480x800 and
        // 800x480 both load main480800.
        if((screenWidth == 240 && screenHeight == 320) || (screenWidth == 320 && screenHeight == 240))
    		setContentView(R.layout.main240320);
    	else if((screenWidth == 320 && screenHeight == 480) || (screenWidth == 480 && screenHeight == 320))
    		setContentView(R.layout.main320480);
    	else if((screenWidth == 480 && screenHeight == 800) || (screenWidth == 800 && screenHeight == 480))
    		setContentView(R.layout.main480800);
    	else if((screenWidth == 480 && screenHeight == 854) || (screenWidth == 854 && screenHeight == 480))
    		setContentView(R.layout.main480854);
    	else if((screenWidth == 640 && screenHeight == 960) || (screenWidth == 960 && screenHeight == 640))
    		setContentView(R.layout.main640960);

		flipper = (ViewFlipper) findViewById(R.id.flipper);
		// Add order fixes the child indices. isFinishListShown(), showNext() and showPrevious() all
		// depend on having exactly these two children.
		flipper.addView(downloadingListView);
		flipper.addView(finishListView);
		
		// Both lists get context menus. onCreateContextMenu decides which items to offer from the
		// list that is showing.
		registerForContextMenu(downloadingListView);
		registerForContextMenu(finishListView);
		
		// Opens DialogNewTask with request code 0 and the engine in the bundle. onActivityResult
		// reads that dialog's "RET" array.
		mBtnNewTask = (Button) findViewById(R.id.btnnewtask);
		mBtnNewTask.setOnClickListener(new OnClickListener() 
		{
			public void onClick(View v) 
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("downloadengine", download_engine);
				bundle.putString("URL", "http://");
				bundle.putInt("TYPE", 0);
				Intent NewTaskIntent = new Intent(Thunder.this,DialogNewTask.class);
				NewTaskIntent.putExtras(bundle);
				startActivityForResult(NewTaskIntent, 0);
			}
		});
		
		mBtnMenu = (Button) findViewById(R.id.btnmenu);
		// Same logic as a MENU key-up: the dialog is built once, and after that only its adapter
		// is swapped to match the list that is showing.
		mBtnMenu.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				if (menuDialog == null)
				{
					CreateDialog().show();
				}
				else
				{
					if(isFinishListShown())
					{
						menuGrid.setAdapter(getMenuAdapter(finish_menuname_array, finish_menuimage_array));
					}
					else
					{
						menuGrid.setAdapter(getMenuAdapter(menuname_array, menuimage_array));
					}
					menuGrid.invalidate();
					menuDialog.show();
				}
			}
		});
		
	    // Each tab flips only when the other list is showing, so tapping the active tab changes
	    // nothing.
	    mBtnDownloading = (ImageButton)findViewById(R.id.imageButton1);
	    mBtnDownloading.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(isFinishListShown())
	    		{
	    			flipper.showPrevious();
	        		mBtnDownloading.setBackgroundResource(R.drawable.downloadingtitleactive);
	        		mBtnFinish.setBackgroundResource(R.drawable.finishtitle);
	    		}
	    	}
	    });
	    
	    mBtnFinish = (FinishViewButton)findViewById(R.id.imageButton2);
	    mBtnFinish.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		if(!isFinishListShown())
	    		{
	    			flipper.showNext();
	        		mBtnDownloading.setBackgroundResource(R.drawable.downloadingtitle);
	        		mBtnFinish.setBackgroundResource(R.drawable.finishtitleactive);
	    		}
	    	}
	    });
	    
	    // Seeds the finished-count badge. RefreshBtnFinish() keeps it current afterwards.
	    mBtnFinish.SetFinishTaskNum(finishListView.getDataList().size());

	    // FLAG_NO_CLEAR keeps this notification from being removed by the user's clear-all action.
	    ThunderNotify.Notify(1, this, "", "手机迅雷", "欢迎使用手机迅雷", Notification.FLAG_NO_CLEAR);
    }

	/**
	 * Rebuilds both lists from the engine's full task array. SUCCESS tasks go to the finished list
	 * and every other state to the downloading list. Clearing both lists first keeps repeated
	 * calls from duplicating rows.
	 */
	public void getListData()
	{
		ArrayList<ETM_TASK_INFO> listTaskInfo = get_downloadengine().get_all_task_info_array();
		finishListView.getDataList().clear();
		downloadingListView.getDataList().clear();
		for(int i = 0; i < listTaskInfo.size(); i++)
		{
			ETM_TASK_INFO info = listTaskInfo.get(i);
			if(info._state== ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_SUCCESS))
			{
				finishListView.addItem(info);
			}
			else
			{
				downloadingListView.addItem(info);
			}
		}	
	}

	/**
	 * Runs on the main thread, posted by the refresh Timer about once per second. Completed tasks
	 * move to the finished list.
	 * Each completion calls stopFreshTimer() once, which balances the startFreshTimer() made when
	 * that task began. UI refreshes are posted to the views.
	 */
	public void updateDownloadingStatus() throws IllegalStateException, IOException
	{
		ThunderLog.i("Thunder", "updateDownloadingStatus");
		for(int j = 0; j < downloadingListView.getDataList().size(); j++)
		{
			Map<String, Object> map = downloadingListView.getDataList().get(j);
			if(map != null)
			{ 
				// Rows are keyed by "taskId" and fresh info is fetched on each pass. A null reply
				// leaves the row as it was.
				int tid = ((Integer) map.get("taskId")).intValue();
				ETM_TASK_INFO taskInfo = (ETM_TASK_INFO) download_engine.gettaskinfo(tid);
				if (null != taskInfo)
				{
					if (taskInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_SUCCESS))
					{
						finishListView.addItem(taskInfo);
					    downloadingListView.getDataList().remove(j);
					    // The next row has moved up into index j.
					    j--;
						
					    // The completion sound plays only when the prompt-tone mode is 1. Each
					    // completion creates its own player.
					    if(download_engine.getprompttonemode() == 1)
						{
						    MediaPlayer mp = MediaPlayer.create(Thunder.this, R.raw.downloadcomplete);
						    if(mp != null)
						    {
						    	mp.stop();
						    	mp.prepare();
						    	// Released once the sound has played.
						    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
						    	{
						    		public void onCompletion(MediaPlayer player)
						    		{
						    			player.release();
						    		}
						    	});
						    	mp.start();
						    }
						}
						String str = String.format("%s下载完成！", taskInfo._file_name);
				    	// A toast is shown while this activity is on top; otherwise a notification
				    	// reports the new finished total.
				    	if(IsActivityTop())
				    	{
							Message msg = new Message();
							msg.what = 100;
					        Bundle bundle = new Bundle();
					        bundle.putString("StrMsg", str);
					        msg.setData(bundle);
					        mainHandler.sendMessage(msg);
				    	}
				    	else
				    	{
				    		ThunderNotify.Notify(0, Thunder.this, str, str, String.format("您有%d个任务下载完毕", finishListView.getDataList().size()), Notification.FLAG_AUTO_CANCEL);
				    	}
							
						stopFreshTimer();
						
						RefreshBtnFinish();
					}
					else if(taskInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING)
							|| taskInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_WAITING)
							|| taskInfo._state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_FAILED))
					{
						// Running, waiting and failed rows are updated in place at index j. Paused
						// rows keep the label set when they were paused.
						downloadingListView.updateItem(taskInfo, j);
					}
				}
			}
		}
		// The refreshes are posted to each view's queue, so they run after this pass has finished
		// changing both data lists.
		downloadingListView.post(new Runnable()
		{
			public void run() 
			{				
				downloadingListView.refresh();
			}
		});
		finishListView.post(new Runnable()
		{
			public void run() 
			{	
				finishListView.refresh();			
			}
		});
	}
	
	/**
	 * Reference-counted start. The first call creates a Timer that fires every 1000 ms, starting
	 * at once; later calls only raise timerCount. Every resume or new task pairs one call here
	 * with one stopFreshTimer() on completion or pause.
	 */
	public void startFreshTimer()
	{
		if(freshTimer == null)
		{
			freshTimer = new Timer();
			freshTimerTask = new TimerTask()
			{
				public void run() 
				{	
					// The lists and timerCount belong to the main thread, so each pass runs there.
					mainHandler.post(new Runnable()
					{
						public void run()
						{
							try {				
								updateDownloadingStatus();
							}
							catch (Exception e) {
								ThunderLog.i("downloadList", ": " + e.toString());
							}
						}
					});
				}
			};
			freshTimer.schedule(freshTimerTask, 0, 1000);
			timerCount++;
		}
		else
		{
			timerCount++;
		}
	}
	
	public void stopFreshTimer()
	{
		ThunderLog.i("Thunder", String.format("stopFreshTimer timerCount is %d", timerCount));
		
		// Example: three starts give a count of 3. The third stop brings it to 0, cancels the
		// Timer and nulls it. The count never stays below 0, and a stop that finds no Timer left
		// cancels nothing.
		if(--timerCount <= 0)
		{
			if(freshTimer != null)
			{
				freshTimer.cancel();
				freshTimerTask.cancel();
				freshTimer = null;
			}
			
			timerCount = 0;
		}
	}
	
	/**
	 * Called from the receiver. A second call during a countdown keeps the first countdown and
	 * does not restart it. Ticks run on the Timer thread, so the alert reaches the UI through
	 * ShowNetChangedAlert's handler message.
	 */
	public void startNetTimeoutTimer()
	{
		if (NetTimeoutTimer == null)
		{
			ThunderLog.e("ThunderNet", "NetTimeoutTimer is null");
			NetTimeoutTimer = new Timer();
			NetTimeoutTimerTask = new TimerTask()
			{
				public void run() 
				{	
					NetTimeoutCount++;
					// 150 ticks of 1000 ms give about 150 seconds without a network before alert
					// type 1 pauses everything.
					if (NetTimeoutCount == 150)
					{
						// Stopping inside the tick cancels the Timer from its own thread and
						// resets the count to 0, so the next outage starts counting from zero.
						stopNetTimeoutTimer();
						ThunderLog.e("ThunderNet", "Net is Out");
						ShowNetChangedAlert(1);
					}
					else
					{
			    		ThunderLog.e("ThunderNet", String.format("No Net %d", NetTimeoutCount));
					}
				}
			};
			
			NetTimeoutTimer.schedule(NetTimeoutTimerTask, 0, 1000);
		}
		else
		{
			ThunderLog.e("ThunderNet", "NetTimeoutTimer is not null");
		}
	}
	
	/**
	 * Cancels both the Timer and its task and resets the count. With nothing running it only
	 * resets the count, so a return of the network is harmless to handle repeatedly.
	 */
	public void stopNetTimeoutTimer()
	{
		if (NetTimeoutTimer != null)
		{
			ThunderLog.e("ThunderNet", "make NetTimeoutTimer null");
			NetTimeoutTimer.cancel();
			NetTimeoutTimer = null;
		}
		
		if (NetTimeoutTimerTask != null)
		{
			NetTimeoutTimerTask.cancel();
			NetTimeoutTimerTask = null;
		}			
		
		NetTimeoutCount = 0;
	}
	
	/**
	 * Items depend on the list that is showing. Finished rows offer open (1) and, unless the task
	 * type is BT, re-download (3). Downloading rows offer start (4) when paused or failed, and
	 * pause (5) when running or waiting. Delete (2) is added after either branch. The adapter id
	 * is used as the row index into the data list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
	{
		if(isFinishListShown())
		{
			menu.add(0, 1, 0, "打开文件");
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		    long lid = info.id;
		    int taskid = (Integer)finishListView.getDataList().get((int) lid).get("taskId");
		    int type = ((ETM_TASK_INFO) download_engine.gettaskinfo(taskid))._type;
		    if(ETM_TASK_TYPE.index(ETM_TASK_TYPE.ETT_BT) != type)
		    {
		    	menu.add(0, 3, 0, "重新下载");
		    }
		}
		else
		{
			// A failed lookup here only drops the start and pause items; delete is still added
			// after the catch.
			try
			{
				AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
			    long lid = info.id;
			    int taskid = (Integer)downloadingListView.getDataList().get((int) lid).get("taskId");	
			    ETM_TASK_INFO taskInfo = (ETM_TASK_INFO) download_engine.gettaskinfo(taskid);
			    int state = taskInfo._state;
			    if(state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_PAUSED) 
			    		|| state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_FAILED))
			    {
			    	menu.add(0, 4, 0, "开始任务");
			    }
			    if(state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_RUNNING) 
			    		|| state == ETM_TASK_STATE.index(ETM_TASK_STATE.ETS_TASK_WAITING))
			    {
			    	menu.add(0, 5, 0, "暂停任务");
			    }
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		menu.add(0, 2, 0, "删除任务");
	}
	
	/**
	 * Acts on the ids added by onCreateContextMenu, using the same adapter id as the row index.
	 */
	@Override 
	public boolean onContextItemSelected(MenuItem item)
	{
		long lid;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo)item.getMenuInfo();
	    lid = info.id;
	    int taskid;
	    switch (item.getItemId())
	    {
	    case 1:
	    	int type = (Integer)finishListView.getDataList().get((int) lid).get("tasktype");
	    	// BT tasks open DialogBtTaskDetail with request code 1, whose result opens the chosen
	    	// file in onActivityResult. Other tasks open their stored path and name directly.
	    	if(type == CLASS_TYPE.index(CLASS_TYPE.UI_BT_CLASS))
	    	{
	    		Bundle bundle = new Bundle();
					bundle.putInt("TASKID", (Integer)finishListView.getDataList().get((int) lid).get("taskId"));
					Intent NewTaskIntent = new Intent(Thunder.this, DialogBtTaskDetail.class);
					NewTaskIntent.putExtras(bundle);
					startActivityForResult(NewTaskIntent, 1);
	    	}
	    	else
	    	{
		    	taskid = (Integer)finishListView.getDataList().get((int) lid).get("taskId");	
		    	String filepath = (String)finishListView.getDataList().get((int) lid).get("finishFilePath");
				String fileName= (String)finishListView.getDataList().get((int) lid).get("finishFileName");		
				finishListView.getComPlay().uiOpenFile(filepath,fileName,this);
	    	}	
	        break;
	    case 2:
			if(isFinishListShown())
			{
			    taskid = (Integer)finishListView.getDataList().get((int) lid).get("taskId");
			}
			else
			{
			    taskid = (Integer)downloadingListView.getDataList().get((int) lid).get("taskId"); 		   
			}	
			// The dialog receives false and the row index.
			new DialogDeleteTaskOption(this, false, (int) lid).show();
	       	break;
	    case 3:
	    	taskid = (Integer)finishListView.getDataList().get((int) lid).get("taskId");
	    	ETM_TASK_INFO taskInfo = (ETM_TASK_INFO) download_engine.gettaskinfo(taskid);
	    	// The URL is read first, and the cid only when there is no URL. Both are read before
	    	// the old task is destroyed, since they come from that task.
	    	String url = download_engine.gettaskurl(taskInfo._task_id);
			String tcid = null;
			if(url == null)
			{
				tcid = download_engine.gettaskcid(taskInfo._task_id);
			}
			finishListView.getDataList().remove((int) lid);
			finishListView.refresh();
	    	download_engine.destroydownloadtask(taskid, true);
	    	int[] ret_array = download_engine.createdownloadtask(url, tcid, taskInfo._file_path, taskInfo._file_name);
	    	// A zero first slot is the success path, and the second slot is the new task id, as in
	    	// onActivityResult. The new row takes one refresh-timer reference.
	    	if(ret_array[0] == 0)
	    	{
				ETM_TASK_INFO taskInfo1 = (ETM_TASK_INFO) download_engine.gettaskinfo(ret_array[1]);
				downloadingListView.addItem(taskInfo1);
				startFreshTimer();			
			}
			else
			{
				download_engine.Handle_download_task_error(ret_array[0], this);
			}
	    	RefreshBtnFinish();
	    	break;
	    case 4:
	    	taskid = (Integer)downloadingListView.getDataList().get((int) lid).get("taskId");		   
	    	try 
	    	{
	    		// One refresh reference is taken whether or not the engine returned 3173, which
	    		// goes to Handle_download_task_error.
	    		int ret = download_engine.resumedownloadtask(taskid);
	    		if(ret == 3173)
	    		{
	    			download_engine.Handle_download_task_error(ret, this);
	    		}
				startFreshTimer();
	    	}
			catch (Exception e) 
			{
				ThunderLog.i("taskResume", ": " + e.toString());
			}
	       	break;
	    case 5:
	    	taskid = (Integer)downloadingListView.getDataList().get((int) lid).get("taskId");		   
	    	try {
	    		download_engine.pausedownloadtask(taskid);
				// The row is marked paused at once, rather than waiting for the next poll.
				// stopFreshTimer() releases the reference that this task's start took.
				downloadingListView.getDataList().get((int) lid).put("stateInfo", "暂停");
				downloadingListView.getDataList().get((int) lid).put("speed", "未知");
				downloadingListView.refresh();			
				stopFreshTimer();
			}
			catch (Exception e) {
				ThunderLog.i("taskPause", ": " + e.toString());
			}
	       	break;	          
	    }
	    return true;
	}
	
	/**
	 * Builds the grid menu dialog once. Its size, translucency and position are set here, and its
	 * touch listener runs the commands.
	 */
	protected Dialog CreateDialog(){
		menuView = View.inflate(this, R.layout.gridview_menu, null);
		menuDialog = new Dialog(this, R.style.FullHeightDialog);
		menuDialog.setContentView(menuView);
		menuDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// MENU or BACK closes the dialog and clears isMenuKeyPressed. Returning true for
				// every key keeps all keys inside the dialog while it is open.
				if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					isMenuKeyPressed = false;
				}
				return true;
			}
		});
		menuDialog.setCanceledOnTouchOutside(true);
		Window dialogWindow = menuDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		// Alpha 0.7 makes the menu translucent over a half-dimmed screen. lp.y moves it down by a
		// fixed amount for each known size, for example 204 px on 480x800. Other sizes keep the
		// default.
		lp.alpha = 0.7f;
		lp.dimAmount = 0.5f;
		if((screenWidth == 240 && screenHeight == 320) || (screenWidth == 320 && screenHeight == 240))
		{
			lp.y=67;
		}
    	else if((screenWidth == 320 && screenHeight == 480) || (screenWidth == 480 && screenHeight == 320))
    	{
    		lp.y=112;
    	}
    	else if((screenWidth == 480 && screenHeight == 800) || (screenWidth == 800 && screenHeight == 480))
    	{
    		lp.y=204;
    	}
    	else if((screenWidth == 480 && screenHeight == 854) || (screenWidth == 854 && screenHeight == 480))
    	{
    		lp.y=219;
    	}
    	else if((screenWidth == 640 && screenHeight == 960) || (screenWidth == 960 && screenHeight == 640))
    	{
    		lp.y=240;
    	}

		dialogWindow.setAttributes(lp);
		menuGrid = (GridView)menuView.findViewById(R.id.gridview);
		if(isFinishListShown())
		{
			menuGrid.setAdapter(getMenuAdapter(finish_menuname_array, finish_menuimage_array));
		}
		else
		{
			menuGrid.setAdapter(getMenuAdapter(menuname_array, menuimage_array));
		}
		// The listener does its own hit testing. On DOWN, the item under the finger gets the
		// pressed background, white text and pressed icon. On UP, every item is restored, and the
		// command index comes from the item under the finger, confirmed by matching its label with
		// the array entry at the same index.
		menuGrid.setOnTouchListener(new OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					for (int i = 0; i < menuGrid.getChildCount(); i++)
					{
						LinearLayout ll = (LinearLayout) ((GridView) v).getChildAt(i);
						int left = ll.getLeft();
						int top = ll.getTop();
						int right = ll.getRight();
						int bottom = ll.getBottom();
						int x = (int) event.getX();
						int y = (int) event.getY();
						// The bounds are strict, so a touch exactly on an item's edge selects
						// nothing.
						if (x > left && x < right && y > top && y < bottom)
						{
							ll.setBackgroundResource(R.drawable.menu_backgrounda);
							((TextView) ll.getChildAt(1)).setTextColor(Color.WHITE);
							if(isFinishListShown())
							{
								((ImageView) ll.getChildAt(0)).setImageDrawable(getResources().getDrawable(finish_menuimage_arraya[i]));
							}
							else
							{
								((ImageView) ll.getChildAt(0)).setImageDrawable(getResources().getDrawable(menuimage_arraya[i]));
							}
						}
					}
					return true;
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// -1 falls to the default case, so releasing outside every item only closes
					// the menu.
					int cmdIndex = -1;
					for (int i = 0; i < menuGrid.getChildCount(); i++)
					{
						LinearLayout ll = (LinearLayout) ((GridView) v).getChildAt(i);
						ll.setBackgroundResource(R.drawable.menu_background);
						((TextView) ll.getChildAt(1)).setTextColor(Color.BLACK);
						if(isFinishListShown())
						{
							((ImageView) ll.getChildAt(0)).setImageDrawable(getResources().getDrawable(finish_menuimage_array[i]));
						}
						else
						{
							((ImageView) ll.getChildAt(0)).setImageDrawable(getResources().getDrawable(menuimage_array[i]));
						}
						int left = ll.getLeft();
						int top = ll.getTop();
						int right = ll.getRight();
						int bottom = ll.getBottom();
						int x = (int) event.getX();
						int y = (int) event.getY();
						if (x > left && x < right && y > top && y < bottom)
						{
							String str = ((TextView) ll.getChildAt(1)).getText().toString();
							if(isFinishListShown())
							{
								if (finish_menuname_array[i].compareTo(str) == 0)
								{
									cmdIndex = i;
								}
							}
							else if (menuname_array[i].compareTo(str) == 0)
							{
								cmdIndex = i;
							}
						}						
					}

					// The finished-list menu has no start or pause commands.
					// DialogDeleteTaskOption gets true and row 0 for delete all.
					if(isFinishListShown())
					{
						Bundle bundle = new Bundle();
						switch (cmdIndex)
						{
						case 0:
							bundle.putSerializable("downloadengine", download_engine);
							bundle.putString("URL", "http://");	
							bundle.putInt("TYPE", 0);
							Intent NewTaskIntent = new Intent(Thunder.this,DialogNewTask.class);
							NewTaskIntent.putExtras(bundle);
							startActivityForResult(NewTaskIntent, 0);
							break;
						case 1:
							new DialogDeleteTaskOption(Thunder.this, true, 0).show();
							break;
						case 2:
							bundle.putSerializable("downloadengine", download_engine);
							Intent SettingIntent = new Intent(Thunder.this,DialogSetting.class);
							SettingIntent.putExtras(bundle);
							startActivity(SettingIntent);
							break;
						case 3:
								ShowQuitAlert();
							break;
						default:
							break;
						}

					}
					else
					{
						Bundle bundle = new Bundle();
						switch (cmdIndex)
						{
						case 0:
							bundle.putSerializable("downloadengine", download_engine);
							bundle.putString("URL", "http://");	
							bundle.putInt("TYPE", 0);
							Intent NewTaskIntent = new Intent(Thunder.this,DialogNewTask.class);
							NewTaskIntent.putExtras(bundle);
							startActivityForResult(NewTaskIntent, 0);
							break;
						case 1:
							StartAll();
							break;
						case 2:
							PauseAll(false);
							break;
						case 3:
							new DialogDeleteTaskOption(Thunder.this, true, 0).show();
							break;
						case 4:
							bundle.putSerializable("downloadengine", download_engine);
							Intent SettingIntent = new Intent(Thunder.this,DialogSetting.class);
							SettingIntent.putExtras(bundle);
							startActivity(SettingIntent);
							break;
						case 5:
							ShowQuitAlert();
							break;
						default:
							break;
						}
					}

					// Closing after any release, even on no command, returns the grid to its
					// normal look for the next open.
					menuDialog.dismiss();
					return true;
				}
				return true;
			}
		});
		return menuDialog;
	}
	
	/**
	 * Pairs str[i] with pic[i] under the keys that menu_griditem binds. pic must be at least as
	 * long as str.
	 */
	public SimpleAdapter getMenuAdapter(String[] str, int[] pic)
	{
		ArrayList<HashMap<String, Object>> menulist = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < str.length; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", pic[i]);
			map.put("itemText", str[i]);
			menulist.add(map);
		}
		SimpleAdapter simple = new SimpleAdapter(this, menulist,R.layout.menu_griditem,	
				new String[] {"itemImage", "itemText" },new int[] { R.id.menuitem_image,R.id.menuitem_text });
		return simple;
	}

	public Handler getHandler()
	{
		return mainHandler;
	}
	public ViewFlipper getFlipper()
	{
		return flipper;
	}
	
	public GestureDetector getDetector()
	{
		return detector;
	}
	
	@Override 
	public void onPostResume()
	{
		super.onPostResume();
	}
	
	/**
	 * Activity-level swipe between the lists. For example, down at x=50 and up at x=200 is more
	 * than 100 px to the right, so it shows the previous list. Up at x=120 changes nothing, but
	 * the titles are still refreshed. Animations are sized to screenWidth.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			oldX = (int) event.getX();
		}
		else if(event.getAction() == MotionEvent.ACTION_UP && flipper != null)
		{
			newX = (int) event.getX();
			if(newX > oldX + 100)
			{
				flipper.setInAnimation(UIAnimation.inFromLeftAnimation(screenWidth));
				flipper.setOutAnimation(UIAnimation.outToRightAnimation(screenWidth));
				flipper.showPrevious();
			}
			else if(newX + 100 < oldX)
			{
				flipper.setInAnimation(UIAnimation.inFromRightAnimation(screenWidth));
				flipper.setOutAnimation(UIAnimation.outToLeftAnimation(screenWidth));
				flipper.showNext();
			}
			refreshTitleByFlipper();
		}
		return true;
	}
	
	/**
	 * Later launches deliver their intents here. The URI is passed on only after init() has
	 * created the engine.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		if(isThunderReady == true)
		{
			ThunderLog.i("isThunderReady is true", "");
		}
		else
		{
			ThunderLog.i("isThunderReady is false", "");
		}
		
		if(isThunderReady == true)
		{
			ThunderBho bho = new ThunderBho(this);
			String bhoUri = bho.getBhoUri(intent);
			if(bhoUri != null)
	        {
				bho.sendBhoUriToThunder(bhoUri);
	        }
		}
	}
	
	/**
	 * Request 0 comes from DialogNewTask: a zero RET[0] adds task RET[1] and takes a timer
	 * reference, while any other value goes to the engine's error handler. Request 1 comes from
	 * DialogBtTaskDetail and opens the returned file. A null result intent is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(data != null)
		{
			if(requestCode == 0)
			{
				int[] ret = data.getExtras().getIntArray("RET");
				if(ret[0] == 0)
				{
					ETM_TASK_INFO taskInfo = (ETM_TASK_INFO) download_engine.gettaskinfo(ret[1]);
					downloadingListView.addItem(taskInfo);
					startFreshTimer();
				}
				else
				{  
					download_engine.Handle_download_task_error(ret[0], this);
				}	
			}
			else if(1 == requestCode)
			{
				Bundle b = data.getExtras();
				String filename=b.getString("filename");
				String filepath=b.getString("filepath");
				ComPlay comPlay = new ComPlay();
				comPlay.uiOpenFile(filepath,filename,this);
			}
		}
	}
	
	@Override
	public void onDestroy()
	{
		// Uninit runs only when init() has created the engine. System.exit then ends the whole
		// process, including the static engine reference and any Timer threads.
		if(isThunderReady==true && download_engine!=null)
		{
			download_engine.uninit();
			download_engine = null;
		}
		super.onDestroy();
		System.exit(0);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// After init, BACK moves the task to the background instead of finishing it, so downloads
		// and timers keep running. Before init, BACK takes the default path. MENU down is only
		// recorded here and acted on at key-up.
		if (isThunderReady==true && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			moveTaskToBack(true);
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			isMenuKeyPressed = true;
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);  
		}
    }
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The menu needs the lists, so the agreement and splash screens have none.
		if (keyCode == KeyEvent.KEYCODE_MENU && isMenuKeyPressed && flipper != null)
		{
			if (menuDialog == null)
			{
				CreateDialog().show();
			}
			else
			{
				if(isFinishListShown())
				{
					menuGrid.setAdapter(getMenuAdapter(finish_menuname_array, finish_menuimage_array));
				}
				else
				{
					menuGrid.setAdapter(getMenuAdapter(menuname_array, menuimage_array));
				}
				menuGrid.invalidate();
				menuDialog.show();
			}
		}
		return true;
    }  
		
	/**
	 * True only when the external storage state is MEDIA_MOUNTED, which means mounted with read
	 * and write access.
	 */
	public boolean externalMemoryAvailable() 
	{
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	public static downloadengine get_downloadengine()
	{
		return download_engine;
	}
	
	/**
	 * Returns true when any network, of any type, reports CONNECTED; otherwise false.
	 */
	public boolean sd_is_net_connected()
	{
		ConnectivityManager connectivity = (ConnectivityManager) getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity != null)
		{
			NetworkInfo[] info = connectivity.getAllNetworkInfo();
			if (info != null)
			{
				for (int i = 0; i < info.length; i++)
				{
					if (info[i].getState() == NetworkInfo.State.CONNECTED)
					{
			    		ThunderLog.e("Thunder", "sd_is_net_connected true");
						return true;
					}
				}
			}
		}
		ThunderLog.e("Thunder", "sd_is_net_connected false");
		return false;
	}

	/**
	 * Reads the device id from TelephonyManager. On Android this needs the phone-state permission.
	 */
	public String getIMEI()
	{
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = telephonyManager.getDeviceId();
		return imei;
	}
	
	/**
	 * Joins the SDK level, release, manufacturer and model with underscores, for example
	 * "8_2.2_Maker_Model".
	 */
	public String getSystemInfo()
	{
		String sdk_ver = Build.VERSION.SDK;
		sdk_ver = sdk_ver + "_";
		sdk_ver = sdk_ver + Build.VERSION.RELEASE; // version
		sdk_ver = sdk_ver + "_";
		sdk_ver = sdk_ver + Build.MANUFACTURER; // manufacturer
		sdk_ver = sdk_ver + "_";
		sdk_ver = sdk_ver + Build.MODEL; // model
		return sdk_ver;
	}

	public DownloadingListView get_downloadlist()
	{
		return downloadingListView;
	}
	
	public FinishListView get_finishlist()
	{
		return finishListView;
	}
	
	/**
	 * Width and height in pixels for the current orientation, so a landscape start swaps them.
	 */
	private void getScreenSize()
	{
		DisplayMetrics dm = new DisplayMetrics(); 
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
	}
	
	public int getHeight()
	{
		return screenHeight;
	}
	
	public int getWidth()
	{
		return screenWidth;
	}
	
	private void ShowQuitAlert()
	{
		new DialogQuit(this).show();
	}
	
	
	/**
	 * Brings the tab images into line with the flipper's current child after a swipe, which may or
	 * may not have changed lists.
	 */
	private void refreshTitleByFlipper()
	{
		if(flipper != null)
		{
			if(flipper.getCurrentView().equals(finishListView))
			{
				mBtnDownloading.setBackgroundResource(R.drawable.downloadingtitle);
				mBtnFinish.setBackgroundResource(R.drawable.finishtitleactive);
			}
			else
			{
				mBtnDownloading.setBackgroundResource(R.drawable.downloadingtitleactive);
				mBtnFinish.setBackgroundResource(R.drawable.finishtitle);
			}
		}
	}
	
	/**
	 * Compares the current child with finishListView, so any other child counts as the downloading
	 * list.
	 */
	public boolean isFinishListShown()
	{
		if(flipper.getCurrentView().equals(finishListView))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Can be called from any thread, including the timeout Timer. The Type is handled on the main
	 * thread by mainHandler, and the message is dropped if the handler does not exist yet.
	 */
	public void ShowNetChangedAlert(int type)
	{
		if (mainHandler != null )
		{
			Message msg =new Message();  
			msg.what = 101;
	        Bundle bundle = new Bundle();
	        bundle.putInt("Type", type);
	        msg.setData(bundle);
	        mainHandler.sendMessage(msg);
		}
	}	
	
	/**
	 * Reads the top activity of the most recent running task and compares it with this activity's
	 * component.
	 */
	private boolean IsActivityTop()
	{ 
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE); 
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		return this.getComponentName().equals(cn); 
	}
	
	/**
	 * Picks rows by their UI label, either the pause label or the failure label, not by engine
	 * state. It resumes each one and takes one refresh reference per resumed row.
	 */
	private void StartAll()
	{
		List<Map<String, Object>> dataList = downloadingListView.getDataList();
		for(int i = 0; i < dataList.size(); i++)
		{
		    int taskid = ((Integer)dataList.get(i).get("taskId")).intValue();	
		    String stateInfo = dataList.get(i).get("stateInfo").toString();
		    if((stateInfo.compareTo("暂停") == 0) || (stateInfo.compareTo("下载失败") == 0))
		    {
		    	try 
		    	{
		    		int ret = download_engine.resumedownloadtask(taskid);
		    		if(ret == 3173)
		    		{
		    			download_engine.Handle_download_task_error(ret, this);
		    		}
					startFreshTimer();
		    	}
				catch (Exception e) 
				{
					ThunderLog.i("taskResume", ": " + e.toString());
				}
		    }
		}
	}
	
	/**
	 * Calling stopFreshTimer() until the Timer is null drops every reference at once; with a count
	 * of 3, this takes three calls. The rows are then paused, so later resumes take fresh
	 * references. Only rows not already labelled paused or failed are paused, and with
	 * needtoresume their ids are recorded.
	 */
	private void PauseAll(boolean needtoresume)
	{
		while(freshTimer != null)
		{
			stopFreshTimer();
		}
		
		List<Map<String, Object>> dataList = downloadingListView.getDataList();
		for(int i = 0; i < dataList.size(); i++)
		{
		    int taskid = ((Integer)dataList.get(i).get("taskId")).intValue();	
		    String stateInfo = dataList.get(i).get("stateInfo").toString();
		    if((stateInfo.compareTo("暂停") != 0) && (stateInfo.compareTo("下载失败") != 0))
		    {
		    	try 
		    	{
		    		download_engine.pausedownloadtask(taskid);
		    		dataList.get(i).put("stateInfo", "暂停");
		    		if(needtoresume)
		    		{
		    			mNetChangePausedTaskIdArray.add(taskid);
		    		}
				}
				catch (Exception e) 
				{
					ThunderLog.i("taskPause", ": " + e.toString());
				}
		    }
		}
		downloadingListView.refresh();
	}
	
	/**
	 * postInvalidate lets the badge redraw even when this is called off the main thread.
	 */
	public void RefreshBtnFinish()
	{
		mBtnFinish.SetFinishTaskNum(finishListView.getDataList().size());
    	mBtnFinish.postInvalidate();
	}
	
	/**
	 * Returns null when no refresh Timer is running.
	 */
	public Timer getFreshTimer()
	{
		return freshTimer;
	}
}

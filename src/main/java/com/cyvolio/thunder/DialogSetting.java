/*
 * Settings screen for the download engine that arrives as the Serializable "downloadengine" extra.
 * Each row reads its value from the engine and writes changes back to it. The network row opens
 * the system wireless settings and relabels itself on return. The path row picks a directory
 * through FileList. The prompt checkbox toggles the prompt tone mode between 1 and 0. The
 * task-count row opens DialogTaskNumOption, which reaches the engine and the label through the two
 * public getters.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class DialogSetting extends Activity {

	private CheckBox mCbPrompt;
	private downloadengine download_engine;
	private Button mBtnCancelSetting = null;
	private TextView mTxtSetWireLess, mTxtSetDownloadPath, mTxtMaxTaskNum;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		download_engine = (downloadengine) bundle.getSerializable("downloadengine");
		// Android requires window features to be requested before setContentView, so this order
		// must stay.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.setting);

		mTxtSetWireLess = (TextView) (findViewById(R.id.txtwireless));
		mTxtSetWireLess.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(
						android.provider.Settings.ACTION_WIRELESS_SETTINGS), 0);
			}
		});
		refreshBtnSetWireLess();
		mTxtSetDownloadPath = (TextView) findViewById(R.id.txtdownloadpath);
		mTxtSetDownloadPath.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				// false asks FileList for a directory, whereas DialogNewTask passes true when it
				// picks a seed file.
				bundle.putBoolean("TYPE", false);
				Intent i = new Intent(DialogSetting.this, FileList.class);
				i.putExtras(bundle);
				startActivityForResult(i, 1);
			}
		});
		mTxtSetDownloadPath.setText("存储路径："
				+ download_engine.getdownloadpath());

		mTxtMaxTaskNum = (TextView) findViewById(R.id.txtmaxtasknum);
		mTxtMaxTaskNum.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new DialogTaskNumOption(DialogSetting.this).show();
			}
		});

		mTxtMaxTaskNum.setText("最大运行任务数："
				+ String.valueOf(download_engine.getmaxtasks()));
		mBtnCancelSetting = (Button) findViewById(R.id.btnsettingcancel);
		mBtnCancelSetting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogSetting.this.finish();
			}
		});

		mCbPrompt = (CheckBox) findViewById(R.id.cbprompt);
		mCbPrompt.setChecked(download_engine.getprompttonemode() == 1);
		mCbPrompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					download_engine.setprompttonemode(1);
				} else {
					download_engine.setprompttonemode(0);
				}
			}
		});
	}

	/**
	 * Request 0 is the return from the wireless settings, so the network label is read again.
	 * Request 1 is the return from FileList, whose "Path" becomes the engine's download path. A
	 * null result from FileList leaves the path unchanged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			refreshBtnSetWireLess();
		} else if (1 == requestCode) {
			if (data != null) {
				String dir = data.getExtras().getString("Path");
				download_engine.setdownloadpath(dir);
				mTxtSetDownloadPath.setText("存储路径：" + dir + "/");
			}
		}
	}

	// network type codes as returned by downloadengine.checkNetworkType
	private void refreshBtnSetWireLess() {
		// Any code not listed below is shown as no network connection.
		long net_type = download_engine.checkNetworkType(DialogSetting.this);
		if (net_type == 524288L) {
			mTxtSetWireLess.setText("网络设置接入点：ＷＩＦＩ");
		} else if (net_type == 65540L) {
			mTxtSetWireLess.setText("网络设置接入点：电信３Ｇ 电信互联星空");
		} else if (net_type == 262148L) {
			mTxtSetWireLess.setText("网络设置接入点：电信３Ｇ 电信互联网");
		} else if (net_type == 65538L) {
			mTxtSetWireLess.setText("网络设置接入点：联通２Ｇ");
		} else if (net_type == 131074L) {
			mTxtSetWireLess.setText("网络设置接入点：联通 ２Ｇ");
		} else if (net_type == 262146L) {
			mTxtSetWireLess.setText("网络设置接入点：联通 ３Ｇ");
		} else if (net_type == 65537L) {
			mTxtSetWireLess.setText("网络设置接入点：移动 ２Ｇ WAP");
		} else if (net_type == 131073L) {
			mTxtSetWireLess.setText("网络设置接入点：移动 ２Ｇ 互联网");
		} else {
			mTxtSetWireLess.setText("网络未联通，请设置网络");
		}
	}

	/**
	 * Used by DialogTaskNumOption to store the chosen task count.
	 */
	public downloadengine get_downloadengine() {
		return download_engine;
	}

	/**
	 * Lets DialogTaskNumOption refresh the label after a change.
	 */
	public TextView getBtnMaxTasks() {
		return mTxtMaxTaskNum;
	}
}

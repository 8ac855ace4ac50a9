/*
 * Checks once per calendar day whether a newer build is offered and, if the user agrees, downloads
 * and installs it. onCreate compares the day stored in mPath with today, fetches the server
 * version, and finishes unless the server code exceeds the installed one. doNewVersionUpdate then
 * asks the user. Accepting runs downFile on a worker thread, and down hands back to the main
 * thread to open the installer. Declining stores today so no new check runs until tomorrow.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateActivity extends Activity {
	private static final String TAG = "Update";
	private Calendar mCalendar;
	private Calendar oldDate;
	/**
	 * Holds a serialized Calendar of the last recorded check day; it is written on the first run
	 * and when the user declines.
	 */
	private final String mPath = Thunder.dePath + "dayinfo";
	public ProgressDialog pBar;
	private Handler handler = new Handler();
	private int newVerCode = 0;
	private String newVerName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ThunderLog.i("Thunder", "UpdateActivity onCreate");
		super.onCreate(savedInstanceState);
		
		// With no readable stored day, a fixed past date is used so the first run always counts as
		// a new day, and today is saved for later runs.
		Calendar oldDate = readOldCalendarInfo();
		if (oldDate == null) {
			oldDate = Calendar.getInstance();
			oldDate.set(Calendar.YEAR, 1970);
			oldDate.set(Calendar.MONTH, 1);
			oldDate.set(Calendar.DATE, 1);
			writeNewCalendarInfo();
		}

		if (isNewDayMonthYear(oldDate)) {
			if (getServerVerCode()) {
				int vercode = Config.getVerCode(this);
				// A failed fetch or a server code equal to or below the installed one ends the
				// screen silently.
				if (newVerCode > vercode) {
					doNewVersionUpdate();
				} else {
					finish();
				}
			}
			else {
				finish();			
			}
		} else {
			finish();
		}
	}

	private void writeNewCalendarInfo() {
		mCalendar = Calendar.getInstance();
		try {
			ObjectOutputStream out = new ObjectOutputStream(
					new FileOutputStream(mPath));
			out.writeObject(mCalendar);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Calendar readOldCalendarInfo() {
		Calendar result = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(
					mPath));
			// Any read or cast failure is caught and printed, leaving result null.
			oldDate = (Calendar) in.readObject();
			in.close();
			if (oldDate != null) {
				result = oldDate;
			} else {
				result = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fields are compared in order: year, then month, then day. A later year gives true even if
	 * its month is smaller. The same year, month and day gives false. A null argument gives false.
	 */
	private boolean isNewDayMonthYear(Calendar oldInfo) {
		boolean result = false;
		if (oldInfo != null) {
			int oldYear = oldInfo.get(Calendar.YEAR);
			int oldMonth = oldInfo.get(Calendar.MONTH);
			int oldDay = oldInfo.get(Calendar.DATE);
			Calendar newInfo = Calendar.getInstance();
			int newYear = newInfo.get(Calendar.YEAR);
			int newMonth = newInfo.get(Calendar.MONTH);
			int newDay = newInfo.get(Calendar.DATE);
			if (newYear > oldYear) {
				result = true;
			} else if (newYear == oldYear) {
				if (newMonth > oldMonth) {
					result = true;
				} else if (newMonth == oldMonth) {
					if (newDay > oldDay) {
						result = true;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Expects a JSON array whose first element has string fields verCode and verName. For example,
	 * [{"verCode":"12","verName":"2.1"}] sets newVerCode to 12. A null body, an empty array, a
	 * non-numeric or missing field, or any other exception returns false.
	 */
	private boolean getServerVerCode() {
		try {
			String Url = "http://updates.example/android/thunder/ver.json";// 服务器
			String verjson = NetworkTool.getContent(this, Url);
			if (verjson == null) {
				return false;
			} else {
				JSONArray array = new JSONArray(verjson);
				if (array.length() > 0) {
					JSONObject obj = array.getJSONObject(0);
					try {
						newVerCode = Integer.parseInt(obj.getString("verCode"));
						newVerName = obj.getString("verName");
					} catch (Exception e) {
						// On a bad entry, -1 keeps newVerCode below any installed code.
						newVerCode = -1;
						newVerName = "";
						return false;
					}
					return true;
				}
				return false;
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			return false;
		}
	}

	private void notNewVersionShow() {
		int verCode = Config.getVerCode(this);
		String verName = Config.getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(" Code:");
		sb.append(verCode);
		sb.append(",\n已是最新版,无需更新!");
		Dialog dialog = new AlertDialog.Builder(UpdateActivity.this)
				.setTitle("软件更新")
				.setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	private void doNewVersionUpdate() {
		String verName = Config.getVerName(this);
		StringBuffer sb = new StringBuffer();
		sb.append("当前版本:");
		sb.append(verName);
		sb.append(", 发现新版本:");
		sb.append(newVerName);
		sb.append(", 是否更新?");
		Dialog dialog = new AlertDialog.Builder(UpdateActivity.this).setTitle(
				"软件更新").setMessage(sb.toString())
				// 设置内容
				.setPositiveButton("更新",// 设置确定按钮
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// pBar must exist before downFile, because downFile shows it at
								// once and the worker thread cancels it later.
								pBar = new ProgressDialog(UpdateActivity.this);
								pBar.setTitle("正在下载");
								pBar.setMessage("请稍候...");
								pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
								String downUrl = "http://updates.example/android/thunder/android_thunder.apk";// 服务器
								downFile(downUrl);
								
							}

						})
				.setNegativeButton("暂不更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								writeNewCalendarInfo();
								finish();
							}
						}).create();// 创建
		// 显示对话框
		dialog.show();
	}

	void downFile(final String url) {
		pBar.show();
		new Thread() {
			public void run() {
				// A network type of 0 ends the screen without downloading.
				if (Thunder.get_downloadengine().checkNetworkType(UpdateActivity.this) == 0)
				{
					finish();				 
				}
				else
				{
					HttpClient client = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response;
					try {
						response = client.execute(get);
						// Only an OK answer carries the package; an error page is not saved.
						if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							throw new IOException(response.getStatusLine().toString());
						}
						HttpEntity entity = response.getEntity();
						InputStream is = entity.getContent();
						FileOutputStream fileOutputStream = null;
						if (is != null) {
	
							File file = new File(
									Environment.getExternalStorageDirectory(),
									"updateapkthunder.apk");
	
							// The file is saved at the same external-storage path that update
							// later hands to the installer.
							fileOutputStream = new FileOutputStream(file);
	
							// The response is copied in 1024-byte chunks until read returns -1.
							// The finally block closes both streams even when a write fails.
							byte[] buf = new byte[1024];
							int ch = -1;
							try {
								while ((ch = is.read(buf)) != -1) {
									fileOutputStream.write(buf, 0, ch);
								}
							} finally {
								is.close();
								fileOutputStream.close();
							}
						}
						down();
	
					} catch (IOException e) {
						e.printStackTrace();
						// The update is given up: the progress closes and so does this screen.
						pBar.cancel();
						finish();
					}
				}
			}
		}.start();
	}

	void down() {
		// The handler was created with the activity on the main thread. Posting to it moves the
		// dialog and activity calls off the worker thread.
		handler.post(new Runnable() {
			public void run() {
				pBar.cancel();
				update();
			}
		});
	}

	void update() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(
						Environment.getExternalStorageDirectory(),
						"updateapkthunder.apk")),
				"application/vnd.android.package-archive");
		// The installer is started with request code 0, so onActivityResult can react when it
		// returns.
		startActivityForResult(intent, 0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Backing out of the installer returns RESULT_CANCELED, which ends this screen.
		if ((requestCode == 0) && (resultCode == RESULT_CANCELED))
		{
			finish();
		}
	}
}

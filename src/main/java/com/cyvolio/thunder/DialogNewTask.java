/*
 * Runs a new-download dialog with three modes: a normal link, a BT seed file or an eMule link.
 * onCreate fills the URL field from the launch extras or the clipboard, and shows the storage
 * directory and free space. A TextWatcher on the URL field refills the task-name field as the link
 * is edited. The mode buttons set mINewDlgType and then call UpdateTxtUrl and UpdateWindow to swap
 * the visible inputs. OK either creates the task through Thunder's download engine or, for BT,
 * hands off to DialogBtTaskInfo. The RET int array is then returned to Thunder with result code 1.
 */
package com.cyvolio.thunder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DialogNewTask extends Activity {
	private EditText mTxtUrl;
	private TextView mTxtUrlTitle, mTxtPath, mTxtStorage;

	private Button mBtnOK = null;
	private Button mBtnCancel = null;
	private Button mBtnNormal = null;
	private Button mBtnBt = null;
	private Button mBtnEmule = null;
	private Button mBtnBtSeedPath = null;

	/**
	 * Selected mode: 0 is a normal link, 1 is a BT seed and 2 is an eMule link. onCreate
	 * overwrites it with the TYPE extra, and the mode buttons change it later.
	 */
	private int mINewDlgType = 0;

	private EditText mTaskName;
	private TextWatcher watcher;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTheme(R.style.FullHeightDialog);
		setContentView(R.layout.newtask);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		// Recomputes the task name after each edit of the URL field. The engine's
		// "default_file_name." result means no name could be found, so the field is emptied
		// instead of showing it.
		watcher = new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String filename = null;
				try {
					filename = Thunder.get_downloadengine().getfilenamebyurl(
							URLDecoder.decode(s.toString(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					// An escape still being typed, such as "%2", is passed on undecoded.
					filename = Thunder.get_downloadengine().getfilenamebyurl(s.toString());
				}
				if (filename.compareTo("default_file_name.") != 0) {
					mTaskName.setText(filename);
				} else {
					mTaskName.setText("");
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		};

		mBtnOK = (Button) findViewById(R.id.btnok);
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String strUrl = mTxtUrl.getText().toString().trim();
				int index = strUrl.indexOf("://");
				if (index != -1) {
					String strProtocalHead = strUrl.substring(0, index);
					strUrl = strProtocalHead.toLowerCase()
							+ strUrl.substring(index);
				}

				Bundle data = new Bundle();
				Intent intent = new Intent(DialogNewTask.this, Thunder.class);
				// Stays at -1 unless a branch below replaces it, which includes an unknown mode.
				int[] ret = { -1 };
				switch (mINewDlgType) {
				case 0: // normal
					// The task is created only when the size the engine reports for the link is
					// below the free external storage. Otherwise 3173 is returned in place of a
					// task result.
					if (Thunder.get_downloadengine().getfilesizebyurl(strUrl) < new comStorage()
							.getAvailableExternalMemorySize()) {
						ret = Thunder.get_downloadengine().createdownloadtask(strUrl,
								null,
								mTxtPath.getText().toString().substring(5),
								mTaskName.getText().toString());
					} else {
						ret[0] = 3173;
					}
					break;
				case 1:
					// bt
					if (mBtnBtSeedPath.getText().toString().compareTo("点击选择种子文件")==0)// nothing to do
					{
						ret[0] = 3;
					} else {
						Bundle bundle = new Bundle();
						bundle.putString("SEEDPATH", mBtnBtSeedPath.getText()
								.toString());
						Intent BtTaskInfoIntent = new Intent(DialogNewTask.this,
								DialogBtTaskInfo.class);
						BtTaskInfoIntent.putExtras(bundle);
						
						// Returns before setResult and finish, so this dialog only hides.
						// onActivityResult request 1 later relays the result or shows the dialog
						// again.
						startActivityForResult(BtTaskInfoIntent, 1);
						DialogNewTask.this.setVisible(false);
						return;
					}
					break;
				case 2:
					// emule
					ret = Thunder.get_downloadengine().createemuletask(strUrl,
							mTxtPath.getText().toString().substring(5),
							mTaskName.getText().toString());
					break;
				default:
					break;
				}

				data.putIntArray("RET", ret);
				intent.putExtras(data);
				DialogNewTask.this.setResult(1, intent);
				DialogNewTask.this.finish();
			}
		});
		mBtnCancel = (Button) findViewById(R.id.btncancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogNewTask.this.finish();
			}
		});
		mBtnNormal = (Button) findViewById(R.id.btnnormal);
		mBtnNormal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mINewDlgType = 0;
				UpdateTxtUrl();
				UpdateWindow();
			}
		});
		mBtnBt = (Button) findViewById(R.id.btnbt);
		mBtnBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mINewDlgType = 1;
				UpdateTxtUrl();
				UpdateWindow();
			}
		});
		mBtnEmule = (Button) findViewById(R.id.btnemule);
		mBtnEmule.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mINewDlgType = 2;
				UpdateTxtUrl();
				UpdateWindow();
			}
		});

		mTxtPath = (TextView) findViewById(R.id.txtPath);
		mTxtPath.setText("存储目录："
				+ Thunder.get_downloadengine().getdownloadpath());

		mTxtStorage = (TextView) findViewById(R.id.txtStorage);
		// Used space is shown as total minus available external storage, both formatted by the
		// engine.
		long TotalSize = new comStorage().getTotalExternalMemorySize();
		long AvailableSize = new comStorage().getAvailableExternalMemorySize();

		mTxtStorage.setText("存储详情：已用"
				+ Thunder.get_downloadengine().formatFileSize(
						TotalSize - AvailableSize) + " 剩余"
				+ Thunder.get_downloadengine().formatFileSize(AvailableSize));

		mTxtUrl = (EditText) findViewById(R.id.txtUrl);
		String url = bundle.getString("URL");
		if (url.compareTo("http://") == 0) {
			String clipboard_content = getClipboard();
			if (clipboard_content != null && clipboard_content.length() > 0) {
				try {
					if (clipboard_content.substring(0, "http://".length())
							.equalsIgnoreCase("http://")
							|| clipboard_content.substring(0,
									"ftp://".length()).equalsIgnoreCase(
									"ftp://")
							|| clipboard_content.substring(0,
									"ed2k://".length()).equalsIgnoreCase(
									"ed2k://")
							|| clipboard_content.substring(0,
									"thunder://".length()).equalsIgnoreCase(
									"thunder://")) {
						url = clipboard_content;
					}
				} catch (Exception e) {
				}
			}
		}
		// The text is set before the watcher is attached, so this setText does not fire it while
		// mTaskName is still unassigned.
		mTxtUrl.setText(url);
		mTxtUrl.addTextChangedListener(watcher);

		mTaskName = (EditText) findViewById(R.id.txtFileName);
		String filename = "";
		try {

			// ed2k links go to the engine undecoded; every other link is URL-decoded as UTF-8
			// first.
			if (!url.substring(0, "ed2k://".length()).equalsIgnoreCase(
					"ed2k://")) {
				filename = Thunder.get_downloadengine().getfilenamebyurl(
						URLDecoder.decode(url, "UTF-8"));
			} else {
				filename = Thunder.get_downloadengine().getfilenamebyurl(url);
			}

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			// A link with a broken escape, such as "%2", is passed on undecoded.
			filename = Thunder.get_downloadengine().getfilenamebyurl(url);
		}
		if (filename.compareTo("default_file_name.") != 0) {
			mTaskName.setText(filename);
		} else {
			mTaskName.setText("");
		}

		// Read before UpdateWindow at the end of onCreate, which lays out the dialog for this
		// mode.
		mINewDlgType = bundle.getInt("TYPE");

		mTxtUrlTitle = (TextView) findViewById(R.id.txtUrlTitle);
		// This button's text doubles as the chosen seed path. FileList returns it through request
		// 0, and OK sends it as SEEDPATH.
		mBtnBtSeedPath = (Button) findViewById(R.id.txtBtSeedPath);
		mBtnBtSeedPath.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("TYPE", true);
				Intent i = new Intent(DialogNewTask.this, FileList.class);
				i.putExtras(bundle);
				startActivityForResult(i, 0);
			}
		});

		UpdateWindow();
	}

	/**
	 * Request 0 stores the picked seed file in the button text, which OK then sends as SEEDPATH.
	 * Request 1 relays DialogBtTaskInfo's RET to Thunder and closes; with null data (the file
	 * choice was cancelled) this dialog shows again.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
			if (data != null) {
				mBtnBtSeedPath.setText(data.getExtras().getString("NAME"));
			}
		}
		if (1 == requestCode) {
			if (data != null) {
				int[] ret = data.getExtras().getIntArray("RET");
				Bundle data1 = new Bundle();
				Intent intent = new Intent(this, Thunder.class);
				data1.putIntArray("RET", ret);
				intent.putExtras(data1);
				this.setResult(1, intent);
				this.finish();
			} else {
				this.setVisible(true);
			}

		}
	}

	/**
	 * Shows the URL field and name field for modes 0 and 2, or only the seed-path button for mode
	 * 1. It also marks the selected mode's button with its "a" drawable. In the URL modes the
	 * caret goes to the end of the text. Any other mode value changes nothing.
	 */
	private void UpdateWindow() {
		TextView txttitle = (TextView) findViewById(R.id.txtFileNameTitle);
		switch (mINewDlgType) {
		case 0:
			mTxtUrlTitle.setText("请输入下载网址");
			mTxtUrl.setVisibility(View.VISIBLE);
			Selection.setSelection(mTxtUrl.getText(), mTxtUrl.getText()
					.toString().length());
			mBtnBtSeedPath.setVisibility(View.GONE);
			txttitle.setVisibility(View.VISIBLE);
			mTaskName.setVisibility(View.VISIBLE);
			mBtnNormal.setBackgroundResource(R.drawable.tasknormala);
			mBtnBt.setBackgroundResource(R.drawable.taskbt);
			mBtnEmule.setBackgroundResource(R.drawable.taskemule);

			break;

		case 1:
			mTxtUrlTitle.setText("请输入BT种子路径");
			mTxtUrl.setVisibility(View.GONE);
			mBtnBtSeedPath.setVisibility(View.VISIBLE);
			txttitle.setVisibility(View.GONE);
			mTaskName.setVisibility(View.GONE);
			mBtnNormal.setBackgroundResource(R.drawable.tasknormal);
			mBtnBt.setBackgroundResource(R.drawable.taskbta);
			mBtnEmule.setBackgroundResource(R.drawable.taskemule);
			break;

		case 2:
			mTxtUrlTitle.setText("请输入下载电驴链接");
			mTxtUrl.setVisibility(View.VISIBLE);
			Selection.setSelection(mTxtUrl.getText(), mTxtUrl.getText()
					.toString().length());
			mBtnBtSeedPath.setVisibility(View.GONE);
			txttitle.setVisibility(View.VISIBLE);
			mTaskName.setVisibility(View.VISIBLE);
			mBtnNormal.setBackgroundResource(R.drawable.tasknormal);
			mBtnBt.setBackgroundResource(R.drawable.taskbt);
			mBtnEmule.setBackgroundResource(R.drawable.taskemulea);
			break;
		}
	}

	/**
	 * Resets the field to the mode's scheme prefix, which also fires the watcher and so recomputes
	 * the task name. Mode 1 leaves the text as it is, since that field is hidden.
	 */
	private void UpdateTxtUrl() {
		switch (mINewDlgType) {
		case 0:
			mTxtUrl.setText("http://");
			break;
		case 2:
			mTxtUrl.setText("ed2k://");
			break;
		default:
			break;
		}
	}

	/**
	 * Returns the clipboard text trimmed, or null when the clipboard holds no text.
	 */
	@SuppressWarnings("deprecation")
	private String getClipboard() {
		ClipboardManager clipboard = (ClipboardManager) this
				.getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.getText() != null)
			return clipboard.getText().toString().trim();
		else
			return null;
	}
}

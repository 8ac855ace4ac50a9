/*
 * Confirmation dialog that deletes tasks from whichever list the main screen shows, either every
 * task or the one at a given position. OK removes the entries from that list's data, destroys each
 * task in the download engine with the checkbox state passed along, and then refreshes that list.
 * Return only dismisses the dialog.
 */
package com.cyvolio.thunder;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.List;
import java.util.Map;

public class DialogDeleteTaskOption extends Dialog {
	private Button mBtnOK;
	private Button mBtnReturn;
	private int mISeletedIndex;
	private boolean mBDeletType;
	private Thunder mThunder;
	/**
	 * deleteType true deletes every entry. False deletes only the entry at index, a position in
	 * the shown list's data.
	 */
	public DialogDeleteTaskOption(final Thunder context,
			final boolean deleteType, final int index) {
		super(context, R.style.FullHeightDialog);
		setContentView(R.layout.taskdeleteoption);
		mThunder = context;
		mBDeletType = deleteType;
		mISeletedIndex = index;

		mBtnReturn = (Button) this.findViewById(R.id.btndeletecancel);
		mBtnReturn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		mBtnOK = (Button) this.findViewById(R.id.btndeleteok);
		mBtnOK.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				CheckBox cbdelete = (CheckBox) DialogDeleteTaskOption.this
						.findViewById(R.id.cbDeletFile);
				List<Map<String, Object>> datalist = null;
				// isFinishListShown() picks the finished list or the download list. The same test
				// later picks which list is refreshed.
				if (mThunder.isFinishListShown()) {
					datalist = mThunder.get_finishlist().getDataList();
				} else {
					datalist = mThunder.get_downloadlist().getDataList();					
				}

				// 如果是删除所有选项
				if (mBDeletType) {
					// The timer is stopped, repeating until getFreshTimer returns null, before any
					// task is destroyed.
					while (mThunder.getFreshTimer() != null) {
						mThunder.stopFreshTimer();
					}
					for (int i = 0; i < datalist.size(); i++) {
						int id = ((Integer) datalist.get(i).get("taskId"))
								.intValue();
						// A failing destroy is logged and the loop moves on to the next task; the
						// list is cleared afterwards in any case.
						try {
							Thunder.get_downloadengine().destroydownloadtask(
									id, cbdelete.isChecked());
										
							ThunderLog.i("Thunder", String.format("Delete task %d", i));
						} catch (Exception e) {
							ThunderLog.i("taskdelete", ": " + e.toString());
						}
					}

					datalist.clear();


				} else {
					try {

						// The id is read before the remove, because removal shifts every later
						// entry down one position.
						int id = ((Integer) datalist.get(mISeletedIndex).get(
								"taskId")).intValue();

						datalist.remove(mISeletedIndex);

						Thunder.get_downloadengine().destroydownloadtask(id,cbdelete.isChecked());

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (mThunder.isFinishListShown()) {
					mThunder.get_finishlist().refresh();
					mThunder.RefreshBtnFinish();
				}
				else {
					mThunder.get_downloadlist().refresh();
				}
				dismiss();
			}
		});

	}

}

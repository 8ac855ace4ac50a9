/*
 * Confirms quitting: OK dismisses this dialog, finishes the owning Thunder activity and clears its
 * notification through ThunderNotify, while Cancel only dismisses it.
 */
package com.cyvolio.thunder;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;

public class DialogQuit extends Dialog {

	private Thunder thunder;
	private Button mBtnOK;
	private Button mBtnCancel;

	public DialogQuit(Thunder context) {
		super(context, R.style.FullHeightDialog);
		setContentView(R.layout.quitdlg);
		thunder = context;
		mBtnOK = (Button) findViewById(R.id.btnok);
		mBtnOK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogQuit.this.dismiss();
				thunder.finish();
				ThunderNotify.ClearNotify();
			}
		});
		mBtnCancel = (Button) findViewById(R.id.btncancel);
		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DialogQuit.this.dismiss();
			}
		});
	}

}

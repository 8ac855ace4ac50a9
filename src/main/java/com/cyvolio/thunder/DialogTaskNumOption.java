/*
 * Lets the user pick a maximum of 1, 2 or 3 running tasks for the engine owned by a DialogSetting.
 * The constructor preselects the engine's current value, treating anything outside 1–3 as 3. The
 * return button writes the checked choice to the engine, updates the settings label and dismisses
 * the dialog.
 */
package com.cyvolio.thunder;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class DialogTaskNumOption extends Dialog {
	private RadioButton OneRadioButton = null;
	private RadioButton TwoRadioButton = null;
	private RadioButton ThreeRadioButton = null;
	private RadioGroup mRdo_TaskNum;

	private Button mBtnReturn;
	private DialogSetting setting;

	public DialogTaskNumOption(DialogSetting context) {
		super(context, R.style.FullHeightDialog);
		setContentView(R.layout.tasknumoption);
		setting = context;
		mBtnReturn = (Button) findViewById(R.id.btntasknumcancel);
		// The listener is attached before the radio buttons are looked up below. It runs only on a
		// click, which comes after the constructor has assigned them.
		mBtnReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int task_num;
				if (OneRadioButton.isChecked()) {
					task_num = 1;
				} else if (TwoRadioButton.isChecked()) {
					task_num = 2;
				} else if (ThreeRadioButton.isChecked()) {
					task_num = 3;
				} else {
					task_num = 3;
				}

				setting.get_downloadengine().setmaxtasks(task_num);
				setting.getBtnMaxTasks().setText(
						"最大运行任务数：" + String.valueOf(task_num));
				dismiss();
			}
		});

		mRdo_TaskNum = (RadioGroup) findViewById(R.id.rdoGroupTaskNum);
		OneRadioButton = (RadioButton) findViewById(R.id.rdo1);
		TwoRadioButton = (RadioButton) findViewById(R.id.rdo2);
		ThreeRadioButton = (RadioButton) findViewById(R.id.rdo3);
		switch (setting.get_downloadengine().getmaxtasks()) {
		case 1:
			OneRadioButton.setChecked(true);
			break;

		case 2:
			TwoRadioButton.setChecked(true);
			break;

		case 3:
			ThreeRadioButton.setChecked(true);
			break;

		default:
			ThreeRadioButton.setChecked(true);
			break;
		}

	}
}

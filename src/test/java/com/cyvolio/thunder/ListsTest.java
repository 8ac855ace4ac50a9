/*
 * Drives the main Thunder screen through its menu grid, list buttons, context items, keys and
 * swipes, and checks the download lists and engine settings that result. Each test starts from the
 * activity and helpers that JobCase provides, and serves files from the local server. It then
 * waits for them to finish or keeps them running. The menu helper opens the grid dialog, idles so
 * the grid lays out, and presses the row whose label matches. Every menu step therefore relies on
 * that dialog being the latest one shown.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListsTest extends JobCase {

	/**
	 * A single-pointer event with y fixed at 10 and both times set to now, so the swipe checks
	 * below differ only in x.
	 */
	static MotionEvent touch(int action, float x) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0);
	}

	/** Opens the menu grid and presses the item with that label. */
	void menu(String label) {
		Phone.tap(thunder, R.id.btnmenu);
		GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview);
		// The grid makes its item views only when it is laid out, so the looper must run before
		// the children are counted.
		Phone.idle(10);
		for (int i = 0; i < grid.getChildCount(); i++) {
			LinearLayout item = (LinearLayout) grid.getChildAt(i);
			// The label is read as the second child of each item layout; an item laid out
			// otherwise would fail the cast or be missed.
			if (((TextView) item.getChildAt(1)).getText().toString().equals(label)) {
				Phone.press(grid, item);
				return;
			}
		}
		throw new AssertionError("no menu item " + label);
	}

	@Test
	public void finishedListJobs() throws Exception {
		addLink(serve("e.txt", 3000));
		waitFinished(1);
		// imageButton2 shows the finished list, flipper child 1 as switchingListsAndBack checks,
		// and the context items below act on its first row.
		Phone.tap(thunder, R.id.imageButton2);
		File file = new File(Thunder.dePath + "download/e.txt");

		contextItem(1, 0);
		Intent open = shadowOf(thunder).getNextStartedActivity();
		assertEquals(file.getPath(), open.getData().getPath());
		assertEquals("text/plain", open.getType());

		// With the file deleted, context item 3 must take the job out of the finished list and
		// download all 3000 bytes again.
		file.delete();
		contextItem(3, 0);
		assertEquals(0, finished().size());
		waitFinished(1);
		assertEquals(3000, file.length());

		// Confirming the delete without ticking cbDeletFile removes only the job, and the file
		// stays on disk.
		contextItem(2, 0);
		Phone.tap(thunder, R.id.btndeleteok);
		assertEquals(0, finished().size());
		assertTrue(file.exists());

		addLink(serve("f.txt", 3000));
		waitFinished(1);
		// This time the cbDeletFile box is ticked before confirming, so the downloaded f.txt must
		// go as well.
		contextItem(2, 0);
		((CheckBox) Phone.screen(thunder).findViewById(R.id.cbDeletFile)).setChecked(true);
		Phone.tap(thunder, R.id.btndeleteok);
		assertEquals(0, finished().size());
		assertFalse(new File(Thunder.dePath + "download/f.txt").exists());
	}

	@Test
	public void menuActsOnEveryRow() throws Exception {
		// The slowed server keeps both 200000-byte jobs unfinished while the menu acts on them.
		server.setRate(20000);
		addLink(serve("g.zip", 200000));
		addLink(serve("h.zip", 200000));
		menu("全部暂停");
		// After pause-all, the row shows 暂停 and both tasks report 2, the value
		// ShadowDownloadEngine names PAUSED.
		assertEquals("暂停", downloading().get(1).get("stateInfo"));
		assertEquals(2, state(0));
		assertEquals(2, state(1));
		menu("全部开始");
		// Start-all puts each task back to waiting (0) or running (1); which one depends on the
		// scheduler.
		assertTrue(state(0) <= 1 && state(1) <= 1);
		menu("全部删除");
		Phone.tap(thunder, R.id.btndeleteok);
		assertEquals(0, downloading().size());
		// Delete-all must empty both the list adapter and the engine's own task array.
		assertEquals(0, Thunder.get_downloadengine().get_all_task_info_array().size());

		menu("设置");
		Phone.started(thunder, DialogSetting.class);
		menu("新建任务");
		Phone.started(thunder, DialogNewTask.class);

		// The hardware menu key must open the same grid dialog as the menu button.
		thunder.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		thunder.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		// On the finished list the grid offers only four items.
		Phone.tap(thunder, R.id.imageButton2);
		Phone.tap(thunder, R.id.btnmenu);
		Phone.idle(10);
		assertEquals(4, ((GridView) ShadowDialog.getLatestDialog().findViewById(R.id.gridview)).getChildCount());
		ShadowDialog.getLatestDialog().dismiss();

		// Cancelling the quit dialog closes it and leaves the activity running; confirming it
		// finishes the activity and must clear every notification.
		menu("退出");
		Dialog quit = ShadowDialog.getLatestDialog();
		Phone.tap(thunder, R.id.btncancel);
		assertFalse(quit.isShowing());
		assertFalse(thunder.isFinishing());
		menu("退出");
		Phone.tap(thunder, R.id.btnok);
		assertTrue(thunder.isFinishing());
		assertEquals(0, shadowOf((NotificationManager) thunder.getSystemService(Context.NOTIFICATION_SERVICE)).size());
	}

	@Test
	public void settings() throws Exception {
		menu("设置");
		DialogSetting setting = Phone.started(thunder, DialogSetting.class);
		// Matches the Wi-Fi network the phone is set up with.
		assertEquals("网络设置接入点：ＷＩＦＩ", ((TextView) setting.findViewById(R.id.txtwireless)).getText().toString());

		// Row 0 of the file list is expected to be films. Choosing it and confirming hands the
		// path back to the settings activity, which stores it with a trailing slash.
		File films = new File(Phone.sd, "films");
		films.mkdirs();
		Phone.tap(setting, R.id.txtdownloadpath);
		FileList files = Phone.started(setting, FileList.class);
		files.getListView().performItemClick(null, 0, 0);
		Phone.tap(files, R.id.btndirok);
		Phone.returnResult(files, setting);
		assertEquals(films.getPath() + "/", Thunder.get_downloadengine().getdownloadpath());
		assertEquals("存储路径：" + films.getPath() + "/", ((TextView) setting.findViewById(R.id.txtdownloadpath)).getText().toString());

		// The dialog opens with rdo3 checked for the default of 3. Choosing rdo1 and then closing
		// with the cancel button still stores 1.
		Phone.tap(setting, R.id.txtmaxtasknum);
		assertTrue(((RadioButton) Phone.screen(setting).findViewById(R.id.rdo3)).isChecked());
		((RadioButton) Phone.screen(setting).findViewById(R.id.rdo1)).setChecked(true);
		Phone.tap(setting, R.id.btntasknumcancel);
		assertEquals(1, Thunder.get_downloadengine().getmaxtasks());
		assertEquals("最大运行任务数：1", ((TextView) setting.findViewById(R.id.txtmaxtasknum)).getText().toString());

		((CheckBox) setting.findViewById(R.id.cbprompt)).setChecked(true);
		// The cbprompt tick just above must reach the engine at once, as mode 1.
		assertEquals(1, Thunder.get_downloadengine().getprompttonemode());

		// With one running slot, the first new job runs (1) and the second waits (0). The running
		// job writes into the chosen films folder.
		server.setRate(20000);
		addLink(serve("i.zip", 100000));
		addLink(serve("j.zip", 100000));
		assertEquals(1, state(0));
		assertEquals(0, state(1));
		assertTrue(new File(films, "i.zip").exists());
	}

	@Test
	public void switchingListsAndBack() throws Exception {
		Phone.tap(thunder, R.id.imageButton2);
		assertEquals(1, thunder.getFlipper().getDisplayedChild());
		Phone.tap(thunder, R.id.imageButton1);
		assertEquals(0, thunder.getFlipper().getDisplayedChild());
		// A drag from x 300 to 150, 150 pixels leftwards, moves to the finished list.
		thunder.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300));
		thunder.onTouchEvent(touch(MotionEvent.ACTION_UP, 150));
		assertEquals(1, thunder.getFlipper().getDisplayedChild());
		// From 100 to 190, 90 pixels rightwards, is too short to switch back.
		thunder.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100));
		thunder.onTouchEvent(touch(MotionEvent.ACTION_UP, 190));
		assertEquals(1, thunder.getFlipper().getDisplayedChild());
		// An up at 250 without a new down is measured from the down at 100. That is 150 pixels, so
		// it switches back, and the threshold lies between 90 and 150.
		thunder.onTouchEvent(touch(MotionEvent.ACTION_UP, 250));
		assertEquals(0, thunder.getFlipper().getDisplayedChild());

		server.setRate(50000);
		addLink(serve("k.zip", 200000));
		// Back is consumed and only moves the task to the background. The activity keeps running,
		// and so does the download, whose file must keep growing within 10 seconds.
		assertTrue(thunder.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(shadowOf(thunder).isTaskMovedToBack());
		assertFalse(thunder.isFinishing());
		File file = new File(Thunder.dePath + "download/k.zip");
		long before = file.length();
		Phone.waitFor(() -> file.length() > before, 10);
	}
}

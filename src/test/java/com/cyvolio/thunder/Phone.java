/*
 * Holds the fake device that Thunder's code reads through Android services and Robolectric
 * shadows, and the gestures the tests use to drive it. setUp must run first. It stores the card in
 * sd, which freeSpace and the tests read, mounts it, points Thunder.dePath at it, selects Wi-Fi
 * and registers the completion sound. launch, started and returnResult move between activities as
 * Android would, while tap, press, screen and texts act on whatever dialog or activity is showing.
 * idle moves the paused main-looper clock; waitFor instead polls in real time for work done on
 * other threads.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

/**
 * The phone Thunder runs on under Robolectric: an SD card, its storage figures, a Wi-Fi network,
 * the running-task list and the completion sound. Shared by the tests and ThunderStart.
 */
class Phone {
	/**
	 * Set by setUp. freeSpace registers its stats against this same file, so setUp must run before
	 * any call to it.
	 */
	static File sd;

	static void setUp(File sdCard) {
		sd = sdCard;
		sd.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		freeSpace(500000);
		// Every path built from dePath now lands on this card, such as the engine's saved state
		// and the download folder.
		Thunder.dePath = sd.getPath() + "/minithunder/";
		network(ConnectivityManager.TYPE_WIFI, null);
		// Robolectric's MediaPlayer shadow needs a duration registered for a data source before it
		// can prepare it, here 500 ms with no preparation delay. Creating and releasing one player
		// at once exercises that registration before any test relies on it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.cyvolio.thunder/" + R.raw.downloadcomplete),
				new ShadowMediaPlayer.MediaInfo(500, 0));
		MediaPlayer.create(context(), R.raw.downloadcomplete).release();
	}

	/** A 4 GB card with this many free 4 KB blocks. */
	static void freeSpace(int blocks) {
		// Arguments are total, free and available blocks at 4096 bytes each. 1000000 blocks is
		// about 4 GB, and the 500000 from setUp leaves 2048000000 bytes free and available alike.
		ShadowStatFs.registerStats(sd, 1000000, blocks, blocks);
	}

	/** type -1 is no network; a mobile network needs the subscriber id. */
	static void network(int type, String imsi) {
		ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The Wi-Fi entry is always registered, connected only when type is Wi-Fi. Code that asks
		// for Wi-Fi by type still gets an entry when offline or on mobile.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(type == ConnectivityManager.TYPE_WIFI ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, type == ConnectivityManager.TYPE_WIFI);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		// -1 leaves no active network. Any other type gets a fresh connected entry of that type.
		// For example, TYPE_MOBILE gives a disconnected Wi-Fi entry plus an active mobile one.
		shadowOf(cm).setActiveNetworkInfo(type == -1 ? null : type == ConnectivityManager.TYPE_WIFI ? wifi
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true));
		// Wi-Fi and offline pass null, which leaves no subscriber id from an earlier mobile setup.
		shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId(imsi);
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Makes activity the top of the front task, as IsActivityTop reads it. */
	static void onTop(ComponentName activity) {
		ActivityManager.RunningTaskInfo info = new ActivityManager.RunningTaskInfo();
		info.topActivity = activity;
		// Replaces the whole task list with this one task, so earlier tops are forgotten.
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(info));
	}

	/** Launches Thunder and lets the splash pass, so that init() has run. */
	static Thunder launch(Intent intent) {
		// setup has run the activity up to resumed before it is put on top and the looper is
		// idled.
		ActivityController<Thunder> c = Robolectric.buildActivity(Thunder.class, intent).setup();
		onTop(c.get().getComponentName());
		idle(600);
		return c.get();
	}

	static void idle(long millis) {
		// Advances the paused looper clock by millis and runs every task due by then; idle(0) runs
		// only what is already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Runs the main looper until cond holds, for up to the given seconds of real time, counted in
	 * sleeps: this class sees Robolectric's clock, which stands still here.
	 */
	static void waitFor(BooleanSupplier cond, int seconds) {
		// The condition is checked before the timeout assert, so one that holds at once passes
		// even with 0 seconds. With 10 seconds the loop gives up after 200 sleeps of 50 ms, plus
		// the time spent idling.
		for (int slept = 0; true; slept += 50) {
			// Runs what is already due without moving the clock, so results that transfer threads
			// posted are handled before cond is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", slept < seconds * 1000);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Builds the activity that caller asked for last, as Android would start it. */
	static <T extends Activity> T started(Activity caller, Class<T> type) {
		Intent intent = shadowOf(caller).getNextStartedActivity();
		// Intents for other classes are taken and dropped while searching. An intent with no
		// component ends the search and is used as it is.
		while (intent != null && intent.getComponent() != null && !intent.getComponent().getClassName().equals(type.getName())) {
			intent = shadowOf(caller).getNextStartedActivity();
		}
		assertTrue("not started: " + type.getSimpleName(), intent != null);
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Hands callee's result back to caller, as Android does when callee finishes. */
	static void returnResult(Activity callee, Activity caller) {
		// receiveResult looks callee's intent up among caller's requests for a result, so callee
		// must be one that caller started for a result.
		shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle(0);
	}

	/** What is on top: a showing dialog's views, else the activity's. */
	static View screen(Activity top) {
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog counts only while it is showing; once dismissed, the activity's window
		// is used.
		return d != null && d.isShowing() ? d.getWindow().getDecorView() : top.getWindow().getDecorView();
	}

	static void tap(Activity top, int id) {
		View v = screen(top).findViewById(id);
		assertTrue("no view " + id, v != null);
		// Clicks without any touch events, then runs what the click posted.
		v.performClick();
		idle(0);
	}

	/** Presses item of the menu grid with a touch down and up at its centre, as the grid reads it. */
	static void press(ViewGroup grid, View item) {
		// Centre in the grid's coordinates; an item spanning left 0 to right 160 gives x 80. Both
		// events carry the same time, so the grid sees a tap, not a long press.
		float x = (item.getLeft() + item.getRight()) / 2f, y = (item.getTop() + item.getBottom()) / 2f;
		long now = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		idle(0);
	}

	/** The visible texts of a view tree, in order. */
	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		// A hidden view hides its whole subtree, and empty texts are skipped.
		if (v.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}

/*
 * Checks how Thunder takes links from other apps' intents and how it reacts to connectivity
 * broadcasts. Switching to mobile data pauses running tasks and asks whether to continue, and WiFi
 * resumes them. Losing the network leaves tasks running until a failure toast, after which they
 * pause.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LinksAndNetworkTest extends JobCase {

	String linkIn(Thunder t) {
		// Reads the link that the launch passed on to the new-task dialog.
		return ((EditText) Phone.started(t, DialogNewTask.class).findViewById(R.id.txtUrl)).getText().toString();
	}

	@Test
	public void linksFromOtherApps() throws Exception {
		String link = serve("l.zip", 100);
		assertEquals(link, linkIn(Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))));
		String ed2k = "ed2k://|file|x.avi|1000|0123456789ABCDEF0123456789ABCDEF|/";
		assertEquals(ed2k, linkIn(Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(ed2k)))));
		// A custom action with the link in the "ref" extra is accepted too, and a broken escape
		// passes through unchanged.
		assertEquals(link, linkIn(Phone.launch(new Intent("uc.ucdl.intent.action.NEW_TASK").putExtra("ref", link))));
		assertEquals(link + "%2", linkIn(Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(link + "%2")))));

		ActivityController<Thunder> running = Robolectric.buildActivity(Thunder.class, new Intent(Intent.ACTION_MAIN)).setup();
		Phone.idle(600);
		// A running instance also takes a new link through newIntent.
		running.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
		assertEquals(link, linkIn(running.get()));

		File seed = new File(Phone.sd, "s.torrent");
		Files.write(seed.toPath(), new byte[] { 'x' });
		Thunder t = Phone.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("file://" + seed.getPath())));
		assertEquals(seed.getPath(), Phone.started(t, DialogBtTaskInfo.class).getIntent().getStringExtra("SEEDPATH"));
	}

	@Test
	public void everyResumedTaskFinishes() throws Exception {
		server.setRate(500);
		addLink(serve("n.zip", 20000));
		addLink(serve("o.zip", 200000));
		Phone.network(ConnectivityManager.TYPE_MOBILE, "460001234567890");
		thunder.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		server.setRate(100000);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFinished(2);
	}

	/** PauseAll picks tasks by their row's label: waits until the refresh timer shows the resumed task. */
	void waitRowRunning() {
		Phone.waitFor(() -> !"暂停".equals(downloading().get(0).get("stateInfo")), 10);
	}

	@Test
	public void networkChanges() throws Exception {
		server.setRate(20000);
		addLink(serve("m.zip", 200000));
		Phone.network(ConnectivityManager.TYPE_MOBILE, "460001234567890");
		thunder.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		// Mobile data pauses the running task (state 2) and shows the confirm dialog; accepting
		// resumes it.
		assertEquals(2, state(0));
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(alert.isShowing());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle(0);
		assertTrue(state(0) <= 1);
		waitRowRunning();

		// A second broadcast while still on mobile pauses the task again.
		thunder.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		assertEquals(2, state(0));
		Phone.network(ConnectivityManager.TYPE_WIFI, null);
		thunder.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		// WiFi dismisses the dialog, shows a toast and resumes the task.
		assertFalse(alert.isShowing());
		assertEquals("已经连接到WIFI！", ShadowToast.getTextOfLatestToast());
		assertTrue(state(0) <= 1);
		waitRowRunning();

		// A slow rate keeps the task unfinished. With no network it isn't paused at once, but
		// after the failure toast it is in state 2.
		server.setRate(500);
		Phone.network(-1, null);
		thunder.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Phone.idle(0);
		assertTrue(state(0) <= 1);
		Phone.waitFor(() -> "网络连接失败,请切换接入点！".equals(ShadowToast.getTextOfLatestToast()), 160);
		assertEquals(2, state(0));
	}
}

/*
 * Runs UpdateActivity as Thunder asks for it at start and checks three outcomes of the version
 * check against a local file server on port 80. An offer downloads and installs the package, a
 * download fails once the server is gone, and a current version needs no update. Each test starts
 * the server before splashUpdate, which builds the activity Thunder asked for. It stops the server
 * in finally so that port 80 is free for the next test.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import stubs.FileServer;

/** The update server is stubs/www on port 80, reached as updates.example through stubs/hosts. */
public class UpdateTest extends JobCase {

	UpdateActivity splashUpdate() {
		return Phone.started(thunder, UpdateActivity.class);
	}

	@Test
	public void newerVersionIsOffered() throws Exception {
		FileServer updates = new FileServer(new File("stubs/www"), 80, 0);
		try {
			UpdateActivity update = splashUpdate();
			AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(offer.isShowing());
			// Accepting downloads on another thread, so waitFor polls until the install intent
			// appears. The saved apk must equal the served file byte for byte.
			offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Phone.waitFor(() -> shadowOf(update).peekNextStartedActivity() != null, 10);
			Intent install = shadowOf(update).getNextStartedActivity();
			File apk = new File(Environment.getExternalStorageDirectory(), "updateapkthunder.apk");
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertEquals(apk.getPath(), install.getData().getPath());
			assertArrayEquals(Files.readAllBytes(new File("stubs/www/android/thunder/android_thunder.apk").toPath()), Files.readAllBytes(apk.toPath()));

			// With dayinfo deleted, a fresh UpdateActivity shows the offer again, and declining
			// finishes it. The next launch, without deleting dayinfo again, must finish at once
			// and show no dialog.
			new File(Thunder.dePath + "dayinfo").delete();
			// reset clears the latest dialog, so getLatestDialog can only return one that the next
			// activity shows.
			ShadowDialog.reset();
			UpdateActivity later = Robolectric.buildActivity(UpdateActivity.class).setup().get();
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			Phone.idle(0);
			assertTrue(later.isFinishing());
			ShadowDialog.reset();
			assertTrue(Robolectric.buildActivity(UpdateActivity.class).setup().get().isFinishing());
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			updates.stop();
		}
	}

	@Test
	public void failedDownloadGivesUp() throws Exception {
		FileServer updates = new FileServer(new File("stubs/www"), 80, 0);
		UpdateActivity update;
		try {
			// The server stops right after the offer is fetched, so accepting it meets a refused
			// connection.
			update = splashUpdate();
		} finally {
			updates.stop();
		}
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the activity finishes and its progress dialog closes; no partial apk may
		// remain.
		Phone.waitFor(() -> update.isFinishing() && !update.pBar.isShowing(), 10);
		assertFalse(new File(Environment.getExternalStorageDirectory(), "updateapkthunder.apk").exists());
	}

	@Test
	public void sameVersionJustFinishes() throws Exception {
		File www = tmp.newFolder("updates");
		new File(www, "android/thunder").mkdirs();
		// A one-entry version list with verCode 1, which the test expects to match the installed
		// version, so no offer appears.
		Files.writeString(new File(www, "android/thunder/ver.json").toPath(), "[{\"verCode\":\"1\",\"verName\":\"1.0\"}]");
		FileServer updates = new FileServer(www, 80, 0);
		try {
			assertTrue(splashUpdate().isFinishing());
			assertNull(ShadowDialog.getLatestDialog());
		} finally {
			updates.stop();
		}
	}
}

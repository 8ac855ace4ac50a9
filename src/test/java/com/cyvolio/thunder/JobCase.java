/*
 * Each test starts from an sdcard folder, a www folder that the FileServer serves on
 * server.port(), and a launched Thunder; stop() undoes these after the test. The helpers write
 * served files and read them back, open the new-task dialog, add links, read both lists and the
 * engine's task states, pick context menu items, and wait for finishes.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import stubs.FileServer;

/**
 * A phone with the agreement accepted, Thunder launched from the launcher, and the stubs/ file
 * server serving a folder the tests write.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-mdpi")
public abstract class JobCase {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	FileServer server;
	File www;
	Thunder thunder;

	@Before
	public void launch() throws Exception {
		Phone.setUp(tmp.newFolder("sdcard"));
		www = tmp.newFolder("www");
		server = new FileServer(www, 0, 0);
		// Without the saved agreement, the launch would stop at the agreement screen.
		new AgreeInfo().setAgreed(true).SaveUserInfo();
		thunder = Phone.launch(new Intent(Intent.ACTION_MAIN));
	}

	/** Stops the transfers and the refresh timer, as quitting does, and the server. */
	@After
	public void stop() {
		Thunder.get_downloadengine().uninit();
		// stopFreshTimer is repeated until getFreshTimer gives null, so no refresh keeps running
		// into the next test.
		while (thunder.getFreshTimer() != null) {
			thunder.stopFreshTimer();
		}
		server.stop();
	}

	/** Writes a file of random bytes for the server and gives its link. */
	String serve(String name, int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding Random with the size makes the bytes depend only on the size, so files of equal
		// size hold equal bytes and served() can compare downloads exactly.
		new Random(size).nextBytes(data);
		File f = new File(www, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return "http://127.0.0.1:" + server.port() + "/" + name;
	}

	byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File(www, name).toPath());
	}

	DialogNewTask newTaskDialog() {
		Phone.tap(thunder, R.id.btnnewtask);
		return Phone.started(thunder, DialogNewTask.class);
	}

	/** Types the link into DialogNewTask and presses OK. */
	void addLink(String link) {
		DialogNewTask dialog = newTaskDialog();
		((EditText) dialog.findViewById(R.id.txtUrl)).setText(link);
		Phone.tap(dialog, R.id.btnok);
		Phone.returnResult(dialog, thunder);
	}

	List<Map<String, Object>> downloading() {
		return thunder.get_downloadlist().getDataList();
	}

	List<Map<String, Object>> finished() {
		return thunder.get_finishlist().getDataList();
	}

	/** Waits until count tasks are in the finished list and its title button shows the count. */
	void waitFinished(int count) {
		// Both the list size and the button's content description must match, so the refresh that
		// updates the button has already run.
		Phone.waitFor(() -> finished().size() == count
				&& String.valueOf(count).equals(thunder.findViewById(R.id.imageButton2).getContentDescription()), 30);
		assertEquals(0, downloading().size());
	}

	/** Picks an item of the rows' context menu, as a long press on row would. */
	void contextItem(int item, int row) {
		// The menu item carries this info with row as its position, the way a long press hands the
		// row to onContextItemSelected.
		final android.widget.AdapterView.AdapterContextMenuInfo info = new android.widget.AdapterView.AdapterContextMenuInfo(null, row, row);
		thunder.onContextItemSelected(new RoboMenuItem(item) {
			@Override
			public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
		Phone.idle(0);
	}

	int state(int row) {
		int id = (Integer) downloading().get(row).get("taskId");
		// Takes the row's taskId and reads _state from the engine's ETM_TASK_INFO for it.
		return ((ETM_TASK_INFO) Thunder.get_downloadengine().gettaskinfo(id))._state;
	}
}

/*
 * Tests BT tasks end to end. seed() writes a real bencoded .torrent whose url-list points at the
 * test file server. The new-task dialog hands the seed to DialogBtTaskInfo for choosing files, and
 * only the checked files get downloaded from that server. The tests also cover opening a finished
 * file from the BT detail view, equal names in different folders, and seeds that are missing,
 * malformed or cancelled.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class BtTest extends JobCase {

	/**
	 * Encodes Integers as i<n>e, Strings as a byte length, a colon and the UTF-8 bytes, Lists as
	 * l...e, and anything else as a Map in d...e. Map keys are sorted through a TreeMap, as
	 * bencoding requires, so a map of length to 100 becomes d6:lengthi100ee.
	 */
	static void bencode(Object o, ByteArrayOutputStream out) {
		if (o instanceof Integer) {
			out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
		} else if (o instanceof String) {
			// The length prefix counts UTF-8 bytes, not chars, so a character that takes three
			// bytes adds 3.
			byte[] b = ((String) o).getBytes(StandardCharsets.UTF_8);
			out.writeBytes((b.length + ":").getBytes(StandardCharsets.US_ASCII));
			out.writeBytes(b);
		} else if (o instanceof List) {
			out.write('l');
			((List<?>) o).forEach(x -> bencode(x, out));
			out.write('e');
		} else {
			out.write('d');
			new TreeMap<String, Object>((Map<String, Object>) o).forEach((k, v) -> {
				bencode(k, out);
				bencode(v, out);
			});
			out.write('e');
		}
	}

	/** A torrent of files (each a path, then a size) served under name; its web seed is the test server. */
	File seed(String name, Object... files) throws Exception {
		List<Object> list = new ArrayList<Object>();
		// files alternates path and size, so it must have an even length. Each path is served
		// under name/path and split on / into the torrent's path list.
		for (int i = 0; i < files.length; i += 2) {
			serve(name + "/" + files[i], (Integer) files[i + 1]);
			list.add(Map.of("length", files[i + 1], "path", List.of(((String) files[i]).split("/"))));
		}
		// The info holds a piece length of 16384 and an empty pieces string. The url-list names
		// the server root, where each file sits at name/path.
		Map<String, Object> info = Map.of("name", name, "piece length", 16384, "pieces", "", "files", list);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bencode(Map.of("info", info, "url-list", "http://127.0.0.1:" + server.port() + "/"), out);
		File seed = new File(Phone.sd, name + ".torrent");
		Files.write(seed.toPath(), out.toByteArray());
		return seed;
	}

	/** Puts seedPath on the BT tab of dialog, as the file list does, and presses OK. */
	DialogBtTaskInfo chooseSeed(DialogNewTask dialog, String seedPath) {
		Phone.tap(dialog, R.id.btnbt);
		((Button) dialog.findViewById(R.id.txtBtSeedPath)).setText(seedPath);
		Phone.tap(dialog, R.id.btnok);
		return Phone.started(dialog, DialogBtTaskInfo.class);
	}

	@Test
	public void btTaskFromWebSeed() throws Exception {
		File seed = seed("pack", "movie.mp4", 20480, "readme.txt", 100);
		DialogNewTask dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnbt);
		Phone.tap(dialog, R.id.txtBtSeedPath);
		FileList files = Phone.started(dialog, FileList.class);
		ListView rows = files.getListView();
		int at = 0;
		// The rows are the maps FileList builds, so the search matches on their "name" key.
		// Folders come first, so the seed's position can vary.
		while (!((Map<?, ?>) rows.getItemAtPosition(at)).get("name").equals("pack.torrent")) {
			at++;
		}
		rows.performItemClick(null, at, at);
		Phone.returnResult(files, dialog);
		assertEquals(seed.getPath(), ((Button) dialog.findViewById(R.id.txtBtSeedPath)).getText().toString());

		Phone.tap(dialog, R.id.btnok);
		DialogBtTaskInfo info = Phone.started(dialog, DialogBtTaskInfo.class);
		// Only the first file starts checked, so the total is 20480 bytes, shown as 20.0K.
		// Checking readme.txt adds 100 bytes to make 20580, shown as 20.1K, and unchecking it
		// returns to 20.0K.
		assertEquals(Arrays.asList(true, false), info.mArrayIsTaskChecked);
		TextView total = (TextView) info.findViewById(R.id.txtFileSize);
		assertEquals("文件大小：20.0K", total.getText().toString());
		ListView list = (ListView) info.findViewById(R.id.listtask);
		list.getAdapter().getView(1, null, list).findViewById(R.id.cbtasknameitem).performClick();
		assertEquals("文件大小：20.1K", total.getText().toString());
		list.getAdapter().getView(1, null, list).findViewById(R.id.cbtasknameitem).performClick();
		assertEquals("文件大小：20.0K", total.getText().toString());
		// A slow rate keeps the task in the downloading list long enough to read its type, which
		// is 6 for BT.
		server.setRate(5000);
		Phone.tap(info, R.id.btnok);
		Phone.returnResult(info, dialog);
		Phone.returnResult(dialog, thunder);

		assertEquals(6, downloading().get(0).get("tasktype"));
		server.setRate(0);
		waitFinished(1);
		File dir = new File(Thunder.dePath + "download/pack/");
		assertArrayEquals(served("pack/movie.mp4"), Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
		// The unchecked file is never written.
		assertFalse(new File(dir, "readme.txt").exists());

		// Context item 1 on finished row 0 opens the BT detail, which lists only the downloaded
		// file. Clicking that file opens movie.mp4 through ACTION_VIEW as video/mp4.
		contextItem(1, 0);
		DialogBtTaskDetail detail = Phone.started(thunder, DialogBtTaskDetail.class);
		assertEquals(1, detail.listItem.size());
		assertEquals("20.0K/20.0K", detail.listItem.get(0).get("tasksize"));
		((ListView) detail.findViewById(R.id.listtask)).performItemClick(null, 0, 0);
		Phone.returnResult(detail, thunder);
		Intent open = shadowOf(thunder).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(new File(dir, "movie.mp4").getPath(), open.getData().getPath());
		assertEquals("video/mp4", open.getType());

		seed.delete();
		// With the seed deleted the detail list comes back empty, so the detail builds its rows
		// from the seed file.
		contextItem(1, 0);
		assertEquals(0, Phone.started(thunder, DialogBtTaskDetail.class).listItem.size());
	}

	@Test
	public void sameNameInTwoFolders() throws Exception {
		File seed = seed("dup", "a/x.bin", 20480, "b/x.bin", 100);
		DialogNewTask dialog = newTaskDialog();
		DialogBtTaskInfo info = chooseSeed(dialog, seed.getPath());
		ListView list = (ListView) info.findViewById(R.id.listtask);
		CheckBox second = (CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.cbtasknameitem);
		// Rows show the file's number and bare name, so the two x.bin files differ only by number.
		// Checking the second adds its 100 bytes (20.1K), and each file lands in its own folder.
		assertEquals("2  x.bin", second.getText().toString());
		second.performClick();
		assertEquals(Arrays.asList(true, true), info.mArrayIsTaskChecked);
		assertEquals("文件大小：20.1K", ((TextView) info.findViewById(R.id.txtFileSize)).getText().toString());
		Phone.tap(info, R.id.btnok);
		Phone.returnResult(info, dialog);
		Phone.returnResult(dialog, thunder);
		waitFinished(1);
		File dir = new File(Thunder.dePath + "download/dup/");
		assertArrayEquals(served("dup/a/x.bin"), Files.readAllBytes(new File(dir, "a/x.bin").toPath()));
		assertArrayEquals(served("dup/b/x.bin"), Files.readAllBytes(new File(dir, "b/x.bin").toPath()));
	}

	@Test
	public void seedMistakes() throws Exception {
		DialogNewTask dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnbt);
		// Pressing OK with no seed chosen only shows a toast.
		Phone.tap(dialog, R.id.btnok);
		Phone.returnResult(dialog, thunder);
		assertEquals("请选择BT种子文件", ShadowToast.getTextOfLatestToast());

		File bad = new File(Phone.sd, "bad.torrent");
		// A file that isn't bencoded still opens the info dialog. Returning from it shows a toast
		// and adds no task.
		Files.write(bad.toPath(), "no torrent".getBytes(StandardCharsets.UTF_8));
		dialog = newTaskDialog();
		DialogBtTaskInfo info = chooseSeed(dialog, bad.getPath());
		Phone.returnResult(info, dialog);
		Phone.returnResult(dialog, thunder);
		assertEquals("不是有效的种子文件", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloading().size());

		dialog = newTaskDialog();
		info = chooseSeed(dialog, seed("pack", "movie.mp4", 20480).getPath());
		// Cancel in the info dialog returns to the new-task dialog, which stays visible and does
		// not finish.
		Phone.tap(info, R.id.btncancel);
		Phone.returnResult(info, dialog);
		assertTrue((Boolean) ReflectionHelpers.getField(dialog, "mVisibleFromClient"));
		assertFalse(dialog.isFinishing());
	}
}

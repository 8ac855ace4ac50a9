package com.cyvolio.thunder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BtTest extends JobCase {

	static void bencode(Object o, ByteArrayOutputStream out) {
		if (o instanceof Integer) {
			out.writeBytes(("i" + o + "e").getBytes(StandardCharsets.US_ASCII));
		} else if (o instanceof String) {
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

	/** A two-file torrent "pack" whose web seed is the test server. */
	File seed() throws Exception {
		serve("pack/movie.mp4", 20480);
		serve("pack/readme.txt", 100);
		Map<String, Object> info = Map.of("name", "pack", "piece length", 16384, "pieces", "",
				"files", List.of(Map.of("length", 20480, "path", List.of("movie.mp4")), Map.of("length", 100, "path", List.of("readme.txt"))));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bencode(Map.of("info", info, "url-list", "http://127.0.0.1:" + server.port() + "/"), out);
		File seed = new File(Phone.sd, "seed.torrent");
		Files.write(seed.toPath(), out.toByteArray());
		return seed;
	}

	@Test
	public void btTaskFromWebSeed() throws Exception {
		File seed = seed();
		DialogNewTask dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnbt);
		Phone.tap(dialog, R.id.txtBtSeedPath);
		FileList files = Phone.started(dialog, FileList.class);
		ListView rows = files.getListView();
		int at = 0;
		while (!((Map<?, ?>) rows.getItemAtPosition(at)).get("name").equals("seed.torrent")) {
			at++;
		}
		rows.performItemClick(null, at, at);
		Phone.returnResult(files, dialog);
		assertEquals(seed.getPath(), ((Button) dialog.findViewById(R.id.txtBtSeedPath)).getText().toString());

		Phone.tap(dialog, R.id.btnok);
		DialogBtTaskInfo info = Phone.started(dialog, DialogBtTaskInfo.class);
		assertEquals(Arrays.asList(true, false), info.mArrayIsTaskChecked);
		TextView total = (TextView) info.findViewById(R.id.txtFileSize);
		assertEquals("文件大小：20.0K", total.getText().toString());
		ListView list = (ListView) info.findViewById(R.id.listtask);
		list.getAdapter().getView(1, null, list).findViewById(R.id.cbtasknameitem).performClick();
		assertEquals("文件大小：20.1K", total.getText().toString());
		list.getAdapter().getView(1, null, list).findViewById(R.id.cbtasknameitem).performClick();
		assertEquals("文件大小：20.0K", total.getText().toString());
		server.setRate(5000);
		Phone.tap(info, R.id.btnok);
		Phone.returnResult(info, dialog);
		Phone.returnResult(dialog, thunder);

		assertEquals(6, downloading().get(0).get("tasktype"));
		server.setRate(0);
		waitFinished(1);
		File dir = new File(Thunder.dePath + "download/pack/");
		assertArrayEquals(served("pack/movie.mp4"), Files.readAllBytes(new File(dir, "movie.mp4").toPath()));
		assertFalse(new File(dir, "readme.txt").exists());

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
	}

	@Test
	public void seedMistakes() throws Exception {
		DialogNewTask dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnbt);
		Phone.tap(dialog, R.id.btnok);
		Phone.returnResult(dialog, thunder);
		assertEquals("请选择BT种子文件", ShadowToast.getTextOfLatestToast());

		File bad = new File(Phone.sd, "bad.torrent");
		Files.write(bad.toPath(), "no torrent".getBytes(StandardCharsets.UTF_8));
		dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnbt);
		((Button) dialog.findViewById(R.id.txtBtSeedPath)).setText(bad.getPath());
		Phone.tap(dialog, R.id.btnok);
		DialogBtTaskInfo info = Phone.started(dialog, DialogBtTaskInfo.class);
		Phone.returnResult(info, dialog);
		Phone.returnResult(dialog, thunder);
		assertEquals("不是有效的种子文件", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloading().size());
	}
}

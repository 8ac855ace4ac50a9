package com.cyvolio.thunder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends JobCase {

	@Test
	public void linkTaskCompletes() throws Exception {
		// Spaces are escaped in the link, and the dialog unescapes them for the file name field.
		String link = serve("song/a b.zip", 200000).replace(" ", "%20");
		DialogNewTask dialog = newTaskDialog();
		((EditText) dialog.findViewById(R.id.txtUrl)).setText(link);
		assertEquals("a b.zip", ((EditText) dialog.findViewById(R.id.txtFileName)).getText().toString());
		server.setRate(20000);
		Phone.tap(dialog, R.id.btnok);
		Phone.returnResult(dialog, thunder);

		assertEquals(1, downloading().size());
		assertEquals("a b.zip", downloading().get(0).get("downloadingFileName"));
		// Type 4 is what this plain HTTP link gets. 200000 bytes divided by 1024 gives 195.3125,
		// shown as 195.31K.
		assertEquals(4, downloading().get(0).get("tasktype"));
		assertTrue(downloading().get(0).get("sizeInfo").toString().endsWith("/195.31K"));
		assertTrue(downloading().get(0).get("downloadPercent").toString().endsWith("%"));
		server.setRate(0);
		// The refresh runs on the main thread: while the test holds it, the finished row stays.
		for (int slept = 0; state(0) != 3 && slept < 20000; slept += 50) {
			Thread.sleep(50);
		}
		Thread.sleep(1500);
		assertEquals(1, downloading().size());
		waitFinished(1);
		// The finish toast is the file name followed by the completion text.
		Phone.waitFor(() -> "a b.zip下载完成！".equals(ShadowToast.getTextOfLatestToast()), 5);
		File file = new File(Thunder.dePath + "download/a b.zip");
		assertArrayEquals(served("song/a b.zip"), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void thunderLinkWithToneAndNotification() throws Exception {
		String inner = serve("b.mp3", 50000);
		String link = "thunder://" + Base64.getEncoder().encodeToString(("AA" + inner + "ZZ").getBytes(StandardCharsets.UTF_8));
		// Tone mode 1 and the MediaPlayer create listener let the test see a tone start. With
		// DialogSetting reported on top, a notification whose ticker names the file is expected
		// too.
		Thunder.get_downloadengine().setprompttonemode(1);
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		Phone.onTop(new android.content.ComponentName(thunder, DialogSetting.class));

		server.setRate(20000);
		addLink(link);
		assertEquals("b.mp3", downloading().get(0).get("downloadingFileName"));
		server.setRate(0);
		waitFinished(1);
		assertArrayEquals(served("b.mp3"), Files.readAllBytes(new File(Thunder.dePath + "download/b.mp3").toPath()));
		NotificationManager nm = (NotificationManager) thunder.getSystemService(Context.NOTIFICATION_SERVICE);
		Phone.waitFor(() -> shadowOf(nm).getAllNotifications().stream().anyMatch(n -> "b.mp3下载完成！".equals(String.valueOf(n.tickerText))), 5);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
	}

	@Test
	public void mistakesShowTheirMessage() throws Exception {
		// A bare scheme is refused with a toast and adds no task.
		addLink("http://");
		assertEquals("无效的下载地址", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloading().size());

		// With free space set to 10, a 100000-byte file is refused; at 500000 it is accepted.
		Phone.freeSpace(10);
		addLink(serve("big.zip", 100000));
		assertEquals("存储空间不足", ShadowToast.getTextOfLatestToast());
		assertEquals(0, downloading().size());

		Phone.freeSpace(500000);
		server.setRate(10000);
		String link = serve("c.zip", 100000);
		addLink(link);
		// Adding the same link twice keeps one task and shows a toast.
		addLink(link);
		assertEquals("任务已经存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, downloading().size());

		DialogNewTask typing = newTaskDialog();
		((EditText) typing.findViewById(R.id.txtUrl)).setText("http://127.0.0.1/a%2");
		assertEquals("a%2", ((EditText) typing.findViewById(R.id.txtFileName)).getText().toString());
	}

	@Test
	public void emuleLink() {
		DialogNewTask dialog = newTaskDialog();
		Phone.tap(dialog, R.id.btnemule);
		assertEquals("ed2k://", ((EditText) dialog.findViewById(R.id.txtUrl)).getText().toString());
		((EditText) dialog.findViewById(R.id.txtUrl)).setText("ed2k://|file|movie.avi|734003200|0123456789ABCDEF0123456789ABCDEF|/");
		assertEquals("movie.avi", ((EditText) dialog.findViewById(R.id.txtFileName)).getText().toString());
		Phone.tap(dialog, R.id.btnok);
		Phone.returnResult(dialog, thunder);
		assertEquals("movie.avi", downloading().get(0).get("downloadingFileName"));
		assertEquals("0B/700.0M", downloading().get(0).get("sizeInfo"));
		assertEquals(7, downloading().get(0).get("tasktype"));
	}

	@Test
	public void pauseAndGoOn() throws Exception {
		server.setRate(100000);
		addLink(serve("d.zip", 300000));
		File file = new File(Thunder.dePath + "download/d.zip");
		Phone.waitFor(() -> file.length() > 0, 10);

		// Tapping a downloading row toggles it. The first tap moves it to state 2 with the pause
		// label, and the file stops growing; the second tap returns it to a running state.
		thunder.get_downloadlist().performItemClick(null, 0, 0);
		assertEquals("暂停", downloading().get(0).get("stateInfo"));
		assertEquals(2, state(0));
		long paused = file.length();
		Thread.sleep(300);
		assertEquals(paused, file.length());
		thunder.get_downloadlist().performItemClick(null, 0, 0);
		assertTrue(state(0) <= 1);

		// Context items 5 and 4 pause and resume the same row.
		contextItem(5, 0);
		assertEquals("暂停", downloading().get(0).get("stateInfo"));
		assertEquals(2, state(0));
		server.setRate(0);
		contextItem(4, 0);
		waitFinished(1);
		assertArrayEquals(served("d.zip"), Files.readAllBytes(file.toPath()));
	}

	@Test
	public void storedTasksComeBackSplit() throws Exception {
		addLink(serve("done.zip", 1000));
		waitFinished(1);
		server.setRate(20000);
		addLink(serve("half.zip", 100000));
		// The engine is stopped with one task finished and one partial, then Thunder is
		// relaunched. Each task comes back in its own list, the partial one paused, and the title
		// button shows 1.
		Thunder.get_downloadengine().uninit();

		Thunder again = Phone.launch(new Intent(Intent.ACTION_MAIN));
		assertEquals(1, again.get_finishlist().getDataList().size());
		assertEquals("done.zip", again.get_finishlist().getDataList().get(0).get("finishFileName"));
		assertEquals("half.zip", again.get_downloadlist().getDataList().get(0).get("downloadingFileName"));
		assertEquals("暂停", again.get_downloadlist().getDataList().get(0).get("stateInfo"));
		assertEquals("1", again.findViewById(R.id.imageButton2).getContentDescription());
	}
}

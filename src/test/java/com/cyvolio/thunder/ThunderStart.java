package com.cyvolio.thunder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Runs the app as a phone would: mvn -q test -Dtest=ThunderStart [-Dlink=URL] [-Dtaps=id,id]
 * [-Dseconds=N]. The SD card is target/sdcard and stays from run to run. Each tap names a view id
 * or a shown text, on the showing dialog, else the top activity. Prints each screen's texts and
 * writes the last one to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThunderStart {
	private final List<Activity> stack = new ArrayList<Activity>();

	@Test
	public void start() throws Exception {
		Phone.setUp(new File("target/sdcard").getAbsoluteFile());
		String link = System.getProperty("link", "");
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		stack.add(Robolectric.buildActivity(Thunder.class, intent).setup().get());
		Phone.onTop(stack.get(0).getComponentName());
		pass();
		for (String tap : System.getProperty("taps", "").split(",")) {
			if (!tap.isEmpty()) {
				View v = find(Phone.screen(top()), tap);
				System.out.println("> tap " + tap + (v == null ? ": not shown" : ""));
				if (v != null) {
					v.performClick();
					pass();
				}
			}
		}
		View screen = Phone.screen(top());
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Activity top() {
		return stack.get(stack.size() - 1);
	}

	/** Lets the seconds pass, starting and finishing activities as Android would, then prints. */
	private void pass() throws Exception {
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 1);
		boolean changed = true;
		while (changed || System.currentTimeMillis() < end) {
			Phone.idle(100);
			Intent next = shadowOf(top()).peekNextStartedActivity();
			changed = next != null && next.getComponent() != null || stack.size() > 1 && top().isFinishing();
			if (next != null && next.getComponent() != null) {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				stack.add(Phone.started(top(), type));
			} else if (stack.size() > 1 && top().isFinishing()) {
				Activity done = stack.remove(stack.size() - 1);
				Phone.returnResult(done, top());
			}
			Thread.sleep(50);
		}
		System.out.println("== " + top().getClass().getSimpleName() + ": " + Phone.texts(Phone.screen(top())));
	}

	private View find(View root, String name) {
		int id = root.getResources().getIdentifier(name, "id", "com.cyvolio.thunder");
		if (id != 0 && root.findViewById(id) != null) {
			return root.findViewById(id);
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(name)) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View v = find(((android.view.ViewGroup) root).getChildAt(i), name);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}

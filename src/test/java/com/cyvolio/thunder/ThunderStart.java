/*
 * start sets up the phone and launches Thunder with the main or view intent, then alternates step
 * and pass. step acts out one token of the taps property on whatever is showing. pass stands in
 * for the system: it builds started activities onto stack, pops finished ones with their results,
 * and keeps the fake task list in line. Once Thunder finishes, later steps are skipped. toasts and
 * notified let pass print each toast and notification only once.
 */
package com.cyvolio.thunder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a phone would: mvn -q test -Dtest=ThunderStart [-Dlink=URL] [-Dtaps=step,step]
 * [-Dseconds=N]. The SD card is target/sdcard and stays from run to run. The steps act on the
 * showing dialog, else the top activity: NAME taps a view id or a shown text (a row of a list, an
 * item of the menu grid), ID=TEXT types into a field, clip:TEXT copies, long:TEXT long-presses a
 * list row, MENU and BACK press keys, swipe:X1:X2 drags across the lists, wifi, mobile and offline
 * switch the network. Prints each screen's texts, each toast, notification and intent for another
 * app, and writes the last screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThunderStart {
	/**
	 * Index 0 is always the Thunder built in start, and top() is the last entry. The size() > 1
	 * checks keep Thunder itself from ever being popped.
	 */
	private final List<Activity> stack = new ArrayList<Activity>();
	private final Set<Notification> notified = new HashSet<Notification>();
	/**
	 * ShadowToast's count only grows, so a larger count means new toasts. If several arrive within
	 * one 100 ms idle, only the latest is printed.
	 */
	private int toasts;

	@Test
	public void start() throws Exception {
		Phone.setUp(new File("target/sdcard").getAbsoluteFile());
		String link = System.getProperty("link", "");
		// An empty link starts Thunder from the launcher; any other link is handed to it as
		// ACTION_VIEW data.
		Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		stack.add(Robolectric.buildActivity(Thunder.class, intent).setup().get());
		// Thunder must be top of the fake task list before its looper first runs.
		Phone.onTop(stack.get(0).getComponentName());
		boolean open = pass();
		// Splitting an empty property gives one empty step, which is skipped. Once open is false
		// the remaining steps are not run at all.
		for (String step : System.getProperty("taps", "").split(",")) {
			if (open && !step.isEmpty()) {
				boolean done = step(step);
				// A step whose view was not found is reported, but no time passes after it.
				System.out.println("> " + step + (done ? "" : ": not shown"));
				if (done) {
					open = pass();
				}
			}
		}
		View screen = Phone.screen(top());
		// createBitmap fails on a zero width or height, so the screen must be laid out at a real
		// size, as the 480x800 mdpi qualifiers give. PNG ignores the quality argument of 100.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	private Activity top() {
		return stack.get(stack.size() - 1);
	}

	/** Does one step as a finger, a key or the network would; false when its view is not shown. */
	private boolean step(String step) {
		View screen = Phone.screen(top());
		// Text after the first colon, or the whole step when there is none, because indexOf gives
		// -1 and substring(0) keeps everything; swipe:400:100 gives 400:100.
		String arg = step.substring(step.indexOf(':') + 1);
		if (step.equals("MENU") || step.equals("BACK")) {
			key(step.equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
		} else if (step.equals("wifi") || step.equals("mobile") || step.equals("offline")) {
			// mobile gets a subscriber id, which Phone.network needs for a mobile network. The
			// broadcast announces the change as Android would.
			Phone.network(step.equals("wifi") ? ConnectivityManager.TYPE_WIFI : step.equals("mobile") ? ConnectivityManager.TYPE_MOBILE : -1,
					step.equals("mobile") ? "460001234567890" : null);
			top().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		} else if (step.startsWith("clip:")) {
			((ClipboardManager) Phone.context().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", arg));
		} else if (step.startsWith("swipe:")) {
			// A drag across the middle of the screen: down at x1, one move at the midpoint, then
			// up at x2. swipe:400:100 moves through x 250.
			int y = screen.getHeight() / 2;
			float x1 = Float.parseFloat(arg.split(":")[0]), x2 = Float.parseFloat(arg.split(":")[1]);
			top().dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x1, y));
			top().dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, (x1 + x2) / 2, y));
			top().dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x2, y));
		} else if (step.startsWith("long:")) {
			View row = row(find(screen, arg));
			// Works only on a row of a ListView. Its context menu is opened directly, and the
			// result says whether one was shown.
			return row != null && row.getParent() instanceof ListView && ((ListView) row.getParent()).showContextMenuForChild(row);
		} else if (step.contains("=")) {
			// Split at the first '=', so the typed text may contain '=': edt=a=b types a=b.
			// Prefixed steps are checked first, so clip:a=b is still a clip. The field is found by
			// id or by its current text.
			View field = find(screen, step.substring(0, step.indexOf('=')));
			if (!(field instanceof TextView)) {
				return false;
			}
			((TextView) field).setText(step.substring(step.indexOf('=') + 1));
		} else {
			View v = find(screen, step);
			if (v == null) {
				return false;
			}
			// A clickable view is clicked itself. Otherwise its adapter row is used, and a view in
			// no row is still clicked.
			View row = v.isClickable() ? null : row(v);
			if (row == null) {
				v.performClick();
			} else if (row.getParent() instanceof ViewGroup && ((View) row.getParent()).getId() == R.id.gridview) {
				Phone.press((ViewGroup) row.getParent(), row);
			} else {
				// Other rows are clicked as their list would do it, with their position and item
				// id.
				AdapterView<?> list = (AdapterView<?>) row.getParent();
				int at = list.getPositionForView(row);
				list.performItemClick(row, at, list.getItemIdAtPosition(at));
			}
		}
		return true;
	}

	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Presses a key down and up on the showing dialog, else the top activity. */
	private void key(int code) {
		// The dialog is looked up once but checked for each action. If the down event closes it,
		// the up event goes to the activity.
		Dialog d = ShadowDialog.getLatestDialog();
		for (int action : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
			if (d != null && d.isShowing()) {
				d.dispatchKeyEvent(new KeyEvent(action, code));
			} else {
				top().dispatchKeyEvent(new KeyEvent(action, code));
			}
		}
	}

	/** The row of a list that v stands in, or null. */
	private static View row(View v) {
		// Climbs parents to the view whose parent is an AdapterView, so a TextView inside a
		// ListView row gives that row. It stops at the root, whose parent is not a View.
		for (View p = v; p != null && p.getParent() instanceof View; p = (View) p.getParent()) {
			if (p.getParent() instanceof AdapterView) {
				return p;
			}
		}
		return null;
	}

	/**
	 * Lets the seconds pass, starting and finishing activities as Android would, printing each
	 * toast, notification and intent for another app as it comes, then the screen's texts; false
	 * once Thunder itself is finishing. It is not destroyed: Thunder.onDestroy ends the JVM.
	 */
	private boolean pass() throws Exception {
		// seconds defaults to 1. After that the loop keeps going while the last round changed
		// anything, so a chain of starts or finishes is followed to its end.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 1);
		boolean changed = true;
		while (changed || System.currentTimeMillis() < end) {
			Phone.idle(100);
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			for (Notification n : shadowOf((NotificationManager) Phone.context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
				if (notified.add(n)) {
					System.out.println("notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
				}
			}
			// Only peeks, so the intent stays queued until a branch takes it. Another app's intent
			// is taken and printed; one of ours is taken by Phone.started.
			Intent next = shadowOf(top()).peekNextStartedActivity();
			boolean ours = next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(top().getPackageName());
			changed = next != null || stack.size() > 1 && top().isFinishing();
			if (next != null && !ours) {
				shadowOf(top()).getNextStartedActivity();
				System.out.println("intent: " + next.getAction() + " " + next.getData() + " " + next.getType());
			} else if (ours) {
				// Loaded by name from the component, so any activity of the app's package can be
				// built.
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				stack.add(Phone.started(top(), type));
			} else if (stack.size() > 1 && top().isFinishing()) {
				// The finishing activity is popped and its result handed to the one below, which
				// becomes top.
				Activity done = stack.remove(stack.size() - 1);
				Phone.returnResult(done, top());
			}
			// Keeps the fake task list in line with stack. Once Thunder has moved its task back, a
			// launcher component is on top instead.
			Phone.onTop(shadowOf(stack.get(0)).isTaskMovedToBack() ? new ComponentName("com.android.launcher", "Launcher") : top().getComponentName());
			// A real sleep lets transfer threads progress, since the looper clock moves only
			// through idle.
			Thread.sleep(50);
		}
		// Thunder is finishing but not destroyed, so stack.get(0) stays usable.
		if (stack.get(0).isFinishing()) {
			System.out.println("== Thunder finished");
			return false;
		}
		System.out.println("== " + top().getClass().getSimpleName() + ": " + Phone.texts(Phone.screen(top())));
		return true;
	}

	/** A shown view with that id or text. */
	private View find(View root, String name) {
		// A name that is a resource id wins when that view is in this tree, even if it is hidden.
		// Only the text search below skips hidden views.
		int id = root.getResources().getIdentifier(name, "id", "com.cyvolio.thunder");
		if (id != 0 && root.findViewById(id) != null) {
			return root.findViewById(id);
		}
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Depth first in layout order, so the first exact text match is returned.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(name)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), name);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}
}

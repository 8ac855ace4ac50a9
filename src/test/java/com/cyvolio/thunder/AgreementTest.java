/*
 * Runs Thunder under Robolectric on a fresh sdcard folder with no agreement saved, so launching it
 * brings up the first-run agreement. One test walks the accept path and the other the refusal.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ViewFlipper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w480dp-h800dp-mdpi")
public class AgreementTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		Phone.setUp(tmp.newFolder("sdcard"));
	}

	@Test
	public void firstRunAgreement() {
		Thunder thunder = Robolectric.buildActivity(Thunder.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		thunder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		thunder.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// Neither the menu key nor this press-and-release pair may open a dialog while the
		// agreement is still unanswered.
		thunder.onTouchEvent(ListsTest.touch(MotionEvent.ACTION_DOWN, 300));
		thunder.onTouchEvent(ListsTest.touch(MotionEvent.ACTION_UP, 100));
		assertNull(ShadowDialog.getLatestDialog());
		// Agreeing with the box unchecked only shows a toast. It saves nothing and leaves the
		// checkbox on screen.
		Phone.tap(thunder, R.id.btnagree);
		assertEquals("请确认您已看过并同意《迅雷软件许可协议》", ShadowToast.getTextOfLatestToast());
		assertNull(new AgreeInfo().ReadAgreeInfo());
		assertNotNull(thunder.findViewById(R.id.cbagree));

		((CheckBox) thunder.findViewById(R.id.cbagree)).setChecked(true);
		Phone.tap(thunder, R.id.btnagree);
		Phone.onTop(thunder.getComponentName());
		Phone.idle(600);
		// Accepting saves the agreed flag, and the main screen then shows a flipper of two lists
		// along with the four labels.
		assertTrue(new AgreeInfo().ReadAgreeInfo().getAgreed());
		ViewFlipper flipper = thunder.getFlipper();
		assertEquals(2, flipper.getChildCount());
		assertTrue(Phone.texts(thunder.getWindow().getDecorView()).containsAll(java.util.Arrays.asList("正在下载", "已完成", "新建", "菜单")));
	}

	@Test
	public void disagreeFinishes() {
		Thunder thunder = Robolectric.buildActivity(Thunder.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertFalse(thunder.isFinishing());
		// Refusing the agreement finishes the activity straight away.
		Phone.tap(thunder, R.id.btnnoagree);
		assertTrue(thunder.isFinishing());
	}
}

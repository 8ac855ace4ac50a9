/*
 * Checks rules of downloadengine without launching Thunder. It covers how checkNetworkType codes
 * the network, how formatFileSize picks a unit, and which toast Handle_download_task_error shows
 * for each code. The type helper sets up a mobile network with a given subscriber id, radio type
 * and http.proxyHost. It always clears the property after, so no case leaks its proxy into the
 * next.
 */
package com.cyvolio.thunder;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	downloadengine engine = new downloadengine();

	int type(String imsi, String proxy, int networkType) {
		// Phone.network sets the subscriber id and the active mobile network first; the radio type
		// is then set on the same TelephonyManager.
		Phone.network(ConnectivityManager.TYPE_MOBILE, imsi);
		shadowOf((TelephonyManager) Phone.context().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkType(networkType);
		if (proxy == null) {
			System.clearProperty("http.proxyHost");
		} else {
			System.setProperty("http.proxyHost", proxy);
		}
		try {
			return engine.checkNetworkType(Phone.context());
		} finally {
			System.clearProperty("http.proxyHost");
		}
	}

	@Test
	public void networkTypeByOperatorProxyAndNetwork() {
		Phone.network(ConnectivityManager.TYPE_WIFI, null);
		// Wi-Fi gives 0x80000; no active network gives 0.
		assertEquals(0x80000, engine.checkNetworkType(Phone.context()));
		Phone.network(-1, null);
		assertEquals(0, engine.checkNetworkType(Phone.context()));
		int umts = TelephonyManager.NETWORK_TYPE_UMTS, edge = TelephonyManager.NETWORK_TYPE_EDGE,
				hspa = TelephonyManager.NETWORK_TYPE_HSPA, gprs = TelephonyManager.NETWORK_TYPE_GPRS;
		// A mobile network without a subscriber id gives 0.
		assertEquals(0, type(null, null, umts));
		assertEquals(0x20001, type("460001234567890", null, umts));
		assertEquals(0x10001, type("460021234567890", "10.0.0.172", umts));
		// With one prefix the result follows radio type and proxy. With a proxy, EDGE gives
		// 0x20002, HSPA 0x40002 and GPRS 0x10002. Without one, UMTS gives 0x40002 and GPRS
		// 0x20002.
		assertEquals(0x20002, type("460011234567890", "10.0.0.172", edge));
		assertEquals(0x40002, type("460011234567890", "10.0.0.172", hspa));
		assertEquals(0x10002, type("460011234567890", "10.0.0.172", gprs));
		assertEquals(0x40002, type("460011234567890", null, umts));
		assertEquals(0x20002, type("460011234567890", null, gprs));
		assertEquals(0x10004, type("460031234567890", "10.0.0.200", umts));
		assertEquals(0x40004, type("460031234567890", null, gprs));
		// Prefix 46009 gives 0, as a missing id does.
		assertEquals(0, type("460091234567890", null, umts));
		assertEquals(0x18000, type("310001234567890", "10.0.0.1", umts));
		assertEquals(0x48000, type("310001234567890", null, umts));
		assertEquals(0x28000, type("310001234567890", null, edge));
	}

	@Test
	public void fileSizeUnits() {
		// Below 1024 the value stays in bytes, negatives too. Above that it gets one decimal:
		// 1536/1024 = 1.5K, 1048576 = 1024² gives 1.0M, and 1610612736 = 1.5 × 1024³ gives 1.5G.
		assertEquals("1000B", engine.formatFileSize(1000));
		assertEquals("-5B", engine.formatFileSize(-5));
		assertEquals("1.5K", engine.formatFileSize(1536));
		assertEquals("1.0M", engine.formatFileSize(1048576));
		assertEquals("1.5G", engine.formatFileSize(1610612736L));
	}

	@Test
	public void errorMessages() {
		// Codes and texts pair by index. Codes 1 and 102409 share a text, and 42, which has no
		// text of its own, is shown with its number.
		int[] codes = { 1, 3, 3173, 15362, 15364, 15371, 102409, 102416, 102438, 102439, 102444, 42 };
		String[] texts = { "任务已经存在", "请选择BT种子文件", "存储空间不足", "种子文件无法读取", "请至少选择一个文件", "不是有效的种子文件",
				"任务已经存在", "文件已经存在", "无效的存储路径", "无效的下载地址", "无效的文件名", "未知错误：42" };
		for (int i = 0; i < codes.length; i++) {
			engine.Handle_download_task_error(codes[i], Phone.context());
			assertEquals(texts[i], ShadowToast.getTextOfLatestToast());
		}
	}
}

/*
 * STAND-IN for the native download engine (libcommon, libdownload_engine, libandroidCommon) that
 * Thunder loads on a phone. That library can't be had here, so this Robolectric shadow implements
 * downloadengine's native methods in Java: http, https and ftp links and thunder:// links are
 * fetched through java.net, BT tasks are fetched from the torrent's web seeds (url-list, BEP 19),
 * and tasks and settings are saved under Thunder.dePath. No BT peers and no eD2k network can be
 * reached here: a BT task without a web seed and every eMule task wait for sources until they are
 * paused or deleted.
 */
package com.cyvolio.thunder;

import android.os.StatFs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@DoNotInstrument
@Implements(downloadengine.class)
public class ShadowDownloadEngine {

	static final int WAITING = 0, RUNNING = 1, PAUSED = 2, SUCCESS = 3, FAILED = 4;
	static final int TYPE_URL = 0, TYPE_BT = 1, TYPE_EMULE = 4;
	static final int FAILED_CONNECTION = 130;

	/** One engine for every downloadengine object, as the native library has. */
	static Engine engine = new Engine();

	/** Everything the engine saves: the settings and the tasks. */
	@DoNotInstrument
	static class Engine implements Serializable {
		String downloadPath;
		int maxTasks = 3;
		int promptToneMode = 0;
		int netType = 0;
		int nextId = 1;
		Map<Integer, Task> tasks = new LinkedHashMap<Integer, Task>();
		transient File saveFile;

		synchronized void save() {
			if (saveFile == null) {
				return;
			}
			try {
				saveFile.getParentFile().mkdirs();
				ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saveFile));
				out.writeObject(this);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		synchronized void stopAll() {
			for (Task t : tasks.values()) {
				t.stop();
			}
		}

		/** Starts waiting tasks, oldest first, while fewer than maxTasks run. */
		synchronized void schedule() {
			int running = 0;
			for (Task t : tasks.values()) {
				if (t.state == RUNNING) {
					running++;
				}
			}
			for (Task t : tasks.values()) {
				if (running >= maxTasks) {
					break;
				}
				if (t.state == WAITING && t.hasSource()) {
					t.start(this);
					running++;
				}
			}
		}

		/** Ends a transfer that is still the task's own; a stopped one changes nothing. */
		synchronized void finished(Task t, Thread transfer, int state, int failedCode) {
			if (t.transfer != transfer) {
				return;
			}
			t.transfer = null;
			if (state == SUCCESS && t.size <= 0) {
				t.size = t.onDisk();
			}
			t.state = state;
			t.failedCode = failedCode;
			t.speed = 0;
			if (state == SUCCESS) {
				t.finishedTime = (int) (System.currentTimeMillis() / 1000);
			}
			save();
			schedule();
		}

		synchronized Task find(int id) {
			return tasks.get(id);
		}
	}

	/** One task. For a BT task the chosen files are fetched one after the other. */
	@DoNotInstrument
	static class Task implements Serializable {
		int id;
		int type;
		int state = WAITING;
		int failedCode;
		String url;
		String name;
		String path;
		long size;
		int startTime;
		int finishedTime;
		String seedPath;
		String infoHash;
		int btTotalFileNum;
		int[] btFiles = new int[0];
		long[] btFileSizes = new long[0];
		String[] btFilePaths = new String[0];
		List<String> webSeeds = new ArrayList<String>();
		transient volatile Thread transfer;
		transient volatile long downloaded;
		transient volatile int speed;

		boolean hasSource() {
			return type == TYPE_URL || (type == TYPE_BT && !webSeeds.isEmpty());
		}

		File file() {
			return new File(path, name);
		}

		File btFile(int i) {
			return new File(path + name + "/" + btFilePaths[i]);
		}

		/** The bytes already on disk. */
		long onDisk() {
			if (type != TYPE_BT) {
				return file().length();
			}
			long sum = 0;
			for (int i = 0; i < btFiles.length; i++) {
				sum += Math.min(btFile(i).length(), btFileSizes[i]);
			}
			return sum;
		}

		void start(final Engine engine) {
			state = RUNNING;
			downloaded = onDisk();
			transfer = new Thread("transfer-" + id) {
				public void run() {
					try {
						if (type == TYPE_BT) {
							for (int i = 0; i < btFiles.length; i++) {
								fetch(this, webSeedUrl(i), btFile(i), btFileSizes[i]);
							}
						} else {
							fetch(this, realUrl(url), file(), size);
						}
						engine.finished(Task.this, this, SUCCESS, 0);
					} catch (HttpError e) {
						engine.finished(Task.this, this, FAILED, e.code);
					} catch (IOException e) {
						engine.finished(Task.this, this, FAILED, FAILED_CONNECTION);
					}
				}
			};
			transfer.start();
		}

		/** After it returns the transfer writes nothing more. */
		void stop() {
			Thread t;
			synchronized (this) {
				t = transfer;
				transfer = null;
			}
			speed = 0;
			if (t != null) {
				t.interrupt();
			}
		}

		String webSeedUrl(int i) {
			String seed = webSeeds.get(0);
			if (btTotalFileNum == 1 && !seed.endsWith("/")) {
				return seed;
			}
			if (!seed.endsWith("/")) {
				seed += "/";
			}
			return seed + (btTotalFileNum == 1 ? name : name + "/" + btFilePaths[i]);
		}

		/**
		 * Fetches url into target, going on from the bytes already there with a Range request.
		 * Stops quietly when this transfer is no longer the task's one.
		 */
		void fetch(Thread self, String url, File target, long expected) throws IOException {
			long offset = target.length();
			if (expected > 0 && offset >= expected) {
				return;
			}
			target.getParentFile().mkdirs();
			URLConnection conn = new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(15000);
			if (offset > 0) {
				conn.setRequestProperty("Range", "bytes=" + offset + "-");
			}
			InputStream in;
			if (conn instanceof HttpURLConnection) {
				int code = ((HttpURLConnection) conn).getResponseCode();
				if (code == 416 && offset > 0) {
					return;
				}
				if (code >= 400) {
					throw new HttpError(code);
				}
				if (code != 206) {
					offset = 0;
				}
			} else {
				offset = 0;
			}
			in = conn.getInputStream();
			long length = conn.getContentLengthLong();
			if (type != TYPE_BT && size <= 0 && length > 0) {
				size = offset + length;
			}
			RandomAccessFile out = new RandomAccessFile(target, "rw");
			try {
				out.setLength(offset);
				out.seek(offset);
				downloaded = onDisk();
				byte[] buf = new byte[8192];
				long markTime = System.nanoTime();
				long markBytes = downloaded;
				int len;
				while ((len = in.read(buf)) != -1) {
					synchronized (this) {
						if (transfer != self) {
							break;
						}
						out.write(buf, 0, len);
						downloaded += len;
					}
					long now = System.nanoTime();
					if (now - markTime >= 500000000L) {
						speed = (int) ((downloaded - markBytes) * 1000000000L / (now - markTime));
						markTime = now;
						markBytes = downloaded;
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (transfer != self) {
				throw new IOException("stopped");
			}
		}
	}

	@DoNotInstrument
	static class HttpError extends IOException {
		final int code;

		HttpError(int code) {
			super("HTTP " + code);
			this.code = code;
		}
	}

	// ---- links ----

	/** The link a thunder:// link carries between "AA" and "ZZ"; other links as they are. */
	static String realUrl(String url) {
		if (url != null && url.regionMatches(true, 0, "thunder://", 0, 10)) {
			try {
				String inner = new String(Base64.getMimeDecoder().decode(url.substring(10).replace("/", "")), StandardCharsets.UTF_8);
				if (inner.startsWith("AA") && inner.endsWith("ZZ")) {
					return inner.substring(2, inner.length() - 2);
				}
			} catch (IllegalArgumentException e) {
				return null;
			}
			return null;
		}
		return url;
	}

	/** ed2k://|file|NAME|SIZE|HASH|/ split into its fields, or null when it isn't one. */
	static String[] ed2kFields(String url) {
		if (url == null || !url.regionMatches(true, 0, "ed2k://|file|", 0, 13)) {
			return null;
		}
		String[] f = url.substring(13).split("\\|");
		if (f.length < 3 || f[0].isEmpty() || !f[1].matches("\\d+")) {
			return null;
		}
		return f;
	}

	static boolean fetchable(String url) {
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			return scheme != null && uri.getHost() != null
					&& (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https") || scheme.equalsIgnoreCase("ftp"));
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	public String getfilenamebyurl(String url) {
		String[] ed2k = ed2kFields(url);
		if (ed2k != null) {
			return decode(ed2k[0]);
		}
		String real = realUrl(url);
		String name = "";
		if (real != null && real.indexOf("://") != -1) {
			String rest = real.substring(real.indexOf("://") + 3).split("[?#]", 2)[0];
			int slash = rest.lastIndexOf('/');
			if (slash != -1) {
				name = decode(rest.substring(slash + 1));
			}
		}
		return name.isEmpty() ? "default_file_name." : name;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	@Implementation
	public long getfilesizebyurl(String url) {
		String[] ed2k = ed2kFields(url);
		if (ed2k != null) {
			return Long.parseLong(ed2k[1]);
		}
		String real = realUrl(url);
		if (!fetchable(real)) {
			return 0;
		}
		try {
			URLConnection conn = new URL(real).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			if (conn instanceof HttpURLConnection) {
				((HttpURLConnection) conn).setRequestMethod("HEAD");
				if (((HttpURLConnection) conn).getResponseCode() >= 400) {
					return 0;
				}
			}
			return Math.max(conn.getContentLengthLong(), 0);
		} catch (IOException e) {
			return 0;
		}
	}

	// ---- tasks ----

	static String folder(String path) {
		return path.endsWith("/") ? path : path + "/";
	}

	/** Checks the name and folder and adds the task, or gives the error code. */
	static int[] add(Task t) {
		if (t.name == null || t.name.trim().isEmpty()) {
			return new int[] { 102444, -1 };
		}
		t.path = folder(t.path);
		File dir = new File(t.path);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return new int[] { 102438, -1 };
		}
		synchronized (engine) {
			for (Task other : engine.tasks.values()) {
				if ((t.url != null && t.url.equals(other.url)) || (t.infoHash != null && t.infoHash.equals(other.infoHash))) {
					return new int[] { 102409, -1 };
				}
			}
			if (t.type != TYPE_BT && t.file().exists()) {
				return new int[] { 102416, -1 };
			}
			t.id = engine.nextId++;
			t.startTime = (int) (System.currentTimeMillis() / 1000);
			engine.tasks.put(t.id, t);
			engine.save();
			engine.schedule();
			return new int[] { 0, t.id };
		}
	}

	@Implementation
	public int[] createdownloadtask(String url, String cid, String path, String filename) {
		if (ed2kFields(url) != null) {
			return createemuletask(url, path, filename);
		}
		if (!fetchable(realUrl(url))) {
			return new int[] { 102439, -1 };
		}
		Task t = new Task();
		t.type = TYPE_URL;
		t.url = url;
		t.path = path;
		t.name = filename;
		t.size = getfilesizebyurl(url);
		return add(t);
	}

	@Implementation
	public int[] createemuletask(String ed2k, String path, String filename) {
		String[] f = ed2kFields(ed2k);
		if (f == null) {
			return new int[] { 102439, -1 };
		}
		Task t = new Task();
		t.type = TYPE_EMULE;
		t.url = ed2k;
		t.path = path;
		t.name = filename;
		t.size = Long.parseLong(f[1]);
		return add(t);
	}

	@Implementation
	public int[] createbttask(BT_TASK_INFO info) {
		if (info._file_num <= 0) {
			return new int[] { 15364, -1 };
		}
		Torrent seed = Torrent.read(info._seed_path);
		if (seed == null) {
			return new int[] { 15362, -1 };
		}
		Task t = new Task();
		t.type = TYPE_BT;
		t.name = seed.name;
		t.path = info._download_path;
		t.seedPath = info._seed_path;
		t.infoHash = seed.infoHash;
		t.btTotalFileNum = seed.sizes.size();
		t.webSeeds = seed.webSeeds;
		t.btFiles = new int[info._file_num];
		t.btFileSizes = new long[info._file_num];
		t.btFilePaths = new String[info._file_num];
		for (int i = 0; i < info._file_num; i++) {
			int index = info._download_file_index_array[i];
			t.btFiles[i] = index;
			t.btFileSizes[i] = seed.sizes.get(index);
			t.btFilePaths[i] = seed.paths.get(index);
			t.size += t.btFileSizes[i];
		}
		return add(t);
	}

	@Implementation
	public int destroydownloadtask(int id, boolean deleteFile) {
		Task t;
		synchronized (engine) {
			t = engine.tasks.remove(id);
			if (t == null) {
				return -1;
			}
			t.stop();
			engine.save();
			engine.schedule();
		}
		if (deleteFile) {
			if (t.type == TYPE_BT) {
				for (int i = 0; i < t.btFiles.length; i++) {
					t.btFile(i).delete();
				}
				new File(t.path + t.name).delete();
			} else {
				t.file().delete();
			}
		}
		return 0;
	}

	@Implementation
	public int pausedownloadtask(int id) {
		synchronized (engine) {
			Task t = engine.find(id);
			if (t == null) {
				return -1;
			}
			if (t.state == RUNNING || t.state == WAITING) {
				t.stop();
				t.state = PAUSED;
				engine.save();
				engine.schedule();
			}
			return 0;
		}
	}

	@Implementation
	public int resumedownloadtask(int id) {
		synchronized (engine) {
			Task t = engine.find(id);
			if (t == null) {
				return -1;
			}
			if (t.state == PAUSED || t.state == FAILED) {
				long rest = t.size - t.onDisk();
				if (rest > freeSpace(t.path)) {
					return 3173;
				}
				t.state = WAITING;
				engine.save();
				engine.schedule();
			}
			return 0;
		}
	}

	static long freeSpace(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	// ---- task lists and info ----

	@Implementation
	protected int gettaskids(int state) {
		return ids(state).length;
	}

	@Implementation
	protected int[] gettaskidarray(int num, int state) {
		return ids(state);
	}

	static int[] ids(int state) {
		synchronized (engine) {
			List<Integer> ids = new ArrayList<Integer>();
			for (Task t : engine.tasks.values()) {
				if (t.state == state) {
					ids.add(t.id);
				}
			}
			int[] result = new int[ids.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = ids.get(i);
			}
			return result;
		}
	}

	static long downloaded(Task t) {
		return t.transfer != null ? t.downloaded : t.onDisk();
	}

	@Implementation
	public Object gettaskinfo(int id) {
		Task t = engine.find(id);
		if (t == null) {
			return null;
		}
		ETM_TASK_INFO info = new ETM_TASK_INFO();
		info._task_id = t.id;
		info._type = t.type;
		info._state = t.state;
		info._failed_code = t.failedCode;
		info._file_name = t.name;
		info._file_path = t.path;
		info._file_size = t.size;
		info._downloaded_data_size = downloaded(t);
		info._bt_total_file_num = t.btTotalFileNum;
		info._start_time = t.startTime;
		info._finished_time = t.finishedTime;
		return info;
	}

	@Implementation
	public Object gettaskrunningstatus(int id) {
		Task t = engine.find(id);
		if (t == null) {
			return null;
		}
		ETM_RUNNING_STATUS status = new ETM_RUNNING_STATUS();
		status._state = t.state;
		status._type = t.type;
		status._dl_speed = t.speed;
		status._downloaded_data_size = downloaded(t);
		status._file_size = t.size;
		return status;
	}

	@Implementation
	public int gettasktype(int id) {
		Task t = engine.find(id);
		if (t == null) {
			return -1;
		}
		if (t.type == TYPE_BT) {
			return 6;
		}
		if (t.type == TYPE_EMULE) {
			return 7;
		}
		String ext = t.name.substring(t.name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.matches("mp4|avi|rmvb|rm|mkv|3gp|flv|wmv|mov|mpg|mpeg")) {
			return 1;
		}
		if (ext.matches("mp3|wma|wav|aac|flac|ogg|ape|m4a|amr")) {
			return 2;
		}
		if (ext.matches("txt|pdf|epub|umd|chm|doc")) {
			return 3;
		}
		if (ext.matches("apk|exe|zip|rar|7z|jar|sis|sisx")) {
			return 4;
		}
		return 5;
	}

	@Implementation
	public String gettaskurl(int id) {
		Task t = engine.find(id);
		return t == null ? null : t.url;
	}

	@Implementation
	public String gettaskcid(int id) {
		return null;
	}

	@Implementation
	public String getseedpath(int id) {
		Task t = engine.find(id);
		return t == null ? null : t.seedPath;
	}

	@Implementation
	public Object getbtfileinfo(int id, int index) {
		Task t = engine.find(id);
		if (t == null) {
			return null;
		}
		for (int i = 0; i < t.btFiles.length; i++) {
			if (t.btFiles[i] == index) {
				ETM_BT_FILE file = new ETM_BT_FILE();
				file._file_index = index;
				file._need_download = 1;
				file._file_size = t.btFileSizes[i];
				file._downloaded_data_size = Math.min(t.btFile(i).length(), file._file_size);
				if (file._downloaded_data_size == file._file_size) {
					file._status = 2;
				} else if (t.state == FAILED) {
					file._status = 3;
				} else {
					file._status = t.transfer != null ? 1 : 0;
				}
				return file;
			}
		}
		return null;
	}

	@Implementation
	public Object getbtseedinfo(String seedPath, String downloadPath) {
		Torrent seed = Torrent.read(seedPath);
		if (seed == null) {
			return null;
		}
		ETM_TORRENT_SEED_INFO info = new ETM_TORRENT_SEED_INFO();
		info._title_name = seed.name;
		info._title_name_len = seed.name.getBytes(StandardCharsets.UTF_8).length;
		info._info_hash = seed.infoHash;
		info._file_num = seed.sizes.size();
		info._encoding = 1;
		info.file_info_array_ptr = new Object[info._file_num];
		long offset = 0;
		for (int i = 0; i < info._file_num; i++) {
			ETM_TORRENT_FILE_INFO file = new ETM_TORRENT_FILE_INFO();
			String path = seed.paths.get(i);
			file._file_index = i;
			file._file_offset = offset;
			file._file_size = seed.sizes.get(i);
			file._file_name = path.substring(path.lastIndexOf('/') + 1);
			file._file_name_len = file._file_name.getBytes(StandardCharsets.UTF_8).length;
			file._file_path = path.substring(0, path.lastIndexOf('/') + 1);
			file._file_path_len = file._file_path.getBytes(StandardCharsets.UTF_8).length;
			info.file_info_array_ptr[i] = file;
			offset += file._file_size;
		}
		info._file_total_size = offset;
		return info;
	}

	/** A .torrent file read through its bencoding. */
	@DoNotInstrument
	static class Torrent {
		String name;
		String infoHash;
		List<String> paths = new ArrayList<String>();
		List<Long> sizes = new ArrayList<Long>();
		List<String> webSeeds = new ArrayList<String>();

		private final byte[] data;
		private int pos;
		private int infoStart, infoEnd;

		private Torrent(byte[] data) {
			this.data = data;
		}

		static Torrent read(String path) {
			try {
				InputStream in = new FileInputStream(path);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
				in.close();
				Torrent t = new Torrent(out.toByteArray());
				Map<?, ?> root = (Map<?, ?>) t.value();
				Map<?, ?> info = (Map<?, ?>) root.get("info");
				t.name = text(info.get("name"));
				if (info.get("files") == null) {
					t.paths.add(t.name);
					t.sizes.add((Long) info.get("length"));
				} else {
					for (Object o : (List<?>) info.get("files")) {
						Map<?, ?> f = (Map<?, ?>) o;
						StringBuilder p = new StringBuilder();
						for (Object part : (List<?>) f.get("path")) {
							p.append(p.length() > 0 ? "/" : "").append(text(part));
						}
						t.paths.add(p.toString());
						t.sizes.add((Long) f.get("length"));
					}
				}
				Object seeds = root.get("url-list");
				if (seeds instanceof byte[]) {
					t.webSeeds.add(text(seeds));
				} else if (seeds instanceof List) {
					for (Object s : (List<?>) seeds) {
						t.webSeeds.add(text(s));
					}
				}
				MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
				sha1.update(t.data, t.infoStart, t.infoEnd - t.infoStart);
				StringBuilder hex = new StringBuilder();
				for (byte b : sha1.digest()) {
					hex.append(String.format("%02x", b));
				}
				t.infoHash = hex.toString();
				return t;
			} catch (Exception e) {
				return null;
			}
		}

		static String text(Object bytes) {
			return new String((byte[]) bytes, StandardCharsets.UTF_8);
		}

		private Object value() {
			byte c = data[pos];
			if (c == 'i') {
				int end = indexOf('e');
				long v = Long.parseLong(new String(data, pos + 1, end - pos - 1, StandardCharsets.US_ASCII));
				pos = end + 1;
				return v;
			}
			if (c == 'l') {
				pos++;
				List<Object> list = new ArrayList<Object>();
				while (data[pos] != 'e') {
					list.add(value());
				}
				pos++;
				return list;
			}
			if (c == 'd') {
				pos++;
				Map<String, Object> map = new LinkedHashMap<String, Object>();
				while (data[pos] != 'e') {
					String key = text(value());
					int start = pos;
					map.put(key, value());
					if (key.equals("info")) {
						infoStart = start;
						infoEnd = pos;
					}
				}
				pos++;
				return map;
			}
			int colon = indexOf(':');
			int len = Integer.parseInt(new String(data, pos, colon - pos, StandardCharsets.US_ASCII));
			byte[] bytes = new byte[len];
			System.arraycopy(data, colon + 1, bytes, 0, len);
			pos = colon + 1 + len;
			return bytes;
		}

		private int indexOf(char c) {
			int i = pos;
			while (data[i] != c) {
				i++;
			}
			return i;
		}
	}

	// ---- settings and life cycle ----

	@Implementation
	public int init(int[] setting, Thunder callback, downloadengine down) {
		engine.stopAll();
		File file = new File(Thunder.dePath + "engine.dat");
		Engine loaded = null;
		try {
			ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
			loaded = (Engine) in.readObject();
			in.close();
		} catch (Exception e) {
			loaded = new Engine();
			loaded.downloadPath = Thunder.dePath + "download/";
		}
		loaded.saveFile = file;
		for (Task t : loaded.tasks.values()) {
			if (t.state == RUNNING || t.state == WAITING) {
				t.state = PAUSED;
			}
		}
		engine = loaded;
		engine.save();
		return 0;
	}

	@Implementation
	public int uninit() {
		engine.stopAll();
		engine.save();
		return 0;
	}

	@Implementation
	public String getdownloadpath() {
		return engine.downloadPath;
	}

	@Implementation
	public int setdownloadpath(String path) {
		engine.downloadPath = folder(path);
		engine.save();
		return 0;
	}

	@Implementation
	public int getmaxtasks() {
		return engine.maxTasks;
	}

	@Implementation
	public int setmaxtasks(int max) {
		if (max < 1 || max > 3) {
			return -1;
		}
		engine.maxTasks = max;
		engine.save();
		engine.schedule();
		return 0;
	}

	@Implementation
	public int getprompttonemode() {
		return engine.promptToneMode;
	}

	@Implementation
	public int setprompttonemode(int mode) {
		engine.promptToneMode = mode;
		engine.save();
		return 0;
	}

	@Implementation
	public int setnettype(int type) {
		engine.netType = type;
		return 0;
	}
}

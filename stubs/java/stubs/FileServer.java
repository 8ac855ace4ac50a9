/*
 * STAND-IN for the servers the app talks to: the update server (updates.example, pointed at this
 * machine by stubs/hosts) and the sites whose links users download. A small HTTP file server on
 * the JDK's com.sun.net.httpserver: it serves a folder, answers HEAD with the length, honours
 * Range requests and can be slowed to a given rate so that a pause lands mid-transfer.
 *
 * java stubs/java/stubs/FileServer.java <folder> <port> [bytes per second]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File root;
	private final HttpServer server;
	private volatile long bytesPerSecond;

	public FileServer(File root, int port, long bytesPerSecond) throws IOException {
		this.root = root;
		this.bytesPerSecond = bytesPerSecond;
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** 0 serves at full speed. */
	public void setRate(long bytesPerSecond) {
		this.bytesPerSecond = bytesPerSecond;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8);
			File file = new File(root, path);
			if (path.contains("..") || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long start = 0, end = length - 1;
			int code = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			if (range != null) {
				// Only one "bytes=first-last" or "bytes=first-" range is recognised here; a suffix
				// range such as "bytes=-500" or a list of several ranges does not match, so the
				// whole file is sent with 200, though HTTP also defines those range forms.
				Matcher m = RANGE.matcher(range);
				if (m.matches()) {
					start = Long.parseLong(m.group(1));
					if (!m.group(2).isEmpty()) {
						end = Math.min(end, Long.parseLong(m.group(2)));
					}
					if (start >= length) {
						ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
						ex.sendResponseHeaders(416, -1);
						return;
					}
					code = 206;
					ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
				}
			}
			long count = end - start + 1;
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
				ex.sendResponseHeaders(code, -1);
				return;
			}
			ex.sendResponseHeaders(code, count == 0 ? -1 : count);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(start);
				byte[] buf = new byte[4096];
				long due = System.nanoTime(), sent = 0;
				while (sent < count) {
					int len = in.read(buf, 0, (int) Math.min(buf.length, count - sent));
					out.write(buf, 0, len);
					out.flush();
					sent += len;
					long rate = bytesPerSecond;
					if (rate > 0) {
						long now = System.nanoTime();
						due = Math.max(due, now) + len * 1000000000L / rate;
						long wait = due - now;
						if (wait > 0) {
							Thread.sleep(wait / 1000000, (int) (wait % 1000000));
						}
					}
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			ex.close();
		}
	}

	public static void main(String[] args) throws IOException {
		FileServer s = new FileServer(new File(args[0]), Integer.parseInt(args[1]), args.length > 2 ? Long.parseLong(args[2]) : 0);
		System.out.println("serving " + args[0] + " on port " + s.port());
	}
}

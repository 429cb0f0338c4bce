package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the app maker's HTTP hosts: files.example:8009 (uploads to /up/up.aspx and
 * /vp/up.aspx, answered with the URL the file is served back at, /files/<name>) and
 * logs.example:8011 (log and crash uploads to /Up.aspx). It listens on 127.0.0.1; test runs map
 * those host names there with the hosts file stubs/hosts (surefire's jdk.net.hosts.file).
 * Files are kept in <java.io.tmpdir>/zndx-http-standin/<port>/.
 */
public class FileServer implements HttpHandler {

	private static boolean started;
	private final File dir;
	private final int port;
	private int count;

	private FileServer(int port) {
		this.port = port;
		dir = new File(System.getProperty("java.io.tmpdir"), "zndx-http-standin/" + port);
		dir.mkdirs();
	}

	/**
	 * Serves both ports. While another run on this machine holds a port, that run's copy serves
	 * it (the files are kept in one place) and this one takes it over when it is free.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		started = true;
		for (final int port : new int[]{8009, 8011}) {
			if (bind(port)) {
				continue;
			}
			Thread retry = new Thread() {
				public void run() {
					while (!bind(port)) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			};
			retry.setDaemon(true);
			retry.start();
		}
	}

	private static boolean bind(int port) {
		try {
			HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
			server.createContext("/", new FileServer(port));
			server.start();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] reply;
		int code = 200;
		if ("POST".equals(ex.getRequestMethod()) && path.toLowerCase().endsWith("/up.aspx")) {
			byte[] body = readAll(ex.getRequestBody());
			String name;
			synchronized (this) {
				name = System.nanoTime() + "_" + (++count) + "_" + fileName(body);
			}
			FileOutputStream out = new FileOutputStream(new File(dir, name));
			out.write(content(body));
			out.close();
			reply = ("http://" + ex.getRequestHeaders().getFirst("Host") + "/files/" + name).getBytes("UTF-8");
		} else if (path.startsWith("/files/") && new File(dir, path.substring(7)).isFile()) {
			reply = readAll(new FileInputStream(new File(dir, path.substring(7))));
		} else {
			code = 404;
			reply = "not found".getBytes("UTF-8");
		}
		ex.sendResponseHeaders(code, reply.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply);
		os.close();
	}

	/** The file name of the first multipart part, or "file" for a plain body. */
	private static String fileName(byte[] body) throws IOException {
		String head = new String(body, 0, Math.min(body.length, 1024), "ISO-8859-1");
		int i = head.indexOf("filename=\"");
		if (i < 0) {
			return "file";
		}
		String name = head.substring(i + 10, head.indexOf('"', i + 10)).replaceAll("[^\\w.-]", "_");
		return name.length() == 0 ? "file" : name;
	}

	/** The data of the first multipart part ("--boundary" … blank line … CRLF "--boundary"). */
	private static byte[] content(byte[] body) throws IOException {
		String s = new String(body, "ISO-8859-1");
		if (!s.startsWith("--")) {
			return body;
		}
		String boundary = "\r\n" + s.substring(0, s.indexOf("\r\n"));
		int start = s.indexOf("\r\n\r\n") + 4;
		int end = s.indexOf(boundary, start);
		return s.substring(start, end < 0 ? s.length() : end).getBytes("ISO-8859-1");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}

package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Replacement for the game's update server (https://api.updates.example/dsy/update.php), which
 * can't be reached from here. It serves one release from a folder on a loopback port: the folder
 * holds release.properties (ver, force, note, and the file names apk and pic) and those two files.
 * POST /dsy/update.php?corpid=..&version=..&isself=0 answers the release when ver is newer than
 * version; any other path serves that file of the folder.
 */
public class UpdateServer {
	private final File dir;
	private final HttpServer server;

	public UpdateServer(File dir, int port) throws IOException {
		this.dir = dir;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::serve);
		server.start();
	}

	/** The address to give the game as its update.url setting. */
	public String getUpdateUrl() {
		return base() + "/dsy/update.php";
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body;
			if (path.equals("/dsy/update.php")) {
				body = answer(ex.getRequestURI().getQuery()).getBytes("UTF-8");
			} else {
				File file = new File(dir, path.substring(1));
				if (!file.isFile()) {
					ex.sendResponseHeaders(404, -1);
					return;
				}
				body = Files.readAllBytes(file.toPath());
			}
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		} catch (Exception e) {
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private String answer(String query) throws Exception {
		Properties release = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "release.properties"))) {
			release.load(in);
		}
		String asked = "";
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("version=")) {
				asked = pair.substring(8);
			}
		}
		JSONObject obj = new JSONObject();
		if (!newer(release.getProperty("ver"), asked)) {
			return obj.put("ret", "none").toString();
		}
		byte[] apk = Files.readAllBytes(new File(dir, release.getProperty("apk")).toPath());
		return obj.put("ret", "succ").put("force", release.getProperty("force", "0"))
				.put("ver", release.getProperty("ver")).put("note", release.getProperty("note", ""))
				.put("url", base() + "/" + release.getProperty("apk"))
				.put("pic", base() + "/" + release.getProperty("pic"))
				.put("md5", String.format("%032x",
						new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk))))
				.toString();
	}

	/** Whether dotted version a is newer than b. */
	private static boolean newer(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && !y[i].isEmpty() ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p > q;
			}
		}
		return false;
	}
}

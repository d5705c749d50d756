/*
 * Stand-in for the upgrade server behind Constant.UPGRADE_PREFIX_* (the maker's server can't be
 * had here). It listens on loopback and answers what VersionControl sends, a form POST of
 * class, function and params to /orange_net_api.ashx, with the JSON App.getNewVersion reads:
 * code 0 and ret holding the newest release's version and uri. The releases are the files
 * named uuaid-V<version>.apk in the folder it is given; each is served at its uri, a KiB at a
 * time with a short pause between, as over a slow line.
 */
package selnetra.uuaid.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpgradeServer {
	private static final Pattern RELEASE = Pattern.compile("uuaid-(V\\d+(\\.\\d+)*)\\.apk");
	private final HttpServer m_Server;
	private final File m_Releases;
	/** Milliseconds to wait after each KiB of a file sent. */
	public volatile int pausePerKiB = 2;

	public UpgradeServer(int port, File releases) throws IOException {
		m_Releases = releases;
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.createContext("/orange_net_api.ashx", this::api);
		m_Server.createContext("/files/", this::file);
		m_Server.setExecutor(Executors.newCachedThreadPool());
		m_Server.start();
	}

	public void stop() {
		m_Server.stop(0);
	}

	private void api(HttpExchange exchange) throws IOException {
		Map<String, String> _form = new HashMap<>();
		for (String _pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] _kv = _pair.split("=", 2);
			if (_kv.length == 2) _form.put(URLDecoder.decode(_kv[0], "UTF-8"), URLDecoder.decode(_kv[1], "UTF-8"));
		}
		String _newest = newest();
		String _json;
		if (!"POST".equals(exchange.getRequestMethod()) || !"RemoteInterface".equals(_form.get("class"))
				|| !"getSoftUpgradeInfo".equals(_form.get("function")))
			_json = "{\"code\":2,\"msg\":\"unknown request\"}";
		else if (_newest == null)
			_json = "{\"code\":1,\"msg\":\"no release\"}";
		else
			_json = "{\"code\":0,\"ret\":{\"version\":\"" + _newest + "\",\"uri\":\"/files/uuaid-" + _newest + ".apk\"}}";
		send(exchange, 200, _json.getBytes(StandardCharsets.UTF_8), 0);
	}

	private void file(HttpExchange exchange) throws IOException {
		String _name = exchange.getRequestURI().getPath().substring("/files/".length());
		File _file = new File(m_Releases, _name);
		if (!RELEASE.matcher(_name).matches() || !_file.isFile()) send(exchange, 404, new byte[0], 0);
		else send(exchange, 200, Files.readAllBytes(_file.toPath()), pausePerKiB);
	}

	/** The version of the newest release, compared number by number, or null with none. */
	private String newest() {
		String _newest = null;
		File[] _files = m_Releases.listFiles();
		if (_files == null) return null;
		for (File _file : _files) {
			Matcher _m = RELEASE.matcher(_file.getName());
			if (_m.matches() && (_newest == null || compare(_m.group(1), _newest) > 0)) _newest = _m.group(1);
		}
		return _newest;
	}

	private static int compare(String a, String b) {
		String[] _a = a.substring(1).split("\\."), _b = b.substring(1).split("\\.");
		for (int i = 0; i < Math.max(_a.length, _b.length); i++) {
			int _x = i < _a.length ? Integer.parseInt(_a[i]) : 0, _y = i < _b.length ? Integer.parseInt(_b[i]) : 0;
			if (_x != _y) return Integer.compare(_x, _y);
		}
		return 0;
	}

	private static void send(HttpExchange exchange, int status, byte[] body, int pausePerKiB) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream _out = exchange.getResponseBody()) {
			for (int i = 0; i < body.length; i += 1024) {
				_out.write(body, i, Math.min(1024, body.length - i));
				_out.flush();
				if (pausePerKiB > 0) Thread.sleep(pausePerKiB);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}

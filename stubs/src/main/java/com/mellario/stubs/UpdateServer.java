package com.mellario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

/**
 * Stand-in for the SDK's update and error-report server at http://pay.example, on a local port.
 * The SDK reaches it as its HTTP proxy: whoever starts it sets http.proxyHost=127.0.0.1 and
 * http.proxyPort to getPort(). It serves one plugin apk file: check.do answers with that file's
 * md5, size, version (from its name, as in com.mellario.pay_v1.apk), address and SHA-1, the
 * apk itself is served at that address, and the bodies POSTed to error.do are kept in reports.
 */
public class UpdateServer {

	public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());

	private final HttpServer server;

	private final File apk;

	public UpdateServer(File apk) throws IOException {
		this.apk = apk;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String apkName = apk.getName();
		byte[] body = null;
		if (path.equals("/android/version/check.do") && query != null
				&& apkName.startsWith(query.replace("packageName=", "") + "_")) {
			body = versionInfo().getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/android/apk/" + apkName)) {
			body = Files.readAllBytes(apk.toPath());
		} else if (path.equals("/android/log/update/error.do")) {
			reports.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			body = "0".getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}

	private String versionInfo() throws IOException {
		byte[] data = Files.readAllBytes(apk.toPath());
		String name = apk.getName();
		return "md5=" + digest("MD5", data) + "&size=" + data.length
				+ "&versionCode=" + name.replaceAll(".*_v|\\.apk$", "")
				+ "&url=" + URLEncoder.encode("http://pay.example/android/apk/" + name, StandardCharsets.UTF_8)
				+ "&packageName=" + name.substring(0, name.lastIndexOf('_'))
				+ "&signatures=" + digest("SHA-1", data);
	}

	private static String digest(String algorithm, byte[] data) {
		try {
			return HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance(algorithm).digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}

/*
 * Makes the SDK's HTTP calls: a version check parsed into an ApkInfo, an error report posted
 * through netEncrypt, and a file download checked by DownloadUtil. Every call goes through
 * openConnection, which keeps the open HttpURLConnection in the shared connection field. Each
 * caller disconnects it and clears the field in its finally block, so one instance should not run
 * calls at the same time. On a mobile network with a default proxy host the request goes through
 * that proxy.
 */
package com.mellario.pay;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.mellario.pay.plugin.common.util.LocalDataDecrptyImp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpDownloader {

	private static Logger LOG = Logger.create("[SkyPayHttpDownloader]");

	private HttpURLConnection connection;

	private Context context;

	public HttpDownloader(Context context) {
		this.context = context;
	}

	/**
	 * Returns null when the request fails, the reply doesn't split into pairs, a number or the url
	 * is bad, or a required field is null or not positive.
	 */
	public ApkInfo fetchVersionInfo(Context context) {
		String url = "http://pay.example"
				+ "/android/version/check.do?" + "packageName="
				+ PluginLoader.getPayPackageName();
		String response = this.httpGet(context, url);
		if (response == null) {
			return null;
		}
		// Splitting on both & and = gives alternating keys and values, so "md5=ab&size=10" becomes
		// [md5, ab, size, 10] and an odd count means a malformed reply. A repeated key keeps its
		// last value.
		String[] pairs = response.split("&|=");
		if (pairs.length % 2 != 0) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		ApkInfo apkInfo = new ApkInfo();
		apkInfo.setMd5(map.get("md5"));
		apkInfo.setPackageName(map.get("packageName"));
		apkInfo.setSignatures(map.get("signatures"));
		try {
			// A missing size becomes 0, which fails the size > 0 check below, so the result is
			// still null.
			if (map.get("size") == null) {
				apkInfo.setSize(0l);
			} else {
				apkInfo.setSize(Long.parseLong(map.get("size")));
			}
			apkInfo.setUrl(URLDecoder.decode(map.get("url")));
			apkInfo.setVersionCode(Integer.parseInt(map.get("versionCode")));
		} catch (RuntimeException e) {
			// size, url or versionCode missing or malformed
			return null;
		}
		if (apkInfo.getMd5() != null && apkInfo.getPackageName() != null
				&& apkInfo.getSignatures() != null && apkInfo.getSize() > 0
				&& apkInfo.getUrl() != null && apkInfo.getVersionCode() > 0) {
			return apkInfo;
		} else {
			return null;
		}
	}

	/**
	 * Joins the body's lines without their line breaks. A failed connection gives null, while an
	 * empty body gives "".
	 */
	public String httpGet(Context context, String url) {

		StringBuffer result = new StringBuffer();

		BufferedReader reader = null;
		InputStream is = null;

		try {
			is = openConnection(url,
					"application/x-www-form-urlencoded", "GET", null, 0);

			if (is != null) {
				reader = new BufferedReader(new InputStreamReader(is));

				String inputLine = null;

				while ((inputLine = reader.readLine()) != null) {
					result.append(inputLine);
				}
			}
		} catch (Exception e) {
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}

		return is == null ? null : result.toString();
	}

	/**
	 * Sends the data through netEncrypt with its own content type. The reply isn't read and
	 * failures are swallowed, so the caller learns nothing of delivery.
	 */
	public void reportError(String data) {
		String url = "http://pay.example/android/log/update/error.do";
		InputStream is = null;
		try {
			is = openConnection(url,
					"application/x-www-form-skyencoded",
					"POST",
					new LocalDataDecrptyImp().netEncrypt(data), 0);
			if (is != null) {
				return;
			}
		} catch (Exception e) {
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * Writes the stream to savePath + saveName, then checks size and MD5. PayExceptions pass
	 * through unchanged, and any other exception becomes code 139999 carrying its message.
	 */
	public void download(Context context, String url, String savePath,
			Boolean useInternalStorage, String saveName, long size, String md5,
			Handler progressHandler) throws PayException {

		InputStream is = null;

		try {
			is = openConnection(url,
					"application/x-www-form-urlencoded", "GET", null, (int) (size / 1024) / 5);
			if (is == null) {
				throw new PayException(3,
						"下载文件失败：" + "获取不到源数据，请稍后再试！");
			}

			// 下载文件
			DownloadUtil.downloadFile(context, savePath, useInternalStorage, saveName, is, size,
					progressHandler);

			// 校验文件
			DownloadUtil.verifyFile(savePath + saveName, size, md5);

		} catch (PayException e) {
			throw e;
		} catch (Exception e) {
			throw new PayException(139999, "未知错误：" + e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		}
	}

	/**
	 * Gives a proxy only for an available mobile network that has a default proxy host; otherwise
	 * null means a direct connection.
	 */
	private Proxy getProxy() {
		Proxy proxy = null;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = manager.getActiveNetworkInfo();

		if (info != null && info.isAvailable()) {
			if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
				String apn = android.net.Proxy.getDefaultHost();
				int port = android.net.Proxy.getDefaultPort();
				if (apn != null) {
					// 正在使用代理访问互联网
					InetSocketAddress sa = new InetSocketAddress(apn, port);
					proxy = new Proxy(Proxy.Type.HTTP, sa);
				}
			}
		}
		return proxy;
	}

	private String getHost(String url) {
		String host = null;
		if (url == null) {
			return null;
		}
		if (url.indexOf("http://") != -1) {
			host = url.substring("http://".length(),
					url.indexOf("/", "http://".length()));
		} else {
			host = url.substring(0, url.indexOf("/"));
		}
		return host;
	}

	private String getPath(String url) {
		String path = null;
		if (url == null) {
			return null;
		}
		if (url.indexOf("http://") != -1) {
			path = url.substring(url.indexOf("/", "http://".length()),
					url.length());
		} else {
			path = url.substring(url.indexOf("/"), url.length());
		}
		return path;
	}

	/**
	 * Returns the response stream, or null after an IOException. GET appends input as a query
	 * string, and POST writes it as a UTF-8 body after connecting, so a POST needs non-null input.
	 */
	public InputStream openConnection(String url, String contentType,
			String method, String input, int filesize) {

		InputStream is = null;
		OutputStream os = null;

		try {
			URL urlObj = null;
			Proxy proxy = this.getProxy();
			String host = null;
			// 经 10.0.0.172 网关代理时，改为直接请求代理地址，原主机放入 X-Online-Host
			if (proxy != null
					&& proxy.toString().indexOf("10.0.0.172") != -1) {
				host = this.getHost(url);
				url = "http:/" + proxy.address().toString() + this.getPath(url);
			}
			if ("GET".equals(method) && input != null) {
				// GET请求传递参数
				urlObj = new URL(url + "?" + input);
			} else {
				urlObj = new URL(url);
			}
			connection = (HttpURLConnection) urlObj.openConnection();

			// 设置URL使用的方法
			connection.setRequestMethod(method);

			// 设置连接超时时长
			connection.setConnectTimeout(30 * 500);

			// 设置读取超时时长
			int timeout = 30 * 1000;
			// The connect timeout above is 15 seconds (30 * 500 ms). The read timeout is 30
			// seconds plus one second per filesize unit.
			if (filesize > 0) {
				timeout += filesize * 1000;
			}
			connection.setReadTimeout(timeout);

			if ("POST".equals(method)) {
				// 发送POST请求必须设置如下两行
				connection.setDoOutput(true);
				connection.setDoInput(true);
			}

			// 写入编码
			connection.setRequestProperty("Charset", "UTF-8");

			// 文本内容类型
			connection.setRequestProperty("Content-type", contentType);

			if (proxy != null && host != null
					&& proxy.toString().indexOf("10.0.0.172") != -1) {
				connection.setRequestProperty("X-Online-Host", host);
			}

			// 开始连接
			connection.connect();

			if ("POST".equals(method)) {
				os = connection.getOutputStream();
				// POST请求数据
				os.write(input.getBytes("UTF-8"));
				os.flush();
			}

			is = connection.getInputStream();
		} catch (IOException e) {
		} finally {
			// Only the output stream is closed here; the returned stream stays open and the
			// connection is left to the caller.
			try {
				if (os != null) {
					os.close();
					os = null;
				}
			} catch (Exception e) {
			}
		}

		return is;
	}
}

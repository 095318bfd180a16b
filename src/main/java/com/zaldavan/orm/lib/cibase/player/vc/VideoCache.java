/*
 * Runs a small HTTP proxy on the loopback address so a player can stream a web video while its
 * bytes are saved. getProxyUrl returns the saved file, a proxy URL carrying the real address, or
 * the address itself; the proxy form needs init to have run. serve handles each connection on a
 * pool thread: it forwards the request through OkHttp, copies the status, a few headers and the
 * body back, and keeps only complete 200 bodies.
 */
package com.zaldavan.orm.lib.cibase.player.vc;

import android.content.Context;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 视频缓存：127.0.0.1 上的本地代理。播放器通过 getProxyUrl 取播放地址；从头开始的请求边播边存入视频目录，
 * 完整存下后直接播放本地文件。带偏移的 Range 请求（拖动进度）只转发，不缓存。
 */
public class VideoCache {
	/**
	 * Only these response headers reach the player, enough for it to know the type, length and
	 * ranges.
	 */
	private static final String[] PASS_HEADERS = { "Content-Type", "Content-Length", "Content-Range", "Accept-Ranges" };

	private static VideoCache instance;
	private final OkHttpClient client = new OkHttpClient();
	private ServerSocket serverSocket;
	private ExecutorService executor;

	private VideoCache() {
	}

	/**
	 * The context is not kept; the single instance is created lazily under the class lock.
	 */
	public static synchronized VideoCache getInstance(Context context) {
		if (instance == null) {
			instance = new VideoCache();
		}
		return instance;
	}

	/**
	 * Starts the proxy once; later calls do nothing.
	 */
	public synchronized void init() {
		if (serverSocket != null) {
			return;
		}
		try {
			serverSocket = new ServerSocket(0, 16, InetAddress.getByName("127.0.0.1"));
			executor = Executors.newCachedThreadPool();
			final ServerSocket server = serverSocket;
			executor.execute(new Runnable() {
				@Override
				public void run() {
					// The accept loop runs until the socket is closed; an accept error is logged
					// and the loop goes on.
					while (!server.isClosed()) {
						try {
							final Socket socket = server.accept();
							executor.execute(new Runnable() {
								@Override
								public void run() {
									serve(socket);
								}
							});
						} catch (IOException e) {
							logger.e(e);
						}
					}
				}
			});
		} catch (IOException e) {
			logger.e(e);
			// A failed start leaves serverSocket null, so getProxyUrl falls back to the plain
			// address.
			serverSocket = null;
		}
	}

	/**
	 * The cached file when the video is complete on disk, else the proxy address, else the URL itself
	 * when the proxy is not running.
	 */
	public String getProxyUrl(String url) {
		File cacheFile = getCacheFile(url);
		if (cacheFile.exists()) {
			return cacheFile.getAbsolutePath();
		}
		if (serverSocket == null) {
			return url;
		}
		try {
			return "http://127.0.0.1:" + serverSocket.getLocalPort() + "/?url=" + URLEncoder.encode(url, "UTF-8");
		} catch (IOException e) {
			return url;
		}
	}

	private File getCacheFile(String url) {
		// The cache name is vc_ plus the MD5 of the full address, so different query strings give
		// different files.
		return new File(DirUtils.getInstance().getVideoFileDir(), "vc_" + StringUtils.getStringMD5(url));
	}

	private void serve(Socket socket) {
		Response response = null;
		File tmp = null;
		try {
			InputStream in = socket.getInputStream();
			String requestLine = readLine(in);
			String range = null;
			String line;
			// Headers are read up to the blank line; only Range is kept and forwarded.
			while ((line = readLine(in)) != null && line.length() > 0) {
				if (line.toLowerCase().startsWith("range:")) {
					range = line.substring(6).trim();
				}
			}
			int start = requestLine == null ? -1 : requestLine.indexOf("url=");
			if (start < 0) {
				return;
			}
			// The address runs from after url= to the last space, which drops the HTTP version:
			// GET /?url=a%2Fb HTTP/1.1 gives a/b.
			String url = URLDecoder.decode(requestLine.substring(start + 4, requestLine.lastIndexOf(' ')), "UTF-8");
			Request.Builder builder = new Request.Builder().url(url);
			if (range != null) {
				builder.header("Range", range);
			}
			response = client.newCall(builder.build()).execute();

			StringBuilder head = new StringBuilder("HTTP/1.1 ").append(response.code()).append(' ').append(response.message()).append("\r\n");
			for (String name : PASS_HEADERS) {
				String value = response.header(name);
				if (value != null) {
					head.append(name).append(": ").append(value).append("\r\n");
				}
			}
			head.append("Connection: close\r\n\r\n");
			OutputStream out = socket.getOutputStream();
			out.write(head.toString().getBytes("UTF-8"));

			// 只有完整的响应(200)才写入缓存
			File cacheFile = getCacheFile(url);
			FileOutputStream fos = null;
			if (response.code() == 200) {
				// The nanoTime suffix gives each concurrent request for the same address its own
				// temp file.
				tmp = new File(cacheFile.getPath() + "." + System.nanoTime() + ".tmp");
				try {
					fos = new FileOutputStream(tmp);
				} catch (IOException e) {
					// no cache folder: still play through
					logger.e(e);
					tmp = null;
				}
			}
			InputStream body = response.body().byteStream();
			byte[] buffer = new byte[8192];
			long total = 0;
			int len;
			try {
				while ((len = body.read(buffer)) != -1) {
					out.write(buffer, 0, len);
					if (fos != null) {
						fos.write(buffer, 0, len);
					}
					total += len;
				}
				out.flush();
			} finally {
				if (fos != null) {
					fos.close();
				}
			}
			long length = response.body().contentLength();
			// The temp file becomes the cache file only when the byte count matches Content-Length
			// or the length is unknown (-1); otherwise the finally block deletes it.
			if (tmp != null && (length < 0 || length == total) && tmp.renameTo(cacheFile)) {
				tmp = null;
			}
		} catch (IOException e) {
			// the player closes connections it no longer needs (seek, stop)
			logger.e(e);
		} finally {
			if (tmp != null) {
				tmp.delete();
			}
			if (response != null) {
				response.close();
			}
			try {
				socket.close();
			} catch (IOException e) {
				logger.e(e);
			}
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1 && b != '\n') {
			if (b != '\r') {
				line.write(b);
			}
		}
		// Null means end of stream with nothing read; a blank line returns an empty string, which
		// ends header reading.
		if (b == -1 && line.size() == 0) {
			return null;
		}
		return line.toString("UTF-8");
	}
}

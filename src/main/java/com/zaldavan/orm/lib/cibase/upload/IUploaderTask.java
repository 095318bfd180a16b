/*
 * Uploads one local file to a server in chunks over HTTP POST and reports start, progress,
 * completion or error to an Uploader. run calls doUpload, which checks the file, lets initUpload
 * obtain the position and upload URLs unless they are already set, and asks getCurPos where to
 * resume. It then reads a chunk at the resume offset, posts it with its byte range, and reads a
 * JSON status code that decides whether to continue, finish or fail. cancelTask and deleteTask,
 * called from another thread, set volatile flags and disconnect the in-flight connection to stop
 * the loop.
 */
package com.zaldavan.orm.lib.cibase.upload;

import android.util.Pair;

import com.zaldavan.orm.base.http.HttpBean;
import com.zaldavan.orm.base.http.HttpFactory;
import com.zaldavan.orm.base.http.HttpTask;
import com.zaldavan.orm.base.http.NetworkUtil;
import com.zaldavan.orm.base.prefer.PreferPJUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;
import com.zaldavan.orm.lib.cibase.utils.ORM;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * 上传任务 实现一次性的上传功能 由Uploader控制上传
 */
public class IUploaderTask implements Runnable {

	/**
	 * The chunk connection now in flight is volatile so that cancelTask and deleteTask on another
	 * thread can see and disconnect it.
	 */
	private volatile HttpURLConnection connection = null;
	private UploadInfo uploadInfo;
	private Uploader uploader;
	public volatile boolean cancelled = false;
	public volatile boolean deleted = false;
	/**
	 * This is only a default; doUpload replaces it according to the network type before allocating
	 * the buffer.
	 */
	private int chunkSize = 1024 * 200;// 200K

	public IUploaderTask(Uploader up, UploadInfo item) {
		uploader = up;
		uploadInfo = item;
	}

	@Override
	public void run() {
		// Any exception that escapes doUpload, including the IOException raised for a failed
		// chunk, ends in a single handleError.
		try {
			doUpload();
		} catch (Exception e) {
			logger.e(e);
			if (uploader != null) {
				uploader.handleError();
			}
		}
	}

	/**
	 * 上传
	 * 
	 * @throws Exception
	 */
	private void doUpload() throws Exception {
		File f = new File(uploadInfo.getLocalUrl());
		// A missing local file reports an error without contacting the server.
		if (f.exists()) {
			if (uploader != null) {
				uploader.handleStart();
			}
		} else {
			if (uploader != null) {
				uploader.handleError();
			}
			return;
		}
		if (!initUpload()) {
			if (uploader != null) {
				uploader.handleError();
			}
			return;
		}
		// This position query also stores the server's status code in uploadInfo, and the branch
		// below tests that code.
		Pair<Long, Long> curPos = getCurPos();
		long startPos = curPos.first;
		long endPos = curPos.second;
		logger.e("start uploading");
		// "UP-00000" means the upload should continue and "UP-00013" is treated as already
		// complete; any other code is an error.
		if (!"UP-00000".equals(uploadInfo.getCurStatus())) {
			if ("UP-00013".equals(uploadInfo.getCurStatus())) {
				if (uploader != null) {
					uploader.handleComplete();
				}
			} else {
				if (uploader != null) {
					uploader.handleError();
				}
			}
		} else {
			RandomAccessFile fis = new RandomAccessFile(f, "r");
			try {
			if (NetworkUtil.getNET_TYPE() == "2") {
				chunkSize = 1024 * 30;
			} else if (NetworkUtil.getNET_TYPE() == "3") {
				chunkSize = 1024 * 100;
			} else {
				chunkSize = 1024 * 200;
			}
			// One buffer is reused for every chunk, and only the first size bytes read are sent.
			byte[] buffer = new byte[chunkSize];
			OutputStream os = null;
			while (!cancelled && !deleted) {
				logger.e(startPos);
				// The file is repositioned each pass because startPos moves to the end of the last
				// accepted chunk.
				fis.seek(startPos);
				int size = fis.read(buffer);
				// Reaching end of file before the server reports completion counts as an error.
				if (size == -1) {
					if (uploader != null) {
						uploader.handleError();
					}
					try {
						fis.close();
					} catch (Exception e) {
						logger.e(e);
					}
					return;
				}
				// For example, startPos 0 and size 204800 give endPos 204800, so the query ends
				// "&startPos=0&endPos=204800" and the next pass starts at 204800.
				endPos = startPos + size;

				HttpURLConnection conn = createConnection(uploadInfo.getCurUploadUrl() + "&startPos=" + startPos + "&endPos=" + endPos);
				// The connection is published before the transfer so that a cancel can break a
				// blocked write or read.
				connection = conn;

				conn.connect();
				try {
					logger.d("----write----");
					os = conn.getOutputStream();
					os.write(buffer, 0, size);
					os.flush();
					logger.d("----write---end-");

					logger.d("----read----");
					InputStream is = conn.getInputStream();
					String json = convertStreamToString(is);
					logger.d("----read----end-");
					JSONObject jsonObject = new JSONObject(json);
					uploadInfo.setCurStatus(JsonUtils.getString(jsonObject, "code"));
					logger.d("---status----" + uploadInfo.getCurStatus());
					// Given fileSize 500000 and 200K chunks, the ends reached are 204800, 409600
					// and 500000, and the third chunk triggers handleComplete.
					if ("UP-00000".equals(uploadInfo.getCurStatus())) {
						if (uploader != null) {
							uploader.handleProgress(endPos);
						}
						if (endPos >= uploadInfo.getFileSize()) {
							if (uploader != null) {
								uploader.handleComplete();
							}
							break;

						}
					} else if ("UP-00013".equals(uploadInfo.getCurStatus())) {
						uploadInfo.setSourceId(JsonUtils.getString(jsonObject, "ID"));
						if (uploader != null) {
							uploader.handleComplete();
						}
						break;
					} else {
						if (uploader != null) {
							uploader.handleError();
						}
						break;
					}
				} catch (Exception e) {
					// Any failure in the chunk exchange becomes an IOException after finally
					// closes the stream and disconnects, so run reports the error.
					logger.e(e);
					throw new IOException();
				} finally {
					if (os != null) {
						os.close();
					}
					if (conn != null) {
						conn.disconnect();
					}
				}

				// The offset advances only after a chunk the server accepted with "UP-00000".
				startPos = endPos;
			}
			} finally {
			// The file is closed on every exit path from the chunk loop.
			try {
				fis.close();
			} catch (Exception e) {
				logger.e(e);
			}
			}
		}
	}

	/**
	 * 获取当前位置
	 */
	private Pair<Long, Long> getCurPos() {
		// The result is the START and END values from the position URL. Any failure is logged and
		// null is returned.
		try {
			logger.d("----getCurPos----init--");
			HttpURLConnection connection = createConnection(uploadInfo.getCurPosUrl());
			InputStream is = connection.getInputStream();
			String json = convertStreamToString(is);
			logger.e(json);
			JSONObject jsonObject = new JSONObject(json);
			uploadInfo.setCurStatus(JsonUtils.getString(jsonObject, "code"));
			long startPos = JsonUtils.getLong(jsonObject, "START");
			long endPos = JsonUtils.getLong(jsonObject, "END");
			logger.e(startPos);
			logger.e(endPos);
			logger.e(uploadInfo.getCurStatus());
			return new Pair<Long, Long>(startPos, endPos);
		} catch (Exception e) {
			logger.e(e);
		}
		return null;

	}

	/**
	 * 创建连接
	 * 
	 * @param actionUrl
	 *            连接路径
	 * @return
	 * @throws Exception
	 */
	private HttpURLConnection createConnection(String actionUrl) throws Exception {
		// Each request is a POST with an octet-stream body, both input and output enabled,
		// 60-second timeouts and a header asking the server to close the connection.
		logger.e(actionUrl);
		URL url = new URL(actionUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setRequestProperty("User-Agent", "android");
		conn.setRequestProperty("Connection", "Close");
		conn.setReadTimeout(60000);
		conn.setConnectTimeout(60000);
		conn.setDoInput(true);
		return conn;
	}

	/**
	 * 初始化
	 */
	private boolean initUpload() {
		try {
			logger.d("----getUploadUrl----init--");
			// When both URLs are already stored, as for a task being resumed, no server request is
			// made.
			if (StringUtils.notNull(uploadInfo.getCurUploadUrl()) && StringUtils.notNull(uploadInfo.getCurPosUrl())) {
				logger.e("init is finish...");
				return true;
			}
			File file = new File(uploadInfo.getLocalUrl());
			HttpBean bean = new HttpBean();
			bean.setBaseUrl(uploadInfo.getUrl());
			bean.setReqType("get");
			bean.setArgs("fileTitle", uploadInfo.getUploadName());
			bean.setArgs("fileDesc", uploadInfo.getDesc());
			try {
				// The server-side name is "fo_" plus the hash of the local name plus its
				// extension. If building it throws, the current time replaces the hash.
				bean.setArgs("fileName", "fo_" + file.getName().hashCode() + StringUtils.getExtensionName(file.getName(), true));
			} catch (Exception e) {
				logger.e(e);
				bean.setArgs("fileName", "fo_" + System.currentTimeMillis() + StringUtils.getExtensionName(file.getName(), true));
			}
			bean.setArgs("fileCreateTime", uploadInfo.getFileCreateTime());
			bean.setArgs("fileMd5", FileUtils.getFileMD5(file));
			bean.setArgs("fileSize", uploadInfo.getFileSize());
			bean.setArgs("userId", PreferPJUtils.getInstance(ORM.getInstance().getApplication()).getRLUserId());
			bean.setArgs("clientType", "2");
			bean.setArgs("fileType", uploadInfo.getFileType());
			logger.e("--------------- mItem.getFileType()------------------------" + uploadInfo.getFileType());

			HttpFactory factory = HttpFactory.getInstance(ORM.getInstance().getApplication());
			factory.excute(bean, HttpTask.getClient(bean, ORM.getInstance().getApplication()));
			// The response is read from the bean after the factory has executed the request.
			JSONObject result = bean.getResponseJson();
			if (result != null) {
				logger.e(result.toString());
				String code = JsonUtils.getString(result, "code");
				logger.e("-----getDownloadUrl--code:---" + code);
				if ("UP-00000".equals(code)) {
					// getUploadUrl 返回：查询文件已上传部分的接口地址，文件上传接口地址，文件上传接口所需的参数
					String curPosUrl = JsonUtils.getString(result, "URL");
					String params = JsonUtils.getString(result, "PARAM");
					String targetID = JsonUtils.getString(result, "ID");
					uploadInfo.setTargetId(targetID);
					uploadInfo.setCurPosUrl(curPosUrl + "getLastUploadPos.msp?" + params + "&clientType=2");
					uploadInfo.setCurUploadUrl(curPosUrl + "fileUpload.msp?" + params + "&clientType=2");
					// The stored size is replaced with the file's real length and passed to the
					// uploader together with the target id.
					uploadInfo.setFileSize(file.length());
					uploader.updateInfo(uploadInfo.getTargetId(), uploadInfo.getFileSize());
					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			logger.e(e);
		}
		return false;
	}

	/**
	 * Lines are joined with their separators dropped. A read failure is logged and the text read
	 * so far is returned, and the stream is always closed.
	 */
	public String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			logger.e(e);
		} finally {
			try {
				is.close();
			} catch (Exception e2) {
				logger.e(e2);
			}
		}

		return sb.toString();
	}

	/**
	 * 删除任务
	 */
	public void deleteTask() {
		// The flag is set before disconnecting, so the loop stops at its next check even if the
		// disconnect fails.
		deleted = true;
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

	/**
	 * 取消任务
	 */
	public void cancelTask() {
		// This works like deleteTask but sets the cancelled flag instead.
		cancelled = true;
		try {
			if (connection != null) {
				connection.disconnect();
				connection = null;
			}
		} catch (Exception e) {
			logger.e(e);
		}
	}

}

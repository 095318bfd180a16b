/*
 * Copies one file from the app's assets into a cipDocument folder under the big-file directory on
 * a background thread, with the activity's loading indicator shown meanwhile. The copied path is
 * passed to the callback on the main thread; it is not called when the copy fails.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.zaldavan.orm.base.ui.page.BaseFragmentActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.ResUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileTask extends AsyncTask<Void, Void, String> {

	String filePath;
	BaseFragmentActivity activity;
	FileTaskCallback callback;

	public FileTask(BaseFragmentActivity activity,String filePath, FileTaskCallback callback) {
		this.filePath = filePath;
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Copies in 1 KB chunks and returns the output path, or null on failure.
	 */
	private String assetToSd(final Context context, String assetPath, String name) {
		InputStream is = null;
		FileOutputStream write = null;
		try {
			is = context.getAssets().open(assetPath);
			if (is == null) {
				return null;
			}
			String outPath = DirUtils.getInstance().getBigFileDir() + "/cipDocument";
			File file = new File(outPath);
			if (!file.exists()) {
				file.mkdirs();
			}
			// Output is named by the last path segment only, so "a/x.pdf" and "b/x.pdf" overwrite
			// the same file.
			outPath = outPath + "/"+name;
			write = new FileOutputStream(outPath);
			byte buffer[] = new byte[1024];
			while (true) {
				int c = is.read(buffer);
				if (c == -1) {
					break;
				}
				write.write(buffer, 0, c);
			}
			is.close();
			write.close();
			return outPath;
		} catch (Exception e) {
			// The toast is posted to the main looper because this runs on the worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {

				@Override
				public void run() {
					RLToast.showRLToast(
							context,
							ResUtils.getRes(activity).getString(
									"cipdocumentreader_toast"));
				}
			});
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
			if (write != null) {
				try {
					write.close();
				} catch (Exception ignored) {
				}
			}
		}
		return null;
	}

	private String makeFile(Context context, String url) {
		String path = "";
		if (url == null || url.length() == 0) {
			return null;
		}
		// A path starting with "/" returns "", which is non-null, so the callback receives an
		// empty path.
		if (url.startsWith("/")) {
			path = "";
		} else {
			String name = "";
			if (url.contains("/")) {
				name = url.substring(url.lastIndexOf("/") + 1);
			} else {
				name = url;
			}
			path = assetToSd(context, url, name);
		}
		return path;
	}

	@Override
	protected String doInBackground(Void... params) {
		return makeFile(activity, filePath);
	}

	@Override
	protected void onPostExecute(String result) {
		// Loading is dismissed whatever the outcome.
		activity.dismissLoading();
		if (result != null) {
			callback.onFinish(result);
		}
	}

	@Override
	protected void onPreExecute() {
		activity.showLoading();
	}

}

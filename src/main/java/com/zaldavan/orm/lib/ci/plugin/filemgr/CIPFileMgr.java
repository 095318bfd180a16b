package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.image.IImage;
import com.zaldavan.orm.base.ui.page.NtFragActivity;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.JsonUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.PermissionUtils.PermissionGrant;
import com.zaldavan.orm.base.utils.PermissionUtils.REQUESTCODE;
import com.zaldavan.orm.base.utils.RLToast;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.base.utils.safe.ORMBase64;
import com.zaldavan.orm.lib.ci.plugin.filemgr.vo.FileSizeDataVO;
import com.zaldavan.orm.lib.ci.plugin.filemgr.vo.ResultFileSizeVO;
import com.zaldavan.orm.lib.ci.plugin.filepicker.FilePicker;
import com.zaldavan.orm.lib.ci.plugin.filepicker.activity.SelectFileByScanActivity;
import com.zaldavan.orm.lib.ci.plugin.filepicker.model.EssFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each public entry point takes the raw string arguments from the script side plus a CIArgs that
 * execJs uses to route the answer back; the private workers behind them do the checking and
 * reporting.
 */
public class CIPFileMgr extends CIPlugin {
	/**
	 * The hosting CI activity, captured once in the constructor; it is used for asset access,
	 * toasts and as the context handed to CIPFile for secure files.
	 */
	Context context;
	/**
	 * Callback target for the single-selection explorer; it is set just before
	 * startActivityForResult with request code 3 and read in onActivityResult, so a second
	 * explorer call before the first returns redirects the answer to the newer caller.
	 */
	private CIArgs explorerArgs = null;
	/**
	 * Callback target for the scan picker started with request code 23; it is overwritten on every
	 * scan call in the same way as explorerArgs.
	 */
	private CIArgs scanArgs = null;
	/**
	 * Registry of open handles keyed by the id string that scripts pass as their first argument;
	 * an id maps to at most one CIPFile, and every read, write, seek and size call resolves its
	 * handle here.
	 */
	private HashMap<String, CIPFile> openFiles = new HashMap<String, CIPFile>();
	/**
	 * Callback target for the multi-selection explorer launched with request code 8.
	 */
	private CIArgs multiExplorerArgs = null;

	public CIPFileMgr(CIInterface cipinterface) {
		super(cipinterface);
		context = cipinterface.getCIActivity();
	}

	/**
	 * Expects id, path, offset and password in that order; the offset text goes through
	 * Integer.parseInt, so a non-numeric value throws NumberFormatException out of this method. A
	 * new handle is built only when the id is unknown; a known id that was marked closed
	 * (openState 0) is reopened, and one already open reports "0".
	 */
	private String openSecureFile(String[] args, final CIArgs callbackArgs) {
		final String fileType = args[0];
		String path = args[1];
		final String offset = args[2];
		final String pwd = args[3];
		String result = "1";
		// An empty path is rejected before anything touches openFiles, so no half-built entry is
		// left behind.
		if (StringUtils.isNull(path)) {
			result = "0";
			execJs(callbackArgs, fileType, result);
			return result;
		}
		CIPFile rf = openFiles.get(fileType);

		if (rf == null) {
			// Resolving only on first open means a reopened id keeps whatever path its handle was
			// built with, even if a different path is passed now.
			path = resolveFilePath(path);

			rf = new CIPFile(0, path, Integer.parseInt(offset),
					context, pwd);
			// When the constructor reported error code 1 or 2, the caller only gets errorCallback
			// plus a "0" return; no execJs answer is sent and the handle is not registered.
			if (reportFileError("openSecure", rf.errorCode,
					fileType, path)) {
				return "0";
			}

			// Marking the handle open before storing it is what makes a second open with the same
			// id fall into the "already open" branch and report "0".
			rf.openState = 1;
			openFiles.put(fileType, rf);
		} else if (rf.openState == 0) {
			rf.openState = 1;
		} else {
			result = "0";
		}

		execJs(callbackArgs, fileType, result);
		return result;
	}
	
	 /**
	  * Takes id, offset and an optional count; an offset that fails to parse stays -1 and a
	  * missing or bad count stays 0, and both are passed to CIPFile.read unchanged. An empty or
	  * null read is reported as "", and an unknown id triggers errorCallback and returns ""
	  * without an execJs answer.
	  */
	 private String readFileData(String[] args, final CIArgs callbackArgs) {
	    	if (args.length < 2)
				return "";
			String fileType = args[0];
			
			int off = -1;
			try {
				off = Integer.parseInt(args[1]);
			}catch(Exception e){
				logger.e(e);
			}
			
			int count = 0;
			if (args.length > 2) {
				try {
					count = Integer.parseInt(args[2]);
				} catch (Exception e) {
					logger.e(e);
				}
			}
			CIPFile rf = openFiles.get(fileType);
			if (rf != null) {
				String data = rf.read(off, count);
				if (TextUtils.isEmpty(data)) {
					execJs(callbackArgs, fileType, "");
					return "";
					
				} else {
					execJs(callbackArgs, fileType, data);
					return data;
				}
			} else {
				errorCallback("writeFile", finder.getString("cipfilemgr_error_parameter"));
			}
			return "";
	
	}
	 
	 /**
	  * Requires exactly id and byte count; the count is parsed with Integer.parseInt, so bad input
	  * throws. An unknown id returns "" silently, with neither execJs nor errorCallback.
	  */
	 private String readNextChunk(String[] args, final CIArgs callbackArgs) {
	    	if (args.length != 2)
				return "";
	    	
			String fileType = args[0];
			String bytes = args[1];
			CIPFile rf = openFiles.get(fileType);
			if (rf != null) {
				String data = rf.readNext(Integer.parseInt(bytes));
				execJs(callbackArgs, fileType, data);
				return data;
			}
			return "";
		}
	 
	 /**
	  * Requires exactly id, byte count and percent, both numbers parsed strictly, and hands them
	  * to CIPFile.readPercent; as in the other chunk readers, an unknown id produces no callback
	  * at all.
	  */
	 private String readFilePercent(String[] args, final CIArgs callbackArgs) {
	    	if (args.length != 3)
				return "";

			String fileType = args[0];
			String bytes = args[1];
			String percent = args[2];
			CIPFile rf = openFiles.get(fileType);
			if (rf != null) {
				String data = rf.readPercent(Integer.parseInt(bytes),
						Integer.parseInt(percent));
				execJs(callbackArgs, fileType, data);
				return data;
			}
			return "";
	    }


		/**
		 * Mirror of readNextChunk that reads backwards through CIPFile.readPrevious, with the same
		 * strict argument count and silent handling of an unknown id.
		 */
		private String readPrevChunk(String[] args, final CIArgs callbackArgs) {
			if (args.length != 2)
				return "";

			String fileType = args[0];
			String bytes = args[1];
			CIPFile rf = openFiles.get(fileType);
			if (rf != null) {
				String data = rf.readPrevious(Integer.parseInt(bytes));
				execJs(callbackArgs, fileType, data);
				return data;
			}
			return "";
		}


	/**
	 * Renames after storage permission is granted; arguments are id, old path and new path. Every
	 * answer here passes the status as the first execJs value and "" as the second, so the id is
	 * not echoed back.
	 */
	private void renameFileTask(String[] args, final CIArgs callbackArgs) {
		requestStorage(
				new PermissionUtils.PermissionGrant() {
					@Override
					public void onPermissionGranted(REQUESTCODE requestCode) {
						String result = "0";
						if (args.length != 3) {
							execJs(callbackArgs, result, "");
							return;
						}
						String fileType = args[0];
						String oldPath = args[1];
						String newPath = args[2];
						if (StringUtils.isNull(oldPath)) {
							errorCallback("renameFile", finder.getString("cipfilemgr_error_parameter"));
							execJs(callbackArgs, result, "");
							return;
						}
						if (StringUtils.isNull(newPath)) {
							errorCallback("renameFile", finder.getString("cipfilemgr_error_parameter"));
							execJs(callbackArgs, result, "");
							return;
						}
						String realOldPath = resolveFilePath(oldPath);
						String realNewPath = resolveFilePath(newPath);
						
						// Either end falling inside the template directory aborts the rename with
						// "0", so template files can be neither moved out nor overwritten.
						if ((realOldPath == null) || isInvalidPath(realOldPath)||(realNewPath == null)
								|| isInvalidPath(realNewPath)) {
							execJs(callbackArgs, result, "");
							return;
						}
						
						try {
							File oldFile = new File(realOldPath);
							if (!oldFile.exists()) {
								execJs(callbackArgs, result, "");
								return;
							}
							File newFile = new File(realNewPath);
							// 得到一个新的名称的File对象
							boolean rst = oldFile.renameTo(newFile);
							if (rst) {
								result = "1";
							}
						} catch (SecurityException e) {
							// A SecurityException shows a toast, and the code still falls through
							// to report "0" to the script.
							RLToast.showRLToast(cipCxt.getCIActivity(), finder.getString("cipfilemgr_error_no_permisson_rw"));
						}
						execJs(callbackArgs, result, "");
					}

					@Override
					public void onPermissionDenied(REQUESTCODE requestCode) {
						execJs(callbackArgs, "0", "");
					}

					@Override
					public boolean isDefaultHandleDenied() {
						return false;
					}
				});
	}
		
		/**
		 * data[0] is a bracketed list of file types and the optional data[1] is the maximum
		 * selection count, which defaults to 1 when absent or not a number.
		 */
		private void startScan(String[] data,CIArgs callbackArgs){
			String result = "0";
			String param = data[0];
			if (StringUtils.isNull(param)) {
				execJs(callbackArgs, result, "");
				return;
			}
			int pick = 1;
			try {
				if(data.length>1)
					pick = Integer.parseInt(data[1]);
			} catch (Exception e) {
				logger.e(e);
			}
			
			// Turns array text into a plain list: ["pdf","doc"] loses its brackets, then its
			// quotes, giving pdf,doc, which splits into pdf and doc; spaces after commas are kept,
			// so ["a", "b"] yields " b".
			param = param.replaceAll("[\\[\\]]", "").replaceAll("\\\"", "");
			String[] params = param.split(",");
			// Saved before launching so onActivityResult can answer this caller when request code
			// 23 comes back.
			this.scanArgs = callbackArgs;
			
			// The picker is configured through FilePicker's builder before the activity starts;
			// request code 23 here must match both startActivityForResult below and the branch in
			// onActivityResult.
			FilePicker.from(cipCxt.getCIActivity()).forScan().setMaxCount(pick).setFileTypes(params).setRequestCode(23);
			Intent intent = NtFragActivity.initIntent(cipCxt.getCIActivity(), SelectFileByScanActivity.class, null);
			startActivityForResult(intent, 23);
		}
		
		/**
		 * Defers the search to the plugin's message handler: after permission is granted, the
		 * arguments and callback are packed into a Message with what = 1, which onHandleMessage
		 * routes to queryFiles. Putting CIArgs into the Bundle with putSerializable requires it to
		 * be Serializable.
		 */
		private void searchFiles(final String[] ss,final CIArgs callbackArgs){
			if(ss!=null&&ss.length>=1){
				requestStorage(new PermissionUtils.PermissionGrant() {
					
					@Override
					public void onPermissionGranted(REQUESTCODE requestCode) {
						Message msg = new Message();
						msg.obj = CIPFileMgr.this;
						msg.what = 1;
						Bundle bundle = new Bundle();
						bundle.putStringArray("data", ss);
						bundle.putSerializable("ciArgs", callbackArgs);
						msg.setData(bundle);
						mHandler.sendMessage(msg);
					}

					@Override
					public void onPermissionDenied(REQUESTCODE requestCode) {
						execJs(callbackArgs, "0", "");
					}

					@Override
					public boolean isDefaultHandleDenied() {
						return true;
					}

				});
			}else{
				// An empty or null argument array only raises errorCallback; no execJs answer is
				// sent.
				errorCallback("search", "error params!");
			}
		}
    
	private void unzipFiles(String[] data,CIArgs callbackArgs) {
		final String zipFile = data[0];
		final String zipPath = data[1];
		final String password = data[2];
		final String[] finalFeatures = data;
		final CIArgs finalCallbackArgs = callbackArgs;
		final String path = zipFile.toString();
		requestPermission(new REQUESTCODE[]{REQUESTCODE.CODE_STORAGE}, new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				String replace = zipPath.replace("citp://", DirUtils.getInstance().getTemplateDir());
				String zipFiles = path.replace("asset://", "file:///android_asset/ormres/");
				String zipPaths = replace.replace("ci://", DirUtils.getInstance().getCIDir());

				// The template-directory guard runs only when storage permission is not held at
				// this moment; with permission, paths under the template directory are not refused
				// here.
				if (!hasPermission(REQUESTCODE.CODE_STORAGE.getPermission())) {
					if (isInvalidPath(zipPaths)) {
						execJs(finalCallbackArgs, "0");
						return;
					}
				}

				if (TextUtils.isEmpty(zipPaths)) {
					execJs(finalCallbackArgs, "0");
					return;
				}
				File file = new File(zipPaths);
				if (!file.exists()) {
					execJs(finalCallbackArgs, "0");
					return;
				}
				// The utility returns a two-element status array: element 0 is "1" on success and
				// element 1 a path or message, and a null array means no result at all.
				String[] results = MyZipUtils.unzipFile(context, zipPaths, zipFiles, password);
				if (results != null) {
					String resultValue = results[0];
					if(resultValue.equals("1")) {
						String callPath = results[1];
						execJs(finalCallbackArgs, resultValue, callPath.replace(DirUtils.getInstance().getTemplateDir() + "/", "citp://").replace(DirUtils.getInstance().getCIDir() + "/", "ci://"));
						return;
					}else {
						// On failure the callback carries three values, the raw data[0] followed
						// by the utility's status and detail, whereas success carries only status
						// and path.
						execJs(finalCallbackArgs, finalFeatures[0], resultValue,results[1]);
						return;
					}
				} else {
					execJs(finalCallbackArgs, "0");
					return;
				}
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, "0");
				return;
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return true;
			}
		});
    }

	 /**
	  * Takes id, offset and data, plus an optional fourth value passed to CIPFile.write as its
	  * third argument; the offset is parsed strictly. Writing is refused with "0" when the
	  * handle's path lies in the template directory.
	  */
	 private String writeFileData(String[] args, final CIArgs callbackArgs) {
	    	if (args.length < 3)
				return "0";
			String fileType = args[0];
			String offset = args[1];
			String data = args[2];
			String readType = "";
			if(args.length>=4){
				readType = args[3];
			}
			CIPFile rf = openFiles.get(fileType);
			if (rf != null) {
				if (isInvalidPath(rf.getFilePath())) {

					execJs(callbackArgs, fileType, "0");
					return "0";
				}
				boolean result = rf.write(data, Integer.parseInt(offset), readType);
				String str = "0";
				if (result) {
					str = "1";
				}
				execJs(callbackArgs, fileType, str);
				return str;
			} else {
				errorCallback("writeFile", finder.getString("cipfilemgr_error_parameter"));
			}
		// Reached only for an unknown id, which therefore gets both errorCallback and an execJs
		// "0".
		execJs(callbackArgs, fileType, "0");
			return "0";
	    }

	/**
	 * Zips a JSON list of paths into one archive without requesting permission: data holds id, the
	 * JSON array text, the target path and an optional password. Every path and the target go
	 * through UrlChange.formatURL first, and the formatted target is what the success callback
	 * reports.
	 */
	@ORMPluginInteface
	public final void zipFileList(String[] data, CIArgs callbackArgs) {
		String id = data[0];
		String param = data[1];
		String filePath = data[2];
		String pwd = "";
		if (data.length >= 4) {
			pwd = data[3];
		}
		try {
			filePath = UrlChange.formatURL(filePath);
			JSONArray array = new JSONArray(param);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < array.length(); i++) {
				String path = array.optString(i);
				path = UrlChange.formatURL(path);
				list.add(path);
			}

			MyZipUtils.zipFiles(list, filePath, pwd);
			execJs(callbackArgs, id, "1", filePath);
		} catch (Exception e) {
			logger.e(e);
			execJs(callbackArgs, id, "0", "");
		}
	}
    
    /**
     * Zips a bracketed list of paths into zipPath after storage permission is granted. The list
     * uses the same strip-brackets, strip-quotes, split-on-comma parsing as startScan, and the
     * entries are passed to MyZipUtils.zip without scheme resolution.
     */
    private void zipFileTask(String[] args, CIArgs callbackArgs) {
		final String id = args[0];
		final String param = args[1];
		final String zipPath = args[2];
		final CIArgs finalCallbackArgs = callbackArgs;

		requestPermission(new REQUESTCODE[]{REQUESTCODE.CODE_STORAGE}, new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				final String resultID = id;
				String result = "0";
				final String path = zipPath.toString();
				final String zipUnZipPath = path.replace("citp://", DirUtils.getInstance().getTemplateDir());
				String zipUnZipPaths = zipUnZipPath.replace("ci://", DirUtils.getInstance().getCIDir());
				String path2 = zipUnZipPaths.replace("asset://", "file:///android_asset/ormres/");
				// As in unzipFiles, the template guard only applies when storage permission is not
				// held when the grant callback runs.
				if (!hasPermission(REQUESTCODE.CODE_STORAGE.getPermission())) {
					if (isInvalidPath(path2)) {
						execJs(finalCallbackArgs, resultID, "0");
						return;
					}
				}
				String zipFilePath = path2;
				final String zipPath = zipFilePath;
				final String[] files = param.replaceAll("[\\[\\]]", "").replaceAll("\\\"", "").split(",");
				boolean zipResult = MyZipUtils.zip(files, zipPath, false);

				if (zipResult) {
					result = "1";
					zipFilePath=zipPath.replace(DirUtils.getInstance().getTemplateDir() + "/", "citp://").replace(DirUtils.getInstance().getCIDir() + "/", "ci://");
					execJs(finalCallbackArgs, resultID, result, zipFilePath);
					return;
				} else {
					execJs(finalCallbackArgs, resultID, result, zipPath);
					return;
				}
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0", "");
				return;
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return true;
			}
		});
    }
    
  /**
   * Converts a byte count to megabytes as a string with three decimals, always rounding away from
   * zero. For example 1572864 bytes is exactly 1.5 and gives "1.500", 1 byte is about 0.00000095
   * and rounds up to "0.001", and 0 gives "0.000".
   */
  public static String formatFileSizeMB(long size){
		final double konversi = 1024 * 1024 ;
		double sz = size;
		sz = (double)sz / (double)konversi;
		// new BigDecimal(double) keeps the exact binary value of the quotient, so with ROUND_UP
		// any nonzero digit past the third decimal pushes the last digit up.
		return new BigDecimal(sz).setScale(3, BigDecimal.ROUND_UP).toString();
	}
	
	/**
	 * Always returns "0" so synchronous plugin methods can return it as their immediate answer
	 * while the real result arrives later through the grant callback's execJs call.
	 */
	private  String requestStorage(PermissionUtils.PermissionGrant grant){
		requestPermission(PermissionUtils.REQUESTCODE.CODE_STORAGE, grant);
		return "0";
	}
	/**
	 * Chooses the walk from mode: modes 0 to 3 list one level through collectPathFiles, modes 4 to
	 * 7 recurse through collectFilesByScheme. Modes 2, 3, 6 and 7 need keywords and match them
	 * exactly; odd modes include directories, except mode 1 when suffixes are given. Unknown modes
	 * list nothing but still succeed.
	 */
	private JSONObject listFiles2(String path, int mode, JSONArray keywords, JSONArray extensions) {
			JSONObject json = new JSONObject();
			try {

				ArrayList<String> fileFullPaths = new ArrayList<String>();

				// Dropping one trailing slash is needed for the prefix removal below: with path
				// "/sd/docs/" the entries start with "/sd/docs/", which only matches path + "/"
				// after trimming.
				if (path.endsWith("/")) {
					path = path.substring(0, path.lastIndexOf("/"));
				}
				switch (mode) {
				case 0:
					collectPathFiles(path, fileFullPaths, extensions, keywords, false, false);
					break;
					
				case 1:
					// With a suffix filter in mode 1, directories are left out even though odd
					// modes normally include them.
					if (extensions != null && extensions.length() > 0) {
						collectPathFiles(path, fileFullPaths, extensions, keywords, false, false);
					}else{
						collectPathFiles(path, fileFullPaths, extensions, keywords, false, true);
					}
					break;

				case 2:
					// Exact-match modes refuse to run without keywords: the user sees a toast and
					// the result carries isSuccess false with no result array.
					if (keywords == null || keywords.length() == 0) {

						RLToast.showRLToast(context, finder.getString("cipfilemgr_need_keywords"));
						json.put("isSuccess", false);
						return json;
					}
					collectPathFiles(path, fileFullPaths, extensions, keywords, true, false);
					break;
					
				case 3:
					if (keywords == null || keywords.length() == 0) {

						RLToast.showRLToast(context, finder.getString("cipfilemgr_need_keywords"));
						json.put("isSuccess", false);
						return json;
					}
					collectPathFiles(path, fileFullPaths, extensions, keywords, true, true);
					break;

				case 4:
					collectFilesByScheme(path, fileFullPaths, extensions, keywords, false, false);
					break;

				case 5:
					collectFilesByScheme(path, fileFullPaths, extensions, keywords, false, true);
					break;

				case 6:
					if (keywords == null || keywords.length() == 0) {

						RLToast.showRLToast(context, finder.getString("cipfilemgr_need_keywords"));
						json.put("isSuccess", false);
						return json;
					}
					collectFilesByScheme(path, fileFullPaths, extensions, keywords, true, false);
					break;

				case 7:
					if (keywords == null || keywords.length() == 0) {

						RLToast.showRLToast(context, finder.getString("cipfilemgr_need_keywords"));
						json.put("isSuccess", false);
						return json;
					}
					collectFilesByScheme(path, fileFullPaths, extensions, keywords, true, true);
					break;
				default:
					break;
				}

				JSONArray value = new JSONArray();
				for (int i = 0; i < fileFullPaths.size(); i++) {

					// Entries are made relative to the listed directory: under "/sd/docs",
					// "/sd/docs/a/b.txt" becomes "a/b.txt", and a directory collected recursively
					// keeps its trailing slash, as in "a/".
					value.put(i, fileFullPaths.get(i).replace(path + "/", ""));
				}
				json.put("result", value);
				json.put("isSuccess", true);
				return json;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				json.put("isSuccess", false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return json;
		}
    
    /**
     * Deletes depth first, so each directory is already empty by the time its own delete() runs. A
     * directory whose listing returns null keeps its children, and nothing is reported back to the
     * caller.
     */
    private void deleteRecursively(File file){
    	 if (file.exists()) {
             if (file.isFile()) {
                 file.delete();
             } else if (file.isDirectory()) {
                 File files[] = file.listFiles();
                 if (files != null) {
                     for (int i = 0; i < files.length; i++) {
                         deleteRecursively(files[i]);
                     }
                 }
             }
             file.delete();
         } 
    }
    
	/**
	 * Recursive filesystem walk used by the scheme-aware modes. A non-directory starting point is
	 * tested as a single file, and subdirectories are always descended into whether or not they
	 * match themselves. Matching directories are added with a trailing "/" only when needDir is
	 * set.
	 */
	private void collectFiles(File dir, ArrayList<String> fileFullPaths, JSONArray extensions, JSONArray keywords,
			boolean exactMatch, boolean needDir) throws IOException, JSONException {
		if (!dir.isDirectory()) {
			// The suffix is checked against the bare name, while the keyword check receives the
			// absolute path and cuts the base name out itself.
			if (matchesSuffix(dir.getName(), extensions)
					&& matchesKeyword(dir.getAbsolutePath(), keywords, exactMatch))
				fileFullPaths.add(dir.getAbsolutePath());
			return;
		}
		// listFiles returns null for unreadable directories or I/O errors; such a directory simply
		// contributes nothing.
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			if (file.isDirectory()) {
				if (needDir && matchesSuffix(file.getName(), extensions)
						&& matchesKeyword(file.getAbsolutePath(), keywords, exactMatch))
					fileFullPaths.add(file.getAbsolutePath() + "/");
				collectFiles(file, fileFullPaths, extensions, keywords, exactMatch, needDir);
			} else {
				if (matchesSuffix(file.getName(), extensions)
						&& matchesKeyword(file.getAbsolutePath(), keywords, exactMatch))
					fileFullPaths.add(file.getAbsolutePath());
			}
		}

	}
	
	private void collectPathFiles(String parent, ArrayList<String> fileFullPaths, JSONArray extensions,
			JSONArray keywords, Boolean exactMatch, boolean needDir) throws IOException, JSONException {
		if(parent.startsWith("asset://")){
			// AssetManager.list returns an empty array for a plain file, so an empty result is the
			// only way to tell a file from a directory here; an empty asset directory therefore
			// looks like a file.
			String[] files = context.getResources().getAssets().list(parent.replace("asset://", ""));
			if (files == null || files.length == 0) {
				if (matchesSuffix(parent, extensions) && matchesKeyword(parent, keywords, exactMatch))
					fileFullPaths.add(parent);
				return;
			}
			files = context.getResources().getAssets().list(parent.replace("asset://", ""));
			for (int i = 0, j = files.length; i < j; i++) {
				String fileName = files[i];
				if (matchesSuffix(fileName, extensions)
						&& matchesKeyword(parent + "/" + fileName, keywords, exactMatch)) {
					
					// With needDir every matching entry is added; without it, entries that
					// themselves list children are treated as directories and skipped.
					if (needDir) {
						fileFullPaths.add(parent + "/" + fileName);
					} else {
						// 如果返回false,说明是文件类型
						String[] tempList = context.getResources().getAssets().list(parent + "/" + fileName);
						if(tempList!=null&&tempList.length!=0){
							
						}else{
							fileFullPaths.add(parent + "/" + fileName);
						}
					}
				}
			}
		}else{
			
			File file = new File(parent);
			if (!file.isDirectory()) {
				if (matchesSuffix(file.getName(), extensions)
						&& matchesKeyword(file.getAbsolutePath(), keywords, exactMatch))
					fileFullPaths.add(file.getAbsolutePath());
				return;
			}
			File[] files = new File(parent).listFiles();
			if (files == null)
				return;

			for (File f : files) {
				if (matchesSuffix(f.getName(), extensions) && matchesKeyword(f.getAbsolutePath(), keywords, exactMatch)) {
					
					// Directories pass only when needDir is set; regular files always pass once
					// both filters match.
					if (needDir || !f.isDirectory()) {
						fileFullPaths.add(f.getAbsolutePath());
					}
				}
			}
		}
		
	}

	private void collectFilesByScheme(String parent, ArrayList<String> fileFullPaths, JSONArray extensions,
			JSONArray keywords, boolean exactMatch, boolean needDir) throws IOException, JSONException {
		if (parent.startsWith("asset://")) {

			collectAssetFiles(parent, fileFullPaths, extensions, keywords,
					exactMatch, needDir);

		} else {
			collectFiles(new File(parent), fileFullPaths, extensions,
					keywords, exactMatch, needDir);
		}
	}
    
	/**
	 * Removes the id before closing its handle, so the id is free for a new open or create even if
	 * close() fails; an unknown id only raises errorCallback.
	 */
	private void closeOpenFile(String[] args) {

		String fileType = args[0];
		CIPFile rf = openFiles.remove(fileType);
		if (rf != null) {

			rf.close();
		} else {

			errorCallback("closeFile", finder.getString("cipfilemgr_error_parameter"));
		}
	}
    
    private boolean hasStoragePermission() {
		return hasPermission(PermissionUtils.REQUESTCODE.CODE_STORAGE.getPermission());
	}
    
    /**
     * Translates a CIPFile error code into an errorCallback and reports whether the caller should
     * abort. Code 0 returns false; code 1 reports a parameter error and code 2 a missing file,
     * both returning true. Any other non-zero code returns false without a message, so callers go
     * on to register the handle.
     */
    private boolean reportFileError(String action, int error, String fileType,
			String path) {
	    if (error != 0) {
	        switch (error) {
	        case 1:
	            errorCallback(action, finder.getString("cipfilemgr_error_parameter"));
	            break;
	        case 2:
	            errorCallback(action, finder.getString("error_file_does_not_exist"));
	            break;
	        default:
	            return false;
	    }
	    return true;
    }
    return false;
}
    
    

    
    /**
     * Plain case-sensitive endsWith test: the suffix "txt" matches "notes.txt" but also
     * "report_txt", and ".TXT" does not match "a.txt". A null or empty list lets every name
     * through.
     */
    private boolean matchesSuffix(String name, JSONArray extensions)
        throws JSONException {
    if (extensions == null || extensions.length() == 0)
        return true; // no extension filter specified, so pass
    int len = extensions.length();
    for (int i = 0; i < len; i++) {
        if (name.endsWith(extensions.getString(i)))
            return true;
    }
    return false;
}
    
    /**
     * Cuts the base name out of a path and compares it with each keyword, either exactly or as a
     * substring, case-sensitively. Directories, names without a dot and names whose last dot sits
     * before the last slash keep the whole last segment; other files lose the extension. A null or
     * empty keyword list lets everything through.
     */
    private boolean matchesKeyword(String name, JSONArray keywords,
			boolean exactMatch) throws IOException, JSONException {
		if (keywords == null || keywords.length() == 0)
			return true; // no keyword filter specified, so pass
		int start = 0;
		int end = 0;
		// For asset paths the directory test is whether the asset lists children; an asset with
		// none is cut at its last dot like a file.
		if (name.startsWith("asset://")) {

			String[] files = context.getResources().getAssets().list(name.replace("asset://", ""));
			if (files == null || files.length == 0) {
				start = name.lastIndexOf("/") + 1;
				end = name.lastIndexOf('.');
			} else {
				start = name.lastIndexOf("/") + 1;
				end = name.length();
			}
		} else {
			File file = new File(name);
			logger.e("====>path:" + name);
			// Examples: "/sd/docs/report.final.pdf" becomes "report.final", and "/sd/v1.2/readme"
			// stays "readme" because the last dot comes before the last slash.
			if (file.isDirectory() || name.lastIndexOf('.') == -1
					|| name.lastIndexOf("/") > name.lastIndexOf('.')) {
				start = name.lastIndexOf("/") + 1;
				end = name.length();
			} else {
				start = name.lastIndexOf("/") + 1;
				end = name.lastIndexOf('.');
			}
		}

		name = name.substring(start, end);
		int len = keywords.length();
		for (int i = 0; i < len; i++) {
			String keyword = keywords.getString(i);
			if (exactMatch) {
				if (name.equals(keyword))
					return true;
			} else {
				if (name.contains(keyword))
					return true;
			}
		}
		return false;
	}
    
  /**
   * Streams the file through MessageDigest in 1024-byte blocks. Anything that is not a regular
   * file, such as a missing path or a directory, gives null, and a read or digest error gives "".
   */
  public static String computeMd5(File file) {
        if (!file.isFile()) {
            return null;
        }
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
            return "";
        }
        // Signum 1 keeps the digest positive, and %032x pads with leading zeros, so a digest
        // starting with a zero byte still yields the full 32 lowercase hex characters.
        BigInteger bigInt = new BigInteger(1, digest.digest());
        return String.format("%032x", bigInt);
    }
    
 /**
  * Recursive walk over the packaged asset tree, using child listings to tell directories from
  * files. When the starting name itself has no children, it is tested as a single entry with
  * substring keyword matching whatever exactMatch says. Matching directories are added with a
  * trailing slash when needDir is set, and every directory is descended into.
  */
 private void collectAssetFiles(String fileName, ArrayList<String> fileFullPaths, JSONArray extensions,
             JSONArray keywords, boolean exactMatch, boolean needDir) throws IOException, JSONException {
		 
		 String[] files = context.getResources().getAssets().list(fileName);
		 if(files==null||files.length==0){
		 
			       
			if (matchesSuffix(fileName, extensions)
					&& matchesKeyword(fileName, keywords, false))
				fileFullPaths.add(fileName);
	    	return;
	    }
		 
	     for (int i = 0, j = files.length; i < j; i++) {
	             String name = files[i];
	             // Listing each child is what decides between recursing and treating the entry as
	             // a file; an empty asset directory again counts as a file.
	             String[] tempList = context.getResources().getAssets().list(fileName + "/" + name);
	             if (tempList != null && tempList.length != 0) {
	                 // 如果返回true,说明是目录
	                 if (needDir && matchesSuffix(name, extensions)
	    					&& matchesKeyword(fileName + "/" + name, keywords, exactMatch))
	                     fileFullPaths.add(fileName + "/" + name + "/");
	                 collectAssetFiles(fileName + "/" + name, fileFullPaths, extensions, keywords, exactMatch, needDir);
	             } else {
					if (matchesSuffix(name, extensions)
							&& matchesKeyword(fileName + "/" + name, keywords,
									exactMatch))
	                     fileFullPaths.add(fileName + "/" + name);
	             }
	     }
     }
    
	/**
	 * Seeks the handle to its start; an unknown id is ignored silently, and only a false return
	 * from seekBegin raises errorCallback.
	 */
	private void seekToStart(String[] args) {
		String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			if (!rf.seekBegin()) {
				errorCallback("seekBeginOfFile", finder.getString("cipfilemgr_error_parameter"));
			}
		}
	}
	
	/**
	 * Clears cache on the plugin thread pool so the caller is not blocked. The type defaults to 0
	 * when missing or unparsable and is echoed back as the callback id with "1" once cleanAllFile
	 * returns; if cleanAllFile throws, no callback is sent.
	 */
	private void cleanCacheAsync(final String[] params, final CIArgs callbackArgs) {

		cipCxt.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int type = 0;
				if (params != null && params.length > 0)
					try {
						type = Integer.parseInt(params[0]);
					} catch (Exception e) {
						e.printStackTrace();
					}
				DirUtils.getInstance().cleanAllFile(type);
				String id = type + "";
				execJs(callbackArgs, id, "1");
			}
		});

	}
	
	/**
	 * Takes the length as available() on a freshly opened stream, which is closed in finally; a
	 * missing or unreadable file throws FileNotFoundException to the caller.
	 */
	public static long getFileLength(File f) throws IOException {

            FileInputStream fis = new FileInputStream(f);
           try {
               return fis.available();
           } finally {
               fis.close();
           }



    }
   
    private static String resolveFilePath(String path) {
    	logger.d("old path-->"+path);
    	if (StringUtils.isNull(path))
			path = "file://" + DirUtils.getSDcardPath();

		if (path.startsWith("ci://")) {
			path = path.replace("ci://", DirUtils.getInstance().getCIDir());
		} else if (path.startsWith("file://")) {
			path = path.replace("file://", "");
		} else if (path.startsWith("asset://")) {
			path = path.replace("asset://", "file:///android_asset/ormres/");
		} else if (path.startsWith("citp://")) {
			path = path.replace("citp://",
					DirUtils.getInstance().getTemplateDir());
		} else{
			if (path.startsWith("/")){
				
			}else{
				path="";
			}
		}
		logger.d("new path-->"+path);
		return path;
	}
	
	/**
	 * Counterpart of seekToStart for the end of file, with the same silent handling of unknown
	 * ids.
	 */
	private void seekToEnd(String[] args) {
		String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			if (!rf.seekEnd()) {
				errorCallback("seekEndOfFile", finder.getString("cipfilemgr_error_parameter"));
			}
		}
	}

	/**
	 * Copies after storage permission is granted; arguments are id, source and destination. Any
	 * other argument count returns without a callback. The destination may never be in the
	 * template directory, and the source is checked against it only when permission is not held at
	 * that moment.
	 */
	private void copyFileTask(String args[],final CIArgs callbackArgs) {
    	if(args.length!=3)
			return;
    	final String feature = args[0];
    	final String[] finalFeatures = args;
    	final CIArgs finalCallbackArgs = callbackArgs;
		requestStorage(new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				String resultID = feature;
				String result = "0";
				String oldPath = finalFeatures[1];
				String newPath = finalFeatures[2];
				if (StringUtils.isNull(oldPath)) {
					errorCallback("copyFile", finder.getString("cipfilemgr_error_parameter"));
					execJs(finalCallbackArgs, resultID, result);
					return;
				}
				if (StringUtils.isNull(newPath)) {
					errorCallback("copyFile", finder.getString("cipfilemgr_error_parameter"));
					execJs(finalCallbackArgs, resultID, result);
					return;
				}
				String oldRealPath = resolveFilePath(oldPath);
				String newRealPath = resolveFilePath(newPath);
				if ((newRealPath == null) || isInvalidPath(newRealPath)) {
					execJs(finalCallbackArgs, resultID, result);
					return;
				}
				if (!hasStoragePermission()) {
					if (isInvalidPath(oldRealPath)) {
						execJs(finalCallbackArgs, resultID, result);
						return;
					}
				}
				// CIPFile.copyFile's boolean becomes "1" or "0"; every path through the grant
				// callback ends in exactly one execJs answer.
				result = CIPFile.copyFile(oldRealPath, newRealPath, true) ? "1" : "0";
				execJs(finalCallbackArgs, resultID, result);
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, feature, "0");
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
	}
  
  /**
   * Sums file lengths recursively through getFileLength. listFiles returns null for a plain file
   * or an unreadable directory, so calling this on a regular file gives 0, and unreadable subtrees
   * add nothing.
   */
  public static long getTotalSize(File f) throws IOException {
		long size = 0;
		File flist[] = f.listFiles();
		if (flist != null) {
			for (int i = 0; i < flist.length; i++) {
				if (flist[i].isDirectory()) {
					size = size + getTotalSize(flist[i]);
				} else {
					size = size + getFileLength(flist[i]);
				}
			}
		}
		return size;
	}
    
    private static String resolveStoragePath(String path) {
    	logger.d("old path-->"+path);
    	if (StringUtils.isNull(path))
			path = "ci://";
		String resolvedPath = "";
		if (path.startsWith("ci://")) {
			resolvedPath = path.replace("ci://",
					DirUtils.getInstance().getCIDir());
		} else if (path.startsWith("file://")) {
			resolvedPath = path.replace("file://", "");
		} else if (path.startsWith("asset://")) {
			resolvedPath = path
					.replace("asset://", "file:///android_asset/ormres/");
		} else if (path.startsWith("/")) {
			resolvedPath = path;				
		}else if ("video".equals(path.toLowerCase())) {
			resolvedPath = DirUtils.getInstance().getVideoFileDir();
		}else if ("audio".equals(path.toLowerCase())) {
			resolvedPath = DirUtils.getInstance().getAudioFileDir();
		}else if ("camera".equals(path.toLowerCase())) {
			resolvedPath = DirUtils.getInstance().getCameraDir();
		}else if ("image".equals(path.toLowerCase())) {
			resolvedPath = DirUtils.getInstance().getPicDir();
		}
		
		if (resolvedPath.startsWith(DirUtils.getInstance().getTemplateDir())) {
			logger.e("no permission : " + path);
			resolvedPath = "";
		}
		logger.d("new path-->"+resolvedPath);
		return resolvedPath;
	}
    
    
	/**
	 * Creates a directory handle under the given id and registers it. An id already in openFiles
	 * reports "1" at once without touching disk. An empty, unresolvable or template path reports
	 * "0".
	 */
	private String createDirNow(String[] args, final CIArgs callbackArgs) {
		String result = "1";
		String id = args[0];
		String path = args[1];

		if (openFiles.containsKey(id)) {
			execJs(callbackArgs, id, result);
			return result;

		}

		if (StringUtils.isNull(path)) {
			result = "0";
			execJs(callbackArgs, id, result);
			return result;

		}

		String realPath = resolveFilePath(path);
		if ((realPath == null) || isInvalidPath(realPath)) {

			result = "0";
			execJs(callbackArgs, id, result);
			return result;
		}

		// Differs from createFileNow only in the first CIPFile constructor argument (1 here, 0
		// there) and in sending no media-scan broadcast.
		CIPFile f = new CIPFile(1, realPath, 4, cipCxt.getCIActivity(),
				null);
		if (!reportFileError("createDir", f.errorCode, id, realPath)) {
			openFiles.put(id, f);
			execJs(callbackArgs, id, result);
			return result;
		}
		return "0";

	}
    
        /**
         * Seeks the handle to a position given as text, which is handed to CIPFile.seek unparsed;
         * an argument count other than two or an unknown id is ignored silently.
         */
        private void seekToPosition(String[] args) {

    	if(args.length!=2)
    		return;
		String fileType = args[0];
		String pos = args[1];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			if (!rf.seek(pos)) {
				errorCallback("seekFile", finder.getString("cipfilemgr_error_parameter"));
			}
		}
	}
        
        /**
         * Returns the text after the last dot, or the whole input when there is no dot or the dot
         * is the final character. For example "a/b.JPG" gives "JPG", "photo." stays "photo.",
         * "readme" stays "readme", and "/dir.v2/file" gives "v2/file" because the dot inside a
         * directory name is also counted.
         */
        public static String getExtension(final String fullName) {
    		String ext = fullName;
    		if (ext != null && ext.length() > 0) {
    			int lastIndex = ext.lastIndexOf('.');
    			if ((lastIndex > -1) && (lastIndex < ext.length() - 1)) {
    				ext = ext.substring(lastIndex + 1);
    			}
    		}
    		return ext;
    	}
    
	
	 /**
	  * Creates a file handle under the given id and registers it; like createDirNow, an id already
	  * present reports "1" without creating anything.
	  */
	 private String createFileNow(String[] args,final CIArgs callbackArgs) {
	    	String result = "1";
	    	String id = args[0];
			String path = args[1];

			if (openFiles.containsKey(id)) {
				execJs(callbackArgs, id, result);
				return result;

			}

			if (StringUtils.isNull(path)) {
				result = "0";
				execJs(callbackArgs, id, result);
				return result;
			}

			String realPath = resolveFilePath(path);
			if ((realPath == null) || isInvalidPath(realPath)) {

				result = "0";
				execJs(callbackArgs, id, result);
				return result;
			}

			CIPFile f = new CIPFile(0, realPath, 4, cipCxt.getCIActivity(),
					null);
			try {
				// Broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE asks the media scanner to index the
				// new file; it is sent before the error code is checked, so it goes out even when
				// creation failed.
				Intent mediaIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(realPath));
				mediaIntent.setData(uri);
				cipCxt.getCIActivity().sendBroadcast(mediaIntent);
			} catch (Exception e) {
				logger.e(e);
			}
			if (!reportFileError("createFile", f.errorCode, id,
					realPath)) {
				openFiles.put(id, f);
				execJs(callbackArgs, id, result);
				return result;
			}
		return "0";
		
	 }
   
    
    /**
     * Creates a password-protected file handle; the password is the fifth CIPFile constructor
     * argument. Unlike createDirNow and createFileNow, an id that already exists reports "0"
     * instead of "1".
     */
    private String createSecureFile(String[] args, final CIArgs callbackArgs){
    	String result = "1";
    	String id = args[0];
		String path = args[1];
		String pwd = args[2];
		if (openFiles.containsKey(id)) {
			result = "0";
			execJs(callbackArgs, id, result);
			return result;
			
		}

		if (StringUtils.isNull(path)) {
			result = "0";
			execJs(callbackArgs, id, result);
			return result;
		}

		String realPath = resolveFilePath(path);
		if ((realPath == null) || isInvalidPath(realPath)) {

			result = "0";
			execJs(callbackArgs, id, result);
			return result;
		}

		CIPFile f = new CIPFile(0, realPath, 4, context,
				pwd);
		if (!reportFileError("createSecure", f.errorCode, id,
				realPath)) {
			openFiles.put(id, f);
			execJs(callbackArgs, id, result);
			return result;
		}
		return "0";
		
    }
    
	final boolean isInvalidPath(String path) {
		return ((path == null) || path.startsWith("citp://")
				|| path.startsWith(DirUtils.getInstance().getTemplateDir()));
    }
	
	/**
	 * Deletes whatever lies at a registered handle's path, recursively for directories, and
	 * reports "1". The handle itself stays in openFiles. Unknown ids, null paths, template paths
	 * and missing files report "0", and a SecurityException only raises a toast.
	 */
	private String deleteFileById(String[] args, CIArgs callbackArgs){

	  if(args.length!=1){
	    	return "0";
	   }
	   String fileType = args[0];
	   CIPFile f = openFiles.get(fileType);
	   try{
	       if (f != null) {
	           String filePath = f.getFilePath();

	           if(filePath != null){
	        	   if (isInvalidPath(filePath)){
						execJs(callbackArgs, fileType, "0");
						return "0";
	        	   }
	           		File file = new File(filePath);
	        	   if(file.exists()){
					deleteRecursively(file);
	                 execJs(callbackArgs, fileType, "1");
					return "1";
	           }else{
	               execJs(callbackArgs, fileType, "0");
					return "0";
	           }
	           }else{
	               execJs(callbackArgs, fileType, "0");
				return "0";
	          }
	       }else{
	          execJs(callbackArgs, fileType, "0");
				return "0";
	        }
	   }catch(SecurityException e){
	    	RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));
	   }
	   return "0";
    }
    
    
    
    /**
     * Deletes by path and reports "1" even when nothing existed, so deleting twice is not an
     * error; empty, unresolvable and template paths report "0".
     */
    private String deleteFileByPathNow(String[] args, CIArgs callbackArgs){

	   	    String id = args[0];
			String path = args[1];
			if (StringUtils.isNull(path)) {
				execJs(callbackArgs, id, "0");
				return "0";
			}
			String realPath = resolveFilePath(path);
			if ((realPath == null) || isInvalidPath(realPath)) {
				execJs(callbackArgs, id, "0");
				return "0";
			}
	
			try {
				File file = new File(realPath);
			if (file.exists()) {
					deleteRecursively(file);
				execJs(callbackArgs, id, "1");
				return "1";
			} else {
				execJs(callbackArgs, id, "1");
				return "1";
			}
			} catch (SecurityException e) {
				RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));
			}
			return "0";
    	
    }
    
    private void openExplorer(String[] params, final CIArgs args) {
		requestStorage(new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
				String openPath = "";
				String ends = "";
				String returnPath = "";

				if (params == null || params.length == 0) {
					openPath = "ci://";
				} else {
					openPath = params[0];

				}

				if (params.length >= 2) {
					ends = params[1];

				}

				try {
					returnPath = resolveStoragePath(openPath);

					if (StringUtils.notNull(returnPath)) {
						try {
							returnPath = URLDecoder.decode(returnPath, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						File file = new File(returnPath.replace("file://", ""));
						logger.e(returnPath);
						if (file.exists() && file.isDirectory()) {
							logger.e(1);
							Bundle bundle = new Bundle();
							bundle.putString("path", file.getAbsolutePath());
							bundle.putBoolean("flag", false);
							bundle.putString("ends", ends);
							Intent intent = NtFragActivity.initIntent(cipCxt.getCIActivity(),
									NFileexplorerFragment.class, bundle);
							explorerArgs = args;
							startActivityForResult(intent, 3);
						} else {
							logger.e(2);
							errorCallback("explorer", finder.getString("cipfilemgr_error_parameter"));
						}
					} else {
						logger.e(3);
						errorCallback("explorer", finder.getString("cipfilemgr_error_parameter"));
					}
				} catch (SecurityException e) {
					RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));
				}
			}

			// A denied permission ends the request silently: the script gets neither execJs nor
			// errorCallback.
			@Override
			public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {

			}

			@Override
			public boolean isDefaultHandleDenied() {
				return true;
			}
		});
    	
    }
    
	/**
	 * Reports a file's modification time as "yyyy-MM-dd HH:mm:ss" in the device's default time
	 * zone, or "" when the file does not exist; the path is resolved but not filtered by
	 * isInvalidPath.
	 */
	private String getLastModified(String[] args, CIArgs callbackArgs) {
		if (args.length != 2)
			return "";
		String id = args[0];
		String path = args[1];
		path = resolveFilePath(path);
		File file = new File(path);
		String lastModified = "";
		if (file.exists()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			 lastModified = format.format(new Date(file
					.lastModified()));
		}
		execJs(callbackArgs, id, lastModified);
		return lastModified;
	}
    
    /**
     * Lists files after storage permission is granted. args[0] is a JSON object with path, option,
     * keywords and suffixes, and option selects the listFiles2 mode. The answer's first value is
     * "1" or "0" from isSuccess and the second is the result array as text; a template path
     * instead reports the raw path followed by "0".
     */
    private void listFilesAsync(String[] args, final CIArgs callbackArgs) {
    	
         if (args.length < 1) {
				Log.i("cipFileMgr", "getFileListByPath");
           
            return;
         }
        requestStorage(new PermissionUtils.PermissionGrant() {
            
            @Override
            public void onPermissionGranted(REQUESTCODE requestCode) {
             JSONObject featureParams = JsonUtils.getFeatureJsonObject(args[0]);
                String path = JsonUtils.getString(featureParams, "path", "");
                int option = JsonUtils.getInt(featureParams,"option",0);
                JSONArray keywords = JsonUtils.getArray(featureParams,
                                "keywords");
                
                JSONArray extensions = JsonUtils.getArray(featureParams,
                                "suffixes");
                String filePath = resolveFilePath(path);
                if(isInvalidPath(filePath)){
                    execJs(callbackArgs, path, "0");
                    return;
                }
                JSONObject json = listFiles2(filePath, option, keywords, extensions);
                
            	execJs(callbackArgs, JsonUtils.getBoolean(json, "isSuccess")
                        ? "1" : "0", StringUtils.nullToString(json.optJSONArray("result")).toString());
            }

            @Override
            public void onPermissionDenied(REQUESTCODE requestCode) {
                execJs(callbackArgs, "0", "");
            }

            @Override
            public boolean isDefaultHandleDenied() {
                return true;
            }
        });
    }
    
    private void computeFileMd5(final String[] args, final CIArgs callbackArgs) {
       	if(args.length<1)
			return;
       	final String param = args[0];
       	final CIArgs finalCallbackArgs = callbackArgs;
       	
		requestStorage(new PermissionUtils.PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				JSONObject params = JsonUtils.getFeatureJsonObject(param);
				String id = JsonUtils.getString(params, "id", "");
				String path = JsonUtils.getString(params, "path", "");
				
				String errorid = id;  
	            String md5str = "";
				  
		            if(StringUtils.isNull(path))  
		            {  
		            	execJs(finalCallbackArgs, errorid, "");
		            }else {
		    			md5str = computeMd5(new File(resolveStoragePath(path)));
		    			execJs(finalCallbackArgs, id, md5str);
		            }
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, param, "");
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
    }
    
    /**
     * Reports the resolved path stored in the handle; an unknown id raises errorCallback and
     * returns "" without execJs.
     */
    private String fetchFilePath(String[] args, CIArgs callbackArgs) {
		String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			String path = rf.getFilePath();
			execJs(callbackArgs, fileType, path);
			return path;
		} else {
			errorCallback("writeFile", finder.getString("cipfilemgr_error_parameter"));
		}
		return "";
	}
    
	/**
	 * Resolves a virtual path and reports only the result, with no id and no template filtering.
	 */
	private String fetchRealPath(String[] args, CIArgs callbackArgs) {
		String vPath = args[0];
		String path = resolveFilePath(vPath);
		execJs(callbackArgs, path);
		return path;

	}
   
    /**
     * Measures a file or directory on a background AsyncTask after storage permission is granted;
     * ss holds id and path. The unit is always "B", and the value object is unpacked into the
     * task's parameters in the order path, unit, id that doInBackground reads. An empty path ends
     * the request with no answer.
     */
    private void getFileSizeAsync(final String[] ss, final CIArgs args) {
		if (ss == null || ss.length < 2) {

			errorCallback("getFileSizeByPath", "error params!");
			return;
		}


		requestStorage(new PermissionUtils.PermissionGrant() {
			@Override
			public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
				FileSizeDataVO fileSizeDataVO = new FileSizeDataVO();
				fileSizeDataVO.setId(ss[0]);
				fileSizeDataVO.setPath(ss[1]);
				fileSizeDataVO.setUnit("B");

				if (!TextUtils.isEmpty(fileSizeDataVO.getPath())) {
					String path = resolveFilePath(fileSizeDataVO.getPath());
					String unit = fileSizeDataVO.getUnit();
					String id = fileSizeDataVO.getId();
					new GetFileSizeAsyncTask(args).execute(path, unit, id);
				}
			}

			@Override
			public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
				String id = ss[0];
				execJs(args, id, "0");
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
	}
   
    /**
     * Reports CIPFile.getSize for a registered id; an unknown id raises errorCallback and returns
     * "0" without execJs.
     */
    private String fetchFileSize(String[] args, CIArgs callbackArgs) {

		String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			long size = rf.getSize();
			String fsize = size + "";
			execJs(callbackArgs, fileType, fsize);
			return fsize;
		} else {
			errorCallback("writeFile", finder.getString("cipfilemgr_error_parameter"));
		}
		return "0";
	}
    
    /**
     * Reports 0 for a regular file, 1 for a directory and -1 when the handle's path is neither,
     * for example after deletion. An argument count other than one or an unknown id returns ""
     * without a callback.
     */
    private String fetchFileTypeById(String[] args, CIArgs callbackArgs) {

		if (args.length != 1)
			return "";
		String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		
		if (rf != null) {
			try {
				int iType = -1;
				File file = new File(rf.getFilePath());
				if (file.isFile())
					iType = 0;
				else if (file.isDirectory())
					iType = 1;
				execJs(callbackArgs, fileType, iType + "");

				return iType + "";
			} catch (SecurityException e) {
				RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));

			}
		}
		return "";
	}
    
	/**
	 * Same 0, 1 and -1 type codes as fetchFileTypeById, but for a path; an empty path raises
	 * errorCallback and returns "-1" without execJs.
	 */
	private String fetchFileTypeByPath(String[] args, CIArgs callbackArgs) {
		String id = args[0];
		String path = args[1];
		if (StringUtils.isNull(path)) {
			errorCallback("getFileTypeByPath", finder.getString("cipfilemgr_error_parameter"));
			return "-1";
		}
		String vPath = resolveFilePath(path);

		try {
			int iType = -1;
			File file = new File(vPath);
			if (file.isFile()) {
				iType = 0;
			}
			if (file.isDirectory()) {
				iType = 1;
			}
			execJs(callbackArgs, id, iType + "");
			return iType + "";
		} catch (SecurityException e) {
			RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));
		}
		return "-1";
	}
    
    /**
     * Builds an image thumbnail after storage permission is granted. Arguments are id, path, then
     * optional width, height, quality and image type; unparsable numbers keep the defaults 100,
     * 100 and 70, and the type defaults to the path's extension. A missing file reports id with
     * "".
     */
    private void loadImageThumb(final String args[], final CIArgs callbackArgs){
    	if (args.length < 2) {
			errorCallback("getImageThumb", finder.getString("cipfilemgr_error_parameter"));
        return;
    }
    	final String id = args[0];

		requestStorage(new PermissionGrant() {

			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				final String path = resolveFilePath(args[1]);
				if (StringUtils.isNull(id)) {
					errorCallback("getImageThumb",

							finder.getString("cipfilemgr_error_parameter"));
					return;
				}

				if (StringUtils.isNull(path)) {
					errorCallback("getImageThumb",

							finder.getString("cipfilemgr_error_parameter"));
					return;
				}

				if (!new File(path).exists()) {
					execJs(callbackArgs, id, "");
					return;
				}

				String pictureType = getExtension(path);

				int width = 100;
				try {
					if (args.length > 2)
						width = Integer.parseInt(args[2]);
				} catch (Exception e) {
					logger.e(e);
				}

				int height = 100;
				try {
					if (args.length > 3)
						height = Integer.parseInt(args[3]);
				} catch (Exception e) {
					logger.e(e);
				}
				int quality = 70;
				try {
					if (args.length > 4)
						quality = Integer.parseInt(args[4]);
				} catch (Exception e) {
					logger.e(e);
				}
				if (args.length > 5)
					pictureType = args[5];
				// The image work runs on a separate named thread so decoding does not block the
				// grant callback's thread.
				new MyThread(path, id, width, height, quality, pictureType, callbackArgs).start();

			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(callbackArgs, id, "");
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return true;
			}

		});

    }

	/**
	 * Worker thread that decodes a thumbnail through IImage and reports it. Every outcome sends
	 * the same six values: id, the encoded image or "", then width, height, quality and type as
	 * text.
	 */
	class MyThread extends Thread {
		String filePath = "";
		String thumbId = "";
		int width = 100;
		int height = 100;
		int quality = 70;
		CIArgs callbackArgs = null;
		String fileExtension;

		public MyThread(String filePath, String thumbId, int width, int height, int quality, String fileExtension,
				CIArgs callbackArgs) {
			super("ORM-getImageThumb");
			this.filePath = filePath;
			this.width = width;
			this.height = height;
			this.quality = quality;
			this.thumbId = thumbId;
			this.fileExtension = fileExtension;
			this.callbackArgs = callbackArgs;
		}

		public void run() {
			String result = "";
			try {

				// Only png, jpg and jpeg, in any letter case, are decoded; other types are still
				// answered, with an empty image.
				if (this.fileExtension != null && this.fileExtension != null
						&& ("png".equals(this.fileExtension.toLowerCase())
								|| "jpg".equals(this.fileExtension.toLowerCase())
								|| "jpeg".equals(this.fileExtension.toLowerCase()))) {
					Bitmap bit = IImage.getImageThumbnail(filePath, width, height);
					result = IImage.bitmapToString(bit, quality, fileExtension);
					logger.e(result);
					logger.e(result.length());
					execJs(callbackArgs, thumbId, result, width + "", height + "", quality + "", fileExtension);
				} else {
					execJs(callbackArgs, thumbId, result, width + "", height + "", quality + "", fileExtension);
				}

			} catch (Exception e) {
				logger.e(e);
				// Any failure during decoding or encoding is logged and reported with an empty
				// image, keeping the six-value shape.
				execJs(callbackArgs, thumbId, "", width + "", height + "", quality + "", fileExtension);
			}

		}
	}
    
    /**
     * Reports the handle's current read offset; an unknown id raises errorCallback and returns ""
     * without execJs.
     */
    private String fetchReaderOffset(String[] args, CIArgs callbackArgs) {
    	String fileType = args[0];
		CIPFile rf = openFiles.get(fileType);
		if (rf != null) {
			long offset = rf.getReaderOffset();
			execJs(callbackArgs, fileType, String.valueOf(offset));
			return offset + "";
			} else {
				errorCallback("getReaderOffset", finder.getString("cipfilemgr_error_parameter"));
			}
			return "";
    }
    
    /**
     * Reports free space: type 1 queries the external SD card and uses id "1", and any other
     * value, including an unparsable one, queries internal storage with id "0".
     */
    private String fetchStorageFreeSize(String[] params, CIArgs callbackArgs) {
		int type = 0;
		if (params != null && params.length > 0) {
			try {
				type = Integer.parseInt(params[0]);
			} catch (Exception e) {
				logger.e(e);
			}
		}
		long size = 0;
		String id = "";
		if (type == 1) {
			size = FileUtils.getExtSDCardFreeSpace();
			id = "1";
		} else {
			size = FileUtils.getSDcardFreeSpace();
			id = "0";
		}
		execJs(callbackArgs, id, size + "");

		return size + "";
	}
   
	/**
	 * Measures a cache directory on the thread pool and reports it in megabytes through
	 * formatFileSizeMB, with the directory selector echoed back as the id. Any exception is
	 * reported as "0".
	 */
	private void fetchSystemCacheSize(final String[] params, final CIArgs callbackArgs) {
		cipCxt.getThreadPool().execute(new Runnable() {
			@Override
			public void run() {
				int desdir = 0;
				try {
					if (params != null && params.length > 0) {
						try {
							desdir = Integer.parseInt(params[0]);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					long size = DirUtils.getInstance().getAllFileSize(desdir);
					String callName = desdir + "";
					execJs(callbackArgs, callName, formatFileSizeMB(size));
				} catch (Exception e) {
					e.printStackTrace();
					execJs(callbackArgs, desdir+"","0");
					
				}

			}
		});
	}
    
	/**
	 * Checks existence for a registered handle. Paths starting with "/" are tested on disk; any
	 * other stored path is opened relative to the assets root and closed again. An unknown id
	 * raises errorCallback and returns "0" without execJs.
	 */
	private String checkFileExistsById(String[] args, CIArgs callbackArgs) {
		if (args.length != 1)

		return "0";

		String fileType = args[0];

		CIPFile rf = openFiles.get(fileType);
		String result = "0";
		InputStream is = null;
	try {
			if (rf != null) {
			String filePath = rf.getFilePath();
			if (filePath.startsWith("/")) {
				if (new File(rf.getFilePath()).exists()) {
					execJs(callbackArgs, fileType, "1");
					result = "1";
				} else {
					execJs(callbackArgs, fileType, "0");
					result = "0";
				}
			} else {
				try {
					is = cipCxt.getCIActivity().getAssets().open(filePath);
					if (is != null) {
						execJs(callbackArgs, fileType, "1");
						result = "1";
					} else {
						execJs(callbackArgs, fileType, "0");
						result = "0";
					}
				} catch (IOException e) {
					execJs(callbackArgs, fileType, "0");
					result = "0";
					e.printStackTrace();
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		} else {
				errorCallback("isFileExistByID", finder.getString("cipfilemgr_error_parameter"));
			result = "0";
		}
	} catch (SecurityException e) {
			RLToast.showRLToast(cipCxt.getCIActivity(), finder.getString("cipfilemgr_error_no_permisson_rw"));

	}
			return result;
    }
    
    /**
     * Checks existence by path. With one argument the callback id is "0", and with two the first
     * value is the id; any other count leaves the path empty and only raises errorCallback.
     */
    private String checkFileExistsByPath(String[] args, CIArgs callbackArgs) {

		String callName = "";
		String path = "";
		if (args.length == 1) {
			callName = "0";
			path = args[0];
		} else if (args.length == 2) {
			callName = args[0];
			path = args[1];
		}
		if (StringUtils.isNull(path)) {
			errorCallback("isFileExistByPath", finder.getString("cipfilemgr_error_parameter"));
			return "0";
		}
		String vPath = resolveFilePath(path);

	try {
			String result = "0";
			InputStream is = null;
			if (vPath.startsWith("/")) {
				if (new File(vPath).exists()) {

				execJs(callbackArgs, callName, "1");
					result = "1";
				} else {

				execJs(callbackArgs, callName, "0");
					result = "0";
				}

			} else {
				try {
					is = cipCxt.getCIActivity().getAssets().open(vPath.replace("file:///android_asset/", ""));
					if (is != null) {

						execJs(callbackArgs, callName, "1");
						result = "1";
					} else {

						execJs(callbackArgs, callName, "0");
						result = "0";
					}

				} catch (IOException e) {
					execJs(callbackArgs, callName, "0");
					result = "0";
					e.printStackTrace();
				} finally {

					if (is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

			return result;
	} catch (SecurityException e) {
			RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));

			return "0";

	}
    }
    
	/**
	 * Multi-selection variant of openExplorer: it passes flag true to the explorer screen, stores
	 * its callback in multiExplorerArgs and uses request code 8. A denied permission is likewise
	 * silent.
	 */
	private void openMultiExplorer(String[] params, final CIArgs args) {
		requestStorage(new PermissionGrant() {
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				String openPath = "";
				String ends = "";
				String returnPath = "";

				if (params == null || params.length == 0) {
					openPath = "ci://";
				} else {
					openPath = params[0];

				}

				if (params.length >= 2) {
					ends = params[1];

				}

				try {
					returnPath = resolveStoragePath(openPath);
					if (StringUtils.notNull(returnPath)) {
						try {
							returnPath = URLDecoder.decode(returnPath, "UTF-8");
						} catch (UnsupportedEncodingException e1) {
							e1.printStackTrace();
						}
						File file = new File(returnPath.replace("file://", ""));

						if (file.exists() && file.isDirectory()) {

							Bundle bundle = new Bundle();
							bundle.putString("path", file.getAbsolutePath());
							bundle.putBoolean("flag", true);
							bundle.putString("ends", ends);
							Intent intent = NtFragActivity.initIntent(cipCxt.getCIActivity(),
									NFileexplorerFragment.class, bundle);
							multiExplorerArgs = args;

							startActivityForResult(intent, 8);
						} else {

							errorCallback("multiExplorer", finder.getString("cipfilemgr_error_parameter"));
						}
					} else {

						errorCallback("multiExplorer", finder.getString("cipfilemgr_error_parameter"));
					}
				} catch (SecurityException e) {
					RLToast.showRLToast(context, finder.getString("cipfilemgr_error_no_permisson_rw"));
				}
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {

			}

			@Override
			public boolean isDefaultHandleDenied() {
				return true;
			}
		});
    }
    



	/**
	 * Routes picker results by request code: 3 answers explorerArgs, 8 answers multiExplorerArgs
	 * and 23 answers scanArgs. Only resultCode -1, which is Activity.RESULT_OK, produces a
	 * callback, so a cancelled picker leaves the script without an answer.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String result = "";
		JSONObject json = new JSONObject();
		String param = "";
		try {
			if (requestCode == 3) {
				if (resultCode == -1) {
					result = data.getStringExtra("returnExplorerPath");

					// JSONObject.put with a null value removes the key, so a missing
					// returnExplorerPath reaches the explorer caller as "" from optString; the
					// code 8 branch passes the raw extra, which may be null.
					json.put("url", result);
					param = json.optString("url");
					execJs(explorerArgs, param);

				}

			} else if (requestCode == 8) {
				if (resultCode == -1) {
					String multiExplorerPath = data.getStringExtra("returnExplorerPath");
					execJs(multiExplorerArgs, multiExplorerPath);
				}
			} else if (requestCode == 23) {

				if (resultCode == -1) {
					// Each selected EssFile contributes its path to a JSON array, and the array
					// text is what the scan caller receives.
					List<EssFile> files = data.getParcelableArrayListExtra("extra_result_selection");
					JSONArray array = new JSONArray();
					for (EssFile essFile : files) {
						String path = essFile.getPath();
						array.put(path);

					}
					logger.e("scan ：====== >" + array.toString());
					execJs(scanArgs, array.toString());
				}
			}

		} catch (JSONException e) {
			logger.e(e);
		}
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	/**
	 * Closes every registered handle when the plugin is destroyed. The map itself is not cleared,
	 * and an exception from one close() ends the loop for the remaining handles.
	 */
	@Override
	public boolean onDestroy() {
		try {
			if (openFiles != null) {
				Collection<CIPFile> files = openFiles.values();
				for (CIPFile fi : files) {
					fi.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Message what = 1 carries a search posted by searchFiles; its data array and CIArgs are
	 * unpacked from the Bundle and handed to queryFiles, and all other messages go to the base
	 * class.
	 */
	@Override
	public void onHandleMessage(Message msg) {
		if (msg == null) {
			return;
		}
		Bundle bundle = msg.getData();
		if (msg.what == 1) {
			String[] data = bundle.getStringArray("data");
			queryFiles(data, (CIArgs) bundle.getSerializable("ciArgs"));
		} else {
			super.onHandleMessage(msg);
		}
	}

	@Override
	public boolean onPause() {
		return false;
	}

	@Override
	public boolean onResume() {
		return false;
	}
    

	/**
	 * Opens an existing file under an id; arguments are id, path and a mode parsed with
	 * Integer.parseInt into CIPFile's third constructor argument. Reopen and already-open handling
	 * match openSecureFile, but no password is passed.
	 */
	private String openFileNow(String[] args,  final CIArgs callbackArgs) {
		String result = "1";
		String id = args[0];
		String path = args[1];
		String method = args[2];

		if (StringUtils.isNull(path)) {

			result = "0";
				execJs(callbackArgs, id, result);
			return result;
		}

		CIPFile rf = openFiles.get(id);
		if (rf == null) {
			path = resolveFilePath(path);
			rf = new CIPFile(0, path, Integer.parseInt(method),
					cipCxt.getCIActivity(), null);
			if (reportFileError("openFile", rf.errorCode, id, path)) {
				return "0";
			}
			rf.openState = 1;
			openFiles.put(id, rf);
		} else if (rf.openState == 0) {
			rf.openState = 1;
		} else {
			result = "0";
		}

		execJs(callbackArgs, id, result);
		return result;
	
	}
    
	/**
	 * Runs the listing on a new thread; args[0] must be a JSON object with a path, and option,
	 * keywords and suffixes are optional. A missing path or malformed JSON throws JSONException,
	 * which shows a toast and reports "0", "". A template path reports the resolved path followed
	 * by "0".
	 */
	public void queryFiles(final String[] args, final CIArgs callbackArgs) {
		if (args.length < 1) {
			RLToast.showRLToast(context, finder.getString("cipfilemgr_invalid_params"));
               return;
           }

		new Thread (new Runnable() {
			
            @Override
            public void run() {
                try {
                    JSONObject args_obj = new JSONObject(args[0]);                    
                    String path = args_obj.getString("path");
                    int option = args_obj.has("option") ? args_obj.getInt("option") : 0;
                    JSONArray keywords = args_obj.has("keywords") ? args_obj.getJSONArray("keywords"):null;
                    JSONArray suffixes = args_obj.has("suffixes") ? args_obj.getJSONArray("suffixes"):null;
                    
                    String dir = resolveFilePath(path);
                    
                    if(isInvalidPath(dir)){
                        execJs(callbackArgs, dir, "0");
						return;
                    }
                    
                    JSONObject result = listFiles2(dir, option, keywords, suffixes);
                    execJs(callbackArgs, JsonUtils.getBoolean(result, "isSuccess")
        					? "1" : "0", StringUtils.nullToString(result.optJSONArray("result")).toString());
                } catch (JSONException e) {
                   RLToast.showRLToast(context, finder.getString("cipfilemgr_json_format_error"));
                    execJs(callbackArgs, "0", "");
                }
            }
        }).start();
	   
	}
    
    @ORMPluginInteface
    public void cleanSystemCache(String[] params,final CIArgs callbackArgs){
    	// The cache type and callback are passed through unchanged to the thread-pool worker.
    	cleanCacheAsync(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public void closeFile(String[] params,final CIArgs callbackArgs){
    		// No answer is ever sent through callbackArgs; only an unknown id produces
    		// errorCallback.
    		closeOpenFile(params);
	   }
    
    @ORMPluginInteface
    public void copyFile(String[] params,final CIArgs callbackArgs){
    	copyFileTask(params, callbackArgs);
    }
    
    /**
     * With permission already held, the return value is the real result from createDirNow.
     * Otherwise it returns "0" at once, and the actual outcome arrives later through the grant
     * callback's execJs.
     */
    @ORMPluginInteface
    public String createDir(String[] params,final CIArgs callbackArgs){
    	if(params.length!=2){
    		return "0";
    	}
    	
    	final String id = params[0];
    	final CIArgs finalCallbackArgs = callbackArgs;
    	final String[] finalFeatures = params;
    	if(hasStoragePermission()){
    	   return createDirNow(params, callbackArgs);	
    	}
    	requestStorage(new PermissionUtils.PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				createDirNow(finalFeatures, finalCallbackArgs);
			}
			
			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0");
			}
			
			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
    	return "0";
    }
    
    @ORMPluginInteface
    public String createFile(String[] params,final CIArgs callbackArgs){
    	// A null array or an argument count other than two returns "0" without any callback;
    	// otherwise it follows the same run-now-or-after-grant pattern as createDir.
    	if(params!=null&&params.length==2){
    		final String id = params[0];
    		final CIArgs finalCallbackArgs = callbackArgs;
    		final String[] finalFeatures = params;
    		if(hasStoragePermission()){
    			
    		   return createFileNow(params, callbackArgs);	
    		}
    		
    		requestStorage(new PermissionGrant() {
				
				@Override
				public void onPermissionGranted(REQUESTCODE requestCode) {
					createFileNow(finalFeatures, finalCallbackArgs);
				}
				
				@Override
				public void onPermissionDenied(REQUESTCODE requestCode) {
					execJs(finalCallbackArgs, id, "0");
				}
				
				@Override
				public boolean isDefaultHandleDenied() {
					return false;
				}
			});
    	
    	}
    	return "0";
    }
    
    @ORMPluginInteface
    public String createSecure(String[] params,final CIArgs callbackArgs){
    	if(params.length!=3){
    		return "";
    	}
    	final String id = params[0];
    	final CIArgs finalCallbackArgs = callbackArgs;
    	final String[] finalFeatures = params;
        // Without permission, the immediate return is requestStorage's "0", and the real outcome
        // follows through execJs.
        if(hasStoragePermission())
            return createSecureFile(params, callbackArgs);
        else
           return requestStorage(new PermissionUtils.PermissionGrant() {
            
            @Override
            public void onPermissionGranted(REQUESTCODE requestCode) {
            	createSecureFile(finalFeatures, finalCallbackArgs);
            }
            
            @Override
            public void onPermissionDenied(REQUESTCODE requestCode) {
            	execJs(finalCallbackArgs, id, "0");
            }
            
            @Override
            public boolean isDefaultHandleDenied() {
                return false;
            }
        });
    }
    
    @ORMPluginInteface
    public String deleteFileByID(String[] params,final CIArgs callbackArgs){
    	return deleteFileById(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public String deleteFileByPath(String[] params,final CIArgs callbackArgs){
    	// The synchronous "0" returned at the end only means the request was deferred for
    	// permission; the grant path calls deleteFileByPathNow and reports through execJs.
    	if(params.length!=2){
    		return "0";
    	}
    	final String id = params[0];
    	final String[] finalFeatures = params;
    	final CIArgs finalCallbackArgs = callbackArgs;
    	if(hasStoragePermission()){
    		
    		return deleteFileByPathNow(params, callbackArgs);
    	}
    	
    	
    	requestStorage(new PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				deleteFileByPathNow(finalFeatures, finalCallbackArgs);
			}
			
			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0");
			}
			
			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
    	return "0";
    }
    
    @ORMPluginInteface
    public void explorer(final String[] params, final CIArgs callbackArgs) {
        openExplorer(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public void getFileBase64(String []params,final CIArgs callbackArgs){
    	// Fewer than one argument returns without a callback; the path is normalised by
    	// UrlChange.formatURLForLocalAndNet, not by resolveFilePath.
    	if(params.length<1)
            return;
    	final String[] finalFeatures = params;

    	requestStorage(new PermissionUtils.PermissionGrant() {

			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
                String path = UrlChange.formatURLForLocalAndNet(finalFeatures[0]);

                File f = new File(path);
                if (!f.exists()) {
                    execJs(callbackArgs, "");
                    return;
                }
                FileInputStream in = null;
                try {
                    in = new FileInputStream(f);
                    // 向缓冲区写
                    byte[] buffer = new byte[in.available()];
                    in.read(buffer);
                    execJs(callbackArgs, ORMBase64.encodeToString(buffer));
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    execJs(callbackArgs, "");
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(callbackArgs, "");
                return;
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
        
    }
    
    @ORMPluginInteface
    public String getFileLastModifiedTime(String[] params,final CIArgs callbackArgs){
    	// Deferred requests return "" immediately. A denial reports id with "0", while the granted
    	// path reports a formatted date or "".
    	if(params.length!=2){
    		return "";
    	}
		final String id = params[0];
    	final String[] finalFeatures = params;
    	final CIArgs finalCallbackArgs = callbackArgs;
    	if(hasStoragePermission()){
    		
    		return getLastModified(params, callbackArgs);
    	}
    	
    	
    	requestStorage(new PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				getLastModified(finalFeatures, finalCallbackArgs);
			}
			
			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0");
			}
			
			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
		return "";
    }

    @ORMPluginInteface
    public void getFileListByPath(String[] params,final CIArgs callbackArgs){
        listFilesAsync(params, callbackArgs);
    }
   
    @ORMPluginInteface
    public void getFileMD5(String[] params,final CIArgs callbackArgs){
    	computeFileMd5(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public String getFilePath(String[] params,final CIArgs callbackArgs){
    	return fetchFilePath(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public String getFileRealPath(String[] params,final CIArgs callbackArgs){
    	return fetchRealPath(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public String getFileSize(String[] params,final CIArgs callbackArgs){
    	return fetchFileSize(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public void getFileSizeByPath(String[] params,final CIArgs callbackArgs){
    	getFileSizeAsync(params, callbackArgs);
    }
    
	@ORMPluginInteface
    public String getFileTypeByID(String[] params,final CIArgs callbackArgs){
    	return fetchFileTypeById(params, callbackArgs);
    }
	
	@ORMPluginInteface
    public String getFileTypeByPath(String[] params,final CIArgs callbackArgs){
    	// The immediate "-1" stands for a deferred result; once permission is granted, the real
    	// type code arrives through execJs, and a denial reports id with "".
    	if(params.length!=2){
    		return "-1";
    	}
		final String id = params[0];
    	final String[] finalFeatures = params;
    	final CIArgs finalCallbackArgs = callbackArgs;
    	if(hasStoragePermission()){
    		return fetchFileTypeByPath(params, callbackArgs);
    	}

		requestStorage(new PermissionGrant() {

			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				fetchFileTypeByPath(finalFeatures, finalCallbackArgs);
			}

			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "");
			}

			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
		return "-1";
    }
	
	@Deprecated
	@ORMPluginInteface
    public void getImageThumb(String[] params,final CIArgs callbackArgs){
		loadImageThumb(params, callbackArgs);
    }
	
	@Override
    public String getPluginName() {
        return "cipFileMgr";
    }
	
	@ORMPluginInteface
    public String getReaderOffset(String[] params,final CIArgs callbackArgs){
    	return fetchReaderOffset(params, callbackArgs);
    }
	
	@ORMPluginInteface
    public String getStorageFreeSize(String[] params,final CIArgs callbackArgs){
		if(hasStoragePermission())
			return fetchStorageFreeSize(params, callbackArgs);
		else 
			return requestStorage(new PermissionUtils.PermissionGrant() {

            @Override
            public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
				fetchStorageFreeSize(params, callbackArgs);
            }

            @Override
            public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
				execJs(callbackArgs, "0", "0");
            }

            @Override
            public boolean isDefaultHandleDenied() {
                return false;
            }
        });
    }
	
	@ORMPluginInteface
    public void getSystemCacheSize(String[] params,final CIArgs callbackArgs){
    	 fetchSystemCacheSize(params, callbackArgs);
    }
	
	@ORMPluginInteface
	public String getValueByKeyFromWWW(String[] params, CIArgs callbackArgs) {
		if (params == null || params.length < 3) {

			errorCallback("getValueByKeyFromWWW", "args is error！");
			return "";
		}
		String getFileName = params[0];
		String fileType = params[1];
		String key = params[2];
		String value = "";
		String kvFile = "citp://www/config/const/" + getFileName + "." + fileType;
		if (StringUtils.notNull(getFileName) && StringUtils.notNull(fileType)
				&& StringUtils.notNull(key)) {

			if ("properties".equalsIgnoreCase(fileType)) {
				value = KVPropertiesUtil.getValue(cipCxt.getCIActivity(), kvFile, key);
			} else if ("xml".equalsIgnoreCase(fileType)) {
				value = KVXmlUtil.getValue(cipCxt.getCIActivity(), kvFile, key);
			}
		}

		execJs(callbackArgs, getFileName, fileType, key, value);
		return value;

	}
	
	@ORMPluginInteface
	public String isFileExistByID(String[] params, CIArgs callbackArgs) {
		return checkFileExistsById(params, callbackArgs);
    }
	@ORMPluginInteface
	public String isFileExistByPath(String[] params, final CIArgs callbackArgs) {
			// The immediate "0" on the deferred path is requestStorage's return value. The denial
			// handler rebuilds the id the same way checkFileExistsByPath does: "0" for one
			// argument, the first value for two, and "" otherwise.
			if(hasStoragePermission()){
				return checkFileExistsByPath(params, callbackArgs);
			}

		return requestStorage(new PermissionUtils.PermissionGrant() {
				@Override
				public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
					checkFileExistsByPath(params, callbackArgs);
				}

				@Override
				public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
					String id;
					if (params.length == 1){
						id = "0";
					} else if (params.length == 2){
						id = params[0];
					} else{
						id = "";
					}

					execJs(callbackArgs, id, "0");
				}

				@Override
				public boolean isDefaultHandleDenied() {
					return false;
				}
			});

    }
    
    @ORMPluginInteface
    public void multiExplorer(final String[] params,final CIArgs callbackArgs){
 		openMultiExplorer(params, callbackArgs);
    }
    
    
    @ORMPluginInteface
    public String openFile(String[] params,final CIArgs callbackArgs){
    	// Only exactly three arguments are accepted; any other count returns "0" with no callback.
    	if(params.length!=3){
    		return "0";
    	}
    	final String id = params[0];
    	final String[] finalFeatures = params;
    	final CIArgs finalCallbackArgs = callbackArgs;
    	if(hasStoragePermission()){
    		return openFileNow(finalFeatures, callbackArgs);
    	}
    	requestStorage(new PermissionUtils.PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				 openFileNow(finalFeatures, finalCallbackArgs);
			}
			
			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0");
			}
			
			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
    	return "0";
    }
	
    @ORMPluginInteface
    public String openSecure(String[] params,final CIArgs callbackArgs){
    	// Exactly four arguments are required: id, path, offset and password.
    	if(params.length!=4){
    		return "0";
    	}
    	final String[] finalFeatures = params;
    	final String id = params[0];
    	final CIArgs finalCallbackArgs = callbackArgs;
    	if(hasStoragePermission()){
    		return  openSecureFile(params, callbackArgs);
    	}
    	return requestStorage(new PermissionUtils.PermissionGrant() {
			
			@Override
			public void onPermissionGranted(REQUESTCODE requestCode) {
				openSecureFile(finalFeatures, finalCallbackArgs);
			}
			
			@Override
			public void onPermissionDenied(REQUESTCODE requestCode) {
				execJs(finalCallbackArgs, id, "0");
			}
			
			@Override
			public boolean isDefaultHandleDenied() {
				return false;
			}
		});
    }
    
    @ORMPluginInteface
    public String readFile(String[] params,final CIArgs callbackArgs){
    	return readFileData(params, callbackArgs);
    }
    
    @ORMPluginInteface
    public void readFileAsync(final String[] ss, final CIArgs args){
    	if(ss.length<2){
			execJs(args, "", "");
    		return;
    	}
			new Thread() {
				@Override
				public void run() {
					super.run();
					String fileType = ss[0];
					int off = -1;
					try {
						off = Integer.parseInt(ss[1]);
					} catch (Exception e) {
						logger.e(e);
					}

					int count = 0;
					if (ss.length > 2) {
						try {
							count = Integer.parseInt(ss[2]);
						} catch (Exception e) {
							logger.e(e);
						}
					}
					CIPFile rf = openFiles.get(fileType);
					if (rf != null) {
						String data = rf.read(off, count);
						if (TextUtils.isEmpty(data)) {
							execJs(args, fileType, "");
						} else {
							execJs(args, fileType, data);
						}

					} else {
						errorCallback("writeFile", finder.getString("cipfilemgr_error_parameter"));
						execJs(args, fileType, "");
					}
				}
			}.start();
    }

	@ORMPluginInteface
	public String readNext(String[] params, final CIArgs callbackArgs) {
		return readNextChunk(params, callbackArgs);
    }
	
	@ORMPluginInteface
	public String readPercent(String[] params, final CIArgs callbackArgs) {
		return readFilePercent(params, callbackArgs);
    }
	
	@ORMPluginInteface
	public String readPre(String[] params, final CIArgs callbackArgs) {
		return readPrevChunk(params, callbackArgs);
    }
	
	@ORMPluginInteface
	public void renameFile(String[] params,final CIArgs callbackArgs){
		 renameFileTask(params, callbackArgs);
	}
	
	 @ORMPluginInteface
	   public void scan(final String[] ss, final CIArgs args) {
	       // An empty or null argument array reports "0", "" at once; otherwise the scan picker
	       // starts only after storage permission is granted.
	       if(ss==null||ss.length<1){
					execJs(args, "0", "");
	    	   return;

	       }

			requestPermission(new PermissionUtils.REQUESTCODE[]{PermissionUtils.REQUESTCODE.CODE_STORAGE}, new PermissionUtils.PermissionGrant() {
				@Override
				public void onPermissionGranted(PermissionUtils.REQUESTCODE requestCode) {
					startScan(ss, args);
				}

				@Override
				public void onPermissionDenied(PermissionUtils.REQUESTCODE requestCode) {
					execJs(args, "0", "");
				}

				@Override
				public boolean isDefaultHandleDenied() {
					return true;
				}
			});
	    }
	 
	 @ORMPluginInteface
	   public void search(final String[] ss, final CIArgs args) {
	       searchFiles(ss,args);
	    }
	
	 @ORMPluginInteface
	 public void seekBeginOfFile(String[] params,final CIArgs callbackArgs){
	    	seekToStart(params);
	  }
	 
	 @ORMPluginInteface
    public void seekEndOfFile(String[] params,final CIArgs callbackArgs){
    	seekToEnd(params);
    }
   
    @ORMPluginInteface
    public void seekFile(String[] params,final CIArgs callbackArgs){
    	seekToPosition(params);
    }

    @ORMPluginInteface
    public void unzip(String[] params,CIArgs callbackArgs){
    	// At least three values are needed: data[0], data[1] and a password; fewer report "", "0",
    	// "".
    	if(params!=null&&params.length>=3){
    		unzipFiles(params,callbackArgs);
    	}else{
    		execJs(callbackArgs, "", "0", "");
    	}
    }

	@ORMPluginInteface
	public String writeFile(String[] params, final CIArgs callbackArgs) {
		return writeFileData(params, callbackArgs);
    }

	@ORMPluginInteface
	public void zip(String []params,CIArgs callbackArgs){
		// At least id, path list and target are required; fewer report "", "0", "" without asking
		// for permission.
		if (params != null && params.length >= 3) {
			zipFileTask(params, callbackArgs);
		} else {
			execJs(callbackArgs, "", "0", "");
		}
	}

	@ORMPluginInteface
	public void zipFile(String[] params, CIArgs callbackArgs) {
		// Zips one path into an archive after storage permission is granted; arguments are id,
		// source path and target path. The answer is id, status and the target in virtual form on
		// success, though the template-path refusal sends only id and status.
		if (params != null && params.length >= 3) {
			final String id = params[0];
			final String[] finalFeatures = params;
			final CIArgs finalCallbackArgs = callbackArgs;
			requestPermission(new REQUESTCODE[]{REQUESTCODE.CODE_STORAGE}, new PermissionUtils.PermissionGrant() {
				@Override
				public void onPermissionGranted(REQUESTCODE requestCode) {
					String result = "0";
					String oldPath = finalFeatures[1];
					String zipFilePath = finalFeatures[2];

					if (StringUtils.isNull(zipFilePath)) {
						execJs(finalCallbackArgs, id, result, "");
						return;
					}
					String oldRealPath = resolveFilePath(oldPath.toString());
					String zipUnZipPaths = oldRealPath.replace("citp://", DirUtils.getInstance().getTemplateDir());
					zipUnZipPaths = zipUnZipPaths.replace("ci://", DirUtils.getInstance().getCIDir());
					String path2 = zipUnZipPaths.replace("asset://", "file:///android_asset/ormres/");
					if (!hasPermission(REQUESTCODE.CODE_STORAGE.getPermission())) {
						if (isInvalidPath(path2)) {
							execJs(finalCallbackArgs, id, result);
							return;
						}
					}
					oldRealPath = path2;
					zipFilePath = resolveFilePath(zipFilePath.toString());
					if (StringUtils.isNull(oldRealPath) || StringUtils.isNull(zipFilePath)) {
						execJs(finalCallbackArgs, id, result, "");
						return;
					}

					// FileUtils.zipFile decides success, and only then is the target's template or
					// CI directory prefix turned back into its scheme form.
					boolean flag = FileUtils.zipFile(oldRealPath, zipFilePath);
					if (flag) {
						result = "1";
						zipFilePath = zipFilePath.replace(DirUtils.getInstance().getTemplateDir() + "/", "citp://")
								.replace(DirUtils.getInstance().getCIDir() + "/", "ci://");
					}
					execJs(finalCallbackArgs, id, result, zipFilePath);
					return;
				}

				@Override
				public void onPermissionDenied(REQUESTCODE requestCode) {
					execJs(finalCallbackArgs, id, "0", "");
					return;
				}

				@Override
				public boolean isDefaultHandleDenied() {
					return false;
				}
			});
		} else {
			execJs(callbackArgs, "", "0", "");
		}
    }


	/**
	 * Measures size off the calling thread and reports id and data. Error code -2 marks a missing
	 * path and -3 an exception while measuring; onPostExecute forwards only the id and data, not
	 * the error code.
	 */
	private class GetFileSizeAsyncTask extends AsyncTask<String, String, ResultFileSizeVO> {

		private CIArgs callbackArgs = null;

		public GetFileSizeAsyncTask(CIArgs callbackArgs) {
			this.callbackArgs = callbackArgs;
		}

		@Override
		protected ResultFileSizeVO doInBackground(String... params) {
			String path = params[0];
			String unit = params[1];
			String id = params[2];
			ResultFileSizeVO resultFileSizeVO = new ResultFileSizeVO();
			resultFileSizeVO.setId(id);
			int errorCode = 0;
			File file = new File(path);
			if (!file.exists()) {
				errorCode = -2;
			} else {
				long len = 0;
				try {
					// Directories are summed recursively through getTotalSize, and files are
					// measured with getFileLength; the success branch returns early with the byte
					// count as text.
					if (file.isDirectory()) {
						len = getTotalSize(file);
					} else {
						len = getFileLength(file);
					}
					resultFileSizeVO.setErrorCode(0);
					resultFileSizeVO.setData(String.valueOf(len));
					resultFileSizeVO.setUnit(unit);
					return resultFileSizeVO;
				} catch (Exception e) {
					e.printStackTrace();
					errorCode = -3;
				}
			}
			resultFileSizeVO.setErrorCode(errorCode);
			return resultFileSizeVO;
		}

		@Override
		protected void onPostExecute(ResultFileSizeVO result) {
			if (result != null) {
				execJs(callbackArgs, result.getId(), result.getData());
			}
		}
	}
    
}

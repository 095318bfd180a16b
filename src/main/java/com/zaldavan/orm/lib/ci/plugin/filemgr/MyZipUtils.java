package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;

import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.FileUtils;
import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.ZipUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * cipFileMgr 的压缩与解压
 */
public class MyZipUtils {

	/**
	 * 解压 ci://、citp://、file://、asset（file:///android_asset/）或绝对路径的zip到目录
	 * @return {"1", 目录} 成功；{"0", 错误信息} 失败
	 */
	public static String[] unzipFile(Context context, String destDir, String zipFile, String password) {
		try {
			String path = UrlChange.formatURL(zipFile);
			if (zipFile.startsWith("file:///android_asset/")) {
				File cached = new File(DirUtils.getInstance().getCacheDir(), new File(path).getName());
				FileUtils.copyStream(UrlChange.getInputStream(context, zipFile), new FileOutputStream(cached));
				path = cached.getPath();
			}
			ZipUtils.unZip(path, destDir, password);
			return new String[]{"1", destDir};
		} catch (Exception e) {
			logger.e(e);
			return new String[]{"0", e.getMessage()};
		}
	}

	/**
	 * 把文件（或文件夹）压缩进一个zip，password非空时加密
	 */
	public static void zipFiles(List<String> files, String zipPath, String password) throws ZipException {
		ZipFile zip = newZipFile(zipPath, false);
		ZipParameters parameters = newParameters(password);
		for (String path : files) {
			addToZip(zip, new File(path), parameters);
		}
	}

	/**
	 * 压缩 ci://、citp://、file:// 或绝对路径的文件
	 * @param append false 时先删除已有的zip
	 */
	public static boolean zip(String[] files, String zipPath, boolean append) {
		try {
			ZipFile zip = newZipFile(zipPath, append);
			ZipParameters parameters = newParameters(null);
			for (String path : files) {
				File file = new File(UrlChange.formatURL(path.trim()));
				if (!file.exists()) {
					return false;
				}
				addToZip(zip, file, parameters);
			}
			return true;
		} catch (Exception e) {
			logger.e(e);
			return false;
		}
	}

	private static ZipFile newZipFile(String zipPath, boolean append) throws ZipException {
		File target = new File(zipPath);
		if (target.getParentFile() != null && !target.getParentFile().exists()) {
			target.getParentFile().mkdirs();
		}
		if (!append && target.exists()) {
			target.delete();
		}
		return new ZipFile(target);
	}

	private static ZipParameters newParameters(String password) {
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
		parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
		if (StringUtils.notNull(password)) {
			parameters.setEncryptFiles(true);
			parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
			parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
			parameters.setPassword(password);
		}
		return parameters;
	}

	private static void addToZip(ZipFile zip, File file, ZipParameters parameters) throws ZipException {
		if (file.isDirectory()) {
			zip.addFolder(file, parameters);
		} else {
			zip.addFile(file, parameters);
		}
	}
}

package com.zaldavan.orm.lib.ci.plugin.filepicker;

import android.app.Activity;

/**
 * 扫描选择文件的选项，由 SelectFileByScanActivity 读取
 */
public class FilePicker {
	private static int maxCount = 1;
	private static String[] fileTypes = new String[0];

	private FilePicker() {
	}

	public static FilePicker from(Activity activity) {
		return new FilePicker();
	}

	public FilePicker forScan() {
		return this;
	}

	public FilePicker setMaxCount(int count) {
		maxCount = count;
		return this;
	}

	public FilePicker setFileTypes(String[] types) {
		fileTypes = types;
		return this;
	}

	/** 结果按调用方 startActivityForResult 的请求码返回 */
	public FilePicker setRequestCode(int code) {
		return this;
	}

	public static int getMaxCount() {
		return maxCount;
	}

	public static String[] getFileTypes() {
		return fileTypes;
	}
}

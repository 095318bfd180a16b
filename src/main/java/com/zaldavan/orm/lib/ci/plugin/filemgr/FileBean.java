/*
 * Holds one entry of the zip browsing list and picks its icon once, at construction, from folder
 * status and file suffix.
 */
package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;

import java.io.File;

/**
 * 压缩包浏览页的一项：文件名和按类型选的图标
 */
public class FileBean {
	public String name;
	private File file;
	private int iconResId;

	public FileBean(Context context, File file) {
		this.file = file;
		this.name = file.getName();
		this.iconResId = iconOf(file);
	}

	private static int iconOf(File file) {
		if (file.isDirectory()) {
			return R.drawable.format_folder;
		}
		String name = file.getName().toLowerCase();
		// The suffix is the lower-cased text after the last dot. A name with no dot is matched
		// whole, so "readme" falls through to the unknown icon.
		String suffix = name.substring(name.lastIndexOf(".") + 1);
		switch (suffix) {
		case "png":
		case "jpg":
		case "jpeg":
		case "gif":
		case "bmp":
			return R.drawable.plugin_file_photo;
		case "pdf":
			return R.drawable.format_pdf;
		case "doc":
		case "docx":
			return R.drawable.format_word;
		case "xls":
		case "xlsx":
			return R.drawable.format_excel;
		case "ppt":
		case "pptx":
			return R.drawable.format_ppt;
		case "zip":
			return R.drawable.format_zip;
		case "txt":
			return R.drawable.format_text;
		default:
			return R.drawable.format_unkown;
		}
	}

	public File getFile() {
		return file;
	}

	public int getIconResId() {
		return iconResId;
	}
}

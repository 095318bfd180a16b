package com.zaldavan.orm.lib.ci.plugin.filepicker.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 选中的文件
 */
public class EssFile implements Parcelable {
	private String path;

	public EssFile(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(path);
	}

	public static final Creator<EssFile> CREATOR = new Creator<EssFile>() {
		@Override
		public EssFile createFromParcel(Parcel source) {
			return new EssFile(source.readString());
		}

		@Override
		public EssFile[] newArray(int size) {
			return new EssFile[size];
		}
	};
}

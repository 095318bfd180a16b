/*
 * Plain data holder for one upload; its only logic is serialization. writeToParcel and the Parcel
 * constructor must cover the same fields in the same order and types. marshall and unmarshall run
 * that pair through a pooled Parcel to go to bytes and back. Setters check nothing; Uploader fills
 * in state, progress and sizes as the upload runs.
 */
package com.zaldavan.orm.lib.cibase.upload.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 上传任务信息，经 IUploadService 跨进程传递，广播中以 marshall 后的字节数组携带
 */
public class UploadInfo implements Parcelable {
	private String uploadId;
	private String uploadName;
	private String url;
	private String localUrl;
	private String sourceId;
	private String sourceParam;
	private String sourceType;
	private String curPosUrl;
	private String curUploadUrl;
	private String desc;
	private String image;
	private String targetId;
	private String curStatus;
	/**
	 * Total bytes; Uploader derives progress as compeleteSize * 100 / fileSize, and uses 0 when
	 * this is 0 or less.
	 */
	private long fileSize;
	private long compeleteSize;
	private long createTime;
	private long fileCreateTime;
	/**
	 * Holds the status codes Uploader writes, which are set in its stop, handleStart,
	 * handleComplete and handleError methods.
	 */
	private int state;
	private int errorFlag;
	private int showNotify;
	private int fileType;
	/**
	 * Percentage as computed by Uploader, which sets it to exactly 100 on completion.
	 */
	private float progress;

	public UploadInfo() {
	}

	/**
	 * Must read in exactly the order writeToParcel writes; changing one side alone shifts every
	 * later read onto the wrong field.
	 */
	protected UploadInfo(Parcel in) {
		uploadId = in.readString();
		uploadName = in.readString();
		url = in.readString();
		localUrl = in.readString();
		sourceId = in.readString();
		sourceParam = in.readString();
		sourceType = in.readString();
		curPosUrl = in.readString();
		curUploadUrl = in.readString();
		desc = in.readString();
		image = in.readString();
		targetId = in.readString();
		curStatus = in.readString();
		fileSize = in.readLong();
		compeleteSize = in.readLong();
		createTime = in.readLong();
		fileCreateTime = in.readLong();
		state = in.readInt();
		errorFlag = in.readInt();
		showNotify = in.readInt();
		fileType = in.readInt();
		progress = in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(uploadId);
		dest.writeString(uploadName);
		dest.writeString(url);
		dest.writeString(localUrl);
		dest.writeString(sourceId);
		dest.writeString(sourceParam);
		dest.writeString(sourceType);
		dest.writeString(curPosUrl);
		dest.writeString(curUploadUrl);
		dest.writeString(desc);
		dest.writeString(image);
		dest.writeString(targetId);
		dest.writeString(curStatus);
		dest.writeLong(fileSize);
		dest.writeLong(compeleteSize);
		dest.writeLong(createTime);
		dest.writeLong(fileCreateTime);
		dest.writeInt(state);
		dest.writeInt(errorFlag);
		dest.writeInt(showNotify);
		dest.writeInt(fileType);
		dest.writeFloat(progress);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Required by Parcelable; unmarshall also calls it directly.
	 */
	public static final Creator<UploadInfo> CREATOR = new Creator<UploadInfo>() {
		@Override
		public UploadInfo createFromParcel(Parcel in) {
			return new UploadInfo(in);
		}

		@Override
		public UploadInfo[] newArray(int size) {
			// Returns an array of nulls of the requested size.
			return new UploadInfo[size];
		}
	};

	public static byte[] marshall(UploadInfo info) {
		// The Parcel comes from the platform pool and is recycled in finally even if writing
		// throws; the byte array is produced before recycling, so it stays valid.
		Parcel parcel = Parcel.obtain();
		try {
			info.writeToParcel(parcel, 0);
			return parcel.marshall();
		} finally {
			parcel.recycle();
		}
	}

	/**
	 * null 或空数组返回 null
	 */
	public static UploadInfo unmarshall(byte[] bytes) {
		// An empty array is treated like null, so no Parcel is taken from the pool.
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the read position at the end of the data, so it must be reset or
			// every read would return defaults.
			parcel.setDataPosition(0);
			// The bytes must come from marshall with the same field layout; any other bytes give
			// misread fields or an exception.
			return CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	public String getUploadId() {
		return uploadId;
	}

	public void setUploadId(String uploadId) {
		this.uploadId = uploadId;
	}

	public String getUploadName() {
		return uploadName;
	}

	public void setUploadName(String uploadName) {
		this.uploadName = uploadName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public String getSourceId() {
		return sourceId;
	}

	public void setSourceId(String sourceId) {
		this.sourceId = sourceId;
	}

	public String getSourceParam() {
		return sourceParam;
	}

	public void setSourceParam(String sourceParam) {
		this.sourceParam = sourceParam;
	}

	public String getSourceType() {
		return sourceType;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public String getCurPosUrl() {
		return curPosUrl;
	}

	public void setCurPosUrl(String curPosUrl) {
		this.curPosUrl = curPosUrl;
	}

	public String getCurUploadUrl() {
		return curUploadUrl;
	}

	public void setCurUploadUrl(String curUploadUrl) {
		this.curUploadUrl = curUploadUrl;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getCurStatus() {
		return curStatus;
	}

	public void setCurStatus(String curStatus) {
		this.curStatus = curStatus;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public long getCompeleteSize() {
		return compeleteSize;
	}

	public void setCompeleteSize(long compeleteSize) {
		this.compeleteSize = compeleteSize;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public long getFileCreateTime() {
		return fileCreateTime;
	}

	public void setFileCreateTime(long fileCreateTime) {
		this.fileCreateTime = fileCreateTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(int errorFlag) {
		this.errorFlag = errorFlag;
	}

	public int getShowNotify() {
		return showNotify;
	}

	public void setShowNotify(int showNotify) {
		this.showNotify = showNotify;
	}

	public int getFileType() {
		return fileType;
	}

	public void setFileType(int fileType) {
		this.fileType = fileType;
	}

	public float getProgress() {
		return progress;
	}

	public void setProgress(float progress) {
		this.progress = progress;
	}
}

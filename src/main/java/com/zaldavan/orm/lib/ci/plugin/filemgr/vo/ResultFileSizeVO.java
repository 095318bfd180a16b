package com.zaldavan.orm.lib.ci.plugin.filemgr.vo;

public class ResultFileSizeVO {
	private String id;
	private int errorCode;
	private String data;
	private String unit;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}
}

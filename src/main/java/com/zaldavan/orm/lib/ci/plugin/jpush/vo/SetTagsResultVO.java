package com.zaldavan.orm.lib.ci.plugin.jpush.vo;

import java.util.List;

/**
 * 别名/标签设置结果，转成 JSON 返回给页面
 */
public class SetTagsResultVO {
	private String result;
	private String alias;
	private List<String> tags;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<String> getTags() {
		return tags;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}

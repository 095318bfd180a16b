package com.zaldavan.orm.lib.ci.plugin.jpush.vo;

import java.util.List;

/**
 * 别名/标签设置结果，转成 JSON 返回给页面
 */
public class SetTagsResultVO {
	private String result;
	private String alias;
	private List<String> tags;

	public void setResult(String result) {
		this.result = result;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public void setTags(List<String> tags) {
		this.tags = tags;
	}
}

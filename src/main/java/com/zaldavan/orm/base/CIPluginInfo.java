package com.zaldavan.orm.base;

import java.util.List;
import java.util.Map;

/**
 * Describes a plugin: the method names it exposes, plus optional constants and actions.
 */
public abstract class CIPluginInfo {

	public CIPluginInfo() {
	}

	public abstract List<String> getPluginMethods();


	/**
	 * CIPlugin 静态常量设置
	 * 
	 * @return Map<String, String>
	 */
	public Map<String, String> getCIConsts(){
		// Default returns null, so callers must handle null as well as an empty map.
		return null;
	}

	/**
	 * 动作名称
	 * 
	 * @return 动作名称
	 */
	public Map<String, String> getPluginActions() {
		return null;
	}
}

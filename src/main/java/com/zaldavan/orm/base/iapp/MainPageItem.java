/*
 * Serializable holder of a plugin name, a class name string and a uuid, with all fields public and
 * no checks.
 */
package com.zaldavan.orm.base.iapp;

import java.io.Serializable;

public class MainPageItem implements Serializable {
	
	public String pluginName;

	public String clazz;

	public String uuid;

	@Override
	public String toString() {
		return "AppStartItem{" +
				"pluginName='" + pluginName + '\'' +
				", clazz='" + clazz + '\'' +
				", uuid='" + uuid + '\'' +
				'}';
	}
}

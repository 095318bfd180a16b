package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;

/**
 * 读取模板中 .xml 键值文件（Properties 的 XML 格式：entry key="..."）
 */
public class KVXmlUtil {

	public static String getValue(Context context, String citpPath, String key) {
		return KVPropertiesUtil.read(context, citpPath, key, true);
	}
}

package com.zaldavan.orm.lib.ci.plugin.filemgr;

import android.content.Context;

import com.zaldavan.orm.base.utils.UrlChange;
import com.zaldavan.orm.base.utils.logger;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 读取模板中 .properties 文件的键值
 */
public class KVPropertiesUtil {

	public static String getValue(Context context, String citpPath, String key) {
		return read(context, citpPath, key, false);
	}

	static String read(Context context, String citpPath, String key, boolean xml) {
		InputStream in = null;
		try {
			in = UrlChange.getInputStream(context, citpPath);
			Properties properties = new Properties();
			if (xml) {
				properties.loadFromXML(in);
			} else {
				properties.load(new InputStreamReader(in, "UTF-8"));
			}
			return properties.getProperty(key, "");
		} catch (Exception e) {
			logger.e(e);
			return "";
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {
				logger.e(e);
			}
		}
	}
}

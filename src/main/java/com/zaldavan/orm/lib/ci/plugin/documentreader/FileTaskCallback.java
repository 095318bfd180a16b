/*
 * Callback that receives a file path once a file task has finished.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

public interface FileTaskCallback {
	void onFinish(String filePath);
}

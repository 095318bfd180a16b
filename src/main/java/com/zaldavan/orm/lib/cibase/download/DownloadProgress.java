package com.zaldavan.orm.lib.cibase.download;

import com.zaldavan.orm.base.dl.DownloadInfo;

/**
 * DownloadActivity hands every download-change broadcast to its pages through this.
 */
public interface DownloadProgress {
	public void onDownloadChange(DownloadInfo info);
}

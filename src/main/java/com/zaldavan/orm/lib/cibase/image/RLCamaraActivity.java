/*
 * Uploads a list of picked images one at a time through UploadServiceManager and reports the
 * outcome to subclasses through three abstract callbacks. uploadPicList starts with index 0. Each
 * image's sort value is sent as the source parameter, and a status broadcast with state 1 stores
 * the server id and moves on to the next index. Progress broadcasts become an overall percentage.
 * The receiver is registered in onCreate and unregistered in onDestroy, so uploads only advance
 * while the activity exists.
 */
package com.zaldavan.orm.lib.cibase.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.zaldavan.orm.base.utils.StringUtils;
import com.zaldavan.orm.base.utils.logger;
import com.zaldavan.orm.lib.cibase.upload.UploadInfoResolver;
import com.zaldavan.orm.lib.cibase.upload.UploadServiceManager;
import com.zaldavan.orm.lib.cibase.upload.aidl.UploadInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@Deprecated
public abstract class RLCamaraActivity extends RLPicActivity {

    public abstract void onUploaded(List<ImageItem> imageItems);

    public abstract void onUploadError();

    public abstract void onUploadProgressChange(int progress);

    UploadInfoResolver uploadResolver = null;
    /**
     * Replaced wholesale by uploadPicList; the receiver indexes into it, so it must not be changed
     * while an upload chain is running.
     */
    List<ImageItem> imageItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        uploadResolver = new UploadInfoResolver(getBaseContext());
        // Listens for both status and progress broadcasts; on API 33 and above the receiver is
        // registered as not exported, so only this app's broadcasts reach it.
        IntentFilter filter = new IntentFilter("com.zaldavan.orm.lib.cibase.action.upload.status");
        filter.addAction("com.zaldavan.orm.lib.cibase.action.upload.progress");
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(uploadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(uploadReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(uploadReceiver);
    }

    public void uploadPicList(List<ImageItem> list) {
        // A null or empty list starts nothing and never calls onUploaded.
        imageItems = list;
        if (imageItems != null && imageItems.size() > 0) {
            uploadImage(0);
        }
    }

    private void uploadImage(int position) {
        // Passing the end of the list ends the chain, so onUploaded fires once, after the last
        // image succeeds.
        if (position >= imageItems.size()) {
            onUploaded(imageItems);
        } else {
            if (StringUtils.isNull("")) {
                logger.e("-------------error------------------error-------------");
                logger.e("------image upload url is null in application---------");
                logger.e("-------------error------------------error-------------");
            } else {
                ImageItem imageItem = imageItems.get(position);
                // The id is derived from the file path, so the same path always maps to the same
                // upload record and can be found again below.
                String uploadId = imageItem.url.hashCode() + "";
                File file = new File(imageItem.url);
                UploadInfo uploadInfo = new UploadInfo();
                uploadInfo.setSourceId(uploadId);
                // The receiver reads this back as the item's index in imageItems, so each item's
                // sort must equal its position in the list.
                uploadInfo.setSourceParam(imageItem.sort + "");
                uploadInfo.setLocalUrl(imageItem.url);
                uploadInfo.setUploadId(uploadId);
                uploadInfo.setFileSize(file.length());
                uploadInfo.setFileType(1);
                uploadInfo.setUrl("");
                uploadInfo.setFileCreateTime(file.lastModified());
                uploadInfo.setUploadName(imageItem.name + "_" + imageItem.sort);
                uploadInfo.setCreateTime(System.currentTimeMillis());
                UploadInfo uploadInfoIsExist = uploadResolver.queryUploadInfoByUploadId(uploadInfo.getUploadId());
                // A stored record already in state 1 reuses its target id and skips straight to
                // the next image without a new upload.
                if (uploadInfoIsExist != null && uploadInfoIsExist.getState() == 1 && StringUtils.notNull(uploadInfoIsExist.getUploadId())) {// 已经上传成功
                    // 直接规划到下一次上传
                    imageItem.onlineId = uploadInfoIsExist.getTargetId();
                    uploadImage(position + 1);
                } else {
                    // Starts the upload; the chain continues only when the matching status
                    // broadcast arrives.
                    UploadServiceManager.getInstance(this).createUploadInfo(uploadInfo);
                }
            }
        }

    }

    private BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if ("com.zaldavan.orm.lib.cibase.action.upload.status".equals(intent.getAction())) {
                    logger.e(intent.getExtras());
                    byte[] bytes = intent.getByteArrayExtra("extra_object");
                    UploadInfo uploadInfo = UploadInfo.unmarshall(bytes);
                    if (uploadInfo != null && imageItems != null) {
                        // State 1 advances the chain with the target id from the stored record,
                        // and state -1 reports an error and stops the chain; other states are
                        // ignored.
                        if (uploadInfo.getState() == 1) {
                            UploadInfo storedInfo = new UploadInfoResolver(getBaseContext()).queryUploadInfoByUploadId(uploadInfo.getUploadId());
                            // A missing or non-numeric source parameter becomes 0, pointing at the
                            // first item.
                            int position = stringToInt(uploadInfo.getSourceParam());
                            ImageItem imageItem = imageItems.get(position);
                            imageItem.onlineId = storedInfo.getTargetId();
                            uploadImage(position + 1);
                        } else if (uploadInfo.getState() == -1) {
                            onUploadError();
                        }
                    }
                } else if ("com.zaldavan.orm.lib.cibase.action.upload.progress".equals(intent.getAction())) {
                    logger.e(intent.getExtras());
                    byte[] bytes = intent.getByteArrayExtra("extra_object");
                    UploadInfo uploadInfo = UploadInfo.unmarshall(bytes);
                    if (uploadInfo != null && imageItems != null) {
                        // Unlike the status branch this parses directly, so a non-numeric value
                        // throws and is only logged by the outer catch.
                        int position = Integer.parseInt(uploadInfo.getSourceParam());
                        int imageLengthAll = imageItems.size();
                        logger.e(uploadInfo.getSourceId() + "-" + uploadInfo.getSourceParam() + "-" + uploadInfo.getProgress());
                        int progress = (int) uploadInfo.getProgress();
                        // A finished file counts as 99 so the total stays below 100 until
                        // onUploaded, e.g. image 1 of 3 at 50% gives (100 + 50) / 3 = 50.
                        progress = progress == 100 ? progress -= 1 : progress;
                        double pps = (((position * 100) + progress) * 1.0) / imageLengthAll;
                        int allProgress = (int) ((pps / 100.0) * 100.0);
                        onUploadProgressChange(allProgress);
                    }
                }
            } catch (Exception e) {
                logger.e(e);
            }
        }
    };

    /**
     * Returns 0 for null, empty or unparseable input, logging the parse failure instead of
     * throwing.
     */
    public static int stringToInt(String intStr) {
        int anInt = 0;
        if (StringUtils.notNull(intStr)) {
            try {
                anInt = Integer.parseInt(intStr);
            } catch (Exception e) {
                logger.e(e);
            }
        }
        return anInt;
    }

    @Override
    public boolean needChangeImage() {
        return false;
    }
}

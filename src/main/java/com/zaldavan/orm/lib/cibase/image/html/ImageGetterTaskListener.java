package com.zaldavan.orm.lib.cibase.image.html;

import android.graphics.drawable.Drawable;

/**
 * Called on the main thread when an ImageGetterTask ends.
 */
public interface ImageGetterTaskListener {

    void onSuccess(ImageGetterTaskData taskData, Drawable drawable);

    void onFailed(ImageGetterTaskData taskData);
}

/*
 * Loads one image for HTML rendering in the background: it downloads the source URL through
 * FileDownloaderFactory, decodes the file into a bitmap, wraps it in a drawable with bounds set,
 * and reports success or failure to the listener on the main thread. The constructor is private,
 * so instances come only from create, which fills every field before execute is called.
 */
package com.zaldavan.orm.lib.cibase.image.html;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.zaldavan.orm.lib.cibase.image.html.tools.BitmapUtility;
import com.zaldavan.orm.lib.cibase.image.html.tools.FileDownloaderFactory;

import java.io.File;

public class ImageGetterTask extends AsyncTask<Void, Void, Drawable> {

    private int width;
    private Resources resources;
    private ImageGetterTaskData taskData;
    private ImageGetterTaskListener taskListener;

    private ImageGetterTask() {
        super();
    }

    public static ImageGetterTask create(Resources resources, ImageGetterTaskListener taskListener, ImageGetterTaskData taskData, int width) {
        ImageGetterTask task = new ImageGetterTask();
        task.width = width;
        task.resources = resources;
        task.taskListener = taskListener;
        task.taskData = taskData;
        return task;
    }

    @Override
    protected Drawable doInBackground(Void... voids) {
        try {
            File file = FileDownloaderFactory.get().download(taskData.getSourceUrl());
            if (file == null) {
                return null;
            }

            Bitmap bitmap = BitmapUtility.getBitmapFromFile(file);
            if (bitmap == null) {
                return null;
            }

            Drawable drawable = new BitmapDrawable(resources, bitmap);
            // A width of 0 keeps the intrinsic size; otherwise the height is scaled to keep the
            // aspect ratio, e.g. an 800x600 image at width 400 gets bounds of 400x300.
            if (width == 0) {
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            } else {
                // 按指定宽度等比缩放高度
                drawable.setBounds(0, 0, width, (int) (1.0 * drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth()));
            }
            return drawable;
        } catch (Throwable t) {
            Log.e("imagegetter", String.format("Unable to obtain drawable: %s", t.getMessage()));
            return null;
        }
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        if (drawable == null) {
            taskListener.onFailed(taskData);
        } else {
            taskListener.onSuccess(taskData, drawable);
        }
    }
}

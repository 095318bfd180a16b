/*
 * Passes an existing PDF file to the Android print framework without re-rendering it. Layout
 * reports only the file name and an unknown page count, and write copies the file's bytes straight
 * to the print destination.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.zaldavan.orm.base.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * 把pdf文件原样交给系统打印
 */
public class PDFPrintAdapter extends PrintDocumentAdapter {
    private String path;

    public PDFPrintAdapter(Context context, String path) {
        this.path = path;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // The print job is named after the file's last path segment. With an unknown page count,
        // the print system counts pages from the written PDF itself.
        PrintDocumentInfo info = new PrintDocumentInfo.Builder(new File(path).getName())
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN)
                .build();
        // true marks the layout as changed, so the framework asks for a write after it.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        try {
            // The pages argument is not consulted: the whole file is copied and reported as
            // ALL_PAGES.
            FileUtils.copyStream(new FileInputStream(path), new FileOutputStream(destination.getFileDescriptor()));
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (Exception e) {
            // Any failure, such as a missing file, reports the exception message as the error.
            callback.onWriteFailed(e.getMessage());
        }
    }
}

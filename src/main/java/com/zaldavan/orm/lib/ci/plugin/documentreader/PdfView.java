/*
 * A PDFView that can be created from code alone. It loads a local file with annotations drawn and
 * a spacing of 10 between pages.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.content.Context;

import com.github.barteksc.pdfviewer.PDFView;

import java.io.File;

/**
 * 叠加在webview上的pdf视图
 */
public class PdfView extends PDFView {

    public PdfView(Context context) {
        super(context, null);
    }

    public void setFile(String path) {
        fromFile(new File(path))
                .enableAnnotationRendering(true)
                .spacing(10)
                .load();
    }
}

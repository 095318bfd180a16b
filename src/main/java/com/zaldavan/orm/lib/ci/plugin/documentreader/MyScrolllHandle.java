/*
 * Replaces the PDF viewer's draggable scroll handle with a plain "page/total" counter in a
 * supplied TextView. setPageNum reads the total from the view stored by setupLayout, so it relies
 * on setupLayout having run first.
 */
package com.zaldavan.orm.lib.ci.plugin.documentreader;

import android.widget.TextView;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

/**
 * 用页面上的TextView显示"当前页/总页数"
 */
public class MyScrolllHandle implements ScrollHandle {
    private TextView pageText;
    private PDFView pdfView;

    public MyScrolllHandle(TextView pageText) {
        this.pageText = pageText;
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        this.pdfView = pdfView;
    }

    @Override
    public void setPageNum(int pageNum) {
        pageText.setText(pageNum + "/" + pdfView.getPageCount());
    }
}

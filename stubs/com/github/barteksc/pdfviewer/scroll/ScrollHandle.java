/* Stand-in for the scroll handle of the android-pdf-viewer library (its renderer is native and does not load on the JVM). */
package com.github.barteksc.pdfviewer.scroll;

import com.github.barteksc.pdfviewer.PDFView;

public interface ScrollHandle {
    void setupLayout(PDFView pdfView);

    void setPageNum(int pageNum);
}

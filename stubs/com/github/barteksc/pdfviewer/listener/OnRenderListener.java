/* Stand-in for a listener of the android-pdf-viewer library (its renderer is native and does not load on the JVM). */
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages, float pageWidth, float pageHeight);
}

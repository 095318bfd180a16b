/*
 * Stand-in for PDFView of the android-pdf-viewer library, whose renderer (pdfium) is a native
 * library that does not load on the JVM. It draws no page: it reads the page count through the
 * stand-in PdfiumCore, maps the vertical scroll position to a page (one view height per page) and
 * tells the listeners and the scroll handle the current page.
 */
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnRenderListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;

public class PDFView extends View {
    private int pageCount;
    private int currentPage;
    private OnPageChangeListener onPageChangeListener;
    private OnPageScrollListener onPageScrollListener;
    private ScrollHandle scrollHandle;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    public Configurator fromFile(File file) {
        return new Configurator(file, null);
    }

    public Configurator fromBytes(byte[] bytes) {
        return new Configurator(null, bytes);
    }

    public int getPageCount() {
        return pageCount;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * Assumes equal pages, so offset 0.5 with 4 pages gives page 2; the real view works it out
     * from each page's size and the zoom.
     */
    public int getPageAtPositionOffset(float positionOffset) {
        return Math.max(0, Math.min(pageCount - 1, (int) (positionOffset * pageCount)));
    }

    /**
     * Does nothing here, since no page is drawn or zoomed; the real view rescales the pages to the
     * view's width.
     */
    public void fitToWidth() {
    }

    public void fitToWidth(int page) {
        showPage(page);
    }

    public void stopFling() {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        int range = (pageCount - 1) * getHeight();
        float positionOffset = range > 0 ? Math.max(0f, Math.min(1f, t / (float) range)) : 0f;
        if (onPageScrollListener != null) {
            onPageScrollListener.onPageScrolled(currentPage, positionOffset);
        }
        showPage(getPageAtPositionOffset(positionOffset));
    }

    private void showPage(int page) {
        if (page == currentPage || page < 0 || page >= pageCount) {
            return;
        }
        currentPage = page;
        if (scrollHandle != null) {
            scrollHandle.setPageNum(page + 1);
        }
        if (onPageChangeListener != null) {
            onPageChangeListener.onPageChanged(page, pageCount);
        }
    }

    public class Configurator {
        private final File file;
        private final byte[] bytes;
        private OnPageChangeListener pageChange;
        private OnPageScrollListener pageScroll;
        private OnRenderListener render;
        private ScrollHandle handle;

        Configurator(File file, byte[] bytes) {
            this.file = file;
            this.bytes = bytes;
        }

        public Configurator onPageChange(OnPageChangeListener listener) {
            pageChange = listener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener listener) {
            pageScroll = listener;
            return this;
        }

        public Configurator onRender(OnRenderListener listener) {
            render = listener;
            return this;
        }

        /**
         * Ignored, as no page or annotation is drawn.
         */
        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            handle = scrollHandle;
            return this;
        }

        /**
         * Ignored; no gap is laid out between pages, so each page takes exactly one view height.
         */
        public Configurator spacing(int spacing) {
            return this;
        }

        public void load() {
            PdfiumCore core = new PdfiumCore(getContext());
            int count = 0;
            try {
                PdfDocument document = file != null
                        ? core.newDocument(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))
                        : core.newDocument(bytes);
                count = core.getPageCount(document);
                core.closeDocument(document);
            } catch (Exception e) {
                count = 0;
            }
            pageCount = count;
            currentPage = 0;
            onPageChangeListener = pageChange;
            onPageScrollListener = pageScroll;
            scrollHandle = handle;
            if (count == 0) {
                return;
            }
            if (scrollHandle != null) {
                scrollHandle.setupLayout(PDFView.this);
                scrollHandle.setPageNum(1);
            }
            if (onPageChangeListener != null) {
                onPageChangeListener.onPageChanged(0, pageCount);
            }
            if (render != null) {
                render.onInitiallyRendered(pageCount, getWidth(), getHeight());
            }
        }
    }
}

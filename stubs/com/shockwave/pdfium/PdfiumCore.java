/*
 * Stand-in for PdfiumCore of pdfium-android (its renderer is a native library that does not load
 * on the JVM). It counts the page objects of the PDF file and reads the first MediaBox for the page
 * size; it renders no page content: a rendered page is a blank white bitmap.
 */
package com.shockwave.pdfium;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every page index gets the same width and height, taken from the first MediaBox or else 612 by
 * 792, and openPage hands back the page index itself; pdfium-android gives each page its own size
 * and returns a native page handle.
 */
public class PdfiumCore {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s+(-?[\\d.]+)\\s*\\]");

    public PdfiumCore(Context context) {
    }

    public PdfDocument newDocument(ParcelFileDescriptor fd) throws IOException {
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return newDocument(out.toByteArray());
        } finally {
            in.close();
        }
    }

    public PdfDocument newDocument(byte[] data) throws IOException {
        String text = new String(data, "ISO-8859-1");
        if (!text.startsWith("%PDF")) {
            throw new IOException("not a PDF file");
        }
        PdfDocument document = new PdfDocument();
        Matcher page = PAGE.matcher(text);
        while (page.find()) {
            document.pageCount++;
        }
        document.pageWidth = 612;
        document.pageHeight = 792;
        Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            document.pageWidth = (int) (Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            document.pageHeight = (int) (Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }
        return document;
    }

    public int getPageCount(PdfDocument doc) {
        return doc.pageCount;
    }

    public long openPage(PdfDocument doc, int pageIndex) {
        if (pageIndex < 0 || pageIndex >= doc.pageCount) {
            throw new IllegalArgumentException("page " + pageIndex + " out of " + doc.pageCount);
        }
        return pageIndex;
    }

    public int getPageWidthPoint(PdfDocument doc, int index) {
        return doc.pageWidth;
    }

    public int getPageHeightPoint(PdfDocument doc, int index) {
        return doc.pageHeight;
    }

    public void renderPageBitmap(PdfDocument doc, Bitmap bitmap, int pageIndex, int startX, int startY,
                                 int drawSizeX, int drawSizeY, boolean renderAnnot) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void closeDocument(PdfDocument doc) {
    }
}

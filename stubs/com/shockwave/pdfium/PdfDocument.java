/*
 * Stand-in for PdfDocument of pdfium-android (its renderer is a native library that does not load
 * on the JVM). It keeps what the stand-in PdfiumCore reads from the PDF file: page count and size.
 */
package com.shockwave.pdfium;

public class PdfDocument {
    int pageCount;
    int pageWidth;
    int pageHeight;
}

// Stand-in for AndroidPdfViewer's ScrollHandle (not served by any registry); the app passes none.
package com.github.barteksc.pdfviewer.scroll;

public interface ScrollHandle {
}

// Stand-in for AndroidPdfViewer's OnPageErrorListener (not served by any registry).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageErrorListener {
	void onPageError(int page, Throwable t);
}

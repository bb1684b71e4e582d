// Stand-in for AndroidPdfViewer's OnPageChangeListener (not served by any registry).
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
	void onPageChanged(int page, int pageCount);
}

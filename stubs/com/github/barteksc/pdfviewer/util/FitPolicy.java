// Stand-in for AndroidPdfViewer's FitPolicy (not served by any registry).
package com.github.barteksc.pdfviewer.util;

public enum FitPolicy {
	/** the whole page fits the view */
	BOTH
}

// Stand-in for AndroidPdfViewer's DefaultLinkHandler (not served by any registry). The platform renderer that
// PDFView uses here reports no links, so the handler only stays with its view.
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.PDFView;

public class DefaultLinkHandler {

	private final PDFView pdfView;

	public DefaultLinkHandler(PDFView pdfView) {
		this.pdfView = pdfView;
	}
}

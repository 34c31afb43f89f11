// Stand-in for the PDF viewer's com.github.barteksc.pdfviewer.link.LinkHandler: called on a link tap.
package com.github.barteksc.pdfviewer.link;

import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public interface LinkHandler {
    void handleLinkEvent(LinkTapEvent event);
}

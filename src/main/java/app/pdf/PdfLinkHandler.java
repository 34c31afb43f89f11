/*
 * Handles taps on PDF links. A non-empty URI is opened with an ACTION_VIEW intent through the
 * view's context; otherwise a destination page index makes the PDFView jump to that page.
 */
package app.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.link.LinkHandler;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;

public class PdfLinkHandler implements LinkHandler {

  private static final String logTag = "PdfLinkHandler";
  private PDFView pdfView;

  public PdfLinkHandler(PDFView pdfView) {
    this.pdfView = pdfView;
  }

  private void jumpToPage(int pageNum) {
    pdfView.jumpTo(pageNum);
  }

  private void openLink(String uri) {
    Uri uriObject = Uri.parse(uri);
    Intent intent = new Intent(Intent.ACTION_VIEW, uriObject);
    Context context = pdfView.getContext();

    // Checking for a resolving activity first avoids an ActivityNotFoundException; unmatched URIs
    // are only logged.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(intent);
    } else {
      Log.w(logTag, "No activity found for URI: " + uri);
    }
  }

  @Override
  public void handleLinkEvent(LinkTapEvent event) {
    onLinkClick(event);
  }

  public void onLinkClick(LinkTapEvent link) {
    String uri = link.getLink().getUri();
    Integer page = link.getLink().getDestPageIdx();

    // A URI wins over a page index; when both are absent, the tap does nothing.
    if (uri != null && !uri.isEmpty()) {
      openLink(uri);
    } else if (page != null) {
      jumpToPage(page);
    }
  }
}

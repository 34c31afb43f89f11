package app.pdf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import app.pdfmodel.LinkTapEvent;

import com.github.barteksc.pdfviewer.PDFView;

public class PdfLinkHandler implements LinkClickHandler {

  private static final String logTag = "a";
  private PDFView pdfView;

  public PdfLinkHandler(PDFView pdfView) {
    this.pdfView = pdfView;
  }

  private void jumpToPage(int pageNum) {
    pdfView.F(pageNum);
  }

  private void openLink(String uri) {
    Uri uriObject = Uri.parse(uri);
    Intent intent = new Intent(Intent.ACTION_VIEW, uriObject);
    Context context = pdfView.getContext();

    // Without a matching activity the link is only logged, so an unhandled URI does not throw.
    if (intent.resolveActivity(context.getPackageManager()) != null) {
      context.startActivity(intent);
    } else {
      Log.w(logTag, "No activity found for URI: " + uri);
    }
  }

  @Override
  public void onLinkClick(LinkTapEvent link) {
    // A non-empty URI takes priority over a page target.
    String uri = link.getLink().c();
    Integer page = link.getLink().b();

    if (uri != null && !uri.isEmpty()) {
      openLink(uri);
    } else if (page != null) {
      jumpToPage(page);
    }
  }
}

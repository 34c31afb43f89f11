// Stand-in for the PDF viewer's com.github.barteksc.pdfviewer.PDFView: a view showing a document page by page.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PDFView extends View {
    private int currentPage;

    public PDFView(Context context, AttributeSet set) {
        super(context, set);
    }

    /** Shows the given page. */
    public void jumpTo(int page) {
        // Only stores the number; the real view moves to that page.
        currentPage = page;
        invalidate();
    }

    public int getCurrentPage() {
        return currentPage;
    }
}

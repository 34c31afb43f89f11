/*
 * Tests how PdfLinkHandler reacts to a tapped PDF link, using a real PDFView hosted in a
 * Robolectric activity. A link with a URI fires an ACTION_VIEW intent only once the package
 * manager resolves an activity for it, and leaves the page alone. A link with an empty URI jumps
 * to the link's page instead.
 */
package app.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.model.LinkTapEvent;
import com.shockwave.pdfium.PdfDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PdfLinkHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PDFView pdfView = new PDFView(Robolectric.buildActivity(Activity.class).setup().get(), null);
    private final PdfLinkHandler handler = new PdfLinkHandler(pdfView);

    @Test
    public void uriLinkOpensAViewIntentWhenAnActivityHandlesIt() {
        String uri = "https://example.com/doc";
        handler.handleLinkEvent(new LinkTapEvent(new PdfDocument.Link(4, uri)));
        // No activity resolves the view intent yet, so the first tap starts nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "com.example.browser";
        viewer.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), viewer);
        handler.handleLinkEvent(new LinkTapEvent(new PdfDocument.Link(4, uri)));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(uri), started.getData());
        // The link's page 4 is ignored when a URI is present, and the view stays on page 0.
        assertEquals(0, pdfView.getCurrentPage());
    }

    @Test
    public void pageLinkWithoutUriJumpsToThePage() {
        // An empty URI makes page 3 the current page and fires no intent.
        handler.handleLinkEvent(new LinkTapEvent(new PdfDocument.Link(3, "")));

        assertEquals(3, pdfView.getCurrentPage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}

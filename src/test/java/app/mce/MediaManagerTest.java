/*
 * Checks that MediaManager.initialize creates the image cache folder under the app's cache
 * directory, with an order file that holds an empty order list.
 */
package app.mce;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {

    @Test
    public void initializeCreatesTheFileCacheWithItsOrderFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A default SdkConfiguration is enough here; none of its values are set.
        MediaManager.initialize(context, new SdkConfiguration());
        File order = new File(context.getCacheDir(), "ibm-mce-android-sdk/cache/images/order.json");
        // trim() allows for whitespace or a trailing newline around the JSON.
        assertEquals("{\"order\":[]}", new String(Files.readAllBytes(order.toPath())).trim());
    }
}

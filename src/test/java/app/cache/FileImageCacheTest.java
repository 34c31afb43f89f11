/*
 * Seeds the image cache directory with numbered zero-filled files and an order.json that lists
 * urls a, b and c against file indexes 0, 1 and 2, then builds a FileImageCache with a limit of
 * 1000. The tests show that construction evicts entries from the front of the order until the
 * stored sizes fit, deleting their files and rewriting order.json with the entries that remain.
 */
package app.cache;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileImageCacheTest {

    /**
     * Construction runs the eviction, so callers only inspect the directory afterwards; each file
     * is named by its index and holds the given number of zero bytes.
     */
    private static File cacheWith(int... sizes) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getCacheDir(), "ibm-mce-android-sdk/cache/images");
        dir.mkdirs();
        for (int i = 0; i < sizes.length; i++) {
            Files.write(new File(dir, "" + i).toPath(), new byte[sizes[i]]);
        }
        try (PrintWriter out = new PrintWriter(new File(dir, "order.json"))) {
            out.println("{\"order\":[{\"url\":\"a\",\"fileIndex\":0},{\"url\":\"b\",\"fileIndex\":1},{\"url\":\"c\",\"fileIndex\":2}]}");
        }
        new FileImageCache(context, 1000);
        return dir;
    }

    @Test
    public void storedFilesOverTheLimitEvictTheOldest() throws Exception {
        // 600 + 600 + 600 = 1800 is over 1000; dropping a leaves 1200, still over, and dropping b
        // leaves 600, so only c remains.
        File dir = cacheWith(600, 600, 600);
        assertFalse(new File(dir, "0").exists());
        assertFalse(new File(dir, "1").exists());
        assertTrue(new File(dir, "2").exists());
        assertEquals("{\"order\":[{\"url\":\"c\",\"fileIndex\":2}]}", new String(Files.readAllBytes(new File(dir, "order.json").toPath())).trim());
    }

    @Test
    public void filesReadAfterAnEvictionStayInTheOrderFile() throws Exception {
        // 600 + 600 + 100 = 1300; dropping a leaves 700, which fits, so b and c both stay listed.
        File dir = cacheWith(600, 600, 100);
        assertFalse(new File(dir, "0").exists());
        assertEquals("{\"order\":[{\"url\":\"b\",\"fileIndex\":1},{\"url\":\"c\",\"fileIndex\":2}]}", new String(Files.readAllBytes(new File(dir, "order.json").toPath())).trim());
    }
}

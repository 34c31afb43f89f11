/*
 * Keeps image files on disk under a byte budget, each in a file named by its numeric index inside
 * an images folder under the external cache directory when external storage is mounted, or the
 * internal one otherwise. The constructor sets up that folder and a FileBasedLruOrder, which loads
 * the saved JSON order, keeps only entries whose files still exist, and charges each to the budget
 * through updateAllocation. When a pinned file pushes the total past the limit, updateAllocation
 * evicts least recently used entries through FileBasedLruOrder, which rewrites the order file
 * after every eviction. If any setup step fails, imageDir ends up null.
 */
package app.cache;

import android.content.Context;
import android.os.Environment;

import app.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// LRU disk storage for images, keyed by url

public class FileImageCache implements ImageCache {
    private static final String TAG = "MediaManager.ImageCacheFile";
    /**
     * Used only to turn byte counts into whole megabytes for log messages.
     */
    private static final int MB = (1024 * 1024);

    /**
     * updateAllocation evicts only while allocatedBytes is strictly greater than this, so a total
     * exactly equal to it is kept.
     */
    private long maxBytes = 0;
    /**
     * Starts at 0 on each construction and is rebuilt from the files that survive the read of the
     * order file.
     */
    private long allocatedBytes = 0;

    private File cacheRoot = null;
    private File imageDir = null;
    /**
     * Assigned from inside the FileBasedLruOrder constructor before it reads the saved order, so
     * updateAllocation can already evict during that read.
     */
    private FileBasedLruOrder lruOrder = null;

    /**
     * Integer division truncates: 3,500,000 allocated bytes against a 10,485,760-byte limit gives
     * "[3MB / 10MB]".
     */
    private String sizeSummary() {
        return "[" + allocatedBytes / MB + "MB / " + maxBytes / MB + "MB]";
    }

    /**
     * java.io.File joins the child to the parent, so index 7 maps to a file named "7" directly
     * inside imageDir.
     */
    private File fileFor(long fileIndex) {
        return new File(imageDir, "/" + fileIndex);
    }

    private boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public FileImageCache(Context context, long maxSizeBytes) {
        try {
            maxBytes = maxSizeBytes;
            allocatedBytes = 0;

            // Without a mounted external volume the internal cache directory is used instead.
            if (isExternalStorageMounted()) {
                cacheRoot = context.getExternalCacheDir();
            } else {
                cacheRoot = context.getCacheDir();
            }

            // A null or missing cache root leaves imageDir and lruOrder null.
            if (cacheRoot != null && cacheRoot.exists()) {
                imageDir = new File(cacheRoot, "/ibm-mce-android-sdk/cache/images");
                if (!imageDir.exists()) {
                    if (!imageDir.mkdirs()) {
                        Logger.warn(TAG, "Failed to create file cache folder " + imageDir);
                        imageDir = null;
                    }
                }

                if (imageDir != null) {
                    Logger.debug(TAG, "File cache initiated with folder " + imageDir);
                    try {
                        // The order file sits in the same folder as the image files it lists.
                        lruOrder = new FileBasedLruOrder(this, new File(imageDir, "/order.json"));
                    } catch (Exception e) {
                        Logger.error(TAG, "Failed to initiate file cache", e);
                        imageDir = null;
                    }
                }
            }
        } catch (Throwable t) {
            Logger.error(TAG, "Failed to initiate LRU file cache", t);
            cacheRoot = null;
            imageDir = null;
        }
    }

    /**
     * Checks only that the indexed file exists; its size and content are not read.
     */
    boolean hasCachedFile(ImageFileEntry entry) {
        File file = fileFor(entry.getFileIndex());
        return file.exists();
    }

    /**
     * Pinning adds the file's size and evicts oldest entries while over budget; unpinning only
     * subtracts it. Nothing changes when the indexed file is missing.
     */
    void updateAllocation(boolean pinFile, ImageFileEntry entry) throws IOException, JSONException {
        File file = fileFor(entry.getFileIndex());
        if (file.exists()) {
            long fileSize = file.length();
            long megaBytes = fileSize / MB;
            if (pinFile) {
                Logger.debug(TAG, "Allocating " + megaBytes + "MB. Status: " + sizeSummary());
                allocatedBytes += fileSize;
                // With a 10MB limit, 9MB allocated and a 3MB file pinned, the total becomes 12MB;
                // evicting a 2MB oldest file brings it to 10MB, which ends the loop.
                while (allocatedBytes > maxBytes && !lruOrder.isEmpty()) {
                    File fileToEvict = fileFor(lruOrder.evictOldest().getFileIndex());
                    // An evicted entry whose file is already gone is dropped from the order
                    // without changing allocatedBytes, and the loop moves to the next oldest.
                    if (fileToEvict.exists()) {
                        allocatedBytes -= fileToEvict.length();
                        fileToEvict.delete();
                    }
                }
            } else {
                Logger.debug(TAG, "Deallocating " + megaBytes + "MB. Status: " + sizeSummary());
                allocatedBytes -= fileSize;
            }
            Logger.debug(TAG, "Allocation status after: " + sizeSummary());
        }
    }

    // helper class for storage of image lru order
    class FileBasedLruOrder {
        private FileImageCache parent;
        private File storageFile;
        private LruOrder<ImageFileEntry> lruOrder;
        /**
         * Filled when the saved order is read and pruned on each eviction.
         */
        private Map<String, ImageFileEntry> urlToFileEntryMap;
        /**
         * One past the largest file index read, e.g. saved indices 0 and 3 give 4.
         */
        private long maxIndex = 0;

        public FileBasedLruOrder(FileImageCache parent, File storageFile) throws IOException, JSONException {
            this.parent = parent;
            this.storageFile = storageFile;
            this.lruOrder = new LruOrder<>();
            this.urlToFileEntryMap = new HashMap<>();
            // Must precede readOrder, because each updateAllocation call it makes goes through
            // parent.lruOrder.
            parent.lruOrder = this;

            if (storageFile.exists()) {
                try {
                    readOrder();
                } catch (Exception e) {
                    // A corrupt or unreadable order file is overwritten with whatever entries were
                    // loaded before the failure.
                    writeOrder();
                }
            }
            else {
                writeOrder();
            }
        }

        /**
         * Joins the lines with newlines and trims the result; an empty file then fails in the
         * JSONObject parse with JSONException.
         */
        private JSONObject readJsonFile(File file) throws IOException, JSONException {
            FileInputStream in = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder content = new StringBuilder();
            while (reader.ready()) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                content.append(line);
                content.append("\n");
            }
            reader.close();

            String data = content.toString().trim();
            return new JSONObject(data);
        }

        private void readOrder() throws IOException, JSONException {
            JSONObject root = readJsonFile(storageFile);
            JSONArray array = root.getJSONArray("order");
            for (int i=0; i<array.length(); i++) {
                JSONObject pair = array.getJSONObject(i);

                long fileIndex = pair.getLong("fileIndex");
                String url = pair.getString("url");

                ImageFileEntry entry = new ImageFileEntry(url, fileIndex);

                // Entries whose image file no longer exists are left out, so the rewritten order
                // drops them.
                if (parent.hasCachedFile(entry)) {
                    lruOrder.touch(entry);
                    urlToFileEntryMap.put(url, entry);
                    // The next unused index is one above the highest index seen.
                    maxIndex = Math.max(maxIndex, fileIndex + 1);
                    parent.updateAllocation(true, entry);
                }
            }
            // An eviction above stored only the entries read so far, so the whole order is stored.
            writeOrder();
            Logger.debug(TAG, "Lru order after read: " + lruOrder);
        }

        /**
         * Writes {"order":[{"url":...,"fileIndex":...},...]} oldest first, in the same layout
         * readOrder expects.
         */
        private void writeOrder() throws IOException, JSONException {
            JSONObject root = new JSONObject();
            JSONArray array = new JSONArray();

            List<ImageFileEntry> entries = lruOrder.snapshot();
            for (ImageFileEntry entry : entries) {
                JSONObject pair = new JSONObject();
                pair.put("url", entry.getUrl());
                pair.put("fileIndex", entry.getFileIndex());
                array.put(pair);
            }

            root.put("order", array);

            // PrintWriter on a File truncates or creates it, so each write replaces the whole
            // order.
            PrintWriter out = new PrintWriter(storageFile);
            out.println(root.toString());
            out.close();

            Logger.debug(TAG, "Lru order after store: " + lruOrder);
        }

        public synchronized boolean isEmpty() {
            return lruOrder.isEmpty();
        }

        /**
         * Callers check isEmpty first; on an empty order the underlying LinkedList.remove(0)
         * throws IndexOutOfBoundsException.
         */
        public synchronized ImageFileEntry evictOldest() throws IOException, JSONException {
            ImageFileEntry entry = lruOrder.removeOldest();
            urlToFileEntryMap.remove(entry.getUrl());

            writeOrder();

            return entry;
        }

        @Override
        public String toString() {
            return "FileBasedLruOrder{" +
                    "parent=" + parent +
                    ", storageFile=" + storageFile +
                    ", lruOrder=" + lruOrder +
                    ", urlToFileEntryMap=" + urlToFileEntryMap +
                    ", maxIndex=" + maxIndex +
                    '}';
        }
    }

    // key of file index is url
    class ImageFileEntry {
        private String url;
        private long fileIndex;

        public ImageFileEntry(String url, long fileIndex) {
            this.url = url;
            this.fileIndex = fileIndex;
        }

        public long getFileIndex() {
            return fileIndex;
        }

        public String getUrl() {
            return url;
        }

        /**
         * Equality and hashing use the url only, so touching an entry with a known url moves the
         * existing position, whatever its file index.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ImageFileEntry that = (ImageFileEntry) o;
            return url.equals(that.url);
        }

        @Override
        public int hashCode() {
            return url.hashCode();
        }

        @Override
        public String toString() {
            return "ImageFileEntry{" +
                    "url='" + url + '\'' +
                    ", fileIndex=" + fileIndex +
                    '}';
        }
    }
}

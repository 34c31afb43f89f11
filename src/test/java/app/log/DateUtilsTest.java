/*
 * Stress-tests DateUtils.formatDate and parseDate from four threads at once. Each date must come
 * back equal after a format and parse, so the format has to be shared safely between threads and
 * must keep milliseconds.
 */
package app.log;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class DateUtilsTest {
    @Test
    public void formatAndParseFromSeveralThreadsAtOnce() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<Integer>> runs = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Threads start 400 days apart, and each covers 3000 hours (about 125 days), so their
            // dates never overlap. For example, t = 1 starts at 34,560,000,000 ms.
            final long base = t * 400L * 86400000L;
            runs.add(pool.submit(() -> {
                int wrong = 0;
                for (int i = 0; i < 3000; i++) {
                    // The step of 3,600,001 ms is an hour plus one millisecond, so the millisecond
                    // part changes from date to date. Any loss of milliseconds would show up as a
                    // mismatch.
                    Date d = new Date(base + i * 3600001L);
                    if (!d.equals(DateUtils.parseDate(DateUtils.formatDate(d)))) wrong++;
                }
                return wrong;
            }));
        }
        for (Future<Integer> run : runs) {
            // Each thread returns its count of mismatches rather than failing inside the pool,
            // where an assertion error would be lost. get() then waits for every thread.
            assertEquals(0, (int) run.get());
        }
        pool.shutdown();
    }
}

/*
 * Checks file logging across simulated process starts. Each start clears Logger's static
 * "initialized" flag and calls initFileLogging again. With two iterations, logging moves from
 * 1.log to 2.log and back to 1.log once the stored next iteration time has passed, and the reused
 * file starts empty. A separate profile.log holds values given to Logger.profile.
 */
package app.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.mce.SdkConfiguration;
import app.sdk.support.SdkPreferences;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** A process start: initFileLogging runs once per process. */
    private void startLogging(SdkConfiguration config) throws Exception {
        // The flag is cleared by reflection because initFileLogging does nothing a second time in
        // the same process.
        Field initialized = Logger.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        Logger.initFileLogging(app, config);
    }

    /**
     * Logs one error line, then returns the whole of the named file from the current log folder.
     */
    private String written(String line, String file) throws Exception {
        Logger.error("LoggerTest", line);
        // Waiting on a no-op task submitted to the writer's executor lets the earlier write finish
        // before the file is read.
        Field f = Class.forName("app.log.Logger$FileLogWriter").getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
        return new String(Files.readAllBytes(new File(SdkPreferences.getCurrentLogFolder(app), file).toPath()));
    }

    @Test
    public void logFilesRotateOnceTheIterationTimePassed() throws Exception {
        SdkConfiguration config = new SdkConfiguration("key", "sender");
        config.setLogFile(true);
        config.setLogLevel(Logger.LogLevel.verbose);
        // Two iterations means files 1.log and 2.log, with the third start reusing 1.log.
        config.setLogIterations(2);
        config.setLogBufferSize(1);
        try {
            startLogging(config);
            Logger.profile("appKey", "key");
            assertTrue(written("first", "1.log").contains("ERROR   / IBM.MCE 3.8.1 : LoggerTest first"));
            assertTrue(written("x", "profile.log").contains("appKey : key"));

            // Setting the next iteration time 1 ms in the past makes the following start move to
            // the next log file.
            SdkPreferences.setNextLogIterationTime(app, System.currentTimeMillis() - 1);
            startLogging(config);
            assertTrue(written("second", "2.log").contains("second"));

            SdkPreferences.setNextLogIterationTime(app, System.currentTimeMillis() - 1);
            startLogging(config);
            String third = written("third", "1.log");
            assertTrue(third.contains("third"));
            // The earlier "first" line is gone, so 1.log was emptied when it was reused, not
            // appended to.
            assertFalse(third.contains("first"));
        } finally {
            // File logging is turned off in finally so later tests do not keep writing to these
            // files.
            Logger.setFileLogging(false);
        }
    }
}

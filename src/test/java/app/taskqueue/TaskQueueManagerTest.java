/*
 * Tests the task queue through AttributesDatabase on a context from StorageReset.fresh, counting
 * pending jobs in the JobScheduler. setUp queues two attribute tasks with extras n=1 and n=2. The
 * tests then check that only the head task schedules a job, that completing or retrying the head
 * schedules another, and that tasks queued before a later clear time are dropped on retry.
 */
package app.taskqueue;

import static org.junit.Assert.*;

import android.app.job.JobScheduler;
import android.content.Context;

import app.attributes.AttributesDatabase;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.db.StorageReset;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskQueueManagerTest {
    private Context context;
    /**
     * queue adds and runs tasks, and store is the shared TaskStore instance used for counts and
     * for reading the head.
     */
    private AttributesDatabase queue;
    private TaskStore store;

    @Before
    public void setUp() {
        context = StorageReset.fresh();
        queue = new AttributesDatabase(context);
        store = AttributesDatabase.getInstance(context);
        for (String n : new String[]{"1", "2"}) {
            Map<String, String> extras = new HashMap<>();
            extras.put("n", n);
            queue.addTask(new AttributesQueueConsumer(), extras);
        }
    }

    private int pendingJobs() {
        return context.getSystemService(JobScheduler.class).getAllPendingJobs().size();
    }

    @Test
    public void onlyTheFirstTaskSchedulesAndCompletionStartsTheNext() {
        assertEquals(2, store.count());
        // Two tasks but one pending job: only the head schedules.
        assertEquals(1, pendingJobs());
        TaskRecord head = store.peekHead();
        assertEquals(AttributesQueueConsumer.class.getName(), head.getName());
        // The head's extra holds its extras as JSON plus a QUEUE_TASK_ID entry.
        assertTrue(head.getExtra().contains("\"n\":\"1\"") && head.getExtra().contains("QUEUE_TASK_ID"));
        // Completing the head makes n=2 the new head and schedules one more job, so two are
        // pending.
        queue.onTaskCompleted();
        assertTrue(store.peekHead().getExtra().contains("\"n\":\"2\""));
        assertEquals(2, pendingJobs());
        // Retrying the head schedules yet another job, making three pending.
        queue.retryHeadTask();
        assertEquals(3, pendingJobs());
        queue.clearQueue();
        assertTrue(queue.isEmpty());
    }

    @Test
    public void headsQueuedBeforeTheLastClearAreDroppedAndLaterTasksStillRun() {
        // A clear time one second ahead makes both queued tasks older than the last clear, so the
        // retry drops them: the count is 0 and no job is added.
        TaskQueueManager.setLastClearTime(context, System.currentTimeMillis() + 1000);
        queue.retryHeadTask();
        assertEquals(0, store.count());
        assertEquals(1, pendingJobs());
        // A task added afterwards is stored and schedules a job: count 1, two pending.
        queue.addTask(new AttributesQueueConsumer(), Collections.<String, String>emptyMap());
        assertEquals(1, store.count());
        assertEquals(2, pendingJobs());
    }
}

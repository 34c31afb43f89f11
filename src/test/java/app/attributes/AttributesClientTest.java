/*
 * Checks that attribute sending waits for known user and channel ids. The first send before the
 * ids are stored queues nothing. After the ids are stored, two sends each add a row to the
 * attributes queue, and a single AttributesJob is pending to consume them. The rows are then read
 * back through the content provider.
 */
package app.attributes;

import static org.junit.Assert.*;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;

import app.mce.SdkManager;
import app.sdk.support.PreferenceHelper;
import attribute.Attribute;
import attribute.AttributeSender;
import attribute.StringAttribute;
import co.ralbevio.mobile.push.sdk.attributes.AttributesQueueConsumer;
import co.ralbevio.mobile.push.sdk.db.Provider;
import co.ralbevio.mobile.push.sdk.db.StorageReset;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributesClientTest {

    @Test
    public void sendQueuesTheAttributesOnceTheIdsAreKnown() throws Exception {
        Context context = StorageReset.fresh();
        List<Attribute> attributes = Collections.<Attribute>singletonList(new StringAttribute("CTC_NOM", "Doe"));
        SdkManager.getAttributeSender().send(context, attributes);
        // No userId or channelId is stored yet, so nothing reaches the database.
        assertEquals(0, AttributesDatabase.getInstance(context).count());

        PreferenceHelper.putString(context, "userId", "u1");
        PreferenceHelper.putString(context, "channelId", "c1");
        SdkManager.getAttributeSender().send(context, attributes);
        ((AttributeSender) SdkManager.createAttributesManager(true)).send(context, attributes);
        List<JobInfo> jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        // Polls for at most 100 * 50 ms = 5 s until a job is pending and both rows exist, which
        // covers work that finishes after send returns.
        for (int i = 0; i < 100 && (jobs.isEmpty() || AttributesDatabase.getInstance(context).count() < 2); i++) {
            Thread.sleep(50);
            jobs = context.getSystemService(JobScheduler.class).getAllPendingJobs();
        }
        // Both sends share one pending job.
        assertEquals(1, jobs.size());
        assertEquals(AttributesQueueConsumer.AttributesJob.class.getName(), jobs.get(0).getExtras().getString("jobClass"));
        Cursor cursor = context.getContentResolver().query(new Provider.ProviderUris(context).attributesUri(), new String[]{"task", "extra"}, null, null, null);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        // The task column names the consumer class, and the extra column holds the serialized
        // attributes.
        assertEquals(AttributesQueueConsumer.class.getName(), cursor.getString(0));
        assertTrue(cursor.getString(1).contains("CTC_NOM"));
    }
}

/*
 * Queues attribute operations and sends them to the server through a retrying task queue.
 * queueAttributes packs the attributes as JSON, along with flags, into a string map and adds it to
 * the AttributesDatabase queue. Both the alarm listener and its job subclass pass each task's map
 * to sendOperation, which chooses delete or set from the OPERATION entry and turns the outcome
 * into a QueueResult. Both forms use the same back-off steps and the same queue repository.
 */
package co.ralbevio.mobile.push.sdk.attributes;

import android.content.Context;

import app.alarm.QueueAlarmListener;
import app.alarm.QueueJob;
import app.attributes.AttributeJson;
import app.attributes.AttributesDatabase;
import app.attributes.AttributesSender;
import app.backoff.BackOffPolicy;
import app.log.Logger;
import app.mce.OperationResult;
import app.taskqueue.TaskQueueManager;
import attribute.Attribute;
import attribute.AttributeOperations;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queue listener of the attributes queue: each task is one attributes operation, sent to the server
 * by AttributesSender.
 */
public class AttributesQueueConsumer extends QueueAlarmListener {
    /**
     * Keys of the task's extras map; every value is a string, so the boolean flags are stored as
     * "true" or "false" text.
     */
    static final String OPERATION = "OPERATION";
    static final String CHANNEL = "CHANNEL";
    static final String PATCH = "PATCH";
    static final String JSON = "JSON";

    public AttributesQueueConsumer() {
        super(AttributesQueueConsumer.class.getName());
    }

    /**
     * Queues an update of the given attributes on the attributes queue.
     */
    public static void queueAttributes(Context context, List<Attribute> attributes, boolean setChannelAttributes, boolean isPatch, String intentId) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("attributes", AttributeJson.toJsonArray(attributes));
        Map<String, String> extras = new HashMap<String, String>();
        extras.put(OPERATION, AttributeOperations.Operation.updateAttributes.name());
        // String.valueOf writes "true" or "false", which Boolean.parseBoolean in sendOperation
        // reads back.
        extras.put(CHANNEL, String.valueOf(setChannelAttributes));
        extras.put(PATCH, String.valueOf(isPatch));
        extras.put(JSON, json.toString());
        Logger.debug("AttributesQueueConsumer", "Queueing attributes operation: " + extras, "Attr");
        new AttributesDatabase(context).addTask(new AttributesQueueConsumer(), extras);
    }

    static QueueResult sendOperation(Context context, Map<String, String> extras) {
        // A missing CHANNEL or PATCH entry reads as false, because parseBoolean returns false for
        // null.
        boolean isChannel = Boolean.parseBoolean(extras.get(CHANNEL));
        try {
            OperationResult result;
            // Only an exact deleteAttributes value deletes; any other value, or a missing one, is
            // sent as a set together with the PATCH flag.
            if (AttributeOperations.Operation.deleteAttributes.name().equals(extras.get(OPERATION))) {
                result = AttributesSender.deleteAttributes(context, isChannel, extras.get(JSON), true);
            } else {
                result = AttributesSender.setAttributes(context, isChannel, Boolean.parseBoolean(extras.get(PATCH)), extras.get(JSON), true);
            }
            return new QueueResult(result.isSuccess(), result.getErrorInfo());
        } catch (IOException e) {
            Logger.error("AttributesQueueConsumer", "Failed to send attributes operation", e, "Attr");
            return new QueueResult(false);
        }
    }

    @Override
    protected BackOffPolicy getBackoffPolicy(Context context) {
        return new AttributesBackOff(context);
    }

    @Override
    public QueueResult createRequest(Context context, Map<String, String> extras) {
        return sendOperation(context, extras);
    }

    @Override
    public TaskQueueManager getQueueRepository(Context context) {
        return new AttributesDatabase(context);
    }

    @Override
    public Class getReceiverClass(Context context) {
        return AttributesJob.class;
    }

    /**
     * Job form of the consumer, run by the job service for each queued attributes task.
     */
    public static class AttributesJob extends QueueJob {
        public AttributesJob() {
        }

        /**
         * Repeats the listener's back-off policy and request, so a task behaves the same whichever
         * form runs it.
         */
        @Override
        protected BackOffPolicy getBackoffPolicy(Context context) {
            return new AttributesBackOff(context);
        }

        @Override
        protected QueueResult createRequest(Context context, Map<String, String> extras) {
            return sendOperation(context, extras);
        }

        @Override
        public TaskQueueManager getQueueRepository(Context context) {
            return new AttributesDatabase(context);
        }
    }

    static class AttributesBackOff extends BackOffPolicy {
        AttributesBackOff(Context context) {
            super(context);
        }

        @Override
        public long[] getIntervals() {
            // Nine back-off steps, rising from 1 to 90; the same array serves both the listener
            // and the job form.
            return new long[]{1, 1, 2, 5, 10, 20, 30, 60, 90};
        }

        @Override
        public String getName() {
            return "AttrBackOff";
        }
    }
}

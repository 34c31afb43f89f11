/*
 * Stores the scheduled listeners as one JSON object in SDK preferences. Each key is a listener
 * class name, and each value is that listener's alarm extra as a JSON string, or "" when it has
 * none. When the preferences hold nothing, reads fall back to an older private file, copy its
 * contents into preferences and delete the file. Every read-modify-write holds a static lock, so
 * saves and removes from different instances in the process do not lose each other's changes.
 * getListeners turns the JSON into nested maps for ensureAlive.
 */
package app.alarm;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.log.Logger;
import app.sdk.support.SdkPreferences;

/**
 * Keeps the alarm listeners scheduled by the Alarm manager persisted in the SDK preferences,
 * moving an old listeners file there when one is found.
 *
 */

public class AlarmScheduler extends AbstractAlarmScheduler {
    /**
     * Name of the older private file that is read once and then moved into preferences.
     */
    private static String LIST_FILE_NAME = "runningAlarmList";
    private final Context context;
    /**
     * The lock is static so that all instances share it. Each save or remove reads the whole
     * object, changes one key and writes the whole object back.
     */
    private static final Object LIST_LOCK = new Object();

    public AlarmScheduler(Context context) {
        super(context, "AlarmScheduler");
        this.context = context;
    }

    /**
     * Setting the value to null makes the next read check the old file again. If that file is
     * absent, the read starts from an empty object.
     */
    public static void resetStorage(Context context) {
        SdkPreferences.setListenersList(context, null);
    }

    /**
     * Returns the parsed object. When neither preferences nor the file holds data, it returns an
     * empty object. When any other read or parse error occurs, it returns null.
     */
    private JSONObject readListeners() {

        JSONObject listenersList = null;
        try {
            String listenerListRaw = SdkPreferences.getListenersList(context);

            if(listenerListRaw == null) {
                FileInputStream fis = context.openFileInput(LIST_FILE_NAME);
                StringBuffer fileContent = new StringBuffer("");
                int ch;

                // Each byte read becomes one char.
                while ((ch = fis.read()) != -1)
                    fileContent.append((char) ch);

                listenerListRaw = new String(fileContent);

                fis.close();

                // The data is copied into preferences before the file is deleted, so it survives a
                // failed delete, and later reads skip this branch.
                SdkPreferences.setListenersList(context, listenerListRaw);

                try {
                    context.deleteFile(LIST_FILE_NAME);
                }catch (Exception e) {
                    Logger.error("AlarmScheduler", "---- Error clearing listener list ----", e);
                }
            }

            if(listenerListRaw == null) {
                listenerListRaw = "{}";
            }

            listenersList = new JSONObject(listenerListRaw);
        }catch (FileNotFoundException e) {
            Logger.warn("AlarmScheduler", "---- Listeners list file does not exist yet. ----" + e);
            listenersList = new JSONObject();
        }catch (Exception e) {
            Logger.error("AlarmScheduler", "---- Error while reading listeners list. ----");
        }

        Logger.debug("AlarmScheduler", "Listeners list: " + listenersList);

        return listenersList;
    }

    /**
     * Replaces the whole stored value. Callers must hold LIST_LOCK.
     */
    private void writeListeners(JSONObject listenerList) {
        String listenerListRaw = listenerList.toString();
        SdkPreferences.setListenersList(context, listenerListRaw);
    }

    @Override
    protected Map<String, Map<String, String>> getListeners() {

        synchronized (LIST_LOCK) {
            JSONObject listenersList = readListeners();

            Map<String, Map<String, String>> listenersMap = null;

            // A null from readListeners is passed on as a null map, which ensureAlive logs.
            if (listenersList != null) {
                listenersMap = new HashMap<>();
                for (Iterator iterator = listenersList.keys(); iterator.hasNext(); ) {
                    // An empty string, an empty object or unparseable JSON gives a null extra, but
                    // the listener key is still added. Example: {"a.B":"","a.C":"{\"k\":\"v\"}"}
                    // becomes {a.B=null, a.C={k=v}}.
                    Map<String, String> listenerExtra = null;
                    String listenerKey = (String) iterator.next();
                    try {
                        String extra = listenersList.getString(listenerKey);

                        if (extra != null && extra.length() != 0) {
                            JSONObject extraObject = new JSONObject(extra);

                            if (extraObject.length() > 0) {
                                listenerExtra = new HashMap<>();

                                try {
                                    for (Iterator extrasKeys = extraObject.keys(); extrasKeys.hasNext(); ) {
                                        String extrasKey = (String) extrasKeys.next();
                                        listenerExtra.put(extrasKey, extraObject.getString(extrasKey));
                                    }
                                } catch (JSONException e) {
                                    Logger.error("TAG", "Error while retrieving listeners list.", e);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Logger.error("TAG", "Error while retrieving listeners list.", e);
                    }

                    listenersMap.put(listenerKey, listenerExtra);
                }
            }

            return listenersMap;
        }
    }

    @Override
    protected void saveListener(String listenerName, Map<String, String> alarmExtra) {
        synchronized (LIST_LOCK) {
            JSONObject alarmExtraJson = null;
            if (alarmExtra != null) {
                alarmExtraJson = new JSONObject(alarmExtra);
            }

            JSONObject listenerList = readListeners();

            if (listenerList == null) {
                Log.e("AlarmScheduler", "Error occurred while persisting alarm. Couldn't read alarm listener list");
            } else {
                try {
                    if (alarmExtraJson != null) {
                        listenerList.put(listenerName, alarmExtraJson.toString());
                    } else {
                        listenerList.put(listenerName, "");
                    }

                    writeListeners(listenerList);
                } catch (JSONException e) {
                    Log.e("AlarmScheduler", "Error occurred while persisting alarm. Alarm Name: " + listenerName + " ,Alarm extra: " + alarmExtra, e);
                }
            }
        }
    }

    @Override
    protected void removeListener(String listenerName){
        synchronized (LIST_LOCK) {
            JSONObject listenerList = readListeners();

            if (listenerList != null) {
                listenerList.remove(listenerName);
                writeListeners(listenerList);
            }
        }
    }

    /**
     * Deletes the old listeners file.
     * @return whether the file was deleted
     */
    public boolean deleteListenersFile() {
        // Only the older file is deleted. The copy in preferences is not touched.
        return context.deleteFile(LIST_FILE_NAME);
    }
}

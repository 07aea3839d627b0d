// Stand-in for the analytics SDK (ZhuGeUtil calls it), which is not rebuilt here: it keeps what it
// is given (the identified user, the events with their properties, the timed events) and sends
// nothing.
package com.zhuge.analysis.stat;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ZhugeSDK {
    private static final ZhugeSDK INSTANCE = new ZhugeSDK();

    /** The identified user's uid, or null. */
    public String uid;
    public JSONObject userProperties;
    /** Each tracked event: its name and properties (a timed event's carry "duration" in ms). */
    public final List<Object[]> events = new ArrayList<>();
    private final Map<String, Long> started = new HashMap<>();

    public static ZhugeSDK getInstance() {
        return INSTANCE;
    }

    /** Identifies the user. */
    public synchronized void identify(Context context, String uid, JSONObject properties) {
        this.uid = uid;
        this.userProperties = properties;
    }

    /** Tracks an event without properties. */
    public void track(Context context, String name) {
        track(context, name, new JSONObject());
    }

    /** Tracks an event with its properties. */
    public synchronized void track(Context context, String name, JSONObject properties) {
        events.add(new Object[]{name, properties});
    }

    /** Starts a timed event. */
    public synchronized void startTrack(String name) {
        started.put(name, System.currentTimeMillis());
    }

    /** Ends a timed event: tracked with its duration; one never started is dropped. */
    public synchronized void endTrack(String name, JSONObject properties) {
        Long start = started.remove(name);
        if (start == null) {
            return;
        }
        try {
            properties.put("duration", System.currentTimeMillis() - start);
        } catch (Exception ignored) {
            // a JSONObject always takes a long under a string key
        }
        events.add(new Object[]{name, properties});
    }
}

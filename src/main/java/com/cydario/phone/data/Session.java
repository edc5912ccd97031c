/*
 * Keeps the phone's pairing, push token state, alarm baseline and per-character read marks in one
 * private SharedPreferences file, so they outlive a restart. Only the pairing is written with
 * commit and checked. Every other setter uses apply, which writes in the background and reports no
 * failure. Read marks are stored as separate long entries under a shared key prefix, and lastRead
 * and setLastRead convert between those entries and one map.
 */
package com.cydario.phone.data;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.HashMap;
import java.util.Map;

/** What the phone keeps across restarts: the device credential, the FCM token and the read marks. */
public final class Session {
    /**
     * Prefix for read-mark entries: the key "pc1:4120" is stored as "read.pc1:4120", and lastRead
     * strips the prefix off again.
     */
    private static final String READ = "read.";
    private final SharedPreferences prefs;

    public Session(Context context) {
        prefs = context.getSharedPreferences("cydario_session", Context.MODE_PRIVATE);
    }

    /** The stored "id.key" credential, or null when not paired. */
    public String getDevice() {
        return prefs.getString("device", null);
    }

    /** Written synchronously, since a pairing that is not stored is lost; null forgets it. */
    public void setDevice(String device) {
        SharedPreferences.Editor e = device == null ? prefs.edit().remove("device") : prefs.edit().putString("device", device);
        if (!e.commit()) throw new IllegalStateException("Could not store the phone key");
    }

    public String getFcmToken() {
        return prefs.getString("fcmToken", "");
    }

    public void setFcmToken(String token) {
        prefs.edit().putString("fcmToken", token).apply();
    }

    /** The last token the server accepted. */
    public String getFcmAcked() {
        return prefs.getString("fcmAcked", "");
    }

    public void setFcmAcked(String token) {
        prefs.edit().putString("fcmAcked", token).apply();
    }

    /** The alarm rid at first connect, or null before it. */
    public Long getBaseline() {
        // contains is checked first because getLong needs a default, and a stored 0 could not
        // otherwise be told apart from having no baseline.
        return prefs.contains("baseline") ? prefs.getLong("baseline", 0L) : null;
    }

    public void setBaseline(Long baseline) {
        SharedPreferences.Editor e = prefs.edit();
        (baseline == null ? e.remove("baseline") : e.putLong("baseline", baseline)).apply();
    }

    /** The read mark per character key ("pcId:pid" to the highest read alarm rid). */
    public Map<String, Long> lastRead() {
        Map<String, Long> marks = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(READ)) marks.put(entry.getKey().substring(READ.length()), (Long) entry.getValue());
        }
        return marks;
    }

    public void setLastRead(Map<String, Long> marks) {
        SharedPreferences.Editor e = prefs.edit();
        // Every old mark is queued for removal first, so a key missing from marks disappears. A
        // key that is still present gets a later putLong, which replaces its queued removal in the
        // same editor.
        for (String key : prefs.getAll().keySet()) if (key.startsWith(READ)) e.remove(key);
        for (Map.Entry<String, Long> mark : marks.entrySet()) e.putLong(READ + mark.getKey(), mark.getValue());
        e.apply();
    }
}

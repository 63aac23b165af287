package com.belteto.iptv;

import android.content.Context;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

final class ProgressStore {
    /**
     * Missing or unparsable stored data yields an empty object, so callers always get a JSON
     * object.
     */
    static JSONObject read(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences("solvia-progress", Context.MODE_PRIVATE).getString("entries", "{}"));
        } catch (Exception ignored) { return new JSONObject(); }
    }

    static void put(Context context, String id, long position, long duration) {
        // Only ids of the form f plus lowercase hex, non-negative positions and positive durations
        // are stored. Anything else is ignored silently.
        if (id == null || !id.matches("f[0-9a-f]+") || position < 0 || duration <= 0) return;
        try {
            JSONObject values = read(context);
            values.put(id, new JSONObject().put("position", position).put("duration", duration)
                    .put("updated", System.currentTimeMillis()));
            // Evict the least recently updated entries beyond the cap.
            while (values.length() > 250) {
                // Each pass scans every entry and removes a single one, so one put normally evicts
                // at most one entry.
                Iterator<String> keys = values.keys();
                String oldest = null;
                long oldestAt = Long.MAX_VALUE;
                while (keys.hasNext()) {
                    String key = keys.next();
                    // An entry without updated reads as 0 and is removed first.
                    long updated = values.optJSONObject(key).optLong("updated");
                    if (updated < oldestAt) { oldestAt = updated; oldest = key; }
                }
                if (oldest == null) break;
                values.remove(oldest);
            }
            // apply writes asynchronously, and a JSONException simply drops the update.
            context.getSharedPreferences("solvia-progress", Context.MODE_PRIVATE).edit().putString("entries", values.toString()).apply();
        } catch (JSONException ignored) {}
    }
}

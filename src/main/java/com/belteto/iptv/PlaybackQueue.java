/*
 * Holds the current channel list as static shared state. set scans the first 101 array items and
 * keeps objects whose url is http or https. It blanks an alternative URL that is not http or https
 * and reports where the current URL landed. Each call replaces the whole list with a new
 * unmodifiable one.
 */
package com.belteto.iptv;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class PlaybackQueue {
    static final class Entry {
        final String url;
        final String title;
        final String alternativeUrl;
        final String epg;
        final String logo;
        final int number;
        final long epgStart;
        final long epgEnd;

        Entry(String url, String title, String alternativeUrl, String epg, JSONObject source) {
            this.url = url;
            this.title = title;
            this.alternativeUrl = alternativeUrl;
            this.epg = epg;
            logo = source.optString("logo", "");
            number = source.optInt("number", 0);
            // A missing epgStart or epgEnd reads as 0.
            epgStart = source.optLong("epgStart");
            epgEnd = source.optLong("epgEnd");
        }
    }

    static List<Entry> entries = Collections.emptyList();
    static int total;

    static boolean valid(String value) {
        // The scheme comparison is case-sensitive, so "HTTP" is rejected.
        String scheme = Uri.parse(value).getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    static int set(JSONArray channels, String current) {
        return set(channels, current, channels == null ? 0 : channels.length());
    }

    static int set(JSONArray channels, String current, int declaredTotal) {
        ArrayList<Entry> parsed = new ArrayList<>();
        int index = -1;
        if (channels != null) {
            // The limit counts scanned items, not kept ones, so skipped items still use up the
            // 101.
            for (int i = 0; i < Math.min(channels.length(), 101); i++) {
                JSONObject item = channels.optJSONObject(i);
                if (item == null) continue;
                String url = item.optString("url", "");
                if (!valid(url)) continue;
                String fallback = item.optString("alternativeUrl", "");
                if (!valid(fallback)) fallback = "";
                // If the URL appears more than once, the last match wins. The index counts
                // positions in the parsed list, not in the JSON array, and stays -1 when there is
                // no match.
                if (url.equals(current)) index = parsed.size();
                parsed.add(new Entry(url, item.optString("title", "Canal"), fallback, item.optString("epg", "Guía no disponible"), item));
            }
        }
        entries = Collections.unmodifiableList(parsed);
        // For example, a declared 500 with 101 parsed gives 500. The two-argument set passes the
        // array length, so total equals that length.
        total = Math.max(declaredTotal, parsed.size());
        return index;
    }
}

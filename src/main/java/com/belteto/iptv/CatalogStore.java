package com.belteto.iptv;

import android.content.Context;
import android.util.AtomicFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The channel catalogue cached on disk as one JSON object: its metadata and a channels array.
 * Every write goes through an AtomicFile, so readers see either the previous catalogue or the
 * new one whole.
 */
final class CatalogStore {
    static File file(Context context) {
        return new File(context.getFilesDir(), "nexo-catalog.json");
    }

    static void write(Context context, JSONObject catalog) throws IOException {
        write(new AtomicFile(file(context)), new ByteArrayInputStream(catalog.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /** Replaces the catalogue with content whole, or leaves the previous one if writing fails. */
    private static void write(AtomicFile atomic, InputStream content) throws IOException {
        FileOutputStream output = atomic.startWrite();
        try {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = content.read(buffer)) != -1; ) output.write(buffer, 0, read);
            atomic.finishWrite(output);
        } catch (IOException | RuntimeException error) {
            atomic.failWrite(output);
            throw error;
        }
    }

    /**
     * A catalogue saved in pages: the metadata first, then each page of channels in order. Only
     * finish() replaces the stored catalogue; close() before it leaves the previous one intact.
     * Pages are staged in a file of their own: the AtomicFile's scratch file is shared with every
     * other read, write and delete of the catalogue, which may run between two pages.
     */
    static final class Writer {
        final int total;
        int count;
        private final AtomicFile atomic;
        private final File staged;
        private java.io.Writer text;

        Writer(Context context, JSObject meta, int total) throws IOException, JSONException {
            this.total = total;
            JSONObject head = new JSONObject(meta == null ? "{}" : meta.toString());
            head.remove("channels");
            String fields = head.toString();
            atomic = new AtomicFile(file(context));
            staged = new File(atomic.getBaseFile().getPath() + ".pages");
            text = new OutputStreamWriter(new FileOutputStream(staged), StandardCharsets.UTF_8);
            try {
                text.write(fields.substring(0, fields.length() - 1) + (head.length() > 0 ? "," : "") + "\"channels\":[");
            } catch (IOException error) {
                close();
                throw error;
            }
        }

        void append(JSArray channels, int offset) throws IOException {
            if (text == null || channels == null || offset != count) throw new IOException("Catalogue page out of order");
            if (channels.length() == 0) return;
            // The page's own array text without its brackets continues the stored array.
            String items = channels.toString();
            text.write((count > 0 ? "," : "") + items.substring(1, items.length() - 1));
            count += channels.length();
        }

        void finish() throws IOException {
            text.write("]}");
            text.close();
            text = null;
            try (FileInputStream input = new FileInputStream(staged)) {
                write(atomic, input);
            } finally {
                staged.delete();
            }
        }

        void close() {
            if (text != null) try { text.close(); } catch (IOException ignored) {}
            text = null;
            staged.delete();
        }
    }

    /** Reads a stored catalogue back in pages of up to 500 channels. */
    static final class Reader {
        int offset;
        private JSONObject catalog;

        Reader(Context context) throws IOException, JSONException {
            catalog = new JSONObject(new String(new AtomicFile(file(context)).readFully(), StandardCharsets.UTF_8));
        }

        JSONObject next(int offset) throws JSONException {
            JSObject page = NativePlayerPlugin.catalogPage(catalog, offset);
            this.offset = offset + page.getJSONArray("channels").length();
            return page;
        }

        void close() {
            catalog = null;
        }
    }
}

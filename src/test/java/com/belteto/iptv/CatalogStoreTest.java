/*
 * Exercises the catalogue cache only through the plugin calls a page makes over PageBridge,
 * comparing serialized JSON text. A catalogue is META plus a channels array of numbered entries
 * whose names contain a non-ASCII letter, so UTF-8 text goes through the store. One test shows
 * that paged and whole saves read back alike. The other shows that a read between pages, an
 * out-of-order page and a clear each leave the expected catalogue, and that a truncated file reads
 * as none.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The catalogue cache (CatalogStore) through loadCatalog, saveCatalogPage, saveCatalog, clearCatalog. */
@RunWith(RobolectricTestRunner.class)
public class CatalogStoreTest {
  private static final String META = "{\"version\":3,\"profileId\":\"p1\",\"at\":1700000000000,\"account\":\"ana\"}";

  /**
   * Channels from the start index up to, but not including, the end index, so adjacent ranges join
   * into the same array catalogue() builds in one piece.
   */
  private static JSONArray channels(int from, int to) throws Exception {
    JSONArray channels = new JSONArray();
    for (int i = from; i < to; i++) channels.put(new JSONObject().put("name", "Canal ñ " + i).put("url", "http://tv.example/" + i));
    return channels;
  }

  private static JSONObject catalogue(int count) throws Exception {
    return new JSONObject(META).put("channels", channels(0, count));
  }

  /** Saves a page of channels [from, to) of a catalogue of total channels. */
  private static JSONObject page(PageBridge page, int from, int to, int total) throws Exception {
    // Every page repeats META and the total. offset is its first channel's index, which
    // CatalogStore.Writer requires to equal the number already saved.
    return page.call("saveCatalogPage", new JSONObject().put("meta", new JSONObject(META))
        .put("total", total).put("offset", from).put("channels", channels(from, to)));
  }

  /** Reads the catalogue back as the page does, following loadCatalog's offsets; {} when none. */
  private static String load(PageBridge page) throws Exception {
    JSONObject first = page.call("loadCatalog", new JSONObject().put("offset", 0)).getJSONObject("data");
    // A reply without total means no catalogue and is returned as is, which is how a missing or
    // unreadable file reads as {}.
    if (!first.has("total")) return first.toString();
    JSONArray all = first.getJSONArray("channels");
    assertTrue(all.length() <= 500);
    while (all.length() < first.getInt("total")) {
      JSONArray more = page.call("loadCatalog", new JSONObject().put("offset", all.length())).getJSONObject("data").getJSONArray("channels");
      // Each further page must bring channels, or the loop would never reach the total.
      assertTrue(more.length() > 0);
      for (int i = 0; i < more.length(); i++) all.put(more.get(i));
    }
    // total is part of the reply, not of the catalogue, so it is dropped before comparing.
    first.remove("total");
    return first.toString();
  }

  @Test public void pagedAndWholeSavesReadBackTheSame() throws Exception {
    try (PageBridge page = new PageBridge()) {
      // 1234 channels in pages of 200 end with a short page of 34, from 1200 to 1234.
      for (int from = 0; from < 1234; from += 200) assertTrue(page(page, from, Math.min(1234, from + 200), 1234).getBoolean("success"));
      assertEquals(catalogue(1234).toString(), load(page));

      // Cleared first so the whole save is read back on its own, not over the paged one.
      page.call("clearCatalog", new JSONObject());
      assertTrue(page.call("saveCatalog", new JSONObject().put("catalog", catalogue(1234))).getBoolean("success"));
      assertEquals(catalogue(1234).toString(), load(page));
    }
  }

  @Test public void failedPagesKeepTheEarlierCatalogueAndBadFilesReadAsNone() throws Exception {
    try (PageBridge page = new PageBridge()) {
      assertTrue(page.call("saveCatalog", new JSONObject().put("catalog", catalogue(3))).getBoolean("success"));
      // A read between the pages of a save neither sees nor spoils the catalogue being written.
      page(page, 0, 2, 4);
      assertEquals(catalogue(3).toString(), load(page));
      page(page, 2, 4, 4);
      assertEquals(catalogue(4).toString(), load(page));

      // A new save of 6 whose second page starts at 3 while only 2 are saved is refused, and the
      // catalogue of 4 still loads.
      page(page, 0, 2, 6);
      assertFalse(page(page, 3, 6, 6).getBoolean("success"));
      assertEquals(catalogue(4).toString(), load(page));

      assertTrue(page.call("clearCatalog", new JSONObject()).getBoolean("success"));
      assertEquals("{}", load(page));

      // A file cut off inside an object fails to parse and reads back as {} rather than failing
      // the call.
      try (FileOutputStream out = new FileOutputStream(CatalogStore.file(RuntimeEnvironment.getApplication()))) { out.write("{\"channels\":[{".getBytes()); }
      assertEquals("{}", load(page));
    }
  }
}

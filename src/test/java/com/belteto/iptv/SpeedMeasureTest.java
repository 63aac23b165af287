/*
 * Runs the page's speedMeasure and cancelSpeedTest calls through PageBridge against
 * StandInServers, with a fresh server and page for each test. One test checks that each phase
 * reports a positive figure with the server's name and a location taken from the CF-Ray header.
 * The other stalls a download on the server's hold latch, then checks that a second measurement is
 * refused and that the cancelled one fails.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belteto.iptv.host.StandInServers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: speedMeasure and cancelSpeedTest, as the page calls them, against the speed server's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SpeedMeasureTest {
  private StandInServers server;
  private PageBridge page;

  @Before public void start() throws Exception {
    server = new StandInServers();
    page = new PageBridge();
  }

  @After public void stop() {
    page.close();
    server.close();
  }

  private static JSONObject phase(String name) throws Exception {
    return new JSONObject().put("phase", name);
  }

  @Test public void eachPhaseAnswersAFigureWithTheServer() throws Exception {
    // The expected location is built from the code after the dash, so changing "MAD" changes the
    // expected location.
    server.ray = "8a1b2c3d4e5f-MAD";
    for (String name : new String[]{"ping", "download", "upload"}) {
      JSONObject data = page.call("speedMeasure", phase(name)).getJSONObject("data");
      assertTrue(name, data.getDouble("value") > 0);
      assertEquals("speed.cloudflare.com", data.getString("server"));
      assertEquals("Madrid, España (MAD)", data.getString("location"));
    }
  }

  @Test public void secondMeasurementIsRefusedAndACancelledOneRejected() throws Exception {
    server.hold = new CountDownLatch(1);
    String running = page.post("speedMeasure", phase("download"));
    assertTrue(server.held.await(10, TimeUnit.SECONDS));
    // While the download is stalled, a second measurement of any phase is refused straight away.
    JSONObject second = page.call("speedMeasure", phase("ping"));
    assertEquals("Ya hay una prueba en curso.", second.getJSONObject("error").getString("message"));
    assertTrue(page.call("cancelSpeedTest", new JSONObject()).getBoolean("success"));
    // The JDK's HttpURLConnection, unlike Android's, can't disconnect during a blocked read: once
    // the cancel has begun (its thread ended or waiting on that read), the line goes on.
    BetaActivationTest.until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(
        t -> t.getName().equals("nexo-speed-cancel") && t.getState() == Thread.State.RUNNABLE));
    // Letting the stalled download go on lets the cancelled measurement end, so its reply arrives
    // within the 5 s wait.
    server.hold.countDown();
    JSONObject cancelled = page.reply(running, 5_000);
    assertFalse(cancelled.getBoolean("success"));
    assertEquals("No se pudo completar la medición. Comprueba la conexión y vuelve a intentarlo.",
        cancelled.getJSONObject("error").getString("message"));
  }
}

/*
 * Drives BetaActivationActivity under Robolectric against StandInServers. It finds the gate's
 * controls by their position around the activation button, then polls the main looper until the
 * background licence calls settle. start() installs the device key store and opens a fresh server
 * for each test. stop() closes that server and zeroes the static BetaSession.validUntil, so no
 * access window carries into the next test. The tests cover a refusal that is shown and stored, a
 * blank code that sends nothing, and a stored id that is verified at create.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belteto.iptv.host.DeviceKeyStore;
import com.belteto.iptv.host.StandInServers;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Job 2: the invitation gate against the licence server's stand-in, which always refuses. */
@RunWith(RobolectricTestRunner.class)
public class BetaActivationTest {
  private StandInServers server;
  /**
   * Set by open() from the view tree of the activity it builds, so each test calls open() before
   * touching them.
   */
  private Button activate;
  private Button retry;
  private EditText code;
  private TextView status;

  @Before public void start() throws Exception {
    // The key store goes in first so it is in place before the gate builds a request carrying its
    // public key.
    DeviceKeyStore.install();
    server = new StandInServers();
  }

  @After public void stop() {
    server.close();
    BetaSession.validUntil = 0L;
  }

  /**
   * Finds the activation button by its label, then takes its siblings by index: the code field
   * just before it, the retry button after it and the status text two after. The retry label
   * assertion checks this layout assumption, and a reordered layout makes a cast or that assertion
   * fail.
   */
  private void open() {
    BetaActivationActivity gate = Robolectric.buildActivity(BetaActivationActivity.class).setup().get();
    ArrayList<View> found = new ArrayList<>();
    gate.getWindow().getDecorView().findViewsWithText(found, "Activar invitación", View.FIND_VIEWS_WITH_TEXT);
    activate = (Button) found.get(0);
    ViewGroup box = (ViewGroup) activate.getParent();
    int at = box.indexOfChild(activate);
    code = (EditText) box.getChildAt(at - 1);
    retry = (Button) box.getChildAt(at + 1);
    status = (TextView) box.getChildAt(at + 2);
    assertEquals("Comprobar mi acceso", retry.getText().toString());
  }

  /**
   * Checks done every 10 ms and runs pending main-looper tasks between checks so posted UI updates
   * land. It fails with "timed out" after 10 s of wall time. BetaRenewalTest uses it through a
   * static import.
   */
  static void until(BooleanSupplier done) throws InterruptedException {
    for (long deadline = System.currentTimeMillis() + 10_000; !done.getAsBoolean(); Thread.sleep(10)) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      ShadowLooper.idleMainLooper();
    }
  }

  /**
   * Reads the "denied" flag the gate stores after a refusal, and false when it was never written.
   */
  static boolean denied() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("beta-license", Context.MODE_PRIVATE)
        .getBoolean("denied", false);
  }

  /**
   * Both buttons go disabled while the request is in flight and return together once the refusal
   * arrives. The body shows the code trimmed, stripped of its space and hyphen and upper-cased, so
   * " ab-12 cd" is sent as AB12CD.
   */
  @Test public void typedInvitationShowsTheRefusalAndStoresIt() throws Exception {
    open();
    code.setText(" ab-12 cd");
    activate.performClick();
    assertFalse(activate.isEnabled() || retry.isEnabled());
    until(() -> activate.isEnabled() && retry.isEnabled());
    assertEquals(StandInServers.REFUSAL, status.getText().toString());
    assertTrue(denied());
    assertTrue(server.licenceCalls.get(0).startsWith("/api/beta/activate {\"code\":\"AB12CD\""));
    assertTrue(server.licenceCalls.get(0).contains("\"publicKey\":"));
    // The keyboard's Done sends again once the buttons are back.
    code.onEditorAction(EditorInfo.IME_ACTION_DONE);
    // A second recorded call shows the editor action reached the server, not only that the buttons
    // came back.
    until(() -> server.licenceCalls.size() == 2 && activate.isEnabled());
  }

  /**
   * A code of only spaces counts as blank: the prompt is shown, activate stays enabled and
   * licenceCalls stays empty.
   */
  @Test public void blankInvitationIsRefusedBeforeAnyRequest() throws Exception {
    open();
    code.setText("   ");
    activate.performClick();
    ShadowLooper.idleMainLooper();
    assertEquals("Introduce tu invitación.", status.getText().toString());
    assertTrue(activate.isEnabled());
    assertTrue(server.licenceCalls.isEmpty());
  }

  /**
   * An id saved before the activity exists makes the gate show the retry button and send a verify
   * call at create, with no click.
   */
  @Test public void storedIdIsVerifiedAtCreate() throws Exception {
    RuntimeEnvironment.getApplication().getSharedPreferences("beta-license", Context.MODE_PRIVATE)
        .edit().putString("id", "AB12CD").commit();
    open();
    assertEquals(View.VISIBLE, retry.getVisibility());
    until(() -> !server.licenceCalls.isEmpty() && retry.isEnabled());
    assertEquals(StandInServers.REFUSAL, status.getText().toString());
    assertTrue(server.licenceCalls.get(0).startsWith("/api/beta/verify {\"id\":\"AB12CD\""));
  }
}

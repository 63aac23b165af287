/*
 * Checks the profile vault round trip through PageBridge's loadProfiles and saveProfiles calls: an
 * empty vault on a fresh device, an exact read-back of what was saved, refusal of a vault without
 * items, and a file that cannot be opened being reported and left as it is. Each test installs
 * DeviceKeyStore before opening the bridge and closes the bridge afterwards. load() returns either
 * the data JSON text or the error message, so both outcomes compare as strings.
 */
package com.belteto.iptv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.belteto.iptv.host.DeviceKeyStore;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the encrypted profile vault through loadProfiles and saveProfiles, as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class ProfileVaultTest {
  /**
   * One profile, marked active; the read-back must match this text exactly, key order included.
   */
  private static final String VAULT = "{\"activeId\":\"p1\",\"items\":[{\"id\":\"p1\",\"name\":\"Ana\"}]}";
  private PageBridge page;

  @Before public void start() {
    // Installed before the bridge is created.
    DeviceKeyStore.install();
    page = new PageBridge();
  }

  @After public void stop() {
    page.close();
  }

  private JSONObject save(String vault) throws Exception {
    return page.call("saveProfiles", new JSONObject().put("vault", new JSONObject(vault)));
  }

  private String load() throws Exception {
    JSONObject reply = page.call("loadProfiles", new JSONObject());
    return reply.getBoolean("success") ? reply.getJSONObject("data").toString()
        : reply.getJSONObject("error").getString("message");
  }

  @Test public void freshDeviceThenSavedVaultReadsBack() throws Exception {
    assertEquals("{\"activeId\":\"\",\"items\":[]}", load());
    assertEquals(true, save(VAULT).getBoolean("success"));
    assertEquals(VAULT, load());
    File file = ProfileStore.file(RuntimeEnvironment.getApplication());
    // ISO-8859-1 maps each byte to one char, so any file decodes; the plain profile name must not
    // appear in it.
    assertFalse(new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").contains("Ana"));
  }

  @Test public void vaultWithoutItemsIsRefusedAndTheStoredOneKept() throws Exception {
    save(VAULT);
    assertEquals("No se pudieron guardar los usuarios. Comprueba el espacio del dispositivo.",
        save("{\"activeId\":\"p2\"}").getJSONObject("error").getString("message"));
    assertEquals(VAULT, load());
  }

  @Test public void undecryptableVaultIsNeverOverwritten() throws Exception {
    save(VAULT);
    File file = ProfileStore.file(RuntimeEnvironment.getApplication());
    byte[] tampered = Files.readAllBytes(file.toPath());
    // Flipping the low bit of the last byte is enough for the next load to fail.
    tampered[tampered.length - 1] ^= 1;
    Files.write(file.toPath(), tampered);
    assertEquals("No se pudieron abrir los usuarios guardados en este dispositivo.", load());
    // While the stored vault cannot be opened, even an empty vault is refused, and the file keeps
    // the tampered bytes.
    assertFalse(save("{\"activeId\":\"\",\"items\":[]}").getBoolean("success"));
    assertArrayEquals(tampered, Files.readAllBytes(file.toPath()));
  }
}

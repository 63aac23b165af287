/*
 * Builds the invitation screen in code: a code field, an activate button, a retry button and a
 * status line. It hands either the typed code or null (verify the stored id) to
 * BetaSession.request on a worker thread. Success shows the expiry, starts MainActivity and
 * finishes. Failure re-enables the buttons and shows the error. On a fresh create with a stored
 * id, verification starts without user input.
 */
package com.belteto.iptv;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONObject;

public class BetaActivationActivity extends AppCompatActivity {
  private EditText code;
  private Button activate;
  private Button retry;
  private TextView status;
  /**
   * Set while a request runs, and submit() returns early while it is set. Only the failure path
   * clears it; the success path finishes the activity instead.
   */
  private boolean busy;

  @Override public void onCreate(Bundle saved) {
    super.onCreate(saved);
    // Back removes the whole task, so no earlier screen in it is shown from the gate.
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() {
        finishAndRemoveTask();
      }
    });
    getWindow().getDecorView().setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(0xFF07191F);
    LinearLayout center = new LinearLayout(this);
    center.setGravity(Gravity.CENTER);
    center.setPadding(32, 24, 32, 24);
    LinearLayout box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(24, 20, 24, 20);
    // The card is 560dp wide but at most the screen width minus 64px, matching the 32px side
    // padding of the centering layout. For example, a 720px screen at density 2 gives min(656,
    // 1120) = 656.
    int max = getResources().getDisplayMetrics().widthPixels - 64;
    int cardWidth = Math.min(max, (int) (560 * getResources().getDisplayMetrics().density));
    center.addView(box, new LinearLayout.LayoutParams(cardWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
    scroll.addView(center);
    setContentView(scroll);
    text(box, "BLUE TV", 28, 0xFF00A8F3);
    text(box, "Acceso por invitación", 22, 0xFFFFFFFF);
    text(box, "Introduce el código que te ha enviado el responsable. Solo funcionará en este dispositivo durante un año desde la activación.", 16, 0xFFD0DFDF);
    code = new EditText(this);
    code.setSingleLine(true);
    code.setTextColor(0xFFFFFFFF);
    code.setHintTextColor(0xFFAABBBB);
    code.setHint("Código de invitación");
    code.setInputType(InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    code.setImeOptions(EditorInfo.IME_ACTION_DONE);
    // The field is capped at 32 characters. request() later upper-cases the text and strips
    // everything but A–Z and 0–9.
    code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
    code.setTextSize(20);
    code.setGravity(Gravity.CENTER_VERTICAL);
    code.setIncludeFontPadding(true);
    code.setPadding(dp(16), dp(14), dp(16), dp(14));
    code.setMinimumHeight(dp(64));
    code.setSelectAllOnFocus(false);
    code.setBackground(codeBackground(true));
    // A new drawable is built on each focus change so the border follows focus: a 2dp stroke when
    // focused, 1dp otherwise.
    code.setOnFocusChangeListener((v, hasFocus) -> code.setBackground(codeBackground(hasFocus)));
    LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    codeLp.topMargin = dp(8);
    codeLp.bottomMargin = dp(12);
    box.addView(code, codeLp);
    activate = new Button(this);
    activate.setText("Activar invitación");
    activate.setAllCaps(false);
    activate.setTextColor(0xFFFFFFFF);
    activate.setBackgroundTintList(ColorStateList.valueOf(0xFF00A8F3));
    activate.setOnClickListener(v -> submit(code.getText().toString()));
    box.addView(activate);
    retry = new Button(this);
    retry.setText("Comprobar mi acceso");
    retry.setAllCaps(false);
    retry.setTextColor(0xFFFFFFFF);
    retry.setBackgroundTintList(ColorStateList.valueOf(0xFF00A8F3));
    // Retry is shown only once an id has been stored by an earlier successful request. It submits
    // null, which makes request() verify that id.
    retry.setVisibility(BetaSession.id(this).isEmpty() ? View.GONE : View.VISIBLE);
    retry.setOnClickListener(v -> submit(null));
    box.addView(retry);
    // A message passed in the intent, as BetaSession.showGate does, replaces the default hint.
    status = text(box, getIntent().getStringExtra("message") == null
        ? "Necesitas conexión a internet. No compartas tu invitación."
        : getIntent().getStringExtra("message"), 16, 0xFFD0DFDF);
    // A polite live region lets accessibility services announce the status changes made by
    // submit().
    status.setAccessibilityLiveRegion(TextView.ACCESSIBILITY_LIVE_REGION_POLITE);
    text(box, "BLUE TV no incluye contenido IPTV. Tras activar, conecta tu propia lista o cuenta. Developed by Example Studio.", 14, 0xFF9CAEAD);
    // The keyboard's Done action submits the same way the activate button does.
    code.setOnEditorActionListener((v, actionId, event) -> {
      if (actionId == EditorInfo.IME_ACTION_DONE) {
        submit(code.getText().toString());
        return true;
      }
      return false;
    });
    // Verification starts only when an id is stored and saved is null. A recreated activity waits
    // for a button instead of sending again.
    if (!BetaSession.id(this).isEmpty() && saved == null) {
      submit(null);
    } else {
      code.requestFocus();
    }
  }

  /**
   * Rounds dp to pixels. For example, 16 at density 2.75 gives 44.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private GradientDrawable codeBackground(boolean focused) {
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xFF102D35);
    background.setCornerRadius(dp(8));
    background.setStroke(dp(focused ? 2 : 1), focused ? 0xFF00A8F3 : 0xFF69868C);
    return background;
  }

  /**
   * Returns the view so a caller can keep it, as onCreate does for status.
   */
  private TextView text(LinearLayout parent, String value, int size, int color) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(size);
    view.setTextColor(color);
    view.setPadding(0, 8, 0, 8);
    parent.addView(view);
    return view;
  }

  /**
   * A null invitation means "verify the stored id". A non-null but blank string is rejected here,
   * before any network or key-store work.
   */
  private void submit(String invitation) {
    if (busy) {
      return;
    }
    if (invitation != null && invitation.trim().isEmpty()) {
      status.setText("Introduce tu invitación.");
      return;
    }
    // busy and both buttons are switched before the thread starts. This keeps a double tap, or
    // Done plus a click, from starting two requests.
    busy = true;
    activate.setEnabled(false);
    retry.setEnabled(false);
    status.setText("Comprobando invitación…");
    ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE))
        .hideSoftInputFromWindow(code.getWindowToken(), 0);
    // request() does key-store and network I/O, so it runs off the main thread. Every view change
    // returns through runOnUiThread.
    new Thread(() -> {
      try {
        JSONObject response = BetaSession.request(this, invitation);
        runOnUiThread(() -> {
          // The activity may have finished or been destroyed while the request ran. Its views are
          // not touched then.
          if (isFinishing() || isDestroyed()) {
            return;
          }
          // request() has already refused an expiresAt at or before the request time, so the date
          // shown is later than that time.
          status.setText("Invitación activada. Válida hasta " + DateFormat
              .getDateInstance().format(new Date(response.optLong("expiresAt"))));
          startActivity(new Intent(this, MainActivity.class));
          finish();
        });
      } catch (Exception error) {
        runOnUiThread(() -> {
          if (isFinishing() || isDestroyed()) {
            return;
          }
          busy = false;
          activate.setEnabled(true);
          retry.setEnabled(true);
          // IOException messages, including Revoked ones, come from request() and are shown as
          // they are. Any other exception, such as a JSON or key-store failure, gets a generic
          // text.
          status.setText(error instanceof IOException
              ? error.getMessage()
              : "No se pudo activar. Comprueba internet y reintenta.");
        });
      }
    }, "nexo-beta-activate").start();
  }
}

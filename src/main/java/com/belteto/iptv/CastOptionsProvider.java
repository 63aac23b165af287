package com.belteto.iptv;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;

import java.util.List;

/**
 * Named in the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data; CastContext.getSharedInstance
 * creates it by reflection, so it stays public. Streams go to the default media receiver.
 */
public final class CastOptionsProvider implements OptionsProvider {
  @Override public CastOptions getCastOptions(Context context) {
    return new CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        .build();
  }

  @Override public List<SessionProvider> getAdditionalSessionProviders(Context context) {
    return null;
  }
}

package com.belteto.iptv;

import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Forwards everything to the HTTP source. For the stream's own URL read from its start (not the
 * segments or keys a manifest leads to) it sniffs the first bytes with StreamSignature.detect and
 * reports the kind once, or "empty-response" when the response has no body.
 */
final class InspectingDataSource implements DataSource {
  private final DataSource upstream;
  private final String url;
  private final Consumer<String> listener;
  private final byte[] head = new byte[1024];
  private int headLength;
  private boolean inspecting;

  InspectingDataSource(DataSource upstream, String url, Consumer<String> listener) {
    this.upstream = upstream;
    this.url = url;
    this.listener = listener;
  }

  @Override public void addTransferListener(TransferListener transferListener) {
    upstream.addTransferListener(transferListener);
  }

  @Override public long open(DataSpec dataSpec) throws IOException {
    inspecting = dataSpec.position == 0 && dataSpec.uri.toString().equals(url);
    headLength = 0;
    return upstream.open(dataSpec);
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    int read = upstream.read(buffer, offset, length);
    if (!inspecting) return read;
    if (read == C.RESULT_END_OF_INPUT) {
      report(headLength == 0 ? "empty-response" : StreamSignature.detect(head, headLength));
      return read;
    }
    int copied = Math.min(read, head.length - headLength);
    System.arraycopy(buffer, offset, head, headLength, copied);
    headLength += copied;
    // Text signatures show in the first bytes; binary ones need up to a transport packet and more.
    String kind = StreamSignature.detect(head, headLength);
    if (!kind.isEmpty() || headLength == head.length) report(kind);
    return read;
  }

  private void report(String kind) {
    inspecting = false;
    listener.accept(kind);
  }

  @Override public Uri getUri() {
    return upstream.getUri();
  }

  @Override public Map<String, List<String>> getResponseHeaders() {
    return upstream.getResponseHeaders();
  }

  @Override public void close() throws IOException {
    inspecting = false;
    upstream.close();
  }
}

/*
 * Streams a POST response line by line to the web layer as repeated results on one kept-alive
 * plugin call. stream checks its input and hands the blocking work to a thread pool. runStream
 * sends a "headers" event, then one "data" event per line, and ends with "done" or "error". The
 * active map doubles as the cancel signal: cancel removes the id and cancels the OkHttp call, and
 * the read loop stops once the id is gone. handleOnDestroy cancels remaining calls and stops both
 * thread pools.
 */
package cn.alsania.aiki;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 原生 HTTPS/SSE 流式客户端。
 */
@CapacitorPlugin(name = "NativeSse")
public class NativeSsePlugin extends Plugin {
  /**
   * Each stream holds a thread for its whole duration. A cached pool lets any number of streams
   * run side by side.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private final Map<String, Call> active = new ConcurrentHashMap<>();
  /**
   * Same pinned resolver as the relay plugin, but with 120-second timeouts. A stream that stays
   * silent that long ends in an error event.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .dns(hostname -> NativeRelayPlugin.RELAY_HOST.equalsIgnoreCase(hostname) ? Collections.singletonList(InetAddress.getByName(NativeRelayPlugin.RELAY_IP)) : Dns.SYSTEM.lookup(hostname))
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(120, TimeUnit.SECONDS)
    .writeTimeout(120, TimeUnit.SECONDS)
    .build();

  /**
   * RETURN_CALLBACK allows this one call to be resolved many times.
   */
  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void stream(PluginCall call) {
    String requestId = call.getString("requestId", "");
    String url = call.getString("url", "");
    String body = call.getString("body", "");
    JSObject rawHeaders = call.getObject("headers", new JSObject());
    if (requestId.isEmpty() || url.isEmpty()) {
      call.reject("requestId 和 url 不能为空");
      return;
    }
    call.setKeepAlive(true);
    // stream returns at once; the blocking execute runs on a pool thread.
    executor.execute(() -> runStream(call, requestId, url, rawHeaders, body));
  }

  private void runStream(PluginCall call, String requestId, String url, JSObject rawHeaders, String body) {
    Call okhttpCall = null;
    try {
      Request.Builder builder = new Request.Builder()
        .url(url)
        .header("Accept", "text/event-stream")
        .header("Cache-Control", "no-cache");
      for (Iterator<String> keys = rawHeaders.keys(); keys.hasNext(); ) {
        String key = keys.next();
        String value = rawHeaders.optString(key, "");
        if (!value.isEmpty()) builder.header(key, value);
      }
      // The request is always a POST, even when the body is empty.
      RequestBody requestBody = RequestBody.create(body, MediaType.parse(rawHeaders.optString("Content-Type", rawHeaders.optString("content-type", "application/json"))));
      okhttpCall = client.newCall(builder.post(requestBody).build());
      // Registered before execute so a cancel during connecting can find and abort the call.
      active.put(requestId, okhttpCall);
      try (Response response = okhttpCall.execute()) {
        int status = response.code();
        String contentType = response.header("Content-Type", "");
        JSObject started = new JSObject();
        started.put("type", "headers");
        started.put("status", status);
        started.put("contentType", contentType);
        // The headers event goes out before the body is read, even for error statuses, so the web
        // layer learns the status first.
        call.resolve(started);

        if (response.body() == null) throw new IllegalStateException("HTTP " + status + " 没有响应内容");
        // Non-2xx bodies are forwarded only up to 1200 characters in total.
        int errorPreviewLength = 0;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body().byteStream(), StandardCharsets.UTF_8))) {
          for (String line; (line = reader.readLine()) != null; ) {
            // A cancel removed the id. The loop returns without a done event, but the finally
            // block still runs.
            if (!active.containsKey(requestId)) return;
            JSObject data = new JSObject();
            data.put("type", "data");
            if (status < 200 || status >= 300) {
              // With 1150 characters already sent and a 100-character line, 1250 exceeds 1200.
              // Only substring(0, 50) is sent, bringing the total to 1200 and ending the loop.
              // Math.max keeps the bound from going negative.
              String preview = line.length() + errorPreviewLength > 1200 ? line.substring(0, Math.max(0, 1200 - errorPreviewLength)) : line;
              errorPreviewLength += preview.length();
              data.put("data", preview + "\n");
            } else {
              // readLine strips the line break, so it is put back for the SSE parser on the web
              // side.
              data.put("data", line + "\n");
            }
            call.resolve(data);
            // A 2xx stream stops after forwarding the "data: [DONE]" terminator. An error body
            // stops once the 1200-character cap is hit. Otherwise the loop runs until the body
            // ends.
            if (status >= 200 && status < 300 ? "data: [DONE]".equals(line.trim()) : errorPreviewLength >= 1200) break;
          }
        }
        JSObject done = new JSObject();
        done.put("type", "done");
        done.put("status", status);
        // Keep-alive is turned off before the final resolve so this result closes the stream.
        call.setKeepAlive(false);
        call.resolve(done);
      }
    } catch (Exception error) {
      // Errors are suppressed for cancelled requests, since their id is gone. A failure before the
      // call exists (such as a bad url) cannot be a cancel and is answered too.
      if (okhttpCall == null || active.containsKey(requestId)) {
        JSObject failed = new JSObject();
        failed.put("type", "error");
        failed.put("message", error.getMessage() == null ? error.toString() : error.getMessage());
        call.setKeepAlive(false);
        call.resolve(failed);
      }
    } finally {
      // Runs on every exit, including the early return, so the id never lingers in the map.
      active.remove(requestId);
      // isExecuted turns true as soon as execute is called, so this only cancels a call that was
      // built but never started.
      if (okhttpCall != null && !okhttpCall.isExecuted()) okhttpCall.cancel();
      // Frees the kept-alive call that the bridge was holding for this stream.
      bridge.releaseCall(call);
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String requestId = call.getString("requestId", "");
    // An unknown id does nothing, and the call is still resolved.
    Call okhttpCall = active.remove(requestId);
    if (okhttpCall != null) okhttpCall.cancel();
    call.resolve();
  }

  @Override protected void handleOnDestroy() {
    active.values().forEach(Call::cancel);
    active.clear();
    // shutdownNow interrupts the pool threads running open streams.
    executor.shutdownNow();
    client.dispatcher().executorService().shutdownNow();
    client.connectionPool().evictAll();
  }
}

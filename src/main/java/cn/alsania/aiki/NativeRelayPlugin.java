/*
 * Runs HTTP requests for the web layer through one OkHttp client whose resolver pins the relay
 * host to a fixed address. request builds a call, stores it in a map under its request id and
 * enqueues it. Both callbacks remove that entry before answering with status, body and headers, or
 * with an error message. cancel looks the id up in the same map. handleOnDestroy cancels what is
 * left and shuts the client down.
 */
package cn.alsania.aiki;

import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

@CapacitorPlugin(name = "NativeRelay")
public class NativeRelayPlugin extends Plugin {
  /**
   * Package-visible so the streaming plugin's resolver pins the same host to the same address.
   */
  static final String RELAY_HOST = "relay.example";
  // The system property aiki.relayIp points the relay host at another address, such as this machine in tests.
  static final String RELAY_IP = System.getProperty("aiki.relayIp", "203.0.113.10");
  /**
   * Calls in flight, keyed by request id. The map is concurrent because OkHttp callbacks remove
   * entries from dispatcher threads while cancel runs on the plugin thread.
   */
  private final Map<String, Call> active = new ConcurrentHashMap<>();
  // Resolves the relay host to a fixed address; every other host goes through the system resolver.
  private final Dns pinnedDns = hostname -> {
    // getByName on a literal address returns it without a DNS query.
    if (RELAY_HOST.equalsIgnoreCase(hostname)) return Collections.singletonList(InetAddress.getByName(RELAY_IP));
    return Dns.SYSTEM.lookup(hostname);
  };
  /**
   * A response that stalls longer than 190 seconds between reads or writes ends in onFailure.
   */
  private final OkHttpClient client = new OkHttpClient.Builder()
    .dns(pinnedDns)
    .connectTimeout(30, TimeUnit.SECONDS)
    .readTimeout(190, TimeUnit.SECONDS)
    .writeTimeout(190, TimeUnit.SECONDS)
    .build();

  @PluginMethod
  public void request(PluginCall call) {
    String requestId = call.getString("requestId", "relay-" + System.nanoTime());
    String rawUrl = call.getString("url", "");
    // Upper-casing lets "post" from the caller match the GET/HEAD checks below.
    String method = call.getString("method", "GET").toUpperCase(Locale.ROOT);
    String body = call.getString("data", "");
    String responseType = call.getString("responseType", "text");
    JSObject rawHeaders = call.getObject("headers", new JSObject());
    if (rawUrl.isEmpty()) { call.reject("url 不能为空"); return; }
    try {
      Request.Builder builder = new Request.Builder().url(rawUrl);
      for (Iterator<String> keys = rawHeaders.keys(); keys.hasNext(); ) {
        String key = keys.next();
        String value = rawHeaders.optString(key, "");
        // Empty values are skipped. header() replaces any earlier value under the same name.
        if (!value.isEmpty()) builder.header(key, value);
      }
      // GET and HEAD get a null body. Any other method sends the data string, typed from
      // Content-Type in either spelling, defaulting to application/json.
      RequestBody requestBody = !method.equals("GET") && !method.equals("HEAD") ? RequestBody.create(body, MediaType.parse(rawHeaders.optString("Content-Type", rawHeaders.optString("content-type", "application/json")))) : null;
      builder.method(method, requestBody);
      Call okhttpCall = client.newCall(builder.build());
      // Registered before enqueue so a cancel arriving right away can still find the call.
      active.put(requestId, okhttpCall);
      okhttpCall.enqueue(new Callback() {
        @Override public void onFailure(Call currentCall, IOException error) {
          active.remove(requestId);
          call.reject(error.getMessage() == null ? error.toString() : error.getMessage());
        }
        @Override public void onResponse(Call currentCall, Response response) {
          active.remove(requestId);
          // The try-with-resources closes the response and its body on every path.
          try (response) {
            JSObject result = new JSObject();
            result.put("status", response.code());
            if (response.body() == null) result.put("data", "");
            else if ("arraybuffer".equalsIgnoreCase(responseType) || "base64".equalsIgnoreCase(responseType)) result.put("data", Base64.encodeToString(response.body().bytes(), Base64.NO_WRAP));
            else result.put("data", response.body().string());
            JSObject headers = new JSObject();
            Headers responseHeaders = response.headers();
            // Headers.get returns the last value for a name, so repeated headers collapse into one
            // entry.
            for (String name : responseHeaders.names()) headers.put(name, responseHeaders.get(name));
            result.put("headers", headers);
            call.resolve(result);
          } catch (Exception error) {
            call.reject(error.getMessage() == null ? error.toString() : error.getMessage());
          }
        }
      });
    } catch (Exception error) {
      // Failures while building the request, such as a malformed URL or an invalid header name,
      // reject at once without enqueuing.
      call.reject(error.getMessage() == null ? error.toString() : error.getMessage());
    }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String requestId = call.getString("requestId", "");
    // An unknown or finished id does nothing, and the call still resolves. A cancelled call
    // reaches onFailure, which rejects the original request.
    Call okhttpCall = active.remove(requestId);
    if (okhttpCall != null) okhttpCall.cancel();
    call.resolve();
  }

  @Override protected void handleOnDestroy() {
    active.values().forEach(Call::cancel);
    active.clear();
    // After this the client cannot run further calls; idle pooled connections are closed.
    client.dispatcher().executorService().shutdownNow();
    client.connectionPool().evictAll();
  }
}

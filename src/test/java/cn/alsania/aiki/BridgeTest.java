/*
 * Gives each test a MockWebServer on loopback and a MainActivity set up under Robolectric, then
 * drives plugins by posting JSON messages into the WebView's "androidBridge" JavaScript interface,
 * as the web side does. Answers come back as scripts that the bridge evaluates in the WebView.
 * answers() runs the main looper one task at a time, pulls the JSON argument out of each newly
 * evaluated script, and files it by callbackId in a map shared by all waits. The WebView package
 * is set before the activity is built, because setup creates the bridge's WebView.
 */
package cn.alsania.aiki;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockWebServer;

/** Launches MainActivity under Robolectric and calls its plugins as the web side does, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  protected final MockWebServer server = new MockWebServer();
  protected ActivityController<MainActivity> controller;
  private WebView webView;
  /**
   * Answers filed by callbackId and kept across calls to answers(), so answers to other calls that
   * arrive while waiting for one are not lost.
   */
  private final Map<String, List<JSONObject>> received = new HashMap<>();
  /**
   * The last script parsed. It is compared by identity, so a task that evaluated no new script
   * does not file the previous answer a second time.
   */
  private String seen;
  private int calls;

  @Before public void launch() throws Exception {
    server.start(InetAddress.getByName("127.0.0.1"), 0);
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "140.0.0.0";
    // Must run before buildActivity, since setup creates the WebView that reads the current
    // WebView package.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    webView = controller.get().getBridge().getWebView();
  }

  @After public void stopServer() throws Exception {
    server.shutdown();
  }

  /** A url on the test server by the relay host, which the aiki.relayIp setting points at 127.0.0.1. */
  protected String relayUrl(String path) {
    return "http://relay.example:" + server.getPort() + path;
  }

  /** Posts a call as the web side does and returns its callbackId. */
  protected String call(String pluginId, String methodName, JSONObject options) throws Exception {
    // The pre-increment makes the ids cb1, cb2, and so on, unique within one test.
    String callbackId = "cb" + ++calls;
    JSONObject message = new JSONObject().put("callbackId", callbackId).put("pluginId", pluginId).put("methodName", methodName).put("options", options);
    ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
    return callbackId;
  }

  /**
   * Runs the main looper a task at a time, keeping every answer, until the call's last answer came or millis
   * passed; returns the call's answers so far.
   */
  protected List<JSONObject> answers(String callbackId, long millis) throws Exception {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (long end = System.currentTimeMillis() + millis; ; ) {
      List<JSONObject> answers = received.getOrDefault(callbackId, new ArrayList<>());
      // A call counts as finished once its latest answer has save false. Answers with save true
      // are intermediate, so the wait goes on after them.
      boolean last = !answers.isEmpty() && !answers.get(answers.size() - 1).getBoolean("save");
      if (last || System.currentTimeMillis() > end) return answers;
      // HTTP work runs on other threads and posts back later, so an idle looper means sleep and
      // poll again rather than return.
      if (looper.isIdle()) { Thread.sleep(5); continue; }
      looper.runOneTask();
      String script = shadowOf(webView).getLastEvaluatedJavascript();
      if (script == null || script == seen) continue;
      seen = script;
      // The payload is the text between the first '(' and the last ')' of the script, so
      // "f({...})" yields "{...}".
      JSONObject answer = new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
      received.computeIfAbsent(answer.getString("callbackId"), id -> new ArrayList<>()).add(answer);
    }
  }

  /** The last answer to a call. */
  protected JSONObject answer(String callbackId) throws Exception {
    // Waits up to ten seconds for the call's final answer.
    List<JSONObject> answers = answers(callbackId, 10000);
    return answers.get(answers.size() - 1);
  }

  protected String error(String callbackId) throws Exception {
    return answer(callbackId).getJSONObject("error").getString("message");
  }
}

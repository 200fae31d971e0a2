/*
 * Checks NativeRelay's request against the test server: method, path, headers and body sent, and
 * status, body and headers answered. Also checks the base64 response type, rejection of bad urls
 * and refused connections, and cancel by requestId.
 */
package cn.alsania.aiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

public class NativeRelayPluginTest extends BridgeTest {
  @Test public void requestSendsWhatItIsGivenToTheRelayHostAndResolvesTheAnswer() throws Exception {
    server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("pong"));
    // relayUrl reaches the test server through the relay host setting. X-Empty is given with an
    // empty value to show that such headers are dropped.
    JSONObject options = new JSONObject().put("url", relayUrl("/echo")).put("method", "put").put("data", "ping")
      .put("headers", new JSONObject().put("Content-Type", "text/plain").put("X-Token", "t").put("X-Empty", ""));
    JSONObject result = answer(call("NativeRelay", "request", options)).getJSONObject("data");
    RecordedRequest sent = server.takeRequest();
    assertEquals("PUT /echo", sent.getMethod() + " " + sent.getPath());
    assertEquals("t", sent.getHeader("X-Token"));
    assertEquals(null, sent.getHeader("X-Empty"));
    // Checked with startsWith, since a charset may be appended to the content type.
    assertTrue(sent.getHeader("Content-Type").startsWith("text/plain"));
    assertEquals("ping", sent.getBody().readUtf8());
    assertEquals(201, result.getInt("status"));
    assertEquals("pong", result.getString("data"));
    assertEquals("yes", result.getJSONObject("headers").getString("X-Reply"));
  }

  @Test public void base64ResponseTypeAnswersTheBytesOfAGetWithoutBody() throws Exception {
    server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0, 1, 2, (byte) 255})));
    // A data value is given but no method, so the default GET is used and no body is sent.
    JSONObject options = new JSONObject().put("url", server.url("/bytes").toString()).put("data", "ignored").put("responseType", "base64");
    assertEquals("AAEC/w==", answer(call("NativeRelay", "request", options)).getJSONObject("data").getString("data"));
    RecordedRequest sent = server.takeRequest();
    assertEquals("GET", sent.getMethod());
    assertEquals(0, sent.getBodySize());
  }

  @Test public void badUrlAndFailedConnectionAreRejected() throws Exception {
    String badUrl = call("NativeRelay", "request", new JSONObject().put("url", "not a url"));
    assertFalse(answer(badUrl).getBoolean("success"));
    // Port 1 on loopback is expected to refuse the connection.
    String refused = call("NativeRelay", "request", new JSONObject().put("url", "http://127.0.0.1:1/"));
    assertFalse(answer(refused).getBoolean("success"));
  }

  @Test public void cancelRejectsTheRequestInFlightAndResolvesForAnyId() throws Exception {
    // NO_RESPONSE leaves the request open, so the cancel below finds it still in flight.
    server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE));
    String request = call("NativeRelay", "request", new JSONObject().put("url", server.url("/slow").toString()).put("requestId", "r1"));
    // Blocks until the server has the request, so the cancel comes after it was sent.
    server.takeRequest();
    assertTrue(answer(call("NativeRelay", "cancel", new JSONObject().put("requestId", "r1"))).getBoolean("success"));
    assertFalse(answer(request).getBoolean("success"));
    // A cancel for an id with no request in flight still resolves with success.
    assertTrue(answer(call("NativeRelay", "cancel", new JSONObject().put("requestId", "unknown"))).getBoolean("success"));
  }
}

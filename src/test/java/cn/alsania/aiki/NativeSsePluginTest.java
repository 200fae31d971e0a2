/*
 * Checks NativeSse's stream. It must POST the body with Accept text/event-stream and the given
 * headers. It must then answer with a headers event, one data event per line, and a done event
 * carrying the status, or an error event instead. events() flattens each answer's data object into
 * its values joined by spaces, in the order keys() returns them.
 */
package cn.alsania.aiki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class NativeSsePluginTest extends BridgeTest {
  /** Each event of a stream as its values joined by spaces, such as "done 200". */
  private List<String> events(String callbackId, long millis) throws Exception {
    List<String> events = new ArrayList<>();
    for (JSONObject answer : answers(callbackId, millis)) {
      JSONObject event = answer.getJSONObject("data");
      List<String> values = new ArrayList<>();
      for (Iterator<String> keys = event.keys(); keys.hasNext(); ) values.add(event.getString(keys.next()));
      events.add(String.join(" ", values));
    }
    return events;
  }

  private String stream(String requestId, String url) throws Exception {
    return call("NativeSse", "stream", new JSONObject().put("requestId", requestId).put("url", url).put("body", "{\"q\":1}")
      .put("headers", new JSONObject().put("Authorization", "Bearer k")));
  }

  @Test public void streamPostsAndAnswersHeadersEachLineUntilDoneMarkerThenDone() throws Exception {
    server.enqueue(new MockResponse().setHeader("Content-Type", "text/event-stream").setBody("data: a\n\ndata: [DONE]\ndata: after\n"));
    List<String> events = events(stream("s1", relayUrl("/chat")), 10000);
    // Each line is passed on with its newline, and the blank line arrives as "\n". The line after
    // "data: [DONE]" is never sent, and done carries 200.
    assertEquals(List.of("headers 200 text/event-stream", "data data: a\n", "data \n", "data data: [DONE]\n", "done 200"), events);
    RecordedRequest sent = server.takeRequest();
    assertEquals("POST /chat", sent.getMethod() + " " + sent.getPath());
    assertEquals("text/event-stream", sent.getHeader("Accept"));
    assertEquals("Bearer k", sent.getHeader("Authorization"));
    assertEquals("{\"q\":1}", sent.getBody().readUtf8());
  }

  @Test public void errorBodyIsPassedOnUpTo1200Characters() throws Exception {
    String first = "x".repeat(1000), second = "y".repeat(500);
    server.enqueue(new MockResponse().setResponseCode(500).setBody(first + "\n" + second + "\nmore\n"));
    List<String> events = events(stream("s2", server.url("/").toString()), 10000);
    // 1000 x's use up 1000 of the 1200 characters, which leaves room for only 200 y's, so "more"
    // is dropped. No content type was set, so the headers event ends in a space.
    assertEquals(List.of("headers 500 ", "data " + first + "\n", "data " + second.substring(0, 200) + "\n", "done 500"), events);
  }

  @Test public void refusedConnectionAndBadUrlAnswerAnError() throws Exception {
    // The text after "error" is the HTTP client's own exception message.
    assertTrue(events(stream("s3", "http://127.0.0.1:1/"), 10000).get(0).startsWith("error Failed to connect"));
    assertTrue(events(stream("s4", "not a url"), 10000).get(0).startsWith("error Expected URL scheme"));
  }

  @Test public void cancelStopsTheStreamWithoutAnError() throws Exception {
    // throttleBody sends 8 bytes every 3 seconds, so within 1.5 seconds only "data: 1\n", exactly
    // 8 bytes, has arrived.
    server.enqueue(new MockResponse().setBody("data: 1\ndata: 2\ndata: 3\n").throttleBody(8, 3, TimeUnit.SECONDS));
    String stream = stream("s5", server.url("/").toString());
    assertEquals(List.of("headers 200 ", "data data: 1\n"), events(stream, 1500));
    assertEquals(true, answer(call("NativeSse", "cancel", new JSONObject().put("requestId", "s5"))).getBoolean("success"));
    // Another 4 seconds, long enough for the next chunk, still adds no data, error or done event.
    assertEquals(List.of("headers 200 ", "data data: 1\n"), events(stream, 4000));
  }
}

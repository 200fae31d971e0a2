/*
 * Checks that the activity serves each plugin under the name the web side calls it by, and that
 * destroying the activity ends requests and streams in flight. The second test listens with a bare
 * ServerSocket that accepts connections but never answers, so a closed connection can only come
 * from the app side.
 */
package cn.alsania.aiki;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

public class MainActivityTest extends BridgeTest {
  @Test public void startServesEachPluginByItsName() throws Exception {
    // Each plugin answers with its own check of the options, so the bridge reached it.
    assertEquals("url 不能为空", error(call("NativeRelay", "request", new JSONObject())));
    assertEquals("requestId 和 url 不能为空", error(call("NativeSse", "stream", new JSONObject())));
    assertEquals("图片数据无效", error(call("ImageSaver", "save", new JSONObject().put("dataUrl", "data:text/plain;base64,QQ=="))));
  }

  @Test public void destroyClosesTheConnectionsOfRequestsAndStreamsInFlight() throws Exception {
    // A backlog of 2 is enough to hold the relay connection and the stream connection.
    try (ServerSocket listener = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"))) {
      String url = "http://127.0.0.1:" + listener.getLocalPort() + "/";
      call("NativeRelay", "request", new JSONObject().put("url", url).put("requestId", "r"));
      Socket request = listener.accept();
      call("NativeSse", "stream", new JSONObject().put("url", url).put("requestId", "s"));
      Socket stream = listener.accept();
      controller.pause().stop().destroy();
      // Neither gets an answer, so each connection ends only when the app cancels its call.
      for (Socket socket : List.of(request, stream)) {
        // read returns -1 once the app closes its side. If that takes longer than 5 seconds, the
        // read throws and the test fails.
        socket.setSoTimeout(5000);
        while (socket.getInputStream().read() != -1) continue;
      }
    }
  }
}

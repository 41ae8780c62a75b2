/*
 * Starts a connector against a local server that answers "ok", and checks that its task class is
 * loaded from the 002_restconnector build and streams that body to the topic. It also checks that
 * an interrupted thread makes poll throw.
 */
package com.garbeno.chatbox.restconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.Test;

public class RestStreamSourceTaskTest {

  @Test
  public void connectorRunsThisPartsTaskAndStreamsTheEndpoint() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      // Length 2 is the byte count of "ok".
      exchange.sendResponseHeaders(200, 2);
      exchange.getResponseBody().write("ok".getBytes());
      exchange.close();
    });
    server.start();
    try {
      Map<String, String> props = new HashMap<>();
      props.put("topic", "rest");
      props.put("endpoint", "com.garbeno.chatbox.rest.template.SourceRest");
      props.put("source.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      RestStreamSourceConnector connector = new RestStreamSourceConnector();
      connector.start(props);
      RestStreamSourceTask task =
          (RestStreamSourceTask) connector.taskClass().getDeclaredConstructor().newInstance();
      // The class's code source path must name 002_restconnector, so the task comes from this
      // module and not from another module on the classpath.
      assertTrue(task.getClass().getProtectionDomain().getCodeSource().getLocation()
          .getPath().contains("002_restconnector"));
      task.start(connector.taskConfigs(1).get(0));

      SourceRecord record = task.poll().get(0);
      assertEquals("rest", record.topic());
      assertEquals("ok", record.value());
      // Setting the interrupt flag makes the next poll throw InterruptedException.
      Thread.currentThread().interrupt();
      assertThrows(InterruptedException.class, task::poll);
    } finally {
      // The server is stopped in finally, so it is shut down even when an assertion fails.
      server.stop(0);
    }
  }
}

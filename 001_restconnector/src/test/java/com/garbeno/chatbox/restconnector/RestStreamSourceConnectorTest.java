/*
 * Tests a connector and its task against a local HTTP server, checking the records they produce,
 * the wait between polls, the settings they reject and how an error status is handled. Each test
 * first calls serve, which starts the server and returns the property map that points the endpoint
 * at it. stopServer stops that server after every test.
 */
package com.garbeno.chatbox.restconnector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class RestStreamSourceConnectorTest {
	private HttpServer server;

	private Map<String, String> serve(int status, String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The header length is the body's char count, which equals its byte count only for
			// ASCII bodies like these; with an empty body, 0 makes the JDK server send a chunked
			// response.
			exchange.sendResponseHeaders(status, body.length());
			exchange.getResponseBody().write(body.getBytes());
			exchange.close();
		});
		server.start();
		Map<String, String> props = new HashMap<>();
		props.put("topic", "rest");
		props.put("endpoint", "com.garbeno.chatbox.rest.template.SourceRest");
		props.put("elapsedtime", "300");
		// The request goes to /data, which the "/" context still handles because contexts match by
		// path prefix.
		props.put("source.config.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/data");
		return props;
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	@Test
	public void streamsTheEndpointBodyToTheTopicEveryElapsedTime() throws Exception {
		Map<String, String> props = serve(200, "{\"n\":1}");
		RestStreamSourceConnector connector = new RestStreamSourceConnector();
		connector.start(props);
		// Three tasks are requested, but exactly one config is expected back.
		List<Map<String, String>> configs = connector.taskConfigs(3);
		assertEquals(1, configs.size());
		RestStreamSourceTask task = (RestStreamSourceTask) connector.taskClass().getDeclaredConstructor().newInstance();
		task.start(configs.get(0));

		SourceRecord record = task.poll().get(0);
		assertEquals("rest", record.topic());
		assertEquals("{\"n\":1}", record.value());
		// The partition is expected to hold the configured URL under "url", the same key
		// SourceRest.getOffsetKey uses.
		assertEquals(props.get("source.config.url"), record.sourcePartition().get("url"));
		long start = System.currentTimeMillis();
		assertEquals(1, task.poll().size());
		// elapsedtime is 300 ms, so a second poll should block about that long; 250 leaves 50 ms
		// of slack for timing jitter.
		assertTrue(System.currentTimeMillis() - start >= 250);
		// With the interrupt flag set beforehand, the next poll is expected to throw
		// InterruptedException.
		Thread.currentThread().interrupt();
		assertThrows(InterruptedException.class, task::poll);
	}

	@Test
	public void connectorRejectsMissingTopicSeveralTopicsAndMissingEndpoint() throws Exception {
		Map<String, String> props = serve(200, "");
		// Each pair overrides one setting in a copy: no topic, two comma-separated topics, or an
		// empty endpoint.
		for (String[] setting : new String[][] { { "topic", null }, { "topic", "a,b" }, { "endpoint", "" } }) {
			Map<String, String> bad = new HashMap<>(props);
			bad.put(setting[0], setting[1]);
			assertThrows(ConnectException.class, () -> new RestStreamSourceConnector().start(bad));
		}
	}

	@Test
	public void taskRejectsAnEndpointClassThatDoesNotExist() throws Exception {
		Map<String, String> props = serve(200, "");
		props.put("endpoint", "com.garbeno.chatbox.rest.template.Missing");
		assertThrows(ConnectException.class, () -> new RestStreamSourceTask().start(props));
	}

	@Test
	public void errorStatusGivesNoRecordAndNoThrow() throws Exception {
		RestStreamSourceTask task = new RestStreamSourceTask();
		// SourceRest throws IOException on the 404, and poll is expected to return an empty list
		// instead of passing it on.
		task.start(serve(404, "not found"));
		assertEquals(0, task.poll().size());
	}
}

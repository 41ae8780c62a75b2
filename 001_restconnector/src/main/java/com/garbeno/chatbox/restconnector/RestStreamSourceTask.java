/*
 * Polls a REST endpoint at a fixed interval and emits each response body as a string record for
 * Kafka Connect. start reads the topic, the endpoint class name and the interval, builds the
 * endpoint client by reflection and keeps the settings prefixed "source.config". Each poll waits
 * out what remains of the interval, passes those settings to the client, sends the request and
 * wraps the response with the client's offset key and value. The shared timestamp ts links
 * consecutive polls, so start must run before poll.
 */
package com.garbeno.chatbox.restconnector;

import com.garbeno.chatbox.rest.template.SourceRest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.data.Schema;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceRecord;
import org.apache.kafka.connect.source.SourceTask;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RestStreamSourceTask extends SourceTask {
	private static final Logger log = LoggerFactory.getLogger(RestStreamSourceTask.class);
	public static final String TOPIC_NAME = "topic";
	public static final String ENDPOINT_CLASS = "endpoint";
	public static final String ELAPSED_TIME = "elapsedtime";
	
	private static final Schema VALUE_SCHEMA = Schema.STRING_SCHEMA;
	
	private String topic;
	private SourceRest endpointClient;
	private Map<String, String> endpointConfig;
	private int elapsedTime;
	private Long ts;
	
	
	public RestStreamSourceTask() {}

	@Override
	public void start(Map<String, String> props) {
		topic = props.get(TOPIC_NAME);
		String endpoint = props.get(ENDPOINT_CLASS);
		// Interval in milliseconds between polls; 10000 when the property is absent.
		elapsedTime = Integer.parseInt(props.getOrDefault(ELAPSED_TIME, "10000"));

		if (topic == null)
			throw new ConnectException("RestStreamSourceTask config missing topic setting");
		if (endpoint == null)
			throw new ConnectException("RestStreamSourceTask config missing endpoint setting");
	
		endpointClient = getSourceRest(endpoint);
		getSourceConfig(props);
	}

	@Override
	public List<SourceRecord> poll() throws InterruptedException {
        String METHOD_NAME = "poll()";

        // On the first poll ts is still null, so there is no wait.
        waitElapsedTime();
        List<SourceRecord> records = new ArrayList<>();
        try {
        	endpointClient.config(endpointConfig);	
			String response = endpointClient.send();
			records.add(new SourceRecord(endpointClient.getOffsetKey(), 
					endpointClient.getOffsetValue(), topic, VALUE_SCHEMA, response));
		} catch (Exception e) {
			// A failed request is only logged; poll returns an empty list and the task keeps
			// polling.
			log.error(METHOD_NAME, e);
		} finally {
			// Set in finally so the interval counts from the end of every attempt, whether it
			// succeeded or failed.
			this.ts = System.currentTimeMillis();
		}
        
        return records;
    
	}
	
	// Sleeps until the configured interval since the last poll has passed.
	private void waitElapsedTime() throws InterruptedException {
		try {
			if (this.ts != null) {
	        	Long timeFromLastExecution = System.currentTimeMillis() - this.ts;
	        	// With a 10000 ms interval and a previous attempt that ended 3000 ms ago, the
	        	// thread sleeps 7000 ms.
	        	if (timeFromLastExecution < elapsedTime) {
	        		Thread.sleep(elapsedTime - timeFromLastExecution);
				}
	        }
		} catch (InterruptedException e) {
			// Interruption is rethrown so the Connect framework can stop the task instead of
			// having it swallowed by the general catch.
			throw e;
		} catch (Exception e) {
			log.error("Error sleeping the thread", e);
		}
	}
	
	private SourceRest getSourceRest(String endpoint) {
		
		try {
			@SuppressWarnings("unchecked")
			Class<SourceRest> clazz = (Class<SourceRest>) Class.forName(endpoint);
			// The endpoint class needs an accessible no-argument constructor; any loading or
			// instantiation failure becomes a ConnectException.
			return clazz.newInstance();
		} catch (Exception e) {
			throw new ConnectException("RestStreamSourceTask config endpoint class not exists");
		}
	}
	
	private void getSourceConfig(Map<String, String> props) {
		String sourceConfigPrefix = "source.config";
		
		// Keys keep their "source.config" prefix when passed to the client.
		endpointConfig = props.entrySet().stream()
			.filter(map -> map.getKey().startsWith(sourceConfigPrefix))
			.collect(Collectors.toMap(p -> p.getKey(), p -> p.getValue()));
	}

	@Override
	public void stop() {
		log.trace("Stopping");
	}

	@Override
	public String version() {
		return new RestStreamSourceConnector().version();
	}
}

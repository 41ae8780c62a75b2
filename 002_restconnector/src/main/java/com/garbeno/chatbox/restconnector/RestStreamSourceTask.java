/*
 * Kafka Connect source task that calls a REST client class, loaded by name from the task config,
 * and emits each response as one string record to the configured topic. start must run first: it
 * reads the topic, the client class and the minimum poll interval, creates the client and gathers
 * the "source.config" properties. poll hands those properties to the client before every send.
 * poll and waitElapsedTime share the ts timestamp to keep calls apart.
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

  @Override
  public void start(Map<String, String> props) {
    topic = props.get(TOPIC_NAME);
    String endpoint = props.get(ENDPOINT_CLASS);
    // Defaults to 10000 ms; a non-numeric value throws NumberFormatException before the topic and
    // endpoint checks run.
    elapsedTime = Integer.parseInt(props.getOrDefault(ELAPSED_TIME,"10000"));

    if (topic == null) {
      throw new ConnectException("RestStreamSourceTask config missing topic setting");
    }
    if (endpoint == null) {
      throw new ConnectException("RestStreamSourceTask config missing endpoint setting");
    }

    endpointClient = getSourceRest(endpoint);
    getSourceConfig(props);
  }

  @Override
  public List<SourceRecord> poll() throws InterruptedException {
    final String METHOD_NAME = "poll()";
    waitElapsedTime();
    List<SourceRecord> records = new ArrayList<>();

    try {
      // The same property map is applied again before every send.
      endpointClient.config(endpointConfig);
      String response = endpointClient.send();

      // Offset partition and offset are read from the client after send, so they can reflect that
      // call.
      records.add(new SourceRecord(endpointClient.getOffsetKey(),
                                   endpointClient.getOffsetValue(),
                                   topic,
                                   VALUE_SCHEMA,
                                   response));

    } catch (Exception ex) {
      log.error(METHOD_NAME, ex);
      return records;
    } finally {
      // Set in finally so failed calls also count; with elapsedTime 10000, a poll 3000 ms later
      // sleeps 7000 ms.
      ts = System.currentTimeMillis();
    }

    return records;
  }

  // Sleeps so that consecutive polls are at least elapsedTime milliseconds apart
  private void waitElapsedTime() throws InterruptedException {
    try {
      // On the first poll ts is null, so there is no wait.
      if (ts != null) {
        Long timeFromLastExecution = System.currentTimeMillis() - ts;
        if (timeFromLastExecution < elapsedTime) {
          Thread.sleep(elapsedTime - timeFromLastExecution);
        }
      }
    } catch (InterruptedException ex) {
      // Rethrown so the interrupt reaches the framework instead of being logged.
      throw ex;
    } catch (Exception ex) {
      log.error("Error sleeping the thread", ex);
    }
  }

  private SourceRest getSourceRest(String endpoint) {
    try {
      // The named class needs an accessible no-argument constructor; any failure becomes a
      // ConnectException without the cause.
      Class<SourceRest> clazz = (Class<SourceRest>) Class.forName(endpoint);
      return clazz.newInstance();
    } catch (Exception ex) {
      throw new ConnectException("RestStreamSourceTask config endpoint class not exists");
    }
  }

  private void getSourceConfig(Map<String, String> props) {
    String sourceConfigPrefix = "source.config";
    // Keys keep their full prefix, e.g. "source.config.url" is passed unchanged.
    endpointConfig = props
        .entrySet()
        .stream()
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

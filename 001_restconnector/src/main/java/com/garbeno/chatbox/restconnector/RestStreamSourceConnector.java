/*
 * Validates the connector settings when started and passes them on to RestStreamSourceTask
 * instances. start must succeed before taskConfigs, because taskConfigs returns the map that start
 * stored.
 */
package com.garbeno.chatbox.restconnector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.utils.AppInfoParser;
import org.apache.kafka.connect.connector.Task;
import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.source.SourceConnector;

/**
 * 
 * Kafka Connector implementation to handle REST endpoints
 * 
 */
public class RestStreamSourceConnector extends SourceConnector {
	
	/**
	 * Assigned only at the end of start, after every check passes, so it stays null if validation
	 * throws.
	 */
	private Map<String, String> props;

	/**
	 * Connector version
	 */
	public String version() {
		return AppInfoParser.getVersion();
	}

	/**
	 * Start method of the connector
	 */
	public void start(Map<String, String> props) {
		// The keys are the task's own constants, so connector and task read the same settings.
		String endpoint = props.get(RestStreamSourceTask.ENDPOINT_CLASS);
        String topic = props.get(RestStreamSourceTask.TOPIC_NAME);

        if (topic == null || topic.isEmpty()) {
            throw new ConnectException("FileStreamSourceConnector configuration must include 'topic' setting");
        }

        // A list such as "a,b" is rejected, because each record goes to one topic.
        if (topic.contains(",")) {
            throw new ConnectException("FileStreamSourceConnector should only have a single topic when used as a source.");
        }
        
        if(endpoint == null || endpoint.isEmpty()) {
            throw new ConnectException("FileStreamSourceConnector configuration must include 'endpoint' setting");
        }
        
		this.props = props;
	}

	/**
	 * Class of the connector tasks
	 */
	public Class<? extends Task> taskClass() {
		return RestStreamSourceTask.class;
	}

	/**
	 * Tasks configuration
	 */
	public List<Map<String, String>> taskConfigs(int maxTasks) {
		// maxTasks is ignored: exactly one config is returned, so one task runs, and it receives
		// the stored map itself.
		ArrayList<Map<String, String>> configs = new ArrayList<>();
		configs.add(props);
		return configs;
	}

	/**
	 * Stop method of the connector instance
	 */
	public void stop() {
	}
	
    public ConfigDef config() {
    	// No settings are declared here, so the only validation is the checks in start.
    	return new ConfigDef();
    }
}

package com.garbeno.chatbox.rest.template;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Collections;
import java.util.Map;

/**
 * 
 * Endpoint client of the task: a GET of the URL in setting source.config.url
 * 
 */
public class SourceRest {
	private final HttpClient client = HttpClient.newHttpClient();
	private String url;
	private Long lastRequest;

	public void config(Map<String, String> config) {
		url = config.get("source.config.url");
	}

	/**
	 * Body of the response; an error status or an unreachable host throws
	 */
	public String send() throws IOException, InterruptedException {
		lastRequest = System.currentTimeMillis();
		HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(url)).build(),
				HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2) {
			throw new IOException("HTTP status " + response.statusCode() + " from " + url);
		}
		return response.body();
	}

	public Map<String, ?> getOffsetKey() {
		return Collections.singletonMap("url", url);
	}

	public Map<String, ?> getOffsetValue() {
		return Collections.singletonMap("time", lastRequest);
	}
}

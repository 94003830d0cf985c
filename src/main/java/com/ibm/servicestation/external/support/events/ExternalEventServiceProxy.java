package com.ibm.servicestation.external.support.events;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.wink.json4j.JSONObject;

/**
 * The client of the external event server on 127.0.0.1:4444. An event goes to the server as one
 * line, a JSON object with "source", "topic" and "properties"; the server answers with one line, a
 * JSON object with "status" and "message", or "null" when it has no response to the event.
 */
public class ExternalEventServiceProxy {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private static final String HOST = "127.0.0.1"; //$NON-NLS-1$
	private static final int PORT = 4444;

	private static ExternalEventServiceProxy service;

	public static synchronized ExternalEventServiceProxy getService() {
		if (service == null) {
			service = new ExternalEventServiceProxy();
		}
		return service;
	}

	/**
	 * Sends an event to the server and waits for its answer.
	 *
	 * @param source who sends the event
	 * @param topic the topic, such as "/chaseElement"
	 * @param properties the properties of the event
	 * @return the server's {@link ExternalEventResponse}, or null when it has none or the event could
	 *         not be delivered
	 */
	public Object send(String source, String topic, Map<String, Object> properties) {
		try (Socket socket = new Socket(HOST, PORT)) {
			JSONObject event = new JSONObject();
			event.put("source", source); //$NON-NLS-1$
			event.put("topic", topic); //$NON-NLS-1$
			event.put("properties", new JSONObject(properties)); //$NON-NLS-1$
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
			out.write(event.toString() + "\n"); //$NON-NLS-1$
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
			String line = in.readLine();
			if (line == null || "null".equals(line.trim())) { //$NON-NLS-1$
				return null;
			}
			JSONObject answer = new JSONObject(line);
			return new ExternalEventResponse(answer.getInt("status"), answer.optString("message", null)); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			logger.warn("External event " + topic + " not delivered to " + HOST + ":" + PORT, e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
	}
}

package com.ibm.servicestation.external.support.events;

import java.util.Map;

/**
 * An event received by the external event server: who sent it, its topic and its properties.
 */
public class ExternalEvent {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private final String source;

	private final String topic;

	private final Map<String, Object> properties;

	/**
	 * @param source who sent the event, such as a sensor
	 * @param topic the topic, such as "/sensor/suspect/found"
	 * @param properties the properties of the event
	 */
	public ExternalEvent(String source, String topic, Map<String, Object> properties) {
		this.source = source;
		this.topic = topic;
		this.properties = properties;
	}

	public String getSource() {
		return source;
	}

	public String getTopic() {
		return topic;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * @return the text of the property, or dflt when the event does not have it
	 */
	public String getString(String key, String dflt) {
		Object value = properties.get(key);
		return value != null ? value.toString() : dflt;
	}

	@Override
	public String toString() {
		return "ExternalEvent [source=" + source + ", topic=" + topic + ", properties=" + properties + "]"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	}
}

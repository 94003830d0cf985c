package com.ibm.servicestation.external.support.events;

import com.ibm.servicestation.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.wink.json4j.JSONObject;

/**
 * The external event server: it accepts connections on a socket and hands each event received to
 * its handler. An event comes as one line, a JSON object with "source", "topic" and "properties";
 * the answer is one line, the handler's response as a JSON object with "status" and "message", or
 * "null" when the handler has none. A connection may carry several events in turn; each connection
 * is served on a thread of its own.
 */
public class ExternalEventServer {

	static final String COPYRIGHT = "Acme Confidential\nTechnical Support Appliance Version 2 Release 11 Modification 0\n(C) Copyright Acme Corp. 2011, 2022"; //$NON-NLS-1$

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	private final IExternalEventHandler handler;

	private ServerSocket serverSocket;

	private Thread acceptor;

	/**
	 * @param handler the handler of the events received
	 */
	public ExternalEventServer(IExternalEventHandler handler) {
		this.handler = handler;
	}

	/**
	 * Binds the server to the address and starts accepting connections.
	 *
	 * @param host the address to listen on
	 * @param port the port to listen on
	 * @throws Exception when the address cannot be bound
	 */
	public synchronized void open(String host, int port) throws Exception {
		ServerSocket socket = new ServerSocket(port, 50, InetAddress.getByName(host));
		serverSocket = socket;
		acceptor = new Thread(() -> accept(socket), "External event server " + host + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
		acceptor.setDaemon(true);
		acceptor.start();
	}

	/**
	 * Stops accepting connections. It returns once the accepting thread has ended, when the port is
	 * free again.
	 */
	public synchronized void close() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
				acceptor.join();
			} catch (IOException | InterruptedException e) {
				logger.warn("External event server not closed", e); //$NON-NLS-1$
			}
			serverSocket = null;
			acceptor = null;
		}
	}

	private void accept(ServerSocket socket) {
		while (!socket.isClosed()) {
			try {
				Socket connection = socket.accept();
				Thread server = new Thread(() -> serve(connection), "External event connection"); //$NON-NLS-1$
				server.setDaemon(true);
				server.start();
			} catch (IOException e) {
				if (!socket.isClosed())
					logger.warn("External event connection not accepted", e); //$NON-NLS-1$
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void serve(Socket connection) {
		try (Socket c = connection;
				BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(c.getOutputStream(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = in.readLine()) != null) {
				JSONObject json = new JSONObject(line);
				ExternalEvent event = new ExternalEvent(json.getString("source"), json.getString("topic"), //$NON-NLS-1$ //$NON-NLS-2$
						json.getJSONObject("properties")); //$NON-NLS-1$
				ExternalEventResponse response = handler.handleSend(event);
				String answer = "null"; //$NON-NLS-1$
				if (response != null) {
					JSONObject a = new JSONObject();
					a.put("status", response.getStatusCode()); //$NON-NLS-1$
					a.put("message", response.getMessage()); //$NON-NLS-1$
					answer = a.toString();
				}
				out.write(answer + "\n"); //$NON-NLS-1$
				out.flush();
			}
		} catch (Exception e) {
			logger.warn("External event not handled", e); //$NON-NLS-1$
		}
	}
}

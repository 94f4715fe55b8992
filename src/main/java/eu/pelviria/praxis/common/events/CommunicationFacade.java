package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.common.Log;

import java.util.EventListener;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * One end of a connection between a client or a platform and a server: it sends events, and hands
 * the events it receives to its listeners. Started as a thread, it receives them.
 */
public abstract class CommunicationFacade extends Thread {
	/**
	 * Copy-on-write: a listener added during dispatch does not see the current event.
	 */
	protected final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();

	public CommunicationFacade(String name) {
		super(name);
	}

	public abstract boolean isConnected();

	public abstract void send(Event event);

	public void addListener(EventListener listener) {
		listeners.add(listener);
	}

	/** Hands the event to every listener of its kind */
	public void handle_event(Event event) {
		for (EventListener listener : listeners) {
			try {
				// A listener that throws is logged, and the remaining listeners still get the
				// event.
				event.dispatch(listener);
			} catch (RuntimeException e) {
				Log.log.log(Level.SEVERE, "Listener failed on " + event, e);
			}
		}
	}

	/** Called once an event has been handed to the other end */
	protected void eventSent(Event event) {
		Log.log.finest("Sent " + event);
	}

	/** Tells the listeners that the other end is gone */
	public void disconnect() {
		// The exception passed is null. A listener of both kinds gets only the server-to-client
		// call. Platform-to-server listeners are not told.
		for (EventListener listener : listeners) {
			if (listener instanceof ServerToClientEvent.ServerToClientEventListener)
				((ServerToClientEvent.ServerToClientEventListener) listener).disconnected(null);
			else if (listener instanceof ClientToServerEvent.ClientToServerEventListener)
				((ClientToServerEvent.ClientToServerEventListener) listener).disconnected(null);
		}
	}

	/**
	 * @param connection {kind, host, port}: kind RMI, or HTTP for RMI over the HTTP socket factory
	 */
	public static CommunicationFacade buildConnection(String name, String[] connection) {
		// A non-numeric port throws before the kind is checked. Fewer than three entries throws
		// too.
		int port = Integer.parseInt(connection[2]);
		if ("RMI".equals(connection[0]))
			return new RMICommunicationFacade(name, connection[1], port, false);
		if ("HTTP".equals(connection[0]))
			return new RMICommunicationFacade(name, connection[1], port, true);
		throw new IllegalArgumentException("Unknown connection kind: " + connection[0]);
	}
}

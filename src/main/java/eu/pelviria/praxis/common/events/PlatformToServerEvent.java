package eu.pelviria.praxis.common.events;

import java.util.EventListener;

/**
 * An event from a platform to its server. Data: REGISTRATION an ArrayList of the program ids it
 * offers; PROGRESS and RESULTS a Result, the results with their zip.
 */
public class PlatformToServerEvent extends Event {
	private static final long serialVersionUID = 1L;

	public enum Type { REGISTRATION, PROGRESS, RESULTS }

	/**
	 * There is no disconnected method, so CommunicationFacade.disconnect never tells these
	 * listeners.
	 */
	public interface PlatformToServerEventListener extends EventListener {
		void platformRegisters(PlatformToServerEvent event);
		void platformSendsProgress(PlatformToServerEvent event);
		void platformSendsResults(PlatformToServerEvent event);
	}

	public final Type type;

	public PlatformToServerEvent(Type type, Object data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public void dispatch(EventListener listener) {
		// Other listener kinds are ignored, so one listener list can hold every kind.
		if (!(listener instanceof PlatformToServerEventListener))
			return;
		PlatformToServerEventListener l = (PlatformToServerEventListener) listener;
		// A Type without a case here would be dropped silently.
		switch (type) {
		case REGISTRATION: l.platformRegisters(this); break;
		case PROGRESS: l.platformSendsProgress(this); break;
		case RESULTS: l.platformSendsResults(this); break;
		}
	}

	@Override
	public String toString() {
		return "PlatformToServerEvent " + type;
	}
}

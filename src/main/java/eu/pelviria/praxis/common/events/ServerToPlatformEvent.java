package eu.pelviria.praxis.common.events;

import java.util.EventListener;

/**
 * An execution request from a server to a platform: the data is the ExecutionEngine, the file the
 * inputs' zip.
 */
public class ServerToPlatformEvent extends Event {
	private static final long serialVersionUID = 1L;

	public interface ServerToPlatformEventListener extends EventListener {
		void serverRequestsExecution(Event event);
		void serverCancelsExecution(Event event);
	}

	/**
	 * The data is the ExecutionEngine the platform is asked to run.
	 */
	public ServerToPlatformEvent(Object data) {
		this.data = data;
	}

	@Override
	public void dispatch(EventListener listener) {
		// Only listeners of this interface receive the event; any other listener passed in ignores
		// it.
		if (listener instanceof ServerToPlatformEventListener)
			((ServerToPlatformEventListener) listener).serverRequestsExecution(this);
	}

	@Override
	public String toString() {
		return "ServerToPlatformEvent";
	}
}

package eu.pelviria.praxis.common.events;

import java.util.EventListener;

/**
 * An event from a client to its server. Data: AUTHENTIFICATION String[]{login, password};
 * EXECUTION_REQUEST the Result to run, with the inputs' zip; RESULTS_REQUEST an ArrayList of
 * Results; RESULTS_DELETION Object[]{WorkflowID, ArrayList of ExecutionIDs}.
 */
public class ClientToServerEvent extends Event {
	private static final long serialVersionUID = 1L;

	public enum Type { AUTHENTIFICATION, EXECUTION_REQUEST, RESULTS_REQUEST, RESULTS_DELETION }

	public interface ClientToServerEventListener extends EventListener {
		void clientAuthenticates(ClientToServerEvent event);
		void clientRequestsExecution(ClientToServerEvent event);
		void clientRequestsResults(ClientToServerEvent event);
		void clientDeletesResults(ClientToServerEvent event);
		/**
		 * Never reached through dispatch; CommunicationFacade.disconnect calls it with null.
		 */
		void disconnected(Exception exception);
	}

	public final Type type;

	public ClientToServerEvent(Type type, Object data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public void dispatch(EventListener listener) {
		// Other listener kinds are ignored, so one listener list can hold every kind.
		if (!(listener instanceof ClientToServerEventListener))
			return;
		ClientToServerEventListener l = (ClientToServerEventListener) listener;
		// A Type without a case here would be dropped silently.
		switch (type) {
		case AUTHENTIFICATION: l.clientAuthenticates(this); break;
		case EXECUTION_REQUEST: l.clientRequestsExecution(this); break;
		case RESULTS_REQUEST: l.clientRequestsResults(this); break;
		case RESULTS_DELETION: l.clientDeletesResults(this); break;
		}
	}

	@Override
	public String toString() {
		return "ClientToServerEvent " + type;
	}
}

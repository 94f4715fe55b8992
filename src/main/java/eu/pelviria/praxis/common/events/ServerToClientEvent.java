/*
 * Message a server sends to a client. dispatch routes each type to its own callback on a
 * ServerToClientEventListener and ignores other listeners, so CommunicationFacade.handle_event can
 * offer every event to every listener. workflowID and forward are extra fields the sender sets
 * after construction.
 */
package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.core.workflow.WorkflowID;

import java.util.EventListener;

/**
 * An event from a server to a client.
 */
public class ServerToClientEvent extends Event {
	/**
	 * Needed because events travel serialized through Event.writeTo and readFrom.
	 */
	private static final long serialVersionUID = 1L;

	public enum Type { AUTHENTIFICATION_STATUS, AVAILABLE_RESULTS, EXECUTION_STATUS, EXECUTION_RESULTS, MESSAGE }

	public interface ServerToClientEventListener extends EventListener {
		void receivedAuthentificationStatus(ServerToClientEvent event);
		void receivedAvailableResults(ServerToClientEvent event);
		void receivedExecutionStatus(ServerToClientEvent event);
		void receivedExecutionResults(ServerToClientEvent event);
		void receivedMessage(ServerToClientEvent event);
		/**
		 * Not reached through dispatch; CommunicationFacade.disconnect calls it directly with
		 * null.
		 */
		void disconnected(Exception exception);
	}

	/**
	 * Only the type and data are set by the constructor; workflowID stays null and forward false
	 * unless the sender sets them.
	 */
	public final Type type;
	/** The workflow an EXECUTION_STATUS is about */
	public WorkflowID workflowID;
	/** true when the message is to be shown to the user */
	public boolean forward;

	public ServerToClientEvent(Type type, Object data) {
		this.type = type;
		this.data = data;
	}

	@Override
	public void dispatch(EventListener listener) {
		// A listener of another kind, such as a platform listener, is skipped without error.
		if (!(listener instanceof ServerToClientEventListener))
			return;
		ServerToClientEventListener l = (ServerToClientEventListener) listener;
		switch (type) {
		case AUTHENTIFICATION_STATUS: l.receivedAuthentificationStatus(this); break;
		case AVAILABLE_RESULTS: l.receivedAvailableResults(this); break;
		case EXECUTION_STATUS: l.receivedExecutionStatus(this); break;
		case EXECUTION_RESULTS: l.receivedExecutionResults(this); break;
		case MESSAGE: l.receivedMessage(this); break;
		}
	}

	@Override
	public String toString() {
		return "ServerToClientEvent " + type;
	}
}

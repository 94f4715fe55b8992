package eu.pelviria.praxis.platform;

import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.Event;
import eu.pelviria.praxis.common.events.PlatformToServerEvent;
import eu.pelviria.praxis.common.events.ServerToPlatformEvent;
import eu.pelviria.praxis.core.execution.Result;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * A platform runs the executions a server sends it. Its configuration lists the programs it offers:
 * {@code <platform><programs><program id="text/sort"/>...</programs></platform>}; it registers them
 * with the server as soon as it is made.
 */
public abstract class AbstractPlatform implements ServerToPlatformEvent.ServerToPlatformEventListener {
	protected final CommunicationFacade cnx;
	protected final Document configuration;

	public AbstractPlatform(CommunicationFacade cnx, Document configuration) {
		this.cnx = cnx;
		this.configuration = configuration;
		// The listener is added before the registration is sent, so the platform already listens
		// when the server learns of it.
		cnx.addListener(this);
		ArrayList<String> ids = new ArrayList<String>();
		Element programs = configuration.getRootElement().getChild("programs");
		if (programs != null)
			for (Object program : programs.getChildren("program"))
				ids.add(((Element) program).getAttributeValue("id"));
		// Runs inside the constructor, so a subclass's own fields are not yet set when the
		// registration goes out.
		cnx.send(new PlatformToServerEvent(PlatformToServerEvent.Type.REGISTRATION, ids));
	}

	/** Reads a platform's configuration file */
	public static Document initConfiguration(String configurationFile) {
		try {
			return new SAXBuilder().build(new File(configurationFile));
		} catch (JDOMException | IOException e) {
			throw new IllegalArgumentException("Unable to read the platform configuration " + configurationFile, e);
		}
	}

	public abstract void serverRequestsExecution(Event event);

	public abstract void serverCancelsExecution(Event event);

	public void sendProgress(Result result) {
		cnx.send(new PlatformToServerEvent(PlatformToServerEvent.Type.PROGRESS, result));
	}

	/** Sends the closed result with its zip file */
	public void sendResults(Result result) {
		PlatformToServerEvent event = new PlatformToServerEvent(PlatformToServerEvent.Type.RESULTS, result);
		// The zip goes as the event's file, because Result does not serialize it.
		event.file_conveyor = result.getZipFile();
		cnx.send(event);
	}
}

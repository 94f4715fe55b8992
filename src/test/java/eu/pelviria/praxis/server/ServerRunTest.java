/*
 * Runs a real server and a platform inside the test JVM, both reached over RMI on a free loopback
 * port, and drives them through Client objects. Each client's events are queued; next and closed
 * read that queue to wait for a given event type or a finished Result. run submits a two-program
 * workflow with its zipped inputs. The helpers are public so other tests can reuse them against
 * their own servers.
 */
package eu.pelviria.praxis.server;

import static org.junit.Assert.*;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ClientToServerEvent;
import eu.pelviria.praxis.common.events.Event;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent.Type;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.ProgramResult.ProgramStatus;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.platform.AbstractPlatform;
import eu.pelviria.praxis.platform.Platform;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InvalidClassException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A server and a platform over RMI on a loopback port, and clients of it */
public class ServerRunTest {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static String[] connection;

	/** A loopback port no one listens on */
	public static int freePort() throws Exception {
		// Port 0 lets the system choose; try-with-resources closes the socket before the port is
		// returned.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startServerAndPlatform() throws Exception {
		// The praxis.configuration property is set before Server.main, so the server starts from
		// this file.
		int port = freePort();
		File dir = tmp.getRoot();
		Files.writeString(new File(dir, "users").toPath(), "demo=demo\nother=other\n");
		// The platform offers only text/sort and text/wc, so a workflow using text/head finds no
		// platform.
		Files.writeString(new File(dir, "platform.xml").toPath(),
				"<platform><programs><program id='text/sort'/><program id='text/wc'/></programs></platform>");
		Files.writeString(new File(dir, "praxis.properties").toPath(), "server.rmi.registry.port=" + port
				+ "\nresources=conf/resources\nusers=" + dir + "/users\nserver.results=" + dir + "/results\nplatform.executions=" + dir + "/executions\n");
		System.setProperty("praxis.configuration", dir + "/praxis.properties");
		Server.main(new String[0]);
		connection = new String[] { "RMI", "localhost", "" + port };
		// The platform runs in this JVM and registers with the server over the same RMI connection
		// the clients use.
		Platform.launchPlatform(AbstractPlatform.initConfiguration(dir + "/platform.xml"), connection);
	}

	/** Puts every event a client receives in a queue */
	public static class Queue implements ServerToClientEvent.ServerToClientEventListener {
		final LinkedBlockingQueue<ServerToClientEvent> events;
		public Queue(LinkedBlockingQueue<ServerToClientEvent> events) { this.events = events; }
		/**
		 * The refused-login test passes a null queue; this is the one callback that checks for
		 * null.
		 */
		public void receivedAuthentificationStatus(ServerToClientEvent e) { if (events != null) events.add(e); }
		public void receivedAvailableResults(ServerToClientEvent e) { events.add(e); }
		public void receivedExecutionStatus(ServerToClientEvent e) { events.add(e); }
		public void receivedExecutionResults(ServerToClientEvent e) { events.add(e); }
		public void receivedMessage(ServerToClientEvent e) { events.add(e); }
		public void disconnected(Exception exception) {}
	}

	/** A client logged in, whose events land in the queue */
	static Client login(String user, String password, LinkedBlockingQueue<ServerToClientEvent> events, String[] error) throws Exception {
		Client client = new Client();
		client.initConnection(connection);
		client.getConnection().addListener(new Queue(events));
		assertArrayEquals(error, client.connectAndWaitAnswer(user, password, false));
		return client;
	}

	public static ServerToClientEvent next(LinkedBlockingQueue<ServerToClientEvent> events, Type type) throws InterruptedException {
		// Waits up to 60 s per event and discards events of other types, so any other event that
		// arrives before the wanted one is lost to the caller.
		for (ServerToClientEvent e; (e = events.poll(60, TimeUnit.SECONDS)) != null;)
			if (e.type == type)
				return e;
		throw new AssertionError("No " + type);
	}

	public static Result closed(LinkedBlockingQueue<ServerToClientEvent> events) throws InterruptedException {
		// Skips statuses until one whose isClosed is true, that is OK, WARNING, ERROR or
		// CANCELLED.
		for (Result r;;)
			if ((r = (Result) next(events, Type.EXECUTION_STATUS).data).getStatus().isClosed())
				return r;
	}

	/** Runs sort on the input file, then prg2 (wc or head) on sort's output */
	public static Result run(Client client, String name, String prg2, String file, boolean withFile) throws Exception {
		// Program 2 reads sort's output by the file name 1.out, not by an input_id link.
		String xml = "<workflow name='" + name + "'><inputs><input id='1'><file>" + file + "</file></input></inputs><programs>"
				+ "<program id='1' idref='text/sort'><parameter idref='in'><data input_id='1'/></parameter></program>"
				+ "<program id='2' idref='text/" + prg2 + "'><parameter idref='in'><data>1.out</data></parameter></program></programs></workflow>";
		File words = Files.writeString(Files.createTempFile("words", ".txt"), "pear\napple\nfig\n").toFile();
		File zip = Files.createTempFile("inputs", ".zip").toFile();
		// With withFile false the words are zipped under other.txt, so the file named in the
		// workflow is absent at run time.
		Utile.zipFiles(withFile ? Map.of(file, words) : Map.of("other.txt", words), zip);
		Result result = new Result(new WorkflowID(name), xml.getBytes("UTF-8"));
		result.setZipFile(zip);
		// Only sends the request; callers wait for the outcome with closed.
		client.requestExecution(result);
		return result;
	}

	@Test
	public void twoClientsOverHttp() throws Exception {
		for (int i = 0; i < 2; i++) {
			Client client = new Client();
			// The same server port with the HTTP connection type; two logins in a row must both
			// succeed.
			client.initConnection(new String[] { "HTTP", "localhost", connection[2] });
			assertNull(client.connectAndWaitAnswer("demo", "demo", false));
		}
	}

	@Test
	public void anEventHoldingAnotherClassIsRefused() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A java.awt.Point in the payload must make readFrom throw InvalidClassException instead
		// of returning the event.
		new ClientToServerEvent(ClientToServerEvent.Type.RESULTS_REQUEST, List.of(new Point())).writeTo(bytes);
		assertThrows(InvalidClassException.class, () -> Event.readFrom(new ByteArrayInputStream(bytes.toByteArray())));
	}

	@Test
	public void runOfATwoProgramWorkflow() throws Exception {
		LinkedBlockingQueue<ServerToClientEvent> events = new LinkedBlockingQueue<ServerToClientEvent>();
		Client client = login("demo", "demo", events, null);
		run(client, "count", "wc", "inputs/words.txt", true);
		Result result = closed(events);
		assertEquals(Result.Status.OK, result.getStatus());
		assertEquals(ProgramStatus.OK, result.getExecStatus("2"));
		client.requestResult(result);
		ServerToClientEvent answer = next(events, Type.EXECUTION_RESULTS);
		File out = tmp.newFolder();
		Utile.unzip(answer.file_conveyor, out);
		// sort's output in line order, then wc's count of those 3 lines in 1.out.
		assertEquals("apple\nfig\npear\n", Files.readString(new File(out, "1.out").toPath()));
		assertEquals("3 1.out\n", Files.readString(new File(out, "2.out").toPath()));
	}

	@Test
	public void refusedLoginFailedProgramAndMissingPlatform() throws Exception {
		login("demo", "wrong", null, new String[] { "server.error.authentication", "demo" });
		LinkedBlockingQueue<ServerToClientEvent> events = new LinkedBlockingQueue<ServerToClientEvent>();
		Client client = login("demo", "demo", events, null);
		// sort fails on a file the zip lacks: wc is not run
		run(client, "failing", "wc", "missing.txt", false);
		Result result = closed(events);
		assertEquals(Result.Status.ERROR, result.getStatus());
		assertEquals(ProgramStatus.ERROR, result.getExecStatus("1"));
		assertEquals(ProgramStatus.NOT_EXECUTED, result.getExecStatus("2"));
		// no platform offers head
		run(client, "headless", "head", "words.txt", true);
		// The server first sends a message flagged for forwarding, then a closed ERROR result in
		// which no program has a status.
		ServerToClientEvent message = next(events, Type.MESSAGE);
		assertTrue(message.forward);
		result = closed(events);
		assertEquals(Result.Status.ERROR, result.getStatus());
		assertNull(result.getExecStatus("1"));
	}

	@Test
	public void resultsAreListedAtLoginUntilDeleted() throws Exception {
		LinkedBlockingQueue<ServerToClientEvent> events = new LinkedBlockingQueue<ServerToClientEvent>();
		// Only this test uses user other, so its first login must list no results.
		Client client = login("other", "other", events, null);
		assertTrue(((List<?>) next(events, Type.AVAILABLE_RESULTS).data).isEmpty());
		run(client, "kept", "wc", "words.txt", true);
		ExecutionID id = closed(events).executionID();
		// Clearing drops leftover events so that next reads the list sent at the new login.
		events.clear();
		client = login("other", "other", events, null);
		List<?> available = (List<?>) next(events, Type.AVAILABLE_RESULTS).data;
		assertEquals(id, ((Result) available.get(0)).executionID());
		client.requestsDeletionOfResults(new WorkflowID("kept"), Arrays.asList(id));
		// The test waits for no answer to the deletion request, so it pauses before logging in
		// again.
		Thread.sleep(500);
		events.clear();
		login("other", "other", events, null);
		assertTrue(((List<?>) next(events, Type.AVAILABLE_RESULTS).data).isEmpty());
	}
}

/*
 * Starts three JVMs that share one temporary folder and talk only over RMI: two servers, a
 * platform process for B, and a bridge that registers on A as a platform and acts as a client of
 * B. A run requested from A must therefore execute on B, and its results must come back through A.
 * Readiness is read from each process's log file. Name order runs the forwarding test before a
 * second bridge, which fails, is started.
 */
package eu.pelviria.praxis.platform;

import static org.junit.Assert.*;

import eu.pelviria.praxis.client.Client;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToClientEvent.Type;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.workflow.WorkflowID;
import eu.pelviria.praxis.server.ServerRunTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/** Server A with no platform, server B with one, and a bridge between them, each a process */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BridgeTest {
	/**
	 * Holds the configuration files, users, preferences, logs and both servers' result folders; it
	 * is deleted after the class.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Every started process, so that stop can kill them all even when a test fails.
	 */
	static final List<Process> processes = new ArrayList<Process>();
	static File dir;
	static int portA, portB;

	static File write(String name, String text) throws Exception {
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}

	/**
	 * main is the class to run, settings the configuration file in dir, and log the log name
	 * without .log; output and errors share that file. CSLC is removed and only set when given, so
	 * the child never inherits the test's own value.
	 */
	static Process start(String main, String settings, String log, String cslc) throws Exception {
		ProcessBuilder builder = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Dpraxis.configuration=" + dir + "/" + settings,
				"-Dpraxis.preferences=" + dir + "/preferences", "-cp", System.getProperty("java.class.path"), main);
		builder.environment().remove("CSLC");
		if (cslc != null)
			builder.environment().put("CSLC", cslc);
		Process process = builder.redirectErrorStream(true).redirectOutput(new File(dir, log + ".log")).start();
		processes.add(process);
		return process;
	}

	/** Waits until the process's log says the text that many times */
	static void waitFor(String settings, String text, int times) throws Exception {
		// Polls every 100 ms, up to 300 times (about 30 s). split with limit -1 keeps trailing
		// empty pieces, so n occurrences give n+1 pieces: a log saying the text twice gives 3
		// pieces and satisfies times 2. text is used as a regular expression.
		for (int i = 0; i < 300; i++, Thread.sleep(100)) {
			File log = new File(dir, settings + ".log");
			if (log.exists() && Files.readString(log.toPath()).split(text, -1).length > times)
				return;
		}
		fail(settings + " never said " + text);
	}

	@BeforeClass
	public static void startServersAndBridge() throws Exception {
		dir = tmp.getRoot();
		portA = ServerRunTest.freePort();
		portB = ServerRunTest.freePort();
		write("users", "demo=demo\nbridge=bridge\n");
		write("preferences", "client.bridge_login=bridge\n");
		write("bridge.xml", "<platform><programs/></platform>");
		// Settings shared by every process: the resources, the users file and the platform
		// executions folder.
		String common = "resources=conf/resources\nusers=" + dir + "/users\nplatform.executions=" + dir + "/executions\n";
		write("A", common + "server.rmi.registry.port=" + portA + "\nserver.results=" + dir + "/resultsA\n");
		// Only B declares a platform, and that platform connects back to B's own registry.
		write("B", common + "server.rmi.registry.port=" + portB + "\nserver.results=" + dir + "/resultsB\nplatforms=p\nplatform.p=conf/platform.xml\nplatform.connection=RMI:localhost:" + portB + "\n");
		// The bridge's platform side points at A and its client side at B; its own platform file
		// lists no programs.
		write("bridge", common + "bridge=x\nplatform.x=" + dir + "/bridge.xml\nbridge.platform.connection=RMI:localhost:" + portA
				+ "\nbridge.client.connection=RMI:localhost:" + portB + "\n");
		start("eu.pelviria.praxis.server.Server", "A", "A", null);
		start("eu.pelviria.praxis.server.Server", "B", "B", null);
		waitFor("A", "RMIServer registered", 1);
		waitFor("B", "RMIServer registered", 1);
		start("eu.pelviria.praxis.platform.Platform", "B", "platform", null);
		waitFor("B", "Platform registered", 1);
		start("eu.pelviria.praxis.platform.PlatformToClientBridge", "bridge", "bridge", "bridge_login");
		waitFor("A", "Platform registered", 1);
		// Waits for the bridge to have polled B twice, then two more seconds, before any test
		// runs.
		waitFor("bridge", "polling the server", 2);
		Thread.sleep(2000);
	}

	@AfterClass
	public static void stop() {
		for (Process process : processes)
			process.destroyForcibly();
	}

	static Client clientOfA(LinkedBlockingQueue<ServerToClientEvent> events) throws Exception {
		Client client = new Client();
		client.initConnection(new String[] { "RMI", "localhost", "" + portA });
		client.getConnection().addListener(new ServerRunTest.Queue(events));
		assertNull(client.connectAndWaitAnswer("demo", "demo", false));
		return client;
	}

	@Test
	public void bridgeForwardsARunToServerB() throws Exception {
		LinkedBlockingQueue<ServerToClientEvent> events = new LinkedBlockingQueue<ServerToClientEvent>();
		Client client = clientOfA(events);
		ServerRunTest.run(client, "bridged", "wc", "in/words.txt", true);
		Result result = ServerRunTest.closed(events);
		assertEquals(Result.Status.OK, result.getStatus());
		assertEquals(new WorkflowID("bridged"), result.workflowID());
		client.requestResult(result);
		File out = tmp.newFolder();
		Utile.unzip(ServerRunTest.next(events, Type.EXECUTION_RESULTS).file_conveyor, out);
		// wc's output reaches A after the run on B: 3 lines counted in sort's 1.out.
		assertEquals("3 1.out\n", Files.readString(new File(out, "2.out").toPath()));
		// B's copy is deleted once forwarded
		File copy = new File(dir, "resultsB/bridge/" + result.executionID().dumpID() + ".zip");
		// Polls up to 100 times, about 10 s, before asserting the zip is gone.
		for (int i = 0; i < 100 && copy.exists(); i++)
			Thread.sleep(100);
		assertFalse(copy.exists());
	}

	@Test
	public void bridgeWithoutCSLCRefusesToStart() throws Exception {
		Process bridge = start("eu.pelviria.praxis.platform.PlatformToClientBridge", "bridge", "nocslc", null);
		// Without CSLC the bridge must exit with status 1 within 60 s, and A must still accept a
		// normal login.
		assertTrue(bridge.waitFor(60, TimeUnit.SECONDS));
		assertEquals(1, bridge.exitValue());
		assertTrue(Files.readString(new File(dir, "nocslc.log").toPath()).contains("Cannot start the client in the bridge"));
		clientOfA(new LinkedBlockingQueue<ServerToClientEvent>());
	}
}

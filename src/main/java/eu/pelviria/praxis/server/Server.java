/*
 * Serves each connection, from a client or a platform, through the listener callbacks its
 * CommunicationFacade calls. Four static maps are shared by all connections and are only touched
 * under the Server class lock. A client must first authenticate against the users properties file,
 * which sets login and registers the connection, and every other client request is ignored while
 * login is null. An execution request is stored under its owner, then either turned into an error
 * message or sent to the first registered platform offering every program of the workflow. A
 * platform's progress and final results replace the stored Result, are pushed to every open
 * connection of the owner, and the final zip is moved into the results folder.
 */
package eu.pelviria.praxis.server;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.I18N;
import eu.pelviria.praxis.common.InvalidXMLException;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.common.Utile;
import eu.pelviria.praxis.common.events.ClientToServerEvent;
import eu.pelviria.praxis.common.events.CommunicationFacade;
import eu.pelviria.praxis.common.events.PlatformToServerEvent;
import eu.pelviria.praxis.common.events.RMICommunicationFacade;
import eu.pelviria.praxis.common.events.ServerToClientEvent;
import eu.pelviria.praxis.common.events.ServerToPlatformEvent;
import eu.pelviria.praxis.core.execution.ExecutionID;
import eu.pelviria.praxis.core.execution.Result;
import eu.pelviria.praxis.core.resource.ResourceRepository;
import eu.pelviria.praxis.core.workflow.Program;
import eu.pelviria.praxis.core.workflow.Workflow;
import eu.pelviria.praxis.server.execution.platform.WorkflowExecutionEngine;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

/**
 * The server side of one connection, from a client or a platform. The platforms, the logged-in
 * users and the results are shared by every connection.
 */
public class Server implements ClientToServerEvent.ClientToServerEventListener,
		PlatformToServerEvent.PlatformToServerEventListener {

	/** The platforms' connections and the program ids each offers */
	protected static final Map<Server, List<String>> platforms = new LinkedHashMap<Server, List<String>>();
	/** The connections of each logged-in user */
	protected static final Map<String, Set<Server>> clients = new HashMap<String, Set<Server>>();
	/** The results of each user */
	protected static final Map<String, List<Result>> results = new HashMap<String, List<Result>>();
	/** The user who asked for each execution */
	protected static final Map<ExecutionID, String> owners = new HashMap<ExecutionID, String>();

	/**
	 * The connection this object listens to, and the only way replies, forwarded requests and
	 * statuses leave this connection.
	 */
	protected final CommunicationFacade cnx;
	/**
	 * Null until a successful authentication, and it is the key into clients and results from then
	 * on. Platform connections never set it.
	 */
	protected String login;

	public Server(CommunicationFacade cnx) {
		this.cnx = cnx;
		// Registering at construction lets the facade's events reach the handlers below from the
		// start.
		cnx.addListener(this);
	}

	/**
	 * Reloads the users file on each call, so an edited file counts at the next login without a
	 * restart. Keys are logins and values passwords, in Properties syntax. The try block closes
	 * the stream even when loading fails.
	 */
	protected static Properties users() throws IOException {
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(Configuration.get("users"))) {
			users.load(in);
		}
		return users;
	}

	/** The zip of an execution's files, in the results folder */
	protected static File zipFile(String login, ExecutionID id) {
		// One subfolder per login, named after the dumped id, e.g. results/demo/<dumpID>.zip.
		// Update, result requests and deletion all build the same path here.
		return new File(new File(Configuration.get("server.results"), login), id.dumpID() + ".zip");
	}

	protected static Result find(List<Result> list, ExecutionID id) {
		// A null list, as for a login with no entry, gives null just like a missing id.
		if (list != null)
			for (Result r : list)
				if (id.equals(r.executionID()))
					return r;
		return null;
	}

	protected static void sendStatus(Server client, Result result) {
		ServerToClientEvent event = new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_STATUS, result);
		// The workflow id travels on the event as well as inside the result.
		event.workflowID = result.workflowID();
		client.cnx.send(event);
	}

	@Override
	public void clientAuthenticates(ClientToServerEvent event) {
		// Precondition: data is a String array holding the login, then the password.
		String[] credentials = (String[]) event.data;
		boolean accepted;
		try {
			// A null password is refused before the lookup, and an unknown login makes getProperty
			// return null, so equals fails. A failure to read the file counts as a refusal.
			accepted = credentials[1] != null && credentials[1].equals(users().getProperty(credentials[0]));
		} catch (IOException e) {
			Log.log.log(Level.SEVERE, "Unable to read the users file", e);
			accepted = false;
		}
		if (!accepted) {
			// The refusal carries a message key and the login as its argument, not a formatted
			// text.
			cnx.send(new ServerToClientEvent(ServerToClientEvent.Type.AUTHENTIFICATION_STATUS,
					new String[] { "server.error.authentication", credentials[0] }));
			return;
		}
		ArrayList<Result> available;
		// A login may hold several connections at once, hence the set. Its result list is created
		// on first login, so later handlers can call results.get(login) without a null check.
		synchronized (Server.class) {
			login = credentials[0];
			clients.computeIfAbsent(login, k -> new HashSet<Server>()).add(this);
			// The list is copied under the lock, so additions by other connections can't change it
			// while it is being sent.
			available = new ArrayList<Result>(results.computeIfAbsent(login, k -> new ArrayList<Result>()));
		}
		// Success is an AUTHENTIFICATION_STATUS with null data, and it is sent before the list of
		// results.
		cnx.send(new ServerToClientEvent(ServerToClientEvent.Type.AUTHENTIFICATION_STATUS, null));
		cnx.send(new ServerToClientEvent(ServerToClientEvent.Type.AVAILABLE_RESULTS, available));
	}

	@Override
	public void clientRequestsExecution(ClientToServerEvent event) {
		// Unauthenticated connections, platforms included, get no answer at all.
		if (login == null)
			return;
		Result result = (Result) event.data;
		// A request that carries its id (from a bridge) keeps it: its replies are matched by it
		if (result.executionID() == null)
			result.setExecutionID(new ExecutionID());
		// Stays WAITING unless the checks below turn it to ERROR.
		result.setStatus(Result.Status.WAITING);
		Server platform = null;
		String error = null;
		try {
			// The workflow is parsed here only to collect the description id of each program it
			// uses.
			Workflow workflow = new Workflow(new ByteArrayInputStream(result.getWorkflowXML()), null, false);
			List<String> needed = new ArrayList<String>();
			for (Program program : workflow.getPrograms())
				needed.add(program.getDescription().id());
			synchronized (Server.class) {
				// Picks the first platform, in registration order, whose list contains every
				// needed id. For example, needing [text/sort, text/wc] with platforms offering
				// [text/sort] and then [text/sort, text/wc] picks the second.
				for (Map.Entry<Server, List<String>> entry : platforms.entrySet())
					if (entry.getValue().containsAll(needed)) {
						platform = entry.getKey();
						break;
					}
			}
			if (platform == null)
				error = I18N.s("server.error.no_platform", result.workflowID().name());
		} catch (InvalidXMLException | RuntimeException e) {
			// Both an XML error and any runtime failure while reading the workflow become an
			// invalid-workflow error carrying the exception message.
			Log.log.log(Level.INFO, "Unreadable workflow", e);
			error = I18N.s("server.error.invalid_workflow", result.workflowID().name(), e.getMessage());
		}
		if (error != null)
			result.setStatus(Result.Status.ERROR);
		// The result is stored even on error, so the client can list and delete it. The owner
		// entry is what lets update find the result when the platform reports.
		synchronized (Server.class) {
			owners.put(result.executionID(), login);
			results.get(login).add(result);
		}
		if (error != null) {
			ServerToClientEvent message = new ServerToClientEvent(ServerToClientEvent.Type.MESSAGE, new Object[] { error });
			// The error text is sent as a MESSAGE event with forward set.
			message.forward = true;
			cnx.send(message);
		} else {
			// The platform gets a new Result built from the stored one, so the stored entry
			// changes only through update. The files the client sent are handed on through
			// file_conveyor.
			ServerToPlatformEvent request = new ServerToPlatformEvent(new WorkflowExecutionEngine(new Result(result)));
			request.file_conveyor = event.file_conveyor;
			platform.cnx.send(request);
		}
		// The requester gets the status, WAITING or ERROR, right after the request has gone to the
		// platform.
		sendStatus(this, result);
	}

	@Override
	public void clientRequestsResults(ClientToServerEvent event) {
		if (login == null)
			return;
		// Each requested item is a Result used only for its execution id. Ids that are not among
		// this login's results are skipped without an answer.
		for (Object requested : (List<?>) event.data) {
			Result result;
			synchronized (Server.class) {
				result = find(results.get(login), ((Result) requested).executionID());
			}
			if (result == null)
				continue;
			ServerToClientEvent answer = new ServerToClientEvent(ServerToClientEvent.Type.EXECUTION_RESULTS, result);
			File zip = zipFile(login, result.executionID());
			// The zip is attached only once it exists, that is after the platform's final results.
			// Before that the answer carries the result alone.
			if (zip.exists())
				answer.file_conveyor = zip;
			cnx.send(answer);
		}
	}

	@Override
	public void clientDeletesResults(ClientToServerEvent event) {
		if (login == null)
			return;
		// data is an array whose second element is the list of execution ids to delete. Its first
		// element is not read here.
		for (Object id : (List<?>) ((Object[]) event.data)[1]) {
			synchronized (Server.class) {
				List<Result> list = results.get(login);
				list.remove(find(list, (ExecutionID) id));
				owners.remove(id);
			}
			// The zip is deleted outside the lock, and a missing file simply makes delete return
			// false.
			zipFile(login, (ExecutionID) id).delete();
		}
	}

	@Override
	public void platformRegisters(PlatformToServerEvent event) {
		synchronized (Server.class) {
			// Registering again replaces this connection's program list and keeps its place in the
			// order.
			platforms.put(this, new ArrayList<String>((List<String>) event.data));
		}
		Log.log.info("Platform registered with " + event.data);
	}

	@Override
	public void platformSendsProgress(PlatformToServerEvent event) {
		// Progress carries no file, while final results bring the zip through file_conveyor.
		update((Result) event.data, null);
	}

	@Override
	public void platformSendsResults(PlatformToServerEvent event) {
		update((Result) event.data, event.file_conveyor);
	}

	/** Keeps the platform's news of a result, and its zip, then tells its user's clients */
	protected void update(Result result, File zip) {
		List<Server> targets;
		synchronized (Server.class) {
			// Reports for an execution with no owner, whether deleted or never requested here, are
			// dropped.
			String owner = owners.get(result.executionID());
			if (owner == null)
				return;
			List<Result> list = results.get(owner);
			// indexOf gives -1 when find found nothing, as for a result deleted in the meantime.
			int index = list.indexOf(find(list, result.executionID()));
			if (index < 0)
				return;
			// The platform's Result replaces the stored one whole, so the stored status is
			// whatever the platform sent last.
			list.set(index, result);
			if (zip != null) {
				File dest = zipFile(owner, result.executionID());
				// The per-login folder is made on first need, before the move.
				dest.getParentFile().mkdirs();
				Utile.renameFile(zip, dest);
			}
			// Targets are copied under the lock and messaged after it, so sending never holds the
			// shared lock. A user with no open connection gets nothing, but the result stays
			// stored.
			targets = new ArrayList<Server>(clients.getOrDefault(owner, new HashSet<Server>()));
		}
		for (Server client : targets)
			sendStatus(client, result);
	}

	@Override
	public void disconnected(Exception exception) {
		synchronized (Server.class) {
			// Works for both kinds of connection: a client is not a key in platforms, and a
			// platform has no login.
			platforms.remove(this);
			if (login != null && clients.containsKey(login))
				clients.get(login).remove(this);
		}
	}

	/**
	 * Starts a server: its RMI registry, the resource repository bound in it, and the connection
	 * server.
	 */
	public static void main(String[] args) throws Exception {
		// The registry and the repository's export share the configured port. With rmi.useSSL,
		// both use SSL socket factories.
		int port = Configuration.RMI_REGISTRY_PORT;
		ResourceRepository repository = ResourceRepository.getDefault();
		Remote stub;
		if (Configuration.getBoolean("rmi.useSSL")) {
			ResourceRepository.rmiRegistry = LocateRegistry.createRegistry(port,
					new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
			stub = UnicastRemoteObject.exportObject(repository, port,
					new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
		} else {
			ResourceRepository.rmiRegistry = LocateRegistry.createRegistry(port);
			stub = UnicastRemoteObject.exportObject(repository, port);
		}
		// rebind replaces any earlier binding under the same name.
		ResourceRepository.rmiRegistry.rebind(ResourceRepository.RMI_NAME, stub);
		// The connection server starts only after the repository is bound.
		RMICommunicationFacade.launchServer();
		Log.log.info("Server started on port " + port);
	}
}

package eu.pelviria.praxis.common.events;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Log;
import eu.pelviria.praxis.core.resource.ResourceRepository;
import eu.pelviria.praxis.server.Server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.RemoteServer;
import java.rmi.server.ServerNotActiveException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.rmi.ssl.SslRMIClientSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import sun.rmi.transport.proxy.RMIHttpToCGISocketFactory;

/**
 * Event handling mechanism over RMI: the client polls the server for pending events, and may tunnel
 * the RMI calls over HTTP.
 * The classes used by the server in deserialization should be placed in the classpath of both sides.
 */
public class RMICommunicationFacade extends CommunicationFacade
{
	/**
	 * This is the maximum time in seconds that one retrieveEvent call blocks before returning
	 * null.
	 */
	public static final int RETRIEVE_EVENT_DELAY = 10;//in s

	public static final String RMI_CNX_SERVER_NAME = "PraxisRMICnxServer";


	/**
	 * RPC interface used on the client-side that only has one method: build a RMI connection to the server
	 */
	public static interface RMIServerInterface extends Remote
	{
		RMIConnection connect()
		throws RemoteException;
	}

	/**
	 * RPC interface used on the server-side that really handles a client connection
	 */
	public static interface RMIConnection extends Remote, Serializable
	{
		void sendEvent(byte[] serialized_event)
		throws RemoteException;

		byte[] retrieveEvent()
		throws RemoteException;
	}

	/**
	 * RMI server
	 */
	protected static class RMIServer extends UnicastRemoteObject implements RMIServerInterface
	{
		private static final long serialVersionUID = 8305600074094392467L;

		public static RMIServer buildRMIServer(boolean useSSL)
		throws RemoteException
		{
			// The string argument only selects the SSL constructor overload.
			if (useSSL)
				return new RMIServer("value ignored, just use SSL");
			else
				return new RMIServer();
		}

		protected RMIServer()
		throws RemoteException
		{
			// This is exported on the registry port, so the registry and objects can share one
			// port.
			super(Configuration.RMI_REGISTRY_PORT);
		}

		protected RMIServer(String unused_this_is_just_the_constructor_for_ssl)
		throws RemoteException
		{
			super(Configuration.RMI_REGISTRY_PORT, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
		}

		@Override
		public CNX connect()
		throws RemoteException
		{
			String clientIP;
			try
			{
				clientIP = RemoteServer.getClientHost();
			}
			catch (ServerNotActiveException e)
			{
				clientIP = null;
			}
			// Each connecting client gets its own server-side facade and Server. The client
			// address is null if this runs outside a remote call.
			RMICommunicationFacade c = new RMICommunicationFacade(clientIP);
			new Server(c);
			// The returned object is exported, so the client receives a remote reference to it.
			return CNX.buildCNX(c, Configuration.getBoolean("rmi.useSSL"));
		}
	}

	/**
	 * RMI connection class that only exists server-side
	 * Client-side we just use a proxy to it.
	 */
	protected static class CNX extends UnicastRemoteObject implements RMIConnection, Unreferenced
	{
		private static final long serialVersionUID = -4924686983466819101L;

		/**
		 * The connection is exported, so clients receive a stub rather than a copy. The facade is
		 * only used where the object was built.
		 */
		protected transient RMICommunicationFacade serverSide_commFacade;//can be null after deserialization

		public static CNX buildCNX(RMICommunicationFacade cnx, boolean useSSL)
		throws RemoteException
		{
			if (useSSL)
				return new CNX(cnx, "value ignored, just use SSL");
			else
				return new CNX(cnx);
		}

		protected CNX(RMICommunicationFacade cnx)
		throws RemoteException
		{
			super(Configuration.RMI_REGISTRY_PORT);
			serverSide_commFacade = cnx;
		}

		protected CNX(RMICommunicationFacade cnx, String unused_this_is_just_the_constructor_for_ssl)
		throws RemoteException
		{
			super(Configuration.RMI_REGISTRY_PORT, new SslRMIClientSocketFactory(), new SslRMIServerSocketFactory());
			serverSide_commFacade = cnx;
		}

		@Override
		public byte[] retrieveEvent()
		throws RemoteException
		{
			return serverSide_commFacade.retrieveEvent();
		}

		@Override
		public void sendEvent(byte[] serialized_event)
		throws RemoteException
		{
			Event event = null;
			try
			{
				event = Event.readFrom(new ByteArrayInputStream(serialized_event));
			}
			catch (IOException e)
			{
				throw new RemoteException("Could not reconstruct the sent event", e);
			}
			catch (ClassNotFoundException e)
			{
				throw new RemoteException("Could not reconstruct the sent event", e);
			}
			serverSide_commFacade.handle_event(event);
		}

		@Override
		public void unreferenced()
		{
			Log.log.finer("Unreferenced");
			// The RMI runtime calls this once no client holds a live reference to this connection,
			// for example when the client's lease expires. The per-client server facade is then
			// disconnected.
			serverSide_commFacade.disconnect();
		}
	}


	/**
	 * Only contains the pending (not sent) events (either server-side or client-side), otherwise null
	 */
	protected final ArrayList<Event> events = new ArrayList<Event>();
	protected final Semaphore events_semaphore = new Semaphore(0);

	public static void launchServer()
	{
		try
		{
			RMIServer server = RMIServer.buildRMIServer(Configuration.getBoolean("rmi.useSSL"));
			// This replaces any object already bound under this name. Failures are only printed.
			ResourceRepository.rmiRegistry.rebind(RMI_CNX_SERVER_NAME, server);
			Log.log.info("RMIServer registered");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}


	protected final RMIConnection clientCnxToServer;

	//server-side variables:
	//------------------------------------
	protected final String clientIP;//used to know who you are talking to

	//client-side variables:
	//------------------------------------
	public final boolean useHTTP;


	public RMICommunicationFacade(String clientIP)
	{
		super("RMI client " + clientIP);
		clientCnxToServer = null;
		this.clientIP = clientIP;
		this.useHTTP = false;
	}

	/**
	 * To be called by client
	 */
	public RMICommunicationFacade(String name, String hostname, int portNumber, boolean useHTTP)
	{
		super(name);
		clientIP = null;
		this.useHTTP = useHTTP;
		try
		{
			if (useHTTP)
			{
				// The global factory can be set only once: a later HTTP connection reuses it
				if (!(RMISocketFactory.getSocketFactory() instanceof RMIHttpToCGISocketFactory))
				{
					if (RMISocketFactory.getSocketFactory() != null)
						Log.log.warning("Overriding a non-null RMISocketFactory: " + RMISocketFactory.getSocketFactory());
					RMISocketFactory.setSocketFactory(new RMIHttpToCGISocketFactory());
				}
			}

			Registry registry;
			if (Configuration.getBoolean("rmi.useSSL"))
				registry = LocateRegistry.getRegistry(hostname, portNumber, new SslRMIClientSocketFactory());
			else
				//throws a RemoteException if there is an error
				registry = LocateRegistry.getRegistry(hostname, portNumber);

			RMIServerInterface rmiServer = (RMIServerInterface)registry.lookup(RMI_CNX_SERVER_NAME);

			// From here on clientCnxToServer is non-null, and that is how onTheServerSide tells
			// the two sides apart.
			clientCnxToServer = rmiServer.connect();
		}
		catch (Exception e)
		{
			throw new RuntimeException("[RMI] Unable to connect to " + hostname + ":" + portNumber, e);
		}
	}

	protected boolean onTheServerSide()
	{
		// Only the server-side constructor leaves this null.
		if (clientCnxToServer == null)
			return true;//meaning we are server-side
		return false;
	}

	@Override
	public boolean isConnected()
	{
		return true;
	}


	@Override
	public void send(Event evt)
	{
		Log.log.finest("Sending " + evt + " on RMI");
		if (onTheServerSide())
			sendFromServer(evt);
		else
			sendToServer(evt);
	}

	protected void sendFromServer(Event event)
	{
		synchronized (events)
		{
			if (event instanceof ServerToClientEvent)
			{
				ServerToClientEvent evt = (ServerToClientEvent)event;
				//we only keep the latter execution status event (the others are obsolete):
				if (evt.type == ServerToClientEvent.Type.EXECUTION_STATUS)
				{
					// Obsolete entries are set to null rather than removed. Each of them already
					// has a semaphore permit, and retrieveEvent skips null entries when it takes
					// them.
					for (int i=0; i<events.size(); i++)
					{
						ServerToClientEvent e = (ServerToClientEvent)events.get(i);
						if (e != null)
						{
							if ( e.type == ServerToClientEvent.Type.EXECUTION_STATUS && e.workflowID.equals(evt.workflowID) )
								events.set(i, null);
						}
					}
				}
			}
			events.add(event);
		}
		// This releases one permit per added entry, after the add, so a thread that wins
		// tryAcquire always finds the list non-empty.
		events_semaphore.release(); //in order to wake-up sleeping thread
	}

	protected void sendToServer(Event event)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			event.writeTo(baos);
		}
		catch (IOException e)
		{
			Log.log.log(Level.SEVERE, "Unable to serialized a retrieved event", e);
			return;
		}

		try
		{
			clientCnxToServer.sendEvent(baos.toByteArray());
		}
		catch (RemoteException e)
		{
			Log.log.log(Level.SEVERE, "distant call failed", e);
		}

		// This is reached even when the remote call failed. Only a local serialization failure
		// skips it.
		eventSent(event);
	}

	/**
	 * Blocking waiting for an event to send to the client.
	 * @return null if no event arises after {@link #RETRIEVE_EVENT_DELAY}, or a serialized event otherwise.
	 */
	public byte[] retrieveEvent()
	throws RemoteException
	{
		Event event = null;
		// A permit may belong to a slot that was nulled out as an obsolete execution status. Such
		// a slot is removed and the loop waits again, so the permit count keeps matching the list
		// size.
		while (event == null)
		{
			//We don't wake-up the thread every new event (because it would required some polling) but every RETRIEVE_EVENT_DELAY
			//in order to let the RPC call with an empty return value (otherwise the call may fail on time-out)
			try
			{
				Log.log.finest("Waiting events " + this);
				// The wait is bounded so each remote call returns within about 10 s, even with
				// nothing to send. The client treats null as "poll again".
				if ( ! events_semaphore.tryAcquire(RETRIEVE_EVENT_DELAY, TimeUnit.SECONDS) )
					return null;
			}
			catch (InterruptedException e)
			{
				return null;
			}
			synchronized (events)
			{
				// The event is removed before it is serialized, so an event that then fails to
				// serialize is dropped and its permit is already used up.
				event = events.remove(0);
			}
		}
		// The file size is logged as -1 when the event carries no file.
		Log.log.info("event: " + event.toString() + " w/ file size: " + (event.file_conveyor!=null ? event.file_conveyor.length() : -1));

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try
		{
			event.writeTo(baos);
		}
		catch (IOException e)
		{
			Log.log.log(Level.SEVERE, "Unable to serialized an event: " + event, e);
			throw new RemoteException("Couldn't serialize an event");
		}

		eventSent(event);
		return baos.toByteArray();
	}


	@Override
	public void run()
	{
		while (!isConnected())
		{
			synchronized (this)
			{
				try {wait(1);} catch (InterruptedException e) {}
			}
		}
		Log.log.info("Client is connected: thread starts polling the server for events");

		while (isConnected())
		{
			byte[] serialized_event = null;
			try
			{
				serialized_event = clientCnxToServer.retrieveEvent();
				try
				{
					// After an empty poll the client waits 500 ms before calling again.
					if (serialized_event == null)
						Thread.sleep(500);
				}
				catch (InterruptedException e) {}
			}
			catch (Exception e)
			{
				Log.log.log(Level.WARNING, "Could not retrieve an event", e);
				continue;
			}

			if (serialized_event == null)
				continue;

			try
			{
				Event event = Event.readFrom(new ByteArrayInputStream(serialized_event));
				handle_event(event);
			}
			catch (IOException e)
			{
				Log.log.log(Level.SEVERE, "", e);
			}
			catch (ClassNotFoundException e)
			{
				Log.log.log(Level.SEVERE, "", e);
			}
		}
		Log.log.info("Client is disconnected: thread stops polling the server for events and exits");
	}
}

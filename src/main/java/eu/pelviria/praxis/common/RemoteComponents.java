/*
 * Connects to a server's RMI registry at host and port and fetches its resource repository stub.
 * init must run first: until then getResourceRepository returns null.
 */
package eu.pelviria.praxis.common;

import eu.pelviria.praxis.core.resource.ResourceRepository;

import java.io.IOException;
import java.rmi.NotBoundException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.rmi.ssl.SslRMIClientSocketFactory;

/**
 * The components that a server publishes in its RMI registry, fetched from another process.
 */
public class RemoteComponents {
	protected final String kind;
	protected final String host;
	protected final int port;
	protected ResourceRepository.RemoteRepository resourceRepository;

	public RemoteComponents(String kind, String host, int port) {
		this.kind = kind;
		this.host = host;
		this.port = port;
	}

	public void init() throws IOException {
		// Uses an SSL client socket factory when the configuration key rmi.useSSL is true, and
		// plain sockets otherwise.
		Registry registry = Configuration.getBoolean("rmi.useSSL")
				? LocateRegistry.getRegistry(host, port, new SslRMIClientSocketFactory())
				: LocateRegistry.getRegistry(host, port);
		try {
			// getRegistry does not contact the server; lookup does, so an unreachable host shows
			// up here as a RemoteException, which is an IOException.
			resourceRepository = (ResourceRepository.RemoteRepository) registry.lookup(ResourceRepository.RMI_NAME);
		} catch (NotBoundException e) {
			// kind is used only to make this message clearer.
			throw new IOException("No resource repository at " + kind + ":" + host + ":" + port, e);
		}
	}

	public ResourceRepository.RemoteRepository getResourceRepository() {
		return resourceRepository;
	}
}

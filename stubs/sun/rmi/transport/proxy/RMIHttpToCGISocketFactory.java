/*
 * STAND-IN for the JDK's sun.rmi.transport.proxy.RMIHttpToCGISocketFactory, which Java 9 removed
 * together with RMI's HTTP tunnel and the CGI relay on a web server that it needed. This plain
 * replacement makes direct sockets, so that a connection asked for over HTTP still runs, without
 * any tunnel.
 */
package sun.rmi.transport.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

public class RMIHttpToCGISocketFactory extends RMISocketFactory {
	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// Plain TCP here; the JDK class sent each call as an HTTP request to a CGI script.
		return new Socket(host, port);
	}

	@Override
	public ServerSocket createServerSocket(int port) throws IOException {
		return new ServerSocket(port);
	}
}

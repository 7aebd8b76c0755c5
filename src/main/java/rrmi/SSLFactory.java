package rrmi;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

/**
 * Client sockets for rrmis URIs
 */
public class SSLFactory {

	/**
	 * Returns a socket connected to host and port by the default SSL socket
	 * factory of the JVM
	 */
	public static Socket newSocket(String host, int port) throws IOException {
		return SSLSocketFactory.getDefault().createSocket(host, port);
	}
}

package tjm;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import nris.Node;
import nris.TopologyInterface;

/**
 * Flow Control Proxy.
 * 
 * @see Scheduler
 * @see TopologyInterface
 */
public class FlowControlProxy {
	/** Reference to network topology. */
	private static TopologyInterface topology = null;
	/**
	 * Setup for the FLow Control Proxy.
	 * 
	 * @param topo Pointer to the topology used to get the network elements connection data
	 */
	public static void setup(TopologyInterface topo) {
		topology = topo;
	}
	/** TCP connection timeout. */
	private static int CONNECT_TIMEOUT_MILLISEC = 3000;
	/**
	 * Connect to a node which is serviced by a Flow Control Agent.<br>
	 * The port to connect to the flow control agent is `flocPort' in the topology.
	 * @param nodename Address of the host requiring flow control to be established
	 * @throws IllegalArgumentException Node name is not in the topology
	 * @return A PrintWriter where the script should be written
	 */
	private static PrintWriter connect(String nodename) {
		// Get IP address and port
		Node node = topology.getNode(nodename);
		if(node == null) throw new IllegalArgumentException(
				"Node \"" + nodename + "\" is unknown by BDTS"
		);
		InetAddress server = node.control;
		int port = node.flocPort;
		if(server == null && node.ports != null && node.ports.length > 0)
			server = node.ports[0];
		if(server == null) { // Try to resolve node name to the IP address
			try {server = InetAddress.getByName(nodename);} catch(UnknownHostException uhe) {}
		}
		if(server == null) throw new IllegalStateException(
				"Cannot find IP address for " + nodename
		);
		// Try to connect to server:port
		Socket sock;
		try {
			sock = new Socket();
			sock.connect(new InetSocketAddress(server, port), CONNECT_TIMEOUT_MILLISEC);
		} catch(SocketTimeoutException ste) {
			throw new IllegalStateException(
					"Timeout connecting to " + nodename + ":" + port
			);
		} catch(IOException ioe) {
			throw new IllegalStateException(
					"Cannot connect to " + nodename + ":" + port
			);
		}
		// Create PrintWriter stream
		try {
			PrintWriter ret = new PrintWriter(sock.getOutputStream());
			return ret;
		} catch(IOException ioe) {
			throw new IllegalStateException(
					"Cannot write to " + nodename + ":" + port
			);
		}
	}
	/**
	 * This nested Thread is responsible for actual connection to the host, and writing
	 * the Profile script to it.
	 * @see Profile
	 */
	private static class FlocThread extends Thread {
		String nodename;
		Token token;
		Profile prof;
		public FlocThread(String nodename, Token token, Profile prof) {
			this.nodename = nodename;
			this.token = token;
			this.prof = prof;
		}
		@Override
		public void run() {
			try{
				PrintWriter request = FlowControlProxy.connect(nodename);
				request.println(prof.toScript(token));
				request.close();
			} catch(Exception e) {
				System.err.println("Cannot send to FLOC: " + e.getMessage() + ", script was:");
				System.err.println(prof.toScript(token));
			}
		}
	}
	/**
	 * Request the Flow Control Agent at a particular host to register a flow control profile.<br>
	 * This is done in a separate thread, concurrently with other profile sendings.
	 * @see FlocThread
	 * @param nodename  Address of the host requiring flow control to be established
	 * @param token Token passed to the profile script
	 * @param prof The flow control profile
	 */
	public static void registerProfile(String nodename, Token token, Profile prof) {
		if(nodename == null)
			throw new IllegalArgumentException("Null node name");
		if(token == null)
			throw new IllegalArgumentException("Null token");
		if(prof == null)
			throw new IllegalArgumentException("Null Profile");
		new FlocThread(nodename, token, prof).start();
	}
}

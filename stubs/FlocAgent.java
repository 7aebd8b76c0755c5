/*
 * Stand-in for the flow-control agent that runs on each network node; it is not part of jBDTS.
 * When a transfer is granted, tjm.FlowControlProxy connects to the source node's control address
 * at its floc port and writes the transfer's rate-limit script (tjm.Profile.toScript). This
 * stand-in applies no limit: it prints each script it receives, as received, until it is stopped.
 *
 * Run from the repository root: java stubs/FlocAgent.java [port]   (default 4242)
 */
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class FlocAgent {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4242;
		try (ServerSocket server = new ServerSocket(port)) {
			System.out.println("Flow-control agent stand-in listening on port " + port);
			while (true) {
				try (Socket client = server.accept(); InputStream in = client.getInputStream()) {
					System.out.println("Script from " + client.getInetAddress().getHostAddress() + ":");
					System.out.write(in.readAllBytes());
					System.out.flush();
				}
			}
		}
	}
}

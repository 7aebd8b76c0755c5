/*
 * Checks the calendar images made by the image client and served by the image web server.
 * One-request answers come from handleClient, run on the test's thread over a socket pair, while a
 * second test runs the whole server on its own thread to show that a client which sends nothing
 * does not stop it from answering the next one.
 */
package command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Calendar images of the image client and of the image web server.
 */
public class ImageClientTest {

	@BeforeClass
	public static void start() throws Exception {
		EngineFixture.services();
	}

	@Test
	public void calendarImageOfKnownAndUnknownLinks() {
		// The link name is a:0 with the .png suffix, and the image is 800 by 800 pixels.
		BufferedImage img = ImageClient.getCalendar(new String[] { "calendar", "a:0.png" });
		assertEquals(800, img.getWidth());
		assertEquals(800, img.getHeight());
		// A link name that is not in the topology still gives an image rather than null.
		assertNotNull(ImageClient.getCalendar(new String[] { "calendar", "nolink" }));
	}

	/** The web server's answer to one request line */
	private static byte[] get(String request) throws Exception {
		// The client connects before accept, while the listen backlog holds its connection. The
		// request is written first, so handleClient, running on this same thread, can read it at
		// once.
		try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("localhost", server.getLocalPort())) {
			OutputStream out = client.getOutputStream();
			// The empty line made by the second CRLF ends the request headers.
			out.write((request + "\r\n\r\n").getBytes());
			out.flush();
			ImageWebServer.handleClient(server.accept(), new byte[2048]);
			InputStream in = client.getInputStream();
			// readAllBytes returns only at the end of the stream, so this holds the whole reply.
			return in.readAllBytes();
		}
	}

	@Test
	public void webServerAnswersCalendarImagesAndNothingElse() throws Exception {
		byte[] reply = get("GET /calendar/a:0.png HTTP/1.0");
		String text = new String(reply, "ISO-8859-1");
		assertTrue(text, text.startsWith("HTTP/1.0 200 OK\r\n"));
		assertTrue(text.contains("Content-type: image/png\r\n"));
		// The body starts just after the first blank line; the 4 skips its CR LF CR LF.
		int body = text.indexOf("\r\n\r\n") + 4;
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(reply, body, reply.length - body));
		assertEquals(800, img.getWidth());
		// Any other path, the root, or /calendar without a file name gives 404; a POST to a
		// calendar gives 405.
		assertTrue(new String(get("GET /other HTTP/1.0")).startsWith("HTTP/1.0 404"));
		assertTrue(new String(get("GET / HTTP/1.0")).startsWith("HTTP/1.0 404"));
		assertTrue(new String(get("GET /calendar HTTP/1.0")).startsWith("HTTP/1.0 404"));
		assertTrue(new String(get("POST /calendar/a:0.png HTTP/1.0")).startsWith("HTTP/1.0 405"));
	}

	@Test(timeout = 60000)
	public void webServerGoesOnAfterASilentClient() throws Exception {
		int port;
		// Opens and closes a server socket only to learn a free port for main.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> ImageWebServer.main(new String[] { "" + port }));
		// Daemon thread, so the server's loop does not keep the JVM alive after the test.
		server.setDaemon(true);
		server.start();
		Socket silent = null;
		// Retries every 100 ms until the server listens; this connection then stays open and sends
		// nothing.
		while (silent == null) {
			try {
				silent = new Socket("localhost", port);
			} catch (ConnectException e) {
				Thread.sleep(100);
			}
		}
		// The second client must get its reply while the silent one is still open; the 60 second
		// timeout fails the test if the server waits on the silent one instead.
		try (Socket client = new Socket("localhost", port)) {
			client.getOutputStream().write("GET /calendar/a:0.png HTTP/1.0\r\n\r\n".getBytes());
			assertTrue(new String(client.getInputStream().readAllBytes()).startsWith("HTTP/1.0 200"));
		}
		silent.close();
	}
}

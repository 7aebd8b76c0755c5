package command;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;

/**
 * Web image server for several BDTS libraries using the command.ImageClient
 */
public class ImageWebServer extends ImageClient {

    // HTTP constants
    private static final int HTTP_OK                = 200;
    private static final int HTTP_NOT_FOUND         = 404;
    private static final int HTTP_BAD_METHOD        = 405;
    private static final int DEFAULT_PORT = 8080;
    private static final byte[] EOL = {(byte)'\r', (byte)'\n' }; 
    private static final int TIMEOUT = 5000;
    private static final int BUF_SIZE = 2048;

    /**
     * Find the arguments of a get query
     * @param buf buffer containing the query
     * @param size size of the query
     * @return arguments extracted or null
     */
    private static String getArgument(byte[] buf, int size) {
	if (size < 5) return null;
	if ((buf[0]!='G') || (buf[1]!='E') || (buf[2]!='T') || (buf[3]!=' ')) return null;
	int len = 4;
	while ((len < size) && (buf[len] != ' ')) len++;
	return new String(buf, 4, len-4);
    }

    /**
     * A basic readline on a stream
     * @param buf the buffer
     * @param is the input stream
     * @return number of bytes read
     * @throws IOException
     */
    static int readline(byte[] buf, InputStream is) throws IOException {
	int nread = 0;
	boolean endline = false;
	int r;
	while (nread < BUF_SIZE && !endline) {
	    r = is.read(buf, nread, BUF_SIZE-nread);
	    // end of stream before a full line
	    if (r < 0) break;
	    for (int i=nread; i < nread+r; i++) {
		if (buf[i] == '\n' || buf[i] == '\r') {
		    buf[i] = 0;
		    endline = true;
		    break;
		}
	    }
	    nread += r;
	}
	return nread;
    }

    /**
     * Answer to request with an unknown method type
     */
    static void printBadMethod(PrintStream ps, byte[] buf) throws IOException {
	ps.print("HTTP/1.0 " + HTTP_BAD_METHOD + " unsupported method type: ");
	ps.write(buf, 0, 5);
	ps.write(EOL);
    }

    /**
     * Answer to a bad request
     */
    static void printNotFound(PrintStream ps) throws IOException {
	ps.print("HTTP/1.0 " + HTTP_NOT_FOUND + " not found");
	ps.write(EOL);
    }

    /**
     * Print an image. This function use a temp file to be able to tells the length to the http
     * client.
     */
    static void printImage(BufferedImage img, PrintStream ps, byte[] buf) throws IOException {
	File tmp = File.createTempFile("jbdts-image-", ".png", new File(configuration.getTmpDirectory()));
	ImageIO.write(img, "png", tmp);
	ps.print("HTTP/1.0 " + HTTP_OK + " OK");
	ps.write(EOL);
	ps.print("Server: BDTS image server");
	ps.write(EOL);
	ps.print("Content-length: " + tmp.length());
	ps.write(EOL);
	ps.print("Content-type: image/png");
	ps.write(EOL);
	ps.write(EOL);
	FileInputStream is = new FileInputStream(tmp);
	try {
	    int n;
	    while ((n = is.read(buf)) > 0) {
		ps.write(buf, 0, n);
	    }
	} finally {
	    is.close();
	    tmp.delete();
	}
    }

    /**
     * Handle a new HTTP client
     */
    static void handleClient(Socket socket, byte[] buf) throws IOException {
	InputStream is = new BufferedInputStream(socket.getInputStream());
	PrintStream ps = new PrintStream(socket.getOutputStream());
	socket.setSoTimeout(TIMEOUT);
	socket.setTcpNoDelay(true);
	for (int i=0; i < BUF_SIZE; i++) buf[i] = 0;
	int nread = readline(buf, is);
	String path = getArgument(buf, nread);
	if (path != null) {
	    String[] parts = path.split("/");
	    String[] serviceArgs = new String[Math.max(parts.length-1, 0)];
	    for (int i=1; i < parts.length; i++) serviceArgs[i-1] = parts[i];
	    BufferedImage img = null;
	    if (parts.length >= 2) {
		if (serviceArgs[0].equals("calendar") && serviceArgs.length > 1) {
		    System.err.println("Serving request:" + serviceArgs[0] + " " + serviceArgs[1]);
		    img = getCalendar(serviceArgs);
		}

	    }
	    if (img == null) printNotFound(ps);
	    else printImage(img, ps, buf);
	} else {
	    printBadMethod(ps, buf);
	}
	socket.close();
    }

    /**
     * Main function
     */
    public static void main (String[] args) {
	try {
	    int port = (args.length > 0 ?Integer.parseInt(args[0]):DEFAULT_PORT);
	    setupClient();
	    ServerSocket ss = new ServerSocket(port);
	    System.err.println("Serving requests at port " + ss.getLocalPort());
	    byte[] buf = new byte[BUF_SIZE];
	    while (true) {
		try (Socket socket = ss.accept()) {
		    handleClient(socket, buf);
		} catch (IOException e) {
		    e.printStackTrace();
		}
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

}

/*
 * Starts a client the way Client does, but instead of exiting it opens the viewer window on the
 * timetable, NRM and topology it obtained; a connection failure prints only its message.
 */
package command;

import config.ClientConfig;

import java.net.ConnectException;

public class GUIClient extends Client {


	public static void main(String[] args) {
		try {
			configuration = new ClientConfig(null);
			checkServices();
			startServices();
			new GUIFrame("-= jBDTS =-",timetable,nrm,topology);
		} catch (ConnectException c) {
			System.err.println(c.getLocalizedMessage());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}

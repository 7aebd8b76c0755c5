/*
 * Command-line client that draws the calendar of one named link as an 800 by 800 PNG on standard
 * output. After client setup, main accepts only "calendar linkname", and a trailing ".png" is
 * removed from the link name. A link the topology does not know gives an image holding only an
 * error message, not a failure.
 */
package command;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;

import nris.Calendar;
import nris.Link;

public class ImageClient extends Client {

	private static String USAGE[] = {"calendar linkname"};

	protected static BufferedImage getCalendar(String arg[]) {
		String linkname;
		// For example, "a-b.png" becomes "a-b", since cutting 4 characters removes exactly the
		// suffix.
		if (arg[1].endsWith(".png"))
			linkname = arg[1].substring(0,arg[1].length()-4);
		else
			linkname = arg[1];
		int width = 800;
		int heigth = 800;
		int margin = 5;
		int barHeight = 5;
		Link link = topology.getLink(linkname);		
		if (link==null) {
			BufferedImage img = new BufferedImage(width, heigth, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			g.drawString("Link "+linkname+" does not exist",margin,heigth/2);
			return img;
		}
		Calendar cal = timetable.getCalendar(linkname);
		return cal.toImage(width, heigth, margin,barHeight);
	}

	public static void main(String[] args) {
		setupClient();
		BufferedImage img=null;
		if (args.length>=2) {
			if (args[0].equals("calendar"))
				img= getCalendar(args);
		}
		// Any other arguments leave img null, so the usage text goes to stderr and the process
		// exits with -1.
		if (img==null) {
			System.err.println("usage:");
			for (String usage : USAGE)
				System.err.println("\t"+usage);
			System.exit(-1);
		}
		try {
			ImageIO.write(img,"png",System.out);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

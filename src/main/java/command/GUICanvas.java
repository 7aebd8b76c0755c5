/*
 * Shows the calendar of one link as an image inside a scroll pane. The inner Image label listens
 * for resizes of its scroll pane. When the link changes or the pane is resized, it asks the
 * timetable for that link's calendar and renders it at a fixed width of 1200 and at the pane's
 * usable height. setLink on the panel is the only way to change which link is drawn.
 */
package command;

import java.awt.Insets;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.BufferedImage;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.Border;

import nris.Calendar;
import nris.Link;
import nris.TimetableInterface;
import nris.TopologyInterface;

public class GUICanvas extends JPanel {

	private class Image extends JLabel implements ComponentListener {
		private static final long serialVersionUID = 9156907952417532686L;
		private final TimetableInterface calendar;
		Link link=null;
		int lastHeight=-1;
		int lastWidth=-1;
		JScrollPane scroll;

		Image(TimetableInterface cal) {
			super("");
			calendar=cal;
		}

		void setScroll(JScrollPane scroll) {
			this.scroll=scroll;
		}

		// visible height of the scroll pane, without border and horizontal scroll bar
		int scrollHeight() {
			// Fallback height, used before the scroll pane is attached.
			if (scroll==null)
				return 10;
			int h = scroll.getHeight();
			Border b = scroll.getBorder();
			if (b!=null) {
				Insets i=b.getBorderInsets(scroll);
				// For example, a 210-pixel pane with a 2-pixel top and bottom border and a showing
				// 15-pixel horizontal bar gives 210 - 4 - 15 = 191.
				h-= i.bottom+i.top;				
			}
			JScrollBar bar = scroll.getHorizontalScrollBar();
			if (bar!=null && bar.isShowing()) {
				h-=bar.getHeight();
			}
			return h;
		}

		void recalculate(boolean newLink) {
			if (link==null)
				return;
			int h = scrollHeight();
			int w = 1200;
			if (!newLink && h==lastHeight && w==lastWidth)
				return;
			Calendar sch = calendar.getCalendar(link.name);
			BufferedImage bi = sch.toImage(w,h,2,4);
			setIcon(new ImageIcon(bi));
		}

		void setLink(Link link) {
			// Links are compared by reference, so entering the same Link object again does not
			// redraw.
			if (link != this.link) {
				this.link=link;
				recalculate(true);
				repaint();
			}
		}

		public void componentHidden(ComponentEvent e) {}
		public void componentMoved(ComponentEvent e) {}

		public void componentResized(ComponentEvent e) {
			recalculate(false);
		}

		public void componentShown(ComponentEvent e) {}
	}

	private static final long serialVersionUID = 5991028701339506716L;
	private Image image;

	public GUICanvas(TimetableInterface cal,TopologyInterface topo) {
		setLayout(new BoxLayout(this,BoxLayout.LINE_AXIS));
		image = new Image(cal);
		JScrollPane scroller = new JScrollPane(image);
		// The listener goes on the scroll pane, not the label, because the pane's height is what
		// sets the image height.
		scroller.addComponentListener(image);
		image.setScroll(scroller);
		add(scroller);
		setOpaque(true);
	}	    

	public void setLink(Link l) {
		image.setLink(l);
	}

}

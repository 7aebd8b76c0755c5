/*
 * Reacts to the mouse entering a graph item that holds a Link. It switches the calendar canvas to
 * that link and gives the info table a new one-column model built from the link and its calendar.
 * The scheduled and granted tokens are fetched once, when the model is created, so the table shows
 * what held at hover time.
 */
package command;

import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

import nris.Calendar;
import nris.Link;
import nris.TimetableInterface;

import prefuse.controls.HoverActionControl;
import prefuse.visual.VisualItem;

import tjm.Token;

public class GUIListener extends HoverActionControl {

	JTable infoTable;
	GUICanvas lc; 
	TimetableInterface cal;

	public GUIListener(String action, GUICanvas lc,JTable infoTable,TimetableInterface cal) {
		super(action);
		this.lc=lc;
		this.cal=cal;
		this.infoTable = infoTable;
	}

	@Override
	public void itemClicked(VisualItem item, MouseEvent e) {}

	@Override
	public void itemEntered(VisualItem item, MouseEvent e) {
		// GUIFrame sets "link" only on edges, so nodes never trigger an update.
		Link l = (Link)item.get("link");
		if (l!=null) {
			lc.setLink(l);
			final Link argl=l;
			final String args=item.getString("name");
			TableModel tm = new AbstractTableModel() {

				Calendar sch;
				Link ll;
				String ls;
				Collection<Token> sched;
				Collection<Token> granted;

				private static final long serialVersionUID = 3951088262855240725L;

				{
					sch = cal.getCalendar(argl.name);
					ll = argl;
					ls = args;
					sched = sch.getScheduledTokens();
					granted = sch.getGrantedTokens();
				}

				public int getColumnCount() {
					return 1;
				}

				public int getRowCount() {
					// Adds four fixed rows: delay, capacity, the "Scheduled:" heading and the
					// "Granted:" heading.
					return sched.size()+granted.size()+2+2;
				}

				public Object getValueAt(int row, int col) {
					if (row==0)
						return "=> Delay = " + ll.delay + "ms";
					else if (row==1)
						return "=> Capacity = " + ll.throughput / 1e6 + "Mbps";
					else if (row==2)
						return "=> Scheduled:";
					else if (row<=sched.size()+2) {
						// For example, with 2 scheduled tokens, rows 3 and 4 map to indexes 0 and
						// 1, row 5 is the Granted heading, and row 6 maps to granted index
						// 6-1-2-2-1 = 0.
						return sched.toArray()[row-2-1].toString();
					}
					else if (row==sched.size()+1+2)
						return "=> Granted:";
					else if (row<=sched.size()+granted.size()+1+2)
						return granted.toArray()[row-1-sched.size()-2-1].toString();
					else
						return "BUG";
				}

				public String getColumnName(int col) {
					// The column header is the hovered item's name.
					return ls;
				}
			};
			infoTable.setModel(tm);
		}
	}

	@Override
	public void itemExited(VisualItem item, MouseEvent e) {
	}
}

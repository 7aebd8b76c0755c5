package devel;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JLabel;

import nris.Calendar;
import nris.Link;
import nris.TimetableInterface;

import tjm.Profile;

public class GUICanvas extends Canvas {
	private long start;
	private long end;
	private long exponent;

	private JLabel startLabel, endLabel;
	private static final long serialVersionUID = -4929189346071380523L;
	/**
	 * If this is non-null then display this.
	 */
	private Link l = null;
	private final TimetableInterface timetable;

	public GUICanvas(TimetableInterface timetable, JLabel start, JLabel end) {
		super();
		this.timetable = timetable;
		exponent = 0;
		this.start = (long) Math.pow(2.0, exponent);
		this.end = (long) Math.pow(2.0, exponent+1);
		startLabel = start;
		startLabel.setText("Start=" + this.start);
		endLabel = end;
		endLabel.setText("End=" + this.end);
	}

	public void setLink(Link l) {
		this.l = l;
		repaint();
	}

	private int x(double x, int xorigin, double xscale) {
		return (int) (xorigin + x * xscale);
	}

	private int y(double y, int yorigin, double yscale) {
		return (int) (yorigin + y * yscale);
	}

	/**
	 * Draw the supplied Profile onto the Graphics context given, after the
	 * start time (since the epoch), before the end time, using the suplied
	 * scale factor with the specified origins offset.
	 */
	private void drawProfile(Graphics g, Profile profile, long start, long end, double xscale, double yscale,
				int xorig, int yorig) {
		if (g == null || profile == null) {
			return;
		}
		double rate = profile.getRate(start);
		System.out.println("rate(start)=" + rate);
		long date = start;
		double newrate = 0;
		long newdate = 0;

		for (int i = 0; i < profile.getSize(); i++) {
			newdate = profile.getInstants()[i];
			newrate = profile.getRates()[i];
			if (newdate > start && newdate < end) {
				g.drawLine(x(date - start, xorig, xscale), y(rate, yorig, yscale), x(newdate
						- start, xorig, xscale), y(rate, yorig, yscale));
				g.drawLine(x(newdate - start, xorig, xscale), y(rate, yorig,
						yscale), x(newdate - start, xorig, xscale), y(newrate,
						yorig, yscale));
				rate = newrate;
				date = newdate;
			}
			System.out.println("date=" + date + " rate=" + rate);
		}
		/* Draw a line on the end */
		newdate = end;
		newrate = profile.getRate(end);
		System.out.println("x " + x(date, xorig, xscale));
		System.out.println("y " + y(rate, yorig, yscale));
		System.out.println("x " + x(date, xorig, xscale));
		System.out.println("y " + y(newrate, yorig, yscale));
		System.out.println("x " + x(newdate, xorig, xscale));

		g.drawLine(x(date - start, xorig, xscale), y(rate, yorig, yscale), x(newdate
				- start, xorig, xscale), y(rate, yorig, yscale));
		g.drawLine(x(newdate - start, xorig, xscale), y(rate, yorig, yscale), x(newdate
				- start, xorig, xscale), y(newrate, yorig, yscale));
	}

	/**
	 * Return a class that will listen to the scrollbars. Note that if we have
	 * *two* at some point then each will require a different adjuster.
	 */
	public Adjuster getAdjuster() {
		return new Adjuster();
	}

	public class Adjuster implements AdjustmentListener {

		public void adjustmentValueChanged(AdjustmentEvent e) {
			if (e.getAdjustmentType() == AdjustmentEvent.UNIT_INCREMENT) {
				exponent = e.getValue();
			} else if (e.getAdjustmentType() == AdjustmentEvent.UNIT_DECREMENT) {
				exponent = e.getValue();
			} else if (e.getAdjustmentType() == AdjustmentEvent.BLOCK_INCREMENT) {
				exponent = e.getValue();
			} else if (e.getAdjustmentType() == AdjustmentEvent.BLOCK_DECREMENT) {
				exponent = e.getValue();
			} else {
				exponent = e.getValue();
			}
			start = (long) Math.pow(2.0, exponent);
			end = (long) Math.pow(2.0, exponent+1);
			startLabel.setText("Start=" + start);
			endLabel.setText("End=" + end);
			repaint();
		}
	}

	/**
	 * Draw the supplied link on the canvas, if it is non-null. Otherwise just
	 * leave the canvas blank.
	 */
	@Override
	public void paint(Graphics g) {
		super.paint(g);
		if (l == null) {
			return;
		}
		Calendar sch = timetable.getCalendar(l.name);
		System.out.println("Schedule " +sch.hashCode());
		// Draw rate 0 at 10 pixels from the bottom and 10 from left.
		Profile av = sch.getAvailableCapacity();
		Profile cp = sch.getCapacity();
		/* Draw Axes */
		g.setColor(Color.red);
		g.drawLine(10, getHeight() - 10, 10, 0);
		g.drawLine(10, getHeight() - 10, getWidth() - 10, getHeight() - 10);
		System.out.println("Height=" + getHeight());
		System.out.println("Width=" + getWidth());
		System.out.println("start" + start);
		System.out.println("end" + end);
		System.out.println(av);
		g.setColor(Color.blue);
		this.drawProfile(g, av, start, end, (getWidth() - 11.0)
				/ (end-start), -(getHeight() - 11.0) / 1000.0, 10,
				getHeight() - 10);
		g.setColor(Color.green);
		this.drawProfile(g, cp, start, end, (getWidth() - 11.0)
				/ (end-start), -(getHeight() - 11.0) / 1000.0, 10,
				getHeight() - 10);
	}
}

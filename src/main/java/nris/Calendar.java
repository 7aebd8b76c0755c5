/*
 * Keeps the bandwidth bookkeeping for one link: a capacity profile taken from the link, plus two
 * token-keyed maps of rate profiles, one for scheduled transfers and one for granted transfers. A
 * profile enters the scheduled map through add, moves to the granted map through grant, and leaves
 * either map through remove or cleanup. Available capacity is the capacity minus every profile in
 * both maps. The same state is rendered either as nested XML or as an image. The image is a
 * stacked step chart of granted and then scheduled rates under the capacity line, with one bar row
 * per token and a time axis.
 */
package nris;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import tjm.Profile;
import tjm.Token;
import tjm.TransferJob;
import tjm.Unit;

public class Calendar implements Serializable {


	private static final long serialVersionUID = -4522042525199818061L;

	private Profile capacity;
	/**
	 * TreeMap keyed by Token, so every iteration here (overlap search, XML output, bar rows)
	 * follows the Token ordering.
	 */
	private Map<Token,Profile> scheduled;
	private Map<Token,Profile> granted;
	private Link link;
	
	public Profile getCapacity() {
		return capacity;
	}


	/**
	 * Returns the live values view of the map, so later add, grant or cleanup calls show through
	 * it.
	 */
	public Collection<Profile> getScheduled() {
		return scheduled.values();
	}


	public Collection<Profile> getGranted() {
		return granted.values();
	}


	public Link getLink() {
		return link;
	}

	private final boolean debug = false;

	private void debug(Object o) {
		if(debug) System.out.println(o);
	}

	/**
	 * The capacity reference is read once, here, and is never refreshed afterwards.
	 */
	public Calendar(Link link)  {
		this.link = link;
		this.capacity = link.getCapacityProfile();
		scheduled = new TreeMap<Token,Profile>();
		granted = new TreeMap<Token,Profile>();
	}

	public Profile getProfile(Token t) {
		return granted.get(t);
	}
	
	public void remove(Token token) {
		scheduled.remove(token);
		granted.remove(token);
	}
	/**
	 * Moves a profile from scheduled to granted. A token that is not currently scheduled changes
	 * nothing, which also covers a second grant of the same token.
	 */
	public void grant(Token token)  {
		Profile p = scheduled.remove(token);
		debug("Grant: "+token.getStringValue()+" -> "+p);
		if(p != null) granted.put(token, p);
	}
	
	/**
	 * Replaces any scheduled profile with the same token and leaves the granted map alone, so a
	 * token can end up in both maps.
	 */
	public void add(TransferJob t)  {
		scheduled.put(t.getToken(), t.getSchedule());
	}

	
	/**
	 * Only scheduled profiles are tested against the request; granted ones are ignored. Tokens
	 * come back in Token order.
	 */
	public Collection<Token> getOverlap(Profile req) {
		Collection<Token> ret = new LinkedList<Token>();
		for(Token token : scheduled.keySet()) {
			Profile p = scheduled.get(token);
		    debug("Considering token "+token);
			debug("For profile "+ req);
			if(p.overlaps(req)) {
				debug("added");
				ret.add(token);
			}
		}
		return ret;
	}
	
	public Profile getAvailableCapacity() {
		// Cloned first so that the subtractions never alter the stored capacity profile.
		Profile free = capacity.clone();
		free.subtract(granted.values());
		free.subtract(scheduled.values());
		return free;
	}

	/**
	 * Drops the entries whose profile ended strictly before the instant, so a profile ending
	 * exactly at the instant is kept. The iterator's own remove is used to avoid a
	 * ConcurrentModificationException.
	 */
	private void cleanup(long instant, Map<Token,Profile> which) {
		Iterator<Token> iter = which.keySet().iterator();
		while(iter.hasNext()) {
			Token tok = iter.next();
			Profile p = which.get(tok);
			if(p.getEnd() < instant) iter.remove();
		}
	}
	
	/**
	 * Returns a copy, so the caller can call remove or grant while looping over it.
	 */
	public Collection<Token> getScheduledTokens() {
		Collection<Token> tokens = new HashSet<Token>();
		tokens.addAll(scheduled.keySet());
		return tokens;
	}
	
	public Collection<Token> getGrantedTokens() {
		Collection<Token> tokens = new HashSet<Token>();
		tokens.addAll(granted.keySet());
		return tokens;
	}
	
	public void cleanup(long instant) {
		cleanup(instant, granted);
		cleanup(instant, scheduled);
	}
	
	@Override
	public String toString() {
		return toXML(0);
	}
	
	/**
	 * Emits a calendar element carrying the link attributes, then the throughput, scheduled,
	 * granted and available profiles one level deeper. A trailing newline is added only when the
	 * element is nested (indent > 0).
	 */
	public String toXML(int indent) {
		StringBuffer buffer = new StringBuffer(1000);
		StringBuffer tab = Node.indentString(indent);
		buffer.append(tab);
		int indent1 = 1+indent;

		buffer.append("<calendar source=\"");
		buffer.append(link.source);
		buffer.append("\" target=\"");
		buffer.append(link.target);
		buffer.append("\" link=\"");
		buffer.append(link.name);
		buffer.append("\">\n");
		buffer.append(capacity.toXML(indent1, "throughput", null));
		for(Token t : scheduled.keySet()) {
			Profile p = scheduled.get(t);
			buffer.append(p.toXML(indent1, "scheduled", t.getStringValue()));
		}
		for(Token t : granted.keySet()) {
			Profile p = granted.get(t);
			buffer.append(p.toXML(indent1, "granted", t.getStringValue()));
		}
		buffer.append(getAvailableCapacity().toXML(indent1, "available", null));
		buffer.append("</calendar>");
		if(indent>0) buffer.append('\n');
		return buffer.toString();
	}
	private static class Palette {
		static final Color[] granted = {
			new Color(0xc4a000),
			new Color(0x4e9a06),
			new Color(0xce5c00),
			new Color(0x204a87),
			new Color(0x5c3566),
			new Color(0x8f5902),
			new Color(0xa40000),
			new Color(0x2e3436),
			new Color(0xfce94f),
			new Color(0x8ae234),
			new Color(0xfcaf3e),
			new Color(0x729fcf),
			new Color(0xad7fa8),
			new Color(0xe9b96e),
			new Color(0xef2929),
			new Color(0x888a85)			
		};
		// translucent variants of the granted colours
		static final Color[] scheduled;
		static {
			// Scheduled colours reuse the granted RGB values at alpha 50 of 255, so a token's
			// scheduled block looks like a faded copy of its granted one.
			scheduled = new Color[granted.length];
			for(int i=0; i<scheduled.length; i++) {
				scheduled[i] = new Color(granted[i].getRed(),granted[i].getGreen(),granted[i].getBlue(),50);
			}
		}
		static final Color BACKG = new Color(0xeeeeec); // pale gray
		static final Color GRAY = new Color(0xd3d7cf);
		static final Color BLACK = Color.BLACK;
		static final Color RED = Color.RED;
	}
	
	/**
	 * Stacks one block per profile that is active at previnst (start inclusive, end exclusive) on
	 * top of the running height toty, and returns the new height so that the scheduled stack
	 * continues above the granted one. For example, with scaley = 1000 bps per pixel, a 50000 bps
	 * profile adds 50 px. Each token also gets a bar in its own row below the axis.
	 */
	private double drawSteps(Map<Token,Profile> map, long previnst, int currx, int prevx, double rate0, double scaley, double toty, 
			int originy, int sepBar, int barHeight, Graphics2D g,Color[] pal) {
		int count = 0;
		for(Token t:  map.keySet()) {
			Profile p = map.get(t);
			if(previnst >= p.getStart() && previnst < p.getEnd()) {
				double rate = p.getRate(previnst);
				int width = currx-prevx, iprevy = (int)(toty+0.5);
				double height = (rate-rate0)/scaley;
				toty += height;
				int itoty = (int)(toty+0.5);
				// Colour depends only on the token's hash, so the same token keeps its hue in both
				// maps.
				int coloridx = t.hashCode() % pal.length; 
				g.setPaint(pal[coloridx]);
				g.fillRect(prevx,originy-itoty, width,itoty-iprevy);
				g.fillRect(prevx+1,originy+sepBar+count*barHeight, width-1,barHeight-1);
				g.setPaint(Palette.BLACK);
				g.drawRect(prevx,originy-itoty, width,itoty-iprevy);
				
			}
			// Incremented for every token, active or not, so each token keeps a fixed row in the
			// bar area.
			count++;
		}
		return toty;
	}
	public BufferedImage toImage(int width, int height, int margin, int barHeight) {
		BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setBackground(Palette.BACKG);
		g.clearRect(0,0,width,height);
		g.setStroke(new BasicStroke());
		FontMetrics fm = g.getFontMetrics();
		
		int sepBar = margin;

		int headery = margin+fm.getMaxAscent();
		int topmargin = headery+fm.getMaxDescent()+1;
		// One bar row per token in either map; the tick lines run through all of them.
		int tickheight = barHeight*(granted.size()+scheduled.size());
		int footery = height-margin;
		int footerh = fm.getHeight();
		int botmargin = sepBar + tickheight + footerh;
		// Example: height 300, margin 10, ascent 12, descent 3 gives headery 22 and topmargin 26;
		// barHeight 8 with 3 tokens gives tickheight 24; a footer of 15 gives botmargin 49,
		// leaving sizey = 225.
		int sizey = height - topmargin - botmargin;
		int sizex = width - margin - margin;
		
		
		// A sorted, duplicate-free union of every instant at which the capacity or any profile
		// changes.
		TreeSet<Long> instants = new TreeSet<Long>();
		
		for(long instant : capacity.getInstants()) instants.add(instant);
        instants.addAll(Profile.mergeInstants(granted.values(),Profile.MIN_TIME,Profile.MAX_TIME));
        instants.addAll(Profile.mergeInstants(scheduled.values(),Profile.MIN_TIME,Profile.MAX_TIME));
        // rip out the extreme values
        instants.remove(Profile.MAX_TIME);
        instants.remove(Profile.MIN_TIME);
        instants.remove(0l);
        
        g.setColor(Palette.GRAY);
        g.drawRect(margin,topmargin,sizex,sizey);
				
        int originx = margin;
		int originy = height-botmargin;
		String ssTime;
		String seTime;
		if(instants.size() != 0) {
			long instant0 = instants.first(); int prevtickx = originx-1;
			double rate0 = 0;            
			
			// Milliseconds per pixel. A 60000 ms span over 600 px gives 100, so an instant 30000
			// ms after the first lands 300 px right of originx.
			double scalex = ((double)(instants.last()-instant0))/sizex;
			// Rate per pixel, chosen so that the peak capacity reaches the top of the plot.
			double scaley = (capacity.getMaximumRate()-rate0)/sizey;
			int prevx = 0, prevcapy = 0;
			long previnst = 0;
			for(long instant : instants) {
				int currx = (int)((instant-instant0)/scalex) + originx;
				int capy = (int)((capacity.getRate(instant)-rate0)/scaley);

				// Each segment covers the span from the previous instant to this one and uses the
				// rates in effect at previnst; the first instant only records a starting point.
				if(instant != instants.first()) {
					double toty=0;
					toty=drawSteps(granted,previnst,currx,prevx,rate0,scaley,toty,originy,sepBar,barHeight,g,Palette.granted);
					toty=drawSteps(scheduled,previnst,currx,prevx,rate0,scaley,toty,originy,sepBar,barHeight,g,Palette.scheduled);
					g.setColor(Palette.RED);
					g.drawLine(prevx,originy-prevcapy, currx,originy-capy);            
				}
				
				int ticky = originy+sepBar-1;
				// Labels are whole seconds since the first instant.
				String stick = String.valueOf((instant-instant0)/1000);
				if(instant == instants.first()) {
					stick = "0s";
				}
				int stickw = fm.stringWidth(stick);
				int stickx =  currx;
				// The last label is right-aligned to its tick, the first is left-aligned, and the
				// others are centred.
				if(instant == instants.last()) stickx -= stickw;
				else if(instant != instants.first()) stickx-=(stickw/2);
				// A label is drawn only if it starts past the previous label's end plus a 5 px
				// gap; otherwise only a gray tick is drawn.
				if(stickx > prevtickx) {
					g.setColor(Palette.BLACK);
					g.drawLine(currx,ticky, currx,ticky+tickheight);
					g.drawString(stick,stickx,footery);
					prevtickx = stickx+stickw+5;
				} else {
					g.setColor(Palette.GRAY);
					g.drawLine(currx,ticky, currx,ticky+tickheight);
				}
				prevx = currx;
				prevcapy = capy;					
				previnst = instant;
			}

			SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss dd-MMM-yy");
			ssTime = formatter.format(new Date(instant0));
			formatter = new SimpleDateFormat("HH:mm:ss");              
			seTime = formatter.format(new Date(previnst));
			java.util.Calendar ct = java.util.Calendar.getInstance();				
			java.util.Calendar cs = java.util.Calendar.getInstance();
			ct.setTimeInMillis(previnst);
			cs.setTimeInMillis(instant0);
			// When the end falls on a different calendar day, the count of whole elapsed days is
			// appended, e.g. 36 hours gives "+1d".
			if(ct.get(java.util.Calendar.YEAR)-cs.get(java.util.Calendar.YEAR) != 0 || 
					ct.get(java.util.Calendar.DAY_OF_YEAR)-cs.get(java.util.Calendar.DAY_OF_YEAR) != 0) {
				seTime += " +"+(int)((previnst-instant0)/(24*3600*1000L))+"d";
			}
		} else {
			// With no finite instants there is nothing to scale, so a flat capacity line is drawn
			// at the top and the range is labelled as infinite.
			g.setColor(Palette.RED);
			g.drawLine(margin,topmargin,margin+sizex,topmargin);
			ssTime = "-\u221e";
			seTime = "+\u221e";
		}
		g.setColor(Color.BLACK);
		g.drawLine(margin,topmargin+sizey,margin+sizex,topmargin+sizey);
		
        g.drawLine(margin,originy, margin,headery);
		int stimew = fm.stringWidth(ssTime);
		g.drawString(ssTime,margin,headery);
		g.drawLine(margin+sizex,originy, margin+sizex,headery);
		int etimew = fm.stringWidth(seTime);
		g.drawString(seTime,width-margin-etimew,headery);
				
		double maxThru = getCapacity().getMaximumRate();
		String smax = "max="+Unit.format(maxThru,"bps");
		int smaxw = fm.stringWidth(smax);
		
		String shead = link.name;
		int sheadw = fm.stringWidth(shead);
		
		int leftx = margin+stimew, rightx = width-margin-etimew;
		// Splits the gap between the two time labels in proportion to the two string widths, then
		// centres each string in its share. Example: leftx 100, rightx 400, widths 50 and 100 give
		// split 200, sheadx 125 and smaxx 250.
		int split = (sheadw*rightx + smaxw*leftx)/(sheadw+smaxw);
		int sheadx = (leftx+split-sheadw)/2;
		int smaxx = (split+rightx-smaxw)/2;
		g.drawString(shead, sheadx, headery);
		g.drawString(smax, smaxx, headery);
				
		g.dispose();		
		return img;
	}


}

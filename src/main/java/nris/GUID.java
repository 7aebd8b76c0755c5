/*
 * Builds 16-byte identifiers in the RFC 4122 UUID layout. Version 1 fills in a timestamp, a random
 * clock sequence and a node address scraped from ifconfig; version 3 uses an MD5 digest of a
 * string; version 4 uses random bytes. Each generator fills its content first, then setVariant and
 * setVersion overwrite their bit fields. The static block fills the shared node address, random
 * source and last timestamp once, and version 1 relies on all three. Values can also be parsed
 * from hex, printed with dashes, and ordered by timestamp and then clock sequence.
 */
package nris;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.StringTokenizer;

public class GUID implements Comparable<GUID>, Serializable {


	private static final long serialVersionUID = -2079556452867213683L;
	/**
	 * Filled once by the static block; bytes that cannot be found stay zero.
	 */
	private static byte[] localAddress = new byte[6];
	private static Random rand;
	private static long lastTime;

	// Scrape the first hardware address reported by ifconfig
	static {
		// Runs the command, reads all of its output, takes the token after the first trigger word,
		// splits it on colons and parses each piece as hex. For example, "00:1a:2b:3c:4d:5e"
		// yields six bytes.
		String os = System.getProperty("os.name");
				
		String command = null;
		String trigger = null;
		if(os.startsWith("Linux")) {
			command = "/sbin/ifconfig -a";
			trigger = "HWaddr";
		} else if(os.startsWith("Mac")) {
			command = "/sbin/ifconfig -a";
			trigger = "ether";
		}
		
		if(command != null) {
			String data = null;
			try {
				Process p = Runtime.getRuntime().exec(command);
				InputStream stdoutStream = new BufferedInputStream(p.getInputStream());
				StringBuffer buffer = new StringBuffer( );
				while(true) {
					int c = stdoutStream.read();
					if (c == -1) break;
					buffer.append((char) c);
				}
				data = buffer.toString();

				StringTokenizer st = new StringTokenizer(data);
				String[] ether = null;
				while(ether == null && st.hasMoreTokens()) {
					String tok = st.nextToken();
					if(tok.equals(trigger)) {
						if(st.hasMoreTokens()) ether=st.nextToken().split(":");
					}
				}
				for(int i=0; i<localAddress.length; i++) {
					localAddress[i] = (ether == null || i >= ether.length ? 0 : (byte)Integer.parseInt(ether[i],16));
				}
			} catch (IOException | NumberFormatException e) {
				// leave the node address, or the rest of it, zeroed
			}
		}
		rand = new Random(System.currentTimeMillis());
		lastTime = 0;
	}

	/**
	 * Big-endian: the least significant byte goes to index 7, e.g. 0x0102 gives ret[6] = 1 and
	 * ret[7] = 2.
	 */
	private byte[] getBytes(long n) {
		byte[] ret = new byte[8];
		for(int i=0; i<8; i++) {
			ret[7-i] = (byte)(n & 0x00FF);
			n >>= 8;
		}
		return ret;
	}
	/**
	 * Replaces only the masked bits, e.g. octet 0xAB with value 0x30 and mask 0xF0 becomes 0x3B.
	 */
	private void setBitField(int pos, int value, int mask) {	
		octet[pos] = (byte)((value & mask) | ((octet[pos]) & ~mask));
	}


	private void setTimeStamp( ) {
		// 100ns intervals since the Gregorian epoch, at millisecond precision
		long time = System.currentTimeMillis()*10000 + 0x01b21dd213814000L;
		
		// ensure that the guid timestamp is always increasing:
		// we will use previous time + 1.
		if(time <= lastTime) time = lastTime+1;
		// lastTime is shared across instances, so two GUIDs made in the same millisecond still get
		// strictly increasing timestamps.
		lastTime = time;
		
		// The low four bytes go to octets 0–3, the next two to 4–5, and the top 12 bits to the low
		// nibble of octet 6 plus octet 7, giving a 60-bit field.
		byte[] btime = getBytes(time);
		octet[0] = btime[4];
		octet[1] = btime[5];
		octet[2] = btime[6];
		octet[3] = btime[7];

		octet[4] = btime[2];
		octet[5] = btime[3];

		setBitField(6,btime[0],0x0F);
		octet[7] = btime[1];
	}

	/**
	 * Reverses the layout written by setTimeStamp. For version 3 or 4 values it returns whatever
	 * hash or random bits occupy those positions.
	 */
	public long getTimestamp( ) {
		long ret = octet[6]&0xf;
		
		ret = (ret << 8) | (octet[7]&0xff);

		ret = (ret << 8) | (octet[4]&0xff);
		ret = (ret << 8) | (octet[5]&0xff);

		ret = (ret << 8) | (octet[0]&0xff);		
		ret = (ret << 8) | (octet[1]&0xff);
		ret = (ret << 8) | (octet[2]&0xff);		
		ret = (ret << 8) | (octet[3]&0xff);
		
		return ret;
	}

	private void setVersion(int version) {
		// The version goes in the high nibble of octet 6, e.g. version 4 makes it 0x4?.
		setBitField(6,version<<4,0xF0);	 
	}

	private void setVariant( ) {
		// variant bits 10xxxxxx
		setBitField(8,0x80,0xC0);
	}

	private void setNodeID( ) {
		octet[10] = localAddress[0];
		octet[11] = localAddress[1];
		octet[12] = localAddress[2];
		octet[13] = localAddress[3];
		octet[14] = localAddress[4];
		octet[15] = localAddress[5];
	}

	private void setClockSequence( ) {
		// two bytes of random (plus first two bits replaced by variant.)
		int rnd = rand.nextInt(0xFFFF);
		setBitField(8, rnd>>8, 0x3F);
		setBitField(9, rnd, 0xFF);
	}

	/**
	 * Returns the 14 clock-sequence bits left beside the variant.
	 */
	public int getClockSequence( ) {
		int ret = octet[8]&0x3f;
		ret = (ret << 8) | (octet[9]&0xff);
		return ret;
	}
		

	private void setName(String data) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// MD5 yields exactly 16 bytes, so every octet is replaced. A null name hashes as the
			// empty string, and no namespace is prepended.
			byte[] dig = md.digest((data == null ? "" : data).getBytes());
			for(int i=0; i<dig.length && i < octet.length; i++) octet[i]=dig[i];
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}		
	}

	private void setRandom( ) {
		byte[] b1 = getBytes(rand.nextLong());
		byte[] b2 = getBytes(rand.nextLong());
		for(int i=0; i<8; i++) {
			octet[i] = b1[i];
			octet[i+8] = b2[i];
		}
	}
	
	public GUID( ) {
		// all-zero GUID
		for(int i=0; i<octet.length; i++) octet[i] = 0;
	}
	
	
    /**
     * Although declared after the constructors, this initializer runs before any constructor body,
     * so the setters always find a 16-byte array.
     */
    private byte[] octet = new byte[16];
    
    /**
     * Versions other than 1, 3 and 4 throw before any variant or version bits are set.
     */
    public GUID(int version, String data) {
    	switch(version) {
    	case 1:
    		setTimeStamp();
    		setClockSequence();
    		setNodeID();
    		break;
    	case 3:
    		setName(data);
    		break;
    	case 4:
    		setRandom();
    		break;
    	default:
    		throw new IllegalArgumentException("Unimplemented GUID version "+version);
    	}
    	setVariant();
    	setVersion(version);
    }
    public GUID(int version) {
    	this(version,null);
    }
    
    // hex string to guid
    public GUID(String value) {
    	// Skips at most one dash before each byte, then parses two hex digits. Input that is too
    	// short or not hex becomes an IllegalArgumentException.
    	int pos = 0;
		try {
			for(int i=0; i<octet.length; i++) {
				if(value.charAt(pos) == '-') pos++;
				octet[i] = (byte)Integer.parseInt(value.substring(pos,pos+2),16);
				pos+=2;				
			}
		} catch(Exception e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	@Override
	public GUID clone()  {
		GUID ret = new GUID();
		for(int i=0; i<octet.length; i++) ret.octet[i] = octet[i];
		return ret;
	}	
	/**
	 * Two lowercase hex digits per byte; dashes after bytes 3, 5, 7 and 9 give the 8-4-4-4-12
	 * grouping.
	 */
	public  String toString(boolean tick) {
        StringBuffer sb = new StringBuffer(40);
        for(int i=0; i<octet.length; i++) {
        	sb.append(Integer.toHexString((octet[i]&0xf0)>>4));
        	sb.append(Integer.toHexString(octet[i]&0xf));
        	if(tick && ( i==3 || i==5|| i==7|| i==9)) sb.append('-');
        }
        return sb.toString();
	}
	@Override
	public String toString() {
		return toString(true);
	}
	@Override
	public int compareTo(GUID o) {
		// The node bytes are not compared, so GUIDs that differ only in node address compare as
		// equal.
		long diff = getTimestamp()-o.getTimestamp();
		if(diff != 0) return Long.signum(diff);
		return getClockSequence()-o.getClockSequence();
	}
}

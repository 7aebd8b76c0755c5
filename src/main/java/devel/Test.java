/*
 * Prints random and fixed UUIDs and several GUIDs, plus GUID comparison results with timestamps,
 * for checking by eye.
 */
package devel;

import java.util.UUID;

import nris.GUID;

public class Test {

	/**
	 * A test application to check out java UUID and GUID functions.
	 */ 
	public static void main(String[] args) {
		UUID u = UUID.randomUUID();
		UUID v = UUID.randomUUID();
		// The two-long constructor fixes the high and low 64 bits, so these print identically on
		// every run.
		UUID w = new UUID(1,2);
		UUID x = new UUID(3,4);
		GUID a = new GUID(1);
		GUID b = new GUID(1);
		GUID b1 = new GUID(1);
		GUID b2 = new GUID(1);
		GUID b3 = new GUID(1);
		// c and d take identical arguments; e differs only in its string.
		GUID c = new GUID(3,"gw.bordeaux.grid5000.fr:2");
		GUID d = new GUID(3,"gw.bordeaux.grid5000.fr:2");
		GUID e = new GUID(3,"gw.bordeaux.grid5000.fr:1");
		System.out.println(u);
		System.out.println(v);
		System.out.println(w);
		System.out.println(x);
		System.out.println(a);
		System.out.println(b);
		// Each line pairs b1's comparison result with the other GUID's timestamp.
		System.out.println(b1.compareTo(a)+ " " + a.getTimestamp());
		System.out.println(b1.compareTo(b)+ " " + b.getTimestamp());
		System.out.println(b1.compareTo(b1)+ " " + b1.getTimestamp());
		System.out.println(b1.compareTo(b2)+ " " + b2.getTimestamp());
		System.out.println(b1.compareTo(b3)+ " " + b3.getTimestamp());
		System.out.println(c);
		System.out.println(d);
		System.out.println(e);
	}

}

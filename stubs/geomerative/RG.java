/*
 * Stand-in for the geomerative library, which no registry here serves: a small working
 * replacement with only the members the sketch calls (RG.init, RShape outlines and their
 * crossing points, RPoint).
 */
package geomerative;

import processing.core.PApplet;

public class RG {
	static PApplet applet;

	public static void init(PApplet p) {
		applet = p;
	}
}

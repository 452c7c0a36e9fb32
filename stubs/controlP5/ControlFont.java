/* Part of the controlP5 stand-in (see ControlP5.java): a font for captions. */
package controlP5;

import processing.core.PFont;

public class ControlFont {
	final PFont font;

	public ControlFont(PFont font) {
		this.font = font;
	}
}

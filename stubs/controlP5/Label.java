/* Part of the controlP5 stand-in (see ControlP5.java): a control's caption or value text. */
package controlP5;

import processing.core.PApplet;
import processing.core.PFont;

public class Label {
	public static class Style {
		public int marginLeft, marginTop;
	}

	private final ControlP5 cp5;
	private final Style style = new Style();
	String text;
	int color = 0xffffffff;
	private PFont font;
	private int size = 8;

	Label(ControlP5 cp5, String text) {
		this.cp5 = cp5;
		this.text = text;
	}

	public Style style() {
		return style;
	}

	public void setControlFont(ControlFont f) {
		font = f.font;
	}

	public void setControlFontSize(int s) {
		size = s;
	}

	/** Draws the text with its baseline at (x, y), moved by the style's margins. */
	void draw(PApplet p, float x, float y) {
		p.textFont(font == null ? cp5.font : font, size);
		p.textAlign(PApplet.LEFT);
		p.fill(color);
		p.text(text, x + style.marginLeft, y + style.marginTop);
	}
}

/* Part of the controlP5 stand-in (see ControlP5.java): a line of text. */
package controlP5;

import processing.core.PApplet;

public class Textlabel extends Controller {
	Textlabel(ControlP5 cp5, String name, String text) {
		super(cp5, name, 0, 0);
		valueLabel.text = text;
	}

	public void setColorValue(int c) {
		valueLabel.color = c;
	}

	void draw(PApplet p) {
		valueLabel.draw(p, absoluteX(), absoluteY() + 10);
	}
}

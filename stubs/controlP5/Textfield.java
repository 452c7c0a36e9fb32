/* Part of the controlP5 stand-in (see ControlP5.java): a one-line text field. */
package controlP5;

import java.awt.event.KeyEvent;

import processing.core.PApplet;

public class Textfield extends Controller {
	private String text = "", submitted = "";
	private boolean autoClear = true;

	Textfield(ControlP5 cp5, String name, int width, int height) {
		super(cp5, name, width, height);
	}

	public void setAutoClear(boolean b) {
		autoClear = b;
	}

	public void setValue(String s) {
		text = submitted = s;
	}

	/** The text as last submitted, by Enter or by update(). */
	public String stringValue() {
		return submitted;
	}

	/** Submits what is typed, as Enter does, without sending an event. */
	public void update() {
		submitted = text;
	}

	void keyPressed(KeyEvent e) {
		char c = e.getKeyChar();
		if (e.getKeyCode() == KeyEvent.VK_BACK_SPACE) {
			if (text.length() > 0)
				text = text.substring(0, text.length() - 1);
		} else if (e.getKeyCode() == KeyEvent.VK_ENTER) {
			update();
			if (autoClear)
				text = "";
			cp5.broadcast(this);
		} else if (c != KeyEvent.CHAR_UNDEFINED && c >= ' ' && c != 127) {
			text += c;
		}
	}

	void draw(PApplet p) {
		float ax = absoluteX(), ay = absoluteY();
		boolean focus = cp5.isFocus(this);
		p.fill(colorBackground);
		p.stroke(focus ? colorActive : colorForeground);
		p.rect(ax, ay, width, height);
		valueLabel.text = text + (focus && p.frameCount / 20 % 2 == 0 ? "|" : "");
		valueLabel.draw(p, ax + 3, ay + height / 2 + 4);
		captionLabel.draw(p, ax, ay + height + 11);
	}
}

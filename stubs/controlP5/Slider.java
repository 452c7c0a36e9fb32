/* Part of the controlP5 stand-in (see ControlP5.java): a horizontal slider between min and max. */
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller {
	private final float min, max;
	private int precision = 2;

	Slider(ControlP5 cp5, String name, float min, float max, int width, int height) {
		super(cp5, name, width, height);
		this.min = min;
		this.max = max;
	}

	public void setDecimalPrecision(int n) {
		precision = n;
	}

	public String stringValue() {
		return PApplet.nf(value, 0, precision);
	}

	void mousePressed(int mx, int my) {
		mouseDragged(mx, my);
	}

	void mouseDragged(int mx, int my) {
		float t = PApplet.constrain((mx - absoluteX()) / width, 0, 1);
		setValue(min + t * (max - min));
	}

	void draw(PApplet p) {
		float ax = absoluteX(), ay = absoluteY();
		p.noStroke();
		p.fill(colorBackground);
		p.rect(ax, ay, width, height);
		p.fill(isMouseOver() ? colorActive : colorForeground);
		p.rect(ax, ay, width * (value - min) / (max - min), height);
		valueLabel.text = stringValue();
		valueLabel.draw(p, ax + 3, ay + height / 2 + 4);
		captionLabel.draw(p, ax + width + 4, ay + height / 2 + 4);
	}
}

/* Part of the controlP5 stand-in (see ControlP5.java): a group that places its controls. */
package controlP5;

import processing.core.PApplet;

public class ControlGroup extends Controller {
	protected boolean open = true;
	private boolean barShown = true;

	ControlGroup(ControlP5 cp5, String name, int width, int barHeight) {
		super(cp5, name, width, barHeight);
	}

	public void hideBar() {
		barShown = false;
	}

	public void setWidth(int w) {
		width = w;
	}

	public void close() {
		open = false;
	}

	boolean showsChildren() {
		return open && isShown();
	}

	/** The bar sits just above the group's position, as the group's title. */
	void draw(PApplet p) {
		if (barShown) {
			p.noStroke();
			p.fill(colorBackground);
			p.rect(absoluteX(), absoluteY() - height, width, height);
			captionLabel.draw(p, absoluteX() + 4, absoluteY() - 2);
		}
	}
}

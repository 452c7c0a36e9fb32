/* Part of the controlP5 stand-in (see ControlP5.java): a button; a click on it sends an event. */
package controlP5;

import processing.core.PApplet;
import processing.core.PImage;

public class Button extends Controller {
	private PImage[] images;

	Button(ControlP5 cp5, String name, int width, int height) {
		super(cp5, name, width, height);
	}

	public void setImage(PImage img) {
		setImages(img, img, img);
	}

	public void setImages(PImage normal, PImage over, PImage pressed) {
		images = new PImage[] { normal, over, pressed };
	}

	void draw(PApplet p) {
		int state = !isMouseOver() ? 0 : p.mousePressed ? 2 : 1;
		float ax = absoluteX(), ay = absoluteY();
		if (images != null) {
			p.image(images[state], ax, ay, width, height);
			return;
		}
		p.noStroke();
		p.fill(state == 0 ? colorBackground : state == 1 ? colorForeground : colorActive);
		p.rect(ax, ay, width, height);
		captionLabel.draw(p, ax + 4, ay + height / 2 + 4);
	}

	void mouseReleased(int mx, int my) {
		cp5.broadcast(this);
	}
}

/*
 * Part of the controlP5 stand-in (see ControlP5.java): a bar that opens a list; choosing an
 * item sets the list's value to the item's and sends a group event.
 */
package controlP5;

import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;

public class ListBox extends ControlGroup {
	private final List<String> items = new ArrayList<String>();
	private final List<Integer> values = new ArrayList<Integer>();
	private final int listHeight;
	private int itemHeight = 13;

	ListBox(ControlP5 cp5, String name, int width, int height) {
		super(cp5, name, width, 10);
		listHeight = height;
	}

	public void addItem(String text, int value) {
		items.add(text);
		values.add(value);
	}

	public void setItemHeight(int h) {
		itemHeight = h;
	}

	public void setBarHeight(int h) {
		height = h;
	}

	private int shownItems() {
		return open ? Math.min(items.size(), listHeight / itemHeight) : 0;
	}

	private int itemAt(int my) {
		return (int) ((my - absoluteY() - height) / itemHeight);
	}

	boolean inside(int mx, int my) {
		float ax = absoluteX(), ay = absoluteY();
		return mx >= ax && mx < ax + width && my >= ay && my < ay + height + shownItems() * itemHeight;
	}

	void mousePressed(int mx, int my) {
		if (my < absoluteY() + height) {
			open = !open;
		} else {
			value = values.get(itemAt(my));
			cp5.broadcast(this);
		}
	}

	void draw(PApplet p) {
		float ax = absoluteX(), ay = absoluteY();
		p.noStroke();
		p.fill(colorBackground);
		p.rect(ax, ay, width, height);
		captionLabel.draw(p, ax + 4, ay + height / 2 + 4);
		p.fill(captionLabel.color);
		p.triangle(ax + width - 12, ay + height / 2 - 2, ax + width - 4, ay + height / 2 - 2, ax + width - 8, ay + height / 2 + 2);
		boolean over = isMouseOver();
		for (int i = 0; i < shownItems(); i++) {
			float iy = ay + height + i * itemHeight;
			p.fill(over && itemAt(p.mouseY) == i ? colorForeground : colorBackground);
			p.rect(ax, iy, width, itemHeight - 1);
			valueLabel.text = items.get(i);
			valueLabel.draw(p, ax + 4, iy + itemHeight / 2 + 4);
		}
	}
}

/* Part of the controlP5 stand-in (see ControlP5.java): what every control has. */
package controlP5;

import processing.core.PApplet;

public class Controller {
	protected final ControlP5 cp5;
	private final String name;
	protected float x, y;
	protected int width, height;
	protected ControlGroup parent;
	protected boolean visible = true;
	protected float value;
	protected int colorBackground = 0xff003652, colorForeground = 0xff00698c, colorActive = 0xff08a2cf;
	protected final Label captionLabel, valueLabel;

	Controller(ControlP5 cp5, String name, int width, int height) {
		this.cp5 = cp5;
		this.name = name;
		this.width = width;
		this.height = height;
		captionLabel = new Label(cp5, name);
		valueLabel = new Label(cp5, "");
	}

	/** The very String the control was made with: the sketch compares it with ==. */
	public String name() {
		return name;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return width;
	}

	public void setGroup(ControlGroup group) {
		parent = group;
	}

	public void hide() {
		visible = false;
	}

	public void setColorBackground(int c) {
		colorBackground = c;
	}

	public void setColorForeground(int c) {
		colorForeground = c;
	}

	public void setColorActive(int c) {
		colorActive = c;
	}

	public void setColorCaptionLabel(int c) {
		captionLabel.color = c;
	}

	public void setColorValueLabel(int c) {
		valueLabel.color = c;
	}

	public Label captionLabel() {
		return captionLabel;
	}

	public Label valueLabel() {
		return valueLabel;
	}

	public float value() {
		return value;
	}

	public String stringValue() {
		return "" + value;
	}

	/** Sets the value and sends it to the listeners, as a user's change does. */
	public void setValue(float v) {
		value = v;
		cp5.broadcast(this);
	}

	public void update() {
	}

	float absoluteX() {
		return x + (parent == null ? 0 : parent.absoluteX());
	}

	float absoluteY() {
		return y + (parent == null ? 0 : parent.absoluteY());
	}

	boolean isShown() {
		return visible && (parent == null || parent.showsChildren());
	}

	boolean inside(int mx, int my) {
		float ax = absoluteX(), ay = absoluteY();
		return mx >= ax && mx < ax + width && my >= ay && my < ay + height;
	}

	boolean isMouseOver() {
		return inside(cp5.applet.mouseX, cp5.applet.mouseY);
	}

	void draw(PApplet p) {
	}

	void mousePressed(int mx, int my) {
	}

	void mouseDragged(int mx, int my) {
	}

	void mouseReleased(int mx, int my) {
	}
}

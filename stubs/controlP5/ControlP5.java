/*
 * Stand-in for the controlP5 GUI library, which no registry here serves: a small working
 * replacement with only the members the sketch calls. It draws its controls with the applet
 * and takes the applet's mouse and key events through Processing 1.x registration, so it is
 * drawn after, and on top of, whatever created it.
 */
package controlP5;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import processing.core.PApplet;
import processing.core.PFont;

public class ControlP5 {
	final PApplet applet;
	final PFont font;
	private final List<Controller> controllers = new ArrayList<Controller>();
	private final List<ControlListener> listeners = new ArrayList<ControlListener>();
	private boolean visible = true;
	private Controller pressed;
	private Textfield focus;

	public ControlP5(PApplet applet) {
		this.applet = applet;
		font = applet.createFont("SansSerif", 8, true);
		applet.registerDraw(this);
		applet.registerMouseEvent(this);
		applet.registerKeyEvent(this);
	}

	public void addListener(ControlListener listener) {
		listeners.add(listener);
	}

	public void show() {
		visible = true;
	}

	public void hide() {
		visible = false;
		pressed = null;
		focus = null;
	}

	public Controller controller(String name) {
		for (Controller c : controllers)
			if (c.name().equals(name))
				return c;
		return null;
	}

	public void remove(String name) {
		for (int i = controllers.size() - 1; i >= 0; i--)
			if (controllers.get(i).name().equals(name))
				controllers.remove(i);
	}

	private <T extends Controller> T add(T c, float x, float y) {
		c.setPosition(x, y);
		controllers.add(c);
		return c;
	}

	public ControlGroup addGroup(String name, int x, int y, int w) {
		return add(new ControlGroup(this, name, w, 10), x, y);
	}

	public Button addButton(String name, float value) {
		return addButton(name, value, 0, 0, 100, 20);
	}

	public Button addButton(String name, float value, int x, int y, int w, int h) {
		Button b = add(new Button(this, name, w, h), x, y);
		b.value = value;
		return b;
	}

	public Textfield addTextfield(String name, int x, int y, int w, int h) {
		return add(new Textfield(this, name, w, h), x, y);
	}

	public Textlabel addTextlabel(String name, String text, int x, int y) {
		return add(new Textlabel(this, name, text), x, y);
	}

	public Slider addSlider(String name, float min, float max, float value, int x, int y, int w, int h) {
		Slider s = add(new Slider(this, name, min, max, w, h), x, y);
		s.value = value;
		return s;
	}

	public ListBox addListBox(String name, int x, int y, int w, int h) {
		return add(new ListBox(this, name, w, h), x, y);
	}

	void broadcast(Controller source) {
		ControlEvent event = new ControlEvent(source);
		for (ControlListener l : new ArrayList<ControlListener>(listeners))
			l.controlEvent(event);
	}

	boolean isFocus(Textfield t) {
		return focus == t;
	}

	public void draw() {
		if (!visible)
			return;
		applet.pushStyle();
		List<Controller> shown = new ArrayList<Controller>(controllers);
		// open lists are drawn last, over the controls they cover
		for (Controller c : shown)
			if (!(c instanceof ListBox) && c.isShown())
				c.draw(applet);
		for (Controller c : shown)
			if (c instanceof ListBox && c.isShown())
				c.draw(applet);
		applet.popStyle();
	}

	private Controller controllerAt(int mx, int my) {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Controller c = controllers.get(i);
			if (c instanceof ListBox && c.isShown() && c.inside(mx, my))
				return c;
		}
		for (int i = controllers.size() - 1; i >= 0; i--) {
			Controller c = controllers.get(i);
			if (!(c instanceof ControlGroup) && !(c instanceof Textlabel) && c.isShown() && c.inside(mx, my))
				return c;
		}
		return null;
	}

	public void mouseEvent(MouseEvent event) {
		if (!visible)
			return;
		int mx = event.getX(), my = event.getY();
		switch (event.getID()) {
		case MouseEvent.MOUSE_PRESSED:
			pressed = controllerAt(mx, my);
			focus = pressed instanceof Textfield ? (Textfield) pressed : null;
			if (pressed != null)
				pressed.mousePressed(mx, my);
			break;
		case MouseEvent.MOUSE_DRAGGED:
			if (pressed != null)
				pressed.mouseDragged(mx, my);
			break;
		case MouseEvent.MOUSE_RELEASED:
			Controller c = pressed;
			pressed = null;
			if (c != null && c.inside(mx, my))
				c.mouseReleased(mx, my);
			break;
		}
	}

	public void keyEvent(KeyEvent event) {
		if (visible && focus != null && event.getID() == KeyEvent.KEY_PRESSED)
			focus.keyPressed(event);
	}
}

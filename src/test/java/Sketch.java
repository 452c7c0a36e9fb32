import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import processing.core.PGraphics;


/**
 * The sketch, started once for all tests the way a user starts it (GPD2_14.main), and the user's
 * hand on it: mouse and key events go through the applet's own event queue.
 */
final class Sketch {
	private static GPD2_14 sketch;
	/** The window as it was right after the start. */
	static BufferedImage atStart;

	static synchronized GPD2_14 get() throws Exception {
		if (sketch == null) {
			GPD2_14.main(new String[0]);
			long end = System.currentTimeMillis() + 30000;
			while (sketch == null || sketch.frameCount < 3) {
				assertTrue("the sketch did not start", System.currentTimeMillis() < end);
				for (Frame f : Frame.getFrames())
					for (Component c : f.getComponents())
						if (c instanceof GPD2_14)
							sketch = (GPD2_14) c;
				Thread.sleep(100);
			}
			frames(5);
			atStart = screen();
		}
		return sketch;
	}

	/** What the window shows now. */
	static BufferedImage screen() throws Exception {
		return new Robot().createScreenCapture(new Rectangle(sketch.getLocationOnScreen(), sketch.getSize()));
	}

	/** How many pixels of g are darker than the given grey. */
	static int inked(PGraphics g, int grey) {
		g.loadPixels();
		int n = 0;
		for (int p : g.pixels)
			n += (p & 0xff) < grey ? 1 : 0;
		return n;
	}

	static void frames(int n) throws InterruptedException {
		int until = sketch.frameCount + n + 1; // the frame running now may have taken its events already
		long end = System.currentTimeMillis() + 10000;
		while (sketch.frameCount < until && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	private static void mouse(int id, int x, int y, int button) {
		int mask = button == MouseEvent.BUTTON3 ? InputEvent.BUTTON3_MASK : InputEvent.BUTTON1_MASK;
		sketch.dispatchEvent(new MouseEvent(sketch, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_MOVED ? 0 : mask,
				x, y, 1, false, id == MouseEvent.MOUSE_MOVED ? MouseEvent.NOBUTTON : button));
	}

	static void move(int x, int y) throws InterruptedException {
		mouse(MouseEvent.MOUSE_MOVED, x, y, MouseEvent.NOBUTTON);
		frames(1);
	}

	static void click(int x, int y) throws InterruptedException {
		click(x, y, MouseEvent.BUTTON1);
	}

	static void click(int x, int y, int button) throws InterruptedException {
		mouse(MouseEvent.MOUSE_MOVED, x, y, button);
		frames(1);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, button);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, button);
		frames(2);
	}

	static void drag(int x1, int y1, int x2, int y2) throws InterruptedException {
		mouse(MouseEvent.MOUSE_MOVED, x1, y1, MouseEvent.BUTTON1);
		frames(1);
		mouse(MouseEvent.MOUSE_PRESSED, x1, y1, MouseEvent.BUTTON1);
		frames(1);
		for (int i = 1; i <= 5; i++) {
			mouse(MouseEvent.MOUSE_DRAGGED, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, MouseEvent.BUTTON1);
			frames(1);
		}
		mouse(MouseEvent.MOUSE_RELEASED, x2, y2, MouseEvent.BUTTON1);
		frames(2);
	}

	static void type(String text) throws InterruptedException {
		for (char c : text.toCharArray())
			sketch.dispatchEvent(new KeyEvent(sketch, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0,
					c == '\b' ? KeyEvent.VK_BACK_SPACE : KeyEvent.VK_UNDEFINED, c));
		frames(2);
	}

	/** Waits until the pattern has grown and grouped. */
	static void grown() throws InterruptedException {
		long end = System.currentTimeMillis() + 120000;
		Thread.sleep(200);
		while (!("stop".equals(sketch.pattern.threadState) && sketch.pattern.t1 == null && sketch.pattern.t2 == null)) {
			assertTrue("the pattern did not grow in time", System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		frames(2);
	}

	/** Sets a code as the code editor's DRAW does, and waits for the pattern. */
	static void code(String code) throws InterruptedException {
		sketch.codeParser.setCode(code, "radians");
		grown();
	}
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1, 2 and 13: the start, the guide and the panels. */
public class StartTest {
	static GPD2_14 s;

	@BeforeClass
	public static void start() throws Exception {
		s = Sketch.get();
	}

	/** Moves the mouse into a panel's body: true when the panel is shown and open. */
	static boolean open(GPD2_14.Panel p) throws InterruptedException {
		Sketch.move(p.x + 5, p.y + 40);
		return p.mouseOnPanel();
	}

	@Test
	public void startOpensTheWindowWithSplashAndNavigator() throws Exception {
		assertEquals("Parametric Patterns Designer (BETA)", s.frame.getTitle());
		assertEquals(1080, s.width);
		assertEquals(720, s.height);
		// the navigator's buttons sit on a white bar at the bottom, the splash in the middle
		assertEquals(s.color(255), Sketch.atStart.getRGB(1070, 700));
		assertEquals(s.color(220), Sketch.atStart.getRGB(3, 675));
		assertNotEquals(s.color(178), Sketch.atStart.getRGB(s.width / 2, s.height / 2));
	}

	@Test
	public void guideLeadsToPresetRandomAndCode() throws Exception {
		Sketch.click(50, 695); // START
		assertTrue(open(s.panelManager.getPanel("GUIDE")));
		Sketch.click(350, 482); // PRESET
		assertFalse(open(s.panelManager.getPanel("GUIDE")));
		assertTrue(s.canvasManager.getCanvas("Pattern").display);
		assertTrue(open(s.panelManager.getPanel("PRESET")));

		String before = s.codeParser.getCode();
		Sketch.click(50, 695);
		Sketch.click(540, 482); // RANDOM
		Sketch.grown();
		assertNotEquals(before, s.codeParser.getCode());
		assertTrue(s.codeParser.getCode().matches("unit\\{(\\([^)]*\\),?){4,6}\\}.*"));
		assertTrue(s.pattern.getUnitNum() > 1);

		Sketch.click(50, 695);
		Sketch.click(730, 482); // CODE
		assertTrue(open(s.panelManager.getPanel("REFERENCE")));
	}

	@Test
	public void panelsToggleMoveAndResize() throws Exception {
		Sketch.click(160, 695); // DESIGN: INFO shows its label only
		GPD2_14.Panel info = s.panelManager.getPanel("INFO");
		assertFalse(open(info));
		Sketch.click(info.x + 50, info.y + 10);
		assertTrue(open(info));
		Sketch.click(info.x + 50, info.y + 10);
		assertFalse(open(info));

		int x = info.x, y = info.y, w = info.w;
		Sketch.drag(x + 50, y + 10, x + 150, y + 110);
		assertEquals(x + 100, info.x);
		assertEquals(y + 100, info.y);
		Sketch.click(info.x + 50, info.y + 10);
		Sketch.drag(info.x + info.w - 5, info.y + info.h - 5, info.x + info.w + 35, info.y + info.h - 5);
		assertEquals(w + 40, info.w);
		Sketch.drag(info.x + 50, info.y + 10, x + 50, y + 10);
	}
}

/*
 * Covers the presets, the code editor's DRAW with its parse rules, a code change made while the
 * pattern grows, thickness on regrowth and the five scores. `editor()` finds the editor's TextArea
 * in the sketch's AWT tree. The tests fill that TextArea and press DRAW, or set codes through
 * `Sketch.code()`, then wait for growth with `Sketch.grown()`. All tests share one sketch, so each
 * one leaves the pattern it set for the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.TextArea;
import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3, 4 and 9: presets, the code editor and the scores; the parse rules they rest on. */
public class PatternTest {
	/**
	 * Three anchors at -90, 30 and 150 degrees. EditorTest and FabricateTest use it too.
	 */
	static final String TRIANGLE = "unit{(-90,1,0),(30,1,0),(150,1,0)}";
	static GPD2_14 s;

	@BeforeClass
	public static void start() throws Exception {
		s = Sketch.get();
		Sketch.click(160, 695); // DESIGN
	}

	/**
	 * Searches depth first and returns the first TextArea found, or null when there is none.
	 */
	static TextArea editor(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof TextArea)
				return (TextArea) child;
			if (child instanceof Container && editor((Container) child) != null)
				return editor((Container) child);
		}
		return null;
	}

	@Test
	public void presetsGrowTheirPattern() throws Exception {
		Sketch.click(160, 695); // DESIGN
		Sketch.click(100, 15); // open PRESET
		Sketch.click(100, 192); // Weightless
		Sketch.grown();
		// The preset's code is in radians, so its anchors appear as radian floats.
		assertTrue(s.codeParser.getCode().startsWith("unit{(-2.6197393,1.0,0.0),(-1.5707964,1.0,0.0)"));
		int n = s.pattern.getUnitNum();
		assertTrue(n > 100);
		for (int i = 0; i < n; i++)
			assertEquals(6, s.pattern.getUnit(i).getAnchorNum());

		// The code "unit{}" alone grows the default circle unit, whose last unit is expected to
		// have 8 anchors.
		Sketch.click(100, 125); // LessMaterial: unit{} grows the circle unit
		Sketch.grown();
		assertEquals("unit{}", s.codeParser.getCode());
		assertTrue(s.pattern.getUnitNum() > 100);
		assertEquals(8, s.pattern.getUnit(s.pattern.getUnitNum() - 1).getAnchorNum());
		// no anchors, none with a middle: the scores are numbers
		for (float score : new float[] { s.pattern.scoreConsumption, s.pattern.scoreConstruction, s.pattern.scoreStructure,
				s.pattern.scorePenetrate, s.pattern.scoreFlexibility })
			assertFalse(Float.isNaN(score));
	}

	@Test
	public void codeEditorDrawsGoodCodeInDegreesAndKeepsThePatternOnBadCode() throws Exception {
		TextArea text = editor(s);
		text.setText("unit{(-90,1,0),\n(0,1,0),(90,1,0),(180,1,0)}level{2}");
		Sketch.click(920, 186); // DRAW
		Sketch.grown();
		// DRAW rewrites the editor text in its own layout: floats, one anchor per line indented
		// five spaces, and each section on its own line ending with a newline.
		assertEquals("unit{(-90.0,1.0,0.0),\n     (0.0,1.0,0.0),\n     (90.0,1.0,0.0),\n     (180.0,1.0,0.0)}\nlevel{2}\n",
				text.getText());
		assertEquals(4, s.pattern.getUnit(0).getAnchorNum());
		int n = s.pattern.getUnitNum();

		String good = s.codeParser.getCode();
		// In order: an anchor with two values, level before unit, an unclosed brace, an unknown
		// section, a repeated level, three erodes, a bind with three values and a number ending in
		// a point.
		for (String bad : new String[] { "unit{(1,2)}", "level{3}unit{}", "unit{}level{3", "unit{}grow{3}",
				"unit{}level{3}level{4}", "unit{}erode{1}erode{2}erode{3}", "unit{}bind{1,2,3}", "unit{}rotate{1.}" }) {
			text.setText(bad);
			Sketch.click(920, 186);
			// Every bad code must leave the last good code in place.
			assertEquals(bad, good, s.codeParser.getCode());
		}
		// the parse error shows at the bottom right
		assertEquals(s.color(245, 220, 220), Sketch.screen().getRGB(1067, 650));
		assertEquals(n, s.pattern.getUnitNum());

		// two erode{} are allowed, and a valid code clears the message
		text.setText(TRIANGLE + "level{1}erode{0.2}erode{(1,100,100)}");
		Sketch.click(920, 186);
		Sketch.grown();
		assertTrue(s.codeParser.getCode().endsWith("erode{0.2}erode{(1,100,100)}"));
		assertFalse(s.color(245, 220, 220) == Sketch.screen().getRGB(1067, 650));
	}

	@Test
	public void codeEditorReadsDecimalLevelBindAndFlatten() throws Exception {
		Sketch.click(160, 695); // DESIGN
		TextArea text = editor(s);
		// The decimal level, bind and flatten values and the raised third anchor value are all
		// accepted.
		text.setText("unit{(-90,1,0),(30,1,0),(150,1,0.2)}level{1.5}bind{100.5,50,600,400}flatten{1.0}");
		Sketch.click(920, 186); // DRAW
		Sketch.grown();
		assertTrue(text.getText(), text.getText().startsWith("unit{(-90.0,1.0,0.0),"));
		assertEquals(4, s.pattern.getUnitNum());
		// The bind left of 100.5 is expected back as 100. The same value is read through
		// reflection from the boundary editor's private copy.
		assertEquals(100, s.pattern.getBoundary().left);
		Field shown = GPD2_14.BoundaryEditor.class.getDeclaredField("boundary");
		shown.setAccessible(true);
		assertEquals(100, ((GPD2_14.Boundary) shown.get(s.boundaryEditor)).left);
		assertEquals(1, s.pattern.getFlatten());
	}

	@Test
	public void aUnitChangeWaitingForTheGrowthIsKept() throws Exception {
		Sketch.code(TRIANGLE + "level{1}");
		synchronized (s.pattern) { // the growth stops at its next redraw, which waits for this hand
			s.codeParser.setCode("unit{(-90,1,0),(0,1,0),(90,1,0),(180,1,0)}level{30}", "radians");
			// Waits until the growth thread is stuck on the pattern's monitor held here.
			while (s.pattern.t1.getState() != Thread.State.BLOCKED)
				Thread.sleep(10);
			s.codeParser.setCode(TRIANGLE + "level{2}", "radians"); // waits for the growth to stop
			// Only erode differs from the line before, so the pattern must keep the triangle set
			// there and not regrow the square.
			s.codeParser.setCode(TRIANGLE + "level{2}erode{0.2}", "radians"); // changes the group only
		}
		Sketch.grown();
		assertEquals(3, s.pattern.getUnit(0).getAnchorNum());
	}

	@Test
	public void regrownUnitsHaveTheCodesThickness() throws Exception {
		Sketch.code(TRIANGLE + "level{2}thickness{60}");
		assertEquals(60, s.pattern.getUnit(s.pattern.getUnitNum() - 1).getThickness(), 0);
		Sketch.code(TRIANGLE + "level{2}scale{1.1}");
		// A code with no thickness regrows its units at the default thickness of 40.
		assertEquals(40, s.pattern.getUnit(s.pattern.getUnitNum() - 1).getThickness(), 0);
	}

	@Test
	public void evaluateScoresTheCode() throws Exception {
		Sketch.code(TRIANGLE + "level{2}");
		Sketch.click(260, 695); // EVALUATE
		assertTrue(StartTest.open(s.panelManager.getPanel("INFO")));
		assertTrue(StartTest.open(s.panelManager.getPanel("PERFORMANCE")));
		// default scale, depth and bound only
		assertEquals(0.55f, s.pattern.scoreConsumption, 1e-5);
		// These five values are the expected scores when the code sets only defaults.
		assertEquals(0.35f, s.pattern.scoreConstruction, 1e-5);
		assertEquals(0.70f, s.pattern.scoreStructure, 1e-5);
		assertEquals(0.00f, s.pattern.scorePenetrate, 1e-5);
		assertEquals(0.10f, s.pattern.scoreFlexibility, 1e-5);

		// 4 anchors, two raised; offset 0; erode points summing to 1.5; a quarter of the window
		Sketch.code("unit{(-90,1,0.5),(0,1,0),(90,1,-0.5),(180,1,0)}level{2}offset{0}bind{0,0,540,360}"
				+ "erode{(1,10,10),(0.5,20,20)}thickness{90}");
		assertEquals(0.10f, s.pattern.scoreConsumption, 1e-5);
		// The scores 0.1917 and 0.3167 are checked to within 1e-3, and the rest to within 1e-5.
		assertEquals(0.1917f, s.pattern.scoreConstruction, 1e-3);
		assertEquals(0.10f, s.pattern.scoreStructure, 1e-5);
		assertEquals(1.00f, s.pattern.scorePenetrate, 1e-5);
		assertEquals(0.3167f, s.pattern.scoreFlexibility, 1e-3);
		// Goes back to DESIGN so the later tests start there.
		Sketch.click(160, 695);
	}
}

/*
 * Drives the one shared running sketch with the synthetic mouse events of `Sketch` to check the
 * unit editor, the attract and erode tools, the boundary drag and the SURFACE panel. Each check
 * then reads back the code string from `codeParser` or the pattern. The `@Before` method presses
 * DESIGN before every test. Growth runs on other threads, so every change is followed by
 * `Sketch.grown()` before anything is read. Because the sketch is shared, several tests put a
 * small code or the panel's place back at their end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import controlP5.ControlP5;
import processing.core.PGraphics;

/** Jobs 5 to 8: the unit editor, the tools, the boundary and the surface panel. */
public class EditorTest {
	/**
	 * Four anchors a quarter turn apart, each with a radius factor of 1, so `unit()` followed by a
	 * count of "(" gives 4.
	 */
	static final String SQUARE = "unit{(-90,1,0),(0,1,0),(90,1,0),(180,1,0)}";
	// the UNIT EDITER's unit is centred at (975, 330) with radius 50; its shape buttons are below it
	static final int CX = 975, CY = 330;
	static GPD2_14 s;

	@BeforeClass
	public static void start() throws Exception {
		s = Sketch.get();
	}

	@Before
	public void design() throws Exception {
		Sketch.click(160, 695); // DESIGN
	}

	/**
	 * Cuts the code at its first '}', which leaves only the unit{...} section. Splitting
	 * "unit{(a),(b)}" on "(" gives 3 pieces, so callers subtract 1 to count anchors. A code with
	 * no '}' gives an empty string, because indexOf returns -1.
	 */
	static String unit(String code) {
		return code.substring(0, code.indexOf('}') + 1);
	}

	@Test
	public void unitEditorShapeButtonsAndSlidersChangeTheCode() throws Exception {
		Sketch.code(SQUARE + "level{1}depth{300}");
		Sketch.click(911, 441); // triangle
		Sketch.grown();
		String code = s.codeParser.getCode();
		// The triangle button leaves three anchors, and the depth set by the code comes back
		// written as a float.
		assertEquals(3, unit(code).split("\\(").length - 1);
		// the depth slider got depth{300} through its event, and the code keeps it
		assertTrue(code, code.contains("depth{300.0}"));

		// Dragging the offset slider 150 px to the right is expected to take it to its top value
		// of 1.
		Sketch.drag(880, 467, 1030, 467); // offset slider to 1
		Sketch.grown();
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("offset{1.0}"));
	}

	@Test
	public void unitEditorAppliesTheDefaults() throws Exception {
		// The first code sets values other than the defaults, and the second code omits them, so
		// the sliders must fall back to offset 0.5 and thickness 40.
		Sketch.code(SQUARE + "level{1}scale{1.2}offset{0.2}thickness{60}");
		Sketch.code(SQUARE + "level{1}");
		ControlP5 sliders = s.panelManager.getPanel("UNIT EDITER").controlP5;
		assertEquals(0.5f, sliders.controller("offset").value(), 0);
		assertEquals(40, sliders.controller("thickness").value(), 0);
		Sketch.click(911, 441); // triangle
		Sketch.grown();
		assertFalse(s.codeParser.getCode(), s.codeParser.getCode().contains("scale{"));
	}

	@Test
	public void unitEditorAddsAndDeletesAnchors() throws Exception {
		Sketch.code(SQUARE + "level{1}");
		// The anchor at 0 degrees sits one radius (50 px) right of the centre. Dragging it 170 px
		// down removes it, taking the count from 4 to 3.
		Sketch.drag(CX + 50, CY, CX + 50, CY + 170); // the anchor at 0 degrees, out of the ring
		Sketch.grown();
		assertEquals(3, unit(s.codeParser.getCode()).split("\\(").length - 1);
		Sketch.click(CX - 45, CY + 45); // on the ring
		Sketch.grown();
		// A click at that point adds one anchor back, taking the count from 3 back to 4.
		assertEquals(4, unit(s.codeParser.getCode()).split("\\(").length - 1);
	}

	@Test
	public void toolsAddMoveAndDeleteTuners() throws Exception {
		Sketch.code(SQUARE + "level{2}");
		Sketch.click(910, 574); // attract
		Sketch.click(400, 400);
		Sketch.grown();
		// The tuner is stored 10 px above the click, at (400, 390), so the drag and the
		// right-click below start from that stored point and not from the click.
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("attract{(0.5,400.0,390.0)}"));
		// Unit 0 is expected to be pulled more than 1 px by the attractor.
		assertTrue(s.pattern.getUnit(0).getCenterOffset().mag() > 1);

		Sketch.drag(400, 390, 300, 290);
		Sketch.grown();
		// The drag moves the tuner by (-100, -100), which keeps the 10 px rise.
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("attract{(0.5,300.0,290.0)}"));

		Sketch.click(300, 290, MouseEvent.BUTTON3);
		Sketch.grown();
		assertFalse(s.codeParser.getCode(), s.codeParser.getCode().contains("attract"));

		Sketch.click(1038, 574); // erode
		Sketch.click(500, 300);
		Sketch.grown();
		// Erode stores its point 10 px up as well, so the right-click that removes it goes to y
		// 290.
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("erode{(0.5,500.0,290.0)}"));
		Sketch.click(500, 290, MouseEvent.BUTTON3);
		Sketch.grown();
	}

	@Test
	public void boundaryMovesAndResizesAsBind() throws Exception {
		Sketch.code(PatternTest.TRIANGLE + "rotate{10}level{8}"); // a new unit: level{} alone does not regrow
		Sketch.drag(10, 300, 60, 300); // the left edge: move
		Sketch.grown();
		// The left edge moves by the drag's 50 px while the last two numbers stay 1060 and 650.
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("bind{60,10,1060,650}"));
		Sketch.drag(65, 655, 465, 455); // the bottom-left corner: resize about the centre
		Sketch.grown();
		// The boundary is 60..1120 by 10..660, with its centre at (590, 335). The drag starts 5 px
		// inside the corner and moves it by (+400, -200), giving a left edge of 460 and a bottom
		// edge of 460. Mirroring about the centre gives a width of 2*130=260, a height of
		// 2*125=250 and a top of 335-125=210.
		assertTrue(s.codeParser.getCode(), s.codeParser.getCode().contains("bind{460,210,260,250}"));
		assertTrue(s.pattern.getInBoundaryUnitNum() < s.pattern.getUnitNum());
		// Puts back a one-level pattern so the next tests grow quickly.
		Sketch.code(SQUARE + "level{1}");
	}

	@Test
	public void surfaceFlattenStepsThroughItsModes() throws Exception {
		Sketch.code(SQUARE + "level{1}");
		Sketch.click(100, 40); // open SURFACE
		Sketch.click(435, 64); // Flatten
		Sketch.grown();
		assertTrue(s.codeParser.getCode().endsWith("flatten{1}"));
		Sketch.click(435, 64);
		Sketch.grown();
		assertTrue(s.codeParser.getCode().endsWith("flatten{2}"));
		Sketch.click(435, 64);
		Sketch.grown();
		// A third press of Flatten removes the section, so the modes cycle 1, 2, off.
		assertFalse(s.codeParser.getCode().contains("flatten"));
		Sketch.click(100, 40);
	}

	@Test
	public void surfaceDrawsTheUnitsFacesWhole() throws Exception {
		// a square of radius 100 eroded by half, 40 thick, seen from above and from the side
		GPD2_14.Unit u = s.new Unit();
		for (int angle = -90; angle <= 180; angle += 90)
			u.addAnchor(GPD2_14.radians(angle), 1, 0);
		u.setRadius(100);
		u.setErosion(0.5f);
		u.setThickness(40);
		u.setPosition(s.width / 2, s.height / 2, 0);
		GPD2_14.Boundary bound = s.new Boundary();
		// Seen from above, the expected ink is the unit's own area. Seen from the side, the four
		// anchors reach 100 px either way, so the expected ink is 200 wide by 40 thick.
		int[] area = { (int) u.getArea(bound, false, true), 200 * 40 };
		for (int side = 0; side < 2; side++) {
			PGraphics g = s.createGraphics(400, 400, GPD2_14.P3D);
			g.beginDraw();
			g.background(255);
			g.ortho(-200, 200, -200, 200, -1000, 1000);
			g.translate(200, 200);
			// Side 0 is the view from above, and side 1 is the view tipped a quarter turn about x.
			g.rotateX(side * GPD2_14.HALF_PI);
			u.draw3D(g, true, false, 0, bound, false, false);
			g.endDraw();
			// Counts pixels darker than 250 on the white ground and allows 2% either way.
			assertEquals(area[side], Sketch.inked(g, 250), area[side] / 50);
		}
	}

	@Test
	public void surfaceViewFollowsItsPanel() throws Exception {
		// Reads the panel's private canvas through reflection, to ask whether the mouse is over
		// it.
		Field view = GPD2_14.SurfacePanel.class.getDeclaredField("canvas");
		view.setAccessible(true);
		GPD2_14.Canvas canvas = (GPD2_14.Canvas) view.get(s.panelManager.getPanel("SURFACE"));
		// Dragging the closed panel's label moves the panel by (+500, +200).
		Sketch.drag(100, 40, 600, 240); // the closed panel's label: a move
		Sketch.click(600, 240); // open
		Sketch.move(510, 265);
		assertTrue(canvas.mouseOnCanvas());
		Sketch.drag(975, 670, 975, 620); // the corner: 50 px less high
		Sketch.move(510, 640);
		// After the panel is made 50 px less high, y 640 falls outside the canvas.
		assertFalse(canvas.mouseOnCanvas());
		// Undoes the resize, closes the panel and drags it back, so later tests find it where they
		// expect.
		Sketch.drag(975, 620, 975, 670);
		Sketch.click(600, 240);
		Sketch.drag(600, 240, 100, 40);
	}
}

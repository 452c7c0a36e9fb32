/*
 * Checks submit, fabricate and the DXF export on the shared sketch, which `@BeforeClass` sets to a
 * two-level triangle. The submit test starts a local `UploadServer` on a free port, points
 * `s.server` at it and polls the upload folder for three files. The fabricate test works the panel
 * with clicks and then calls a carton fabricator directly. The export test writes both DXF files
 * and counts their entities with `entities()`.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

import uploadserver.UploadServer;

/** Jobs 10 to 12: submit, fabricate and the DXF export. */
public class FabricateTest {
	static GPD2_14 s;

	@BeforeClass
	public static void start() throws Exception {
		s = Sketch.get();
		Sketch.code(PatternTest.TRIANGLE + "rotate{5}level{2}");
	}

	@Test
	public void submitPostsTheRowAndTwoImages() throws Exception {
		File folder = Files.createTempDirectory("uploads").toFile();
		// Port 0 lets the server pick a free port, which is read back through `port()`.
		UploadServer server = new UploadServer(0, folder);
		try {
			s.server = "http://127.0.0.1:" + server.port() + "/";
			Sketch.click(360, 695); // SUBMIT
			Sketch.click(400, 293); // name
			// Twenty backspaces clear the name field first. The apostrophe is expected back
			// doubled in the SQL row.
			Sketch.type("\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\b\bAnn O'Neil");
			Sketch.click(400, 348); // address
			Sketch.type("1 Main St");
			Sketch.click(538, 402); // Submit
			// Waits up to 20 s for the row and the two images to arrive.
			long end = System.currentTimeMillis() + 20000;
			while (folder.list().length < 3 && System.currentTimeMillis() < end)
				Thread.sleep(100);
			Map<String, File> files = new HashMap<String, File>();
			for (File f : folder.listFiles())
				files.put(f.getName().replaceAll("^[0-9a-f-]{36}", "ID"), f);
			assertEquals(files.keySet().toString(), 3, files.size());
			String row = new String(Files.readAllBytes(files.get("ID.txt").toPath()));
			// The row names the two images by the same id form and ends with five quoted numbers.
			assertTrue(row, row.matches("INSERT INTO mypattern \\(.*\\) VALUES \\('Ann O''Neil','1 Main St','unit\\{\\(-90.0,1.0,0.0\\),"
					+ "\\(30.0,1.0,0.0\\),\\(1[45][0-9.]+,1.0,0.0\\)\\}rotate\\{5.7\\}level\\{2\\}','[0-9a-f-]{36}.jpg','[0-9a-f-]{36}_render.jpg'"
					+ "(,'[0-9.]+'){5}\\)"));
			BufferedImage icon = ImageIO.read(files.get("ID.jpg")), render = ImageIO.read(files.get("ID_render.jpg"));
			assertEquals(150, icon.getWidth());
			assertEquals(150, icon.getHeight());
			// the small pattern in the middle of the canvas is in the middle of the icon
			int n = 0, x = 0, y = 0;
			for (int i = 0; i < 150; i++)
				for (int j = 0; j < 150; j++)
					if ((icon.getRGB(i, j) & 0xff) < 200) {
						n++;
						x += i;
						y += j;
					}
			assertEquals(75, x / n, 10);
			assertEquals(75, y / n, 10);
			assertEquals(640, render.getWidth());
			assertEquals(480, render.getHeight());
		} finally {
			// Stopping the server in finally shuts it down even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void fabricateUnfoldsThePartsOfTheChosenFabricator() throws Exception {
		Sketch.click(470, 695); // FABRICATE
		assertTrue(s.canvasManager.getCanvas("Unfold parts").display);
		Sketch.click(970, 54); // the Fabricator list
		Sketch.click(970, 84); // Cardboard with rivet
		assertEquals("Cardboard with rivet", s.fabricator.name);
		Sketch.click(970, 175); // unit size
		// Six backspaces clear the old unit size before 200 is typed.
		Sketch.type("\b\b\b\b\b\b200");
		Sketch.click(920, 337); // Update
		assertEquals(200, s.fabricator.unitSizeMilli, 0);
		// The unfold canvas must show more than 1000 pixels darker than 128.
		assertTrue(Sketch.inked(s.canvasManager.getCanvas("Unfold parts").getGraphics(), 128) > 1000);
		// the carton's closing tab, too short at a small offset, takes the whole first edge
		GPD2_14.Fabricator carton = s.new CartonFabricator(s);
		carton.setPattern(s.pattern);
		GPD2_14.Unit u = s.pattern.getUnit(0).copy();
		// The bottom of the unfold boundary at the unit's own offset is the value to compare
		// against.
		int usual = carton.getUnfoldBoundary(u).bottom;
		u.setOffset(0.05f);
		assertTrue(carton.getUnfoldBoundary(u).bottom >= usual);

		Sketch.click(330, 10); // the Instruction canvas
		assertTrue(s.canvasManager.getCanvas("Instruction").display);
		File saved = new File("Instruction.png");
		// Removing any older file first means the `delete()` below succeeds only if Save image
		// wrote a new one.
		saved.delete();
		Sketch.click(920, 412); // Save image
		assertTrue(saved.delete());
	}

	/**
	 * A DXF file is pairs of lines, a group code and then its value. An entity begins with code 0
	 * followed by its type, and when the next code is 8 its value is the layer. The lines
	 * "0","LINE","8","1" add one to LINE@1. Stepping by 2 keeps the loop on code lines, and an
	 * entity whose next code is not 8 is not counted.
	 */
	static Map<String, Integer> entities(File dxf) throws Exception {
		List<String> lines = Files.readAllLines(dxf.toPath());
		assertEquals("EOF", lines.get(lines.size() - 1));
		Map<String, Integer> count = new HashMap<String, Integer>();
		for (int i = 0; i + 3 < lines.size(); i += 2)
			if (lines.get(i).trim().equals("0") && lines.get(i + 2).trim().equals("8"))
				count.merge(lines.get(i + 1) + "@" + lines.get(i + 3), 1, Integer::sum);
		return count;
	}

	@Test
	public void exportWritesTheDrawnGeometryAsDxf() throws Exception {
		GPD2_14.Fabricator f = s.new CardboardRivetFabricator(s);
		f.setPattern(s.pattern);
		f.export2D();
		Map<String, Integer> parts = entities(new File(s.sketchPath, "output2D.dxf"));
		// Layer 0 must hold more than 100 lines and layer 1 more than 10.
		assertTrue(parts.toString(), parts.get("LINE@0") > 100);
		assertTrue(parts.toString(), parts.get("LINE@1") > 10);
		f.export3D();
		Map<String, Integer> faces = entities(new File(s.sketchPath, "output3D.dxf"));
		assertTrue(faces.toString(), faces.get("3DFACE@0") > 100);
		// Both files are written into `sketchPath` and are deleted only after every check has
		// passed.
		new File(s.sketchPath, "output2D.dxf").delete();
		new File(s.sketchPath, "output3D.dxf").delete();
	}
}

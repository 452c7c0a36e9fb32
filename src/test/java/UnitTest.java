import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PGraphics;
import processing.core.PVector;

/** The pieces the jobs rest on: Unit.isOverlap (pattern growth) and VectorFont (cut-sheet labels). */
public class UnitTest {
	static GPD2_14 s;

	@BeforeClass
	public static void start() throws Exception {
		s = Sketch.get();
	}

	GPD2_14.Unit triangle(float x, float y, float rotation) {
		GPD2_14.Unit u = s.new Unit();
		u.addAnchor(GPD2_14.radians(-90), 1, 0);
		u.addAnchor(GPD2_14.radians(30), 1, 0);
		u.addAnchor(GPD2_14.radians(150), 1, 0);
		u.setRadius(30);
		u.setRotation(rotation);
		u.setPosition(x, y, 0);
		return u;
	}

	@Test
	public void unitsOverlapOnlyWhenTheirOutlinesCross() {
		GPD2_14.Unit u = triangle(500, 300, 0);
		assertTrue(u.isOverlap(triangle(510, 305, 0)));
		assertTrue(u.isOverlap(triangle(500, 300, 0)));
		// mirrored across its bottom edge (y = 315), as grow() places a neighbour
		assertFalse(u.isOverlap(triangle(500, 330, GPD2_14.PI)));
		assertFalse(u.isOverlap(triangle(800, 300, 0)));
	}

	@Test
	public void polygonCentroidLiesInThePolygon() {
		// a side strip hanging below an edge, as Unit.getCentroid weighs it, and a tilted quad in the
		// plane z = (x + y) / 2: a 10 x 10 square with a triangle on its side
		float[][][] polygons = { { { 0, 0, 0 }, { 0, 0, -40 }, { 10, 0, -40 }, { 10, 0, 0 } },
				{ { 0, 0, 0 }, { 20, 0, 10 }, { 10, 10, 10 }, { 0, 10, 5 } } };
		float[][] centroids = { { 5, 0, -20 }, { 70 / 9f, 40 / 9f, 55 / 9f } };
		for (int i = 0; i < 2; i++) {
			GPD2_14.Polygon p = s.new Polygon();
			for (float[] c : polygons[i])
				p.addPoint(c[0], c[1], c[2]);
			PVector centroid = p.getCentroid();
			assertEquals(centroids[i][0], centroid.x, 0.01);
			assertEquals(centroids[i][1], centroid.y, 0.01);
			assertEquals(centroids[i][2], centroid.z, 0.01);
		}
	}

	@Test
	public void vectorFontClosesEachContourFromItsLastPoint() {
		// each piece drawn: x1, y1, x2, y2, and 1 for a line, 0 for a curve
		final List<float[]> pieces = new ArrayList<float[]>();
		PGraphics recorder = new PGraphics() {
			public void line(float x1, float y1, float x2, float y2) {
				pieces.add(new float[] { x1, y1, x2, y2, 1 });
			}

			public void bezier(float x1, float y1, float cx1, float cy1, float cx2, float cy2, float x2, float y2) {
				pieces.add(new float[] { x1, y1, x2, y2, 0 });
			}

			public void beginShape() {
			}

			public void endShape() {
			}
		};
		GPD2_14.VectorFont font = s.new VectorFont(recorder);
		font.textFont("SansSerif", 40);
		font.text("O", 10, 50);
		float startX = pieces.get(0)[0], startY = pieces.get(0)[1];
		int contours = 0;
		for (int i = 1; i < pieces.size(); i++) {
			float[] a = pieces.get(i - 1), b = pieces.get(i);
			if (a[4] == 1 && a[2] == startX && a[3] == startY) {
				// a closed its contour; b starts the next one
				contours++;
				startX = b[0];
				startY = b[1];
				continue;
			}
			assertEquals("piece " + i + " starts where the one before ended", a[2], b[0], 0);
			assertEquals("piece " + i + " starts where the one before ended", a[3], b[1], 0);
		}
		assertEquals(1, contours); // the outer ring; the inner one closes with the last piece
	}
}

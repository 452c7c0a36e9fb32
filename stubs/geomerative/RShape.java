/*
 * Part of the geomerative stand-in (see RG.java): an outline of lines and cubic curves. The
 * curves are flattened by java.awt.geom; the crossing points are where two outlines cross
 * each other, so outlines that only touch (a shared corner or a shared edge) have none.
 */
package geomerative;

import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

public class RShape {
	private static final double FLATNESS = 0.05, TOUCH = 1e-3, PARALLEL = 1e-6;
	private final Path2D.Float path = new Path2D.Float();

	public void addMoveTo(float x, float y) {
		path.moveTo(x, y);
	}

	public void addBezierTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		path.curveTo(c1x, c1y, c2x, c2y, x, y);
	}

	/** The segments of the flattened outline, each {x1, y1, x2, y2}. */
	private List<double[]> segments() {
		List<double[]> segments = new ArrayList<double[]>();
		double[] c = new double[6];
		double x = 0, y = 0;
		for (PathIterator it = new FlatteningPathIterator(path.getPathIterator(null), FLATNESS); !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_LINETO)
				segments.add(new double[] { x, y, c[0], c[1] });
			if (type != PathIterator.SEG_CLOSE) {
				x = c[0];
				y = c[1];
			}
		}
		return segments;
	}

	/** The points where the two outlines cross, or null where they do not. */
	public RPoint[] getIntersections(RShape other) {
		List<RPoint> points = new ArrayList<RPoint>();
		List<double[]> others = other.segments();
		for (double[] a : segments()) {
			for (double[] b : others) {
				double dax = a[2] - a[0], day = a[3] - a[1], dbx = b[2] - b[0], dby = b[3] - b[1];
				double la = Math.hypot(dax, day), lb = Math.hypot(dbx, dby);
				double denom = dax * dby - day * dbx;
				// parallel or overlapping pieces touch but do not cross
				if (la == 0 || lb == 0 || Math.abs(denom) <= PARALLEL * la * lb)
					continue;
				double ex = b[0] - a[0], ey = b[1] - a[1];
				double t = (ex * dby - ey * dbx) / denom, u = (ex * day - ey * dax) / denom;
				// a meeting at an end of either piece, within TOUCH, is a touch
				if (t * la > TOUCH && (1 - t) * la > TOUCH && u * lb > TOUCH && (1 - u) * lb > TOUCH)
					points.add(new RPoint((float) (a[0] + t * dax), (float) (a[1] + t * day)));
			}
		}
		return points.isEmpty() ? null : points.toArray(new RPoint[0]);
	}
}

/*
 * Part of the geomerative stand-in (see RG.java): an outline of lines and cubic curves. The
 * curve work is done by java.awt.geom: the intersections are the points where the two outlines
 * meet on the edge of the area they have in common, so outlines that only touch (at a corner or
 * along an edge) have none, and the same outline twice has all its corners.
 */
package geomerative;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

public class RShape {
	private static final double FLATNESS = 0.05, TOLERANCE = 0.01, MIN_AREA = 0.5;
	private final Path2D.Float path = new Path2D.Float();

	public void addMoveTo(float x, float y) {
		path.moveTo(x, y);
	}

	public void addBezierTo(float c1x, float c1y, float c2x, float c2y, float x, float y) {
		path.curveTo(c1x, c1y, c2x, c2y, x, y);
	}

	/** The corners of a flattened outline, each closed loop ending on its start. */
	private static List<double[]> corners(PathIterator it) {
		List<double[]> corners = new ArrayList<double[]>();
		double[] c = new double[6], start = null;
		for (; !it.isDone(); it.next()) {
			int type = it.currentSegment(c);
			if (type == PathIterator.SEG_MOVETO)
				corners.add(start = new double[] { c[0], c[1], 1 });
			else if (type == PathIterator.SEG_LINETO)
				corners.add(new double[] { c[0], c[1], 0 });
			else if (type == PathIterator.SEG_CLOSE && start != null)
				corners.add(new double[] { start[0], start[1], 0 });
		}
		return corners;
	}

	private static double distance(List<double[]> outline, double x, double y) {
		double d = Double.MAX_VALUE;
		for (int i = 1; i < outline.size(); i++) {
			double[] a = outline.get(i - 1), b = outline.get(i);
			if (b[2] == 0)
				d = Math.min(d, Line2D.ptSegDist(a[0], a[1], b[0], b[1], x, y));
		}
		return d;
	}

	/** The points where the two outlines meet on the edge of their common area, or null. */
	public RPoint[] getIntersections(RShape other) {
		Area common = new Area(path);
		common.intersect(new Area(other.path));
		List<double[]> edge = corners(common.getPathIterator(null, FLATNESS));
		double area = 0;
		for (int i = 1; i < edge.size(); i++)
			if (edge.get(i)[2] == 0)
				area += edge.get(i - 1)[0] * edge.get(i)[1] - edge.get(i)[0] * edge.get(i - 1)[1];
		if (Math.abs(area / 2) < MIN_AREA)
			return null;
		List<double[]> mine = corners(path.getPathIterator(null, FLATNESS));
		List<double[]> theirs = corners(other.path.getPathIterator(null, FLATNESS));
		List<RPoint> points = new ArrayList<RPoint>();
		for (double[] p : edge) {
			if (p[2] == 0 && distance(mine, p[0], p[1]) <= TOLERANCE && distance(theirs, p[0], p[1]) <= TOLERANCE)
				points.add(new RPoint((float) p[0], (float) p[1]));
		}
		return points.isEmpty() ? null : points.toArray(new RPoint[0]);
	}
}

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.Textfield;
import java.awt.geom.PathIterator;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet{

	Fabricator fabricator;

	public class UploadPanel extends Panel
	{
		// Font
		private PFont myFont;

		public UploadPanel(PApplet parent, int originX, int originY, int panelWidth, int panelHeight)
		{
			super (parent, originX, originY, panelWidth, panelHeight);
			myFont = loadFont ("Calibri-16.vlw");

			Textfield userNameInput = controlP5.addTextfield("input1", 20, 50, 280, 22);
			// Keeps the typed text after Enter so Submit can still read it.
			userNameInput.setAutoClear(false);
			// random returns a float, so the default shows a fraction, such as "User_523.78".
			userNameInput.setValue("User_" + random(100,999));
			userNameInput.setColorCaptionLabel(color(255));
			userNameInput.setColorActive(color(255,0,0));
			userNameInput.setColorForeground(color(0));
			userNameInput.setColorBackground(color(255));
			userNameInput.setColorValueLabel(color(0));
			userNameInput.setGroup(group);

			Textfield addressInput = controlP5.addTextfield("input2", 20, 105, 435, 22);
			addressInput.setAutoClear(false);
			addressInput.setValue("");
			addressInput.setColorCaptionLabel(color(255));
			addressInput.setColorActive(color(255,0,0));
			addressInput.setColorForeground(color(0));
			addressInput.setColorBackground(color(255));
			addressInput.setColorValueLabel(color(0));
			addressInput.setGroup(group);


			Button addButton = controlP5.addButton("Submit", 1, 148, 145, 180, 50);
			addButton.setImages(loadImage("images/uploadButton.jpg"),loadImage("images/uploadButtonDark.jpg"),loadImage("images/uploadButtonDark.jpg"));
			addButton.setGroup(group);

		}


		@Override
		public void drawContent()
		{
			//Draw the title
			image(loadImage("images/uploadTitle.png"), x + 20, y + 30);

			// draw the Text fields labels
			noStroke();
			fill(0);
			textFont(myFont);
			text("Your name", x + 21, y + 75);
			text("Your address", x + 21, y + 130);
		}

		@Override
		public void controlEventAction(ControlEvent theEvent)
		{
			if (theEvent.controller().name() == "Submit")
			{
				controlP5.controller("input1").update();
				controlP5.controller("input2").update();
				String userName = controlP5.controller("input1").stringValue();
				String address = controlP5.controller("input2").stringValue();
				// Reads "input1" and "input2", so these names must match the ones given in the
				// constructor.
				fabricator.submit(userName,address);
			}
		}
	}

	static class Util {

		public static PVector polarToCartesian(float angleXY, float radius, float centerX, float centerY)
		{
			float x = centerX + radius * cos(angleXY);
			float y = centerY + radius * sin(angleXY);
			return new PVector(x,y);
		}

		// spherical to Cartesian coordinates
		public static PVector polarToCartesian(float angleXY, float angleXZ, float radius, float centerX, float centerY, float centerZ)
		{
			// angleXZ is the elevation from the XY plane, in radians. The XY radius shrinks by its
			// cosine.
			float r2D = radius * cos(angleXZ);
			float x = centerX + r2D * cos(angleXY);
			float y = centerY + r2D * sin(angleXY);
			float z = centerZ + radius * sin(angleXZ);
			return new PVector(x,y,z);
		}

		// rotate p around center in the XY plane
		public static PVector rotatePointAlignZ(PVector p, PVector center, float angle)
		{
			float refX = p.x - center.x;
			float refY = p.y - center.y;

			float theta = atan2(refY, refX);
			float radius = sqrt(refX * refX + refY * refY);

			theta += angle;

			refX = center.x + radius * cos(theta);
			refY = center.y + radius * sin(theta);

			float refZ = p.z;
			// Rounded to three decimals. z passes through unchanged.
			return new PVector(cutFloatDigit(refX, 3), cutFloatDigit(refY, 3), cutFloatDigit(refZ, 3));
		}

		/*
		cosx  0  -sinx
		0   1   0 
		sinx  0   cosx
		*/

		// align to y as up
		public static PVector rotatePointAlignY(PVector p, PVector center, float angle)
		{
			float refX = p.x - center.x;
			float refZ = p.z - center.z;
			float theta = atan2(refZ, refX);
			float radius = sqrt(refX * refX + refZ * refZ);
			theta += angle;
			refX = center.x + radius * cos(theta);
			refZ = center.z + radius * sin(theta);
			float refY = p.y;
			return new PVector(cutFloatDigit(refX, 3), cutFloatDigit(refY, 3), cutFloatDigit(refZ, 3));
		}

		/*
		1   0      0    
		0   cosx  -sinx 
		0   sinx   cosx
		*/
		// align to x as up
		public static PVector rotatePointAlignX(PVector p, PVector center, float angle)
		{
			float refY = p.y - center.y;
			float refZ = p.z - center.z;
			// The angle is measured from the Z axis, which is why sin goes to Y and cos to Z.
			// Unlike the other two rotations, the result here is not rounded.
			float theta = atan2(refY, refZ);
			float radius = sqrt(refY * refY + refZ * refZ);
			theta += angle;
			refY = center.y + radius * sin(theta);
			refZ = center.z + radius * cos(theta);
			float refX = p.x;
			return new PVector(refX, refY, refZ);
		}

		///////
		// Draw a dashed line with given set of dashes and gap lengths.  
		public static void dashline(PGraphics g, float x0, float y0, float x1, float y1, float[] spacing) 
		{
			float distance = dist(x0, y0, x1, y1);
			float[] xSpacing = new float[spacing.length];
			float[] ySpacing = new float[spacing.length];
			float drawn = 0.0f;  // amount of distance drawn

			if (distance > 0) {
				boolean drawLine = true; // alternate between dashes and gaps
				int i = 0;
				for (int j = 0; j < spacing.length; j++) {
					// Turns each length into an x/y step along the line. Dashes take even indexes
					// and gaps odd ones.
					xSpacing[j] = lerp(0, x1 - x0, spacing[j] / distance);
					ySpacing[j] = lerp(0, y1 - y0, spacing[j] / distance);
				}

				// The test runs before each step, so the last dash can pass the end point. spacing
				// {5,3} on a line 20 long draws 0-5, 8-13 and 16-21.
				while (drawn < distance) {
					if (drawLine)
						g.line(x0, y0, x0 + xSpacing[i], y0 + ySpacing[i]);
					x0 += xSpacing[i];
					y0 += ySpacing[i];
					drawn += mag(xSpacing[i], ySpacing[i]);
					i = (i + 1) % spacing.length;  // cycle through array
					drawLine = !drawLine;  // switch between dash and gap
				}
			}
		}
		//////////////////
		public static void roundRect(PGraphics g, float x, float y, float w, float h, float r) 
		{
			float top = y;
			float left = x;
			float right = x + w;
			float bot = y + h;
			g.beginShape();

			// Both control points sit on the corner. r should not exceed half of w or h.
			g.vertex(right-r, top);        
			g.bezierVertex(right, top, right, top, right, top+r);  

			g.vertex(right, bot-r);  
			g.bezierVertex(right, bot, right, bot, right-r, bot);

			g.vertex(left+r, bot);
			g.bezierVertex(left, bot, left, bot, left, bot-r);

			g.vertex(left, top+r);
			g.bezierVertex(left, top, left, top, left+r, top);

			g.vertex(right-r, top);

			g.endShape();
		}

		/**
		 * Rounds to n decimals: 1.23456 with n = 3 gives 1.235. f * 10^n must fit in an int.
		 */
		public static float cutFloatDigit(float f, int n) 
		{
			float scale = pow(10, n);
			return round(f * scale) / scale;
		}
		// return a value limited to the given range
		public static float limit(float value, float min, float max)
		{
			// If min is greater than max, the result is always max.
			return min(max, max(min, value));
		}



		/**
		 * Projects p onto the infinite line through p1 and p2, because u is not clamped. p1 (0,0),
		 * p2 (10,0), p (15,5) give u = 1.5 and (15,0).
		 */
		public static PVector pointLineIntersection(PVector p1, PVector p2, PVector p){
			float xDelta = p2.x - p1.x;
			float yDelta = p2.y - p1.y;

			// Equal points would make the denominator of u zero.
			if ((xDelta == 0) && (yDelta == 0))
			{
				throw new IllegalArgumentException("p1 and p2 cannot be the same point");
			}

			float u = ((p.x - p1.x) * xDelta + (p.y - p1.y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

			PVector closestPoint;
			closestPoint = new PVector(p1.x + u * xDelta, p1.y + u * yDelta);

			return closestPoint;
		}

		/**
		 * Elements of ar must be non-null. A null s just gives false.
		 */
		public static boolean in_array(String[] ar, String s)
		{
			int len = ar.length;
			for(int i = 0; i < len; i++)
			{
				if (ar[i].equals(s))
					return true;
			}
			return false;
		}

		//calculate the length of cubic-bezier
		public static float bezierLength(PVector anchor1, PVector control1, PVector control2, PVector anchor2)
		{
			// Sums 20 chords. This can only come out at or below the true arc length.
			float accurency = 0.05f;
			float length = 0.0f;

			for (float i = 0.0f; i < 1f; i += accurency)
			{
				length += dist(Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, i), 
				Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, i),
				Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, i),

				Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, i + accurency), 
				Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, i + accurency),
				Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, i + accurency));
			}

			return length;
		}

		public static PVector bezierPoint(PVector anchor1, PVector control1, PVector control2, PVector anchor2, float p)
		{
			return new PVector(Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, p),
						Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, p),
						Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, p));
		}

		public static float bezierPoint(float x, float control1, float control2, float y, float p)
		{
			// Bernstein form: p = 0 gives the first anchor and p = 1 the last.
			return pow((1 - p), 3) * x + 3 * pow((1 - p), 2) * p * control1 + 3 * (1 - p) * pow(p, 2) * control2 + pow(p, 3) * y;
		}

		//Find the delta from a cubic-bezier curve and a straight line
		public static float cubicBezierLineInterSection(PVector anchor1, PVector control1, PVector control2, PVector anchor2, PVector objStart, PVector objEnd)
		{
			float precision = 0.1f;
			float maxAcceptableDistance = 99999.0f;
			float finalDelta = 0.0f;
			float deltaStep = 0.0f;

			float length = bezierLength(anchor1, control1, control2, anchor2);

			// The step in t is 0.1 / length. A curve 50 long gives about 501 samples at t steps of
			// 0.002. The t of the nearest sample wins. If no sample comes within 99999, the result
			// is 0.
			for (float i = 0; i <= length; i += precision)
			{
				deltaStep = i / length;
				float px = Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, deltaStep);
				float py = Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, deltaStep);

				PVector p = new PVector(px, py);
				// Distance is measured to the infinite line through objStart and objEnd, using x
				// and y only.
				PVector pointObject = Util.pointLineIntersection(objStart, objEnd, p);

				float d = dist(px, py, pointObject.x, pointObject.y);

				if (d < maxAcceptableDistance)
				{
					maxAcceptableDistance = d;
					finalDelta = deltaStep;
				}
			}
			return finalDelta;
		}

		/**
		 * Builds a new vector, so pv itself is left unchanged.
		 */
		public static PVector offsetPoint(PVector pv, float x, float y, float z)
		{
			pv = new PVector(pv.x + x, pv.y + y, pv.z + z);
			return pv;
		}

		// appends copies of the first two points to the list for wrap-around
		public static float polygonArea3D(ArrayList polygon)
		{
			float area = 0;
			int polylength = polygon.size();
			int i, j, k;

			// The caller's list is changed: every call adds two more points to it. The first three
			// points fix the normal used to pick the projection plane.
			PVector first = (PVector)polygon.get(0);
			PVector second = (PVector)polygon.get(1);
			polygon.add(new PVector(first.x, first.y, first.z));
			polygon.add(new PVector(second.x, second.y, second.z));

			PVector aux = new PVector(((PVector)polygon.get (0)).x - ((PVector)polygon.get (1)).x, ((PVector)polygon.get (0)).y - ((PVector)polygon.get (1)).y, ((PVector)polygon.get (0)).z - ((PVector)polygon.get (1)).z);
			PVector aux2 = new PVector(((PVector)polygon.get (2)).x - ((PVector)polygon.get (1)).x, ((PVector)polygon.get (2)).y - ((PVector)polygon.get (1)).y, ((PVector)polygon.get (2)).z - ((PVector)polygon.get (1)).z);
			PVector normalVector1 = aux.cross (aux2);

			float absu = (normalVector1.x > 0) ? normalVector1.x : -normalVector1.x;
			float absv = (normalVector1.y > 0) ? normalVector1.y : -normalVector1.y;
			float absw = (normalVector1.z > 0) ? normalVector1.z : -normalVector1.z;

			//determine what is the orientation of the surface plan (x, y or z)
			int indice = 3;

			// Drops the axis where the normal is largest: 1 projects onto YZ, 2 onto XZ, 3 onto
			// XY. On ties the later axis wins.
			if(absu > absv)
			{
				if (absu > absw)
					indice = 1;
			}
			else if (absv > absw)
				indice = 2;

			// k, i, j walk previous, current and next point. At i = polylength, j reaches the
			// appended copies, which close the loop.
			for(i = 1, j = 2, k = 0; i <= polylength; i++, j++, k++)
			{
				PVector pointI = (PVector)polygon.get(i);
				PVector pointJ = (PVector)polygon.get(j);
				PVector pointK = (PVector)polygon.get(k);
				switch (indice) 
				{
					case 1:
						area += (pointI.y * (pointJ.z - pointK.z));
						break;
					case 2:
						area += (pointI.x * (pointJ.z - pointK.z));
						break;
					case 3:
						area += (pointI.x * (pointJ.y - pointK.y));
						break;
				}
			}

			// Rescales the projected area back to the plane's true area. The result is signed, and
			// its sign follows the winding order.
			float length = sqrt(absu * absu + absv * absv + absw * absw);

			switch (indice) 
			{
				case 1:
					area *= (length / (2.0f * absu));
					break;
				case 2:
					area *= (length / (2.0f * absv));
					break;
				case 3:
					area *= (length / (2.0f * absw));
					break;
			}
			return area;
		}

		// returns { minY, maxX, maxY, minX }
		public static float[] getPointsBoundary(ArrayList points)
		{
			// Order is top, right, bottom, left: { minY, maxX, maxY, minX }.
			float boundaries[] = new float[4];

			float minX, maxX, minY, maxY;
			// These start values cap the result. Coordinates beyond ±99999 are not captured, and
			// an empty list returns the start values unchanged.
			minX = minY = 99999;
			maxX = maxY = -99999;

			int len = points.size();
			for(int i = 0; i < len; i++)
			{
				PVector p = (PVector)points.get(i);

				if (p.x < minX)
				{
					minX = p.x;
				}
				if (p.x > maxX)
				{
					maxX = p.x;
				}

				if (p.y < minY)
				{
					minY = p.y;
				}
				if (p.y > maxY)
				{
					maxY = p.y;
				}

			}

			boundaries[0] = minY;
			boundaries[1] = maxX;
			boundaries[2] = maxY;
			boundaries[3] = minX;

			return boundaries;
		}

		  static float E = 2.71828182845904523536028747135266250f;
		/**
		 * Normal density with mean miu and standard deviation sigma. At x = miu with sigma 1 it
		 * gives about 0.3989.
		 */
		public static float GaussianDistribution(float x, float sigma, float miu) {
			return pow(E, -sq((x - miu))/(2*sq(sigma)))/(sigma*sqrt(TWO_PI));
		}

		/**
		 * Returns the control points of the piece of the curve between startT and endT, with the
		 * two swapped if given in reverse order and clamped to 0..1. For example startT 0.2 and
		 * endT 0.6 first keep 0..0.6, then cut that piece at 0.2 / 0.6 = 1/3 and keep the rest.
		 */
		public static PVector[] subCubicBezier(PVector p0, PVector p1, PVector p2, PVector p3, float startT, float endT)
		{
			float s = Math.min(startT, endT);
			float e = Math.max(startT, endT);

			if (s < 0)
				s = 0;

			if (e > 1)
				e = 1;

			PVector[] result = new PVector[4];

			PVector A = new PVector(p0.x, p0.y, p0.z);
			PVector B = new PVector(p1.x, p1.y, p1.z);
			PVector C = new PVector(p2.x, p2.y, p2.z);
			PVector D = new PVector(p3.x, p3.y, p3.z);

			PVector E = new PVector(A.x + (B.x - A.x) * e, A.y + (B.y - A.y) * e, A.z + (B.z - A.z) * e);
			PVector F = new PVector(B.x + (C.x - B.x) * e, B.y + (C.y - B.y) * e, B.z + (C.z - B.z) * e);
			PVector G = new PVector(C.x + (D.x - C.x) * e, C.y + (D.y - C.y) * e, C.z + (D.z - C.z) * e);

			PVector H = new PVector(E.x + (F.x - E.x) * e, E.y + (F.y - E.y) * e, E.z + (F.z - E.z) * e);
			PVector J = new PVector(F.x + (G.x - F.x) * e, F.y + (G.y - F.y) * e, F.z + (G.z - F.z) * e);

			PVector K = new PVector(H.x + (J.x - H.x) * e, H.y + (J.y - H.y) * e, H.z + (J.z - H.z) * e);

			result[0] = A; 
			result[1] = E;
			result[2] = H;
			result[3] = K;

			// The first de Casteljau split at e left A, E, H, K as the curve from t = 0 to t = e.
			// Split that piece again below.
			A = new PVector(result[0].x, result[0].y, result[0].z);
			B = new PVector(result[1].x, result[1].y, result[1].z);
			C = new PVector(result[2].x, result[2].y, result[2].z);
			D = new PVector(result[3].x, result[3].y, result[3].z);

			// In the shortened curve, original parameter s sits at s / e. The value is not a
			// number when e is 0.
			float relativeEndT = (s / e);
			E = new PVector(A.x + (B.x - A.x) * relativeEndT, A.y + (B.y - A.y) * relativeEndT, A.z + (B.z - A.z) * relativeEndT);
			F = new PVector(B.x + (C.x - B.x) * relativeEndT, B.y + (C.y - B.y) * relativeEndT, B.z + (C.z - B.z) * relativeEndT);
			G = new PVector(C.x + (D.x - C.x) * relativeEndT, C.y + (D.y - C.y) * relativeEndT, C.z + (D.z - C.z) * relativeEndT);

			H = new PVector(E.x + (F.x - E.x) * relativeEndT, E.y + (F.y - E.y) * relativeEndT, E.z + (F.z - E.z) * relativeEndT);
			J = new PVector(F.x + (G.x - F.x) * relativeEndT, F.y + (G.y - F.y) * relativeEndT, F.z + (G.z - F.z) * relativeEndT);

			K = new PVector(H.x + (J.x - H.x) * relativeEndT, H.y + (J.y - H.y) * relativeEndT, H.z + (J.z - H.z) * relativeEndT);

			// keep the part of the curve after the relative split point
			result[0] = K; 
			result[1] = J;
			result[2] = G;
			result[3] = D;

			return result;
		}

		public static ArrayList<PVector> quickHull(ArrayList<PVector> points)
		{
			return QuickHull.quickHull(points);
		}

		public static PVector getPointsCenter(ArrayList<PVector> points)
		{
			float x = 0, y = 0, z = 0;

			int len = points.size();
			for(int i = 0; i < len; i++)
			{
				x += points.get(i).x;
				y += points.get(i).y;
				z += points.get(i).z;
			}

			// An empty list yields NaN in every component.
			return new PVector(x / (float)len, y / (float)len, z / (float)len);
		}
	}

	class VectorFont 
	{
		PGraphics g;

		java.awt.Font font = new java.awt.Font("times roman", java.awt.Font.PLAIN, 100);
		java.awt.geom.AffineTransform affinetransform = font.getTransform();
		java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(affinetransform, false, false);

		float xpos, ypos, startX, startY, prevX, prevY;

		public VectorFont(PGraphics g)  
		{
			this.g = g;
		}

		// adjust the font so it returns the point list for the specified font
		public void textFont(String fontFace, int ptSize)         
		{
			font = new java.awt.Font(fontFace, java.awt.Font.PLAIN, ptSize);

			affinetransform = font.getTransform();
			frc = new java.awt.font.FontRenderContext(affinetransform, false, false);
		}


		// convenience method that converts parameters to integer.  
		public void text(String text, float x, float y)       
		{
			// The casts truncate toward zero, so 10.9 draws at 10.
			text(text, (int)x, (int)y);
		}

		public void text(String text, int x, int y)        
		{
			xpos = x; 
			ypos = y;    
			String newstring = String.valueOf(text);
			java.awt.Shape gp = font.createGlyphVector(frc, newstring).getOutline();

			PathIterator pit = gp.getPathIterator(null);
			processPathIterator(pit);
		}

		private void draw_MOVETO(float[] point)      
		{
			g.beginShape();
			// Points are kept in outline space. xpos and ypos are added only when drawing.
			prevX = point[0]; 
			prevY = point[1];
			startX = point[0]; 
			startY = point[1];
		}

		private void draw_CUBICTO(float[] point) 
		{
			g.bezier(prevX + xpos, prevY + ypos, 
			point[0] + xpos, point[1] + ypos, 
			point[2] + xpos, point[3] + ypos, 
			point[4] + xpos,  point[5] + ypos );

			prevX = point[4]; 
			prevY = point[5];
		}

		private void draw_LINETO(float[] point)  
		{
			g.line(prevX + xpos, prevY + ypos, point[0] + xpos, point[1] + ypos);
			prevX = point[0]; 
			prevY = point[1];
		}

		private void draw_QUADTO(float[] point) 
		{
			// Raises the quadratic to a cubic with control points at 1/3 and 2/3 toward the
			// quadratic control. P0 0, Q 3, end 6 give 2 and 4.
			float x1 = ( prevX+( 2*point[0] ) )/3;
			float y1 = ( prevY+( 2*point[1] ) )/3;	
			float x2 = ( ( 2*point[0] )+point[2] )/3;
			float y2 = ( ( 2*point[1] )+point[3] )/3;

			g.bezier(prevX + xpos, prevY + ypos, 
			x1 + xpos, y1 + ypos, 
			x2 + xpos, y2 + ypos, 
			point[2] + xpos, point[3] + ypos);

			prevX = point[2]; 
			prevY = point[3]; 
		}

		private void draw_CLOSE(float[] point) 
		{
			g.line(point[0] + xpos, point[1] + ypos, startX + xpos, startY + ypos);
			g.endShape();
		}

		private void processPathIterator(PathIterator pit)  
		{
			int segment;
			// Six floats hold the largest segment, SEG_CUBICTO. The buffer is reused for every
			// segment.
			float[] segmentData = new float[6]; 

			while( !(pit.isDone()) )    
			{
				segment = pit.currentSegment(segmentData);

				switch (segment) 
				{
					case PathIterator.SEG_MOVETO:
					draw_MOVETO(segmentData);
					break;
					case PathIterator.SEG_LINETO:
					draw_LINETO(segmentData);
					break;
					case PathIterator.SEG_QUADTO:
					draw_QUADTO(segmentData);
					break;
					case PathIterator.SEG_CUBICTO:
					draw_CUBICTO(segmentData);
					break;
					case PathIterator.SEG_CLOSE:
					draw_CLOSE(segmentData);
					break;      
				}// end switch  

				pit.next();
			} // end while
		}

		private String arrayToString(float[] a)      
		{
			String output = "------------------";
			for (int i = 0; i < a.length; i++) 
			{
				output += "\n\t" + a[i];
			}
			return output;
		}
	}


	public static void main(String[] args) {
		// The second argument must match this class's name for PApplet to launch it.
		PApplet.main(new String[] { "--bgcolor=#EBE9ED", "GPD2_14" });
	}

	interface Painter
	{
		void paint(Canvas c, PGraphics _3d);
	}


}

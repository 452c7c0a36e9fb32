import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet {

	Pattern pattern;

	class CurveEdge
	{
		public PVector p1 = null;
		public PVector c1 = null;
		public PVector c2 = null;
		public PVector p2 = null;
		
		// sibling
		public int index = -1;  // used in fabrication, get the sibling

		public CurveEdge ( PVector p1, PVector c1, PVector c2, PVector p2 )
		{
			this.p1 = p1;
			this.c1 = c1;
			this.c2 = c2;
			this.p2 = p2;
		}
		
		public void setCurveIndex ( int index )
		{
			this.index = index;
		}
	}


	class CardboardTenonFabricator extends Fabricator {

		@Override
		public Boundary unfoldUnit(Unit parent, PGraphics g, RawDXF dxf) {

			float scale = getExportScale();
			float local_thickness = material.thickness/scale;
			float local_notch = (Float)field.get("tenon gap")/scale;
			float local_frontTenon = (Float)field.get("front tenon")/scale;
			float local_backTenon = (Float)field.get("back tenon")/scale;
			float local_sideTenon = (Float)field.get("side tenon")/scale;

			ArrayList<CurveEdge> curves = parent.getCurve( true, true, true, pattern.boundary );
			int count = curves.size();

			PVector centroid = parent.getPosition(true);

			ArrayList<PVector> allPts = new ArrayList<PVector>();

			float rotY = PI;
			// The edge is split at 30% and 70% of its chord. A chord from (0,0) to (10,0) gives
			// ptA (3,0) and ptB (7,0).
			float notch = 0.3f;
			float notchB = 1.0f-notch;
			float notchL = local_notch;

			float[] notchLenghts   = new float[4];
			float[][] notchLenghts3= new float[count][3]; // lengths of the three spans of each edge

			int labelSize = 3;
			
			// tab outline, relative to the start of the outer edge
			PVector tab0 = new PVector();
			PVector tab1 = new PVector();
			PVector tab2 = new PVector();
			PVector tab3 = new PVector();

			// unrestricted segment notches
			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = curves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;

				PVector plnv = new PVector( p2.x-p1.x, p2.y-p1.y, 0);
				PVector plnv2 = new PVector( 0,0,1 );
				// (dx,dy,0) crossed with (0,0,1) gives (dy,-dx,0).
				PVector innerOffset = plnv.cross( plnv2 ); // perpendicular to the edge
				// limit caps the length but never grows it, so a chord shorter than the thickness
				// gives a shorter offset.
				innerOffset.limit ( local_thickness ); // scale to the needed thickness

				// cut the bezier where lines through the notch positions cross it
				PVector ptA = new PVector( p1.x + (p2.x-p1.x)*notch,p1.y + (p2.y-p1.y)*notch);
				PVector ptB = new PVector( p1.x + (p2.x-p1.x)*notchB,p1.y + (p2.y-p1.y)*notchB);

				float t0 = Util.cubicBezierLineInterSection(p1,c1,c1,p2,ptA,new PVector(ptA.x+innerOffset.x,ptA.y+innerOffset.y));
				float t1 = Util.cubicBezierLineInterSection(p1,c1,c1,p2,ptB,new PVector(ptB.x+innerOffset.x,ptB.y+innerOffset.y));

				// bezier split into three spans
				PVector[] outter1 = Util.subCubicBezier(p1,c1,c1,p2,0,t0);
				PVector[] outter2 = Util.subCubicBezier(p1,c1,c1,p2,t0,t1);
				PVector[] outter3 = Util.subCubicBezier(p1,c1,c1,p2,t1,1);

				// collect all our spans lenghts as well
				notchLenghts3  [ i ] [ 0 ] = Util.bezierLength(outter1[0],outter1[1],outter1[2],outter1[3]);
				notchLenghts3  [ i ] [ 1 ] = Util.bezierLength(outter2[0],outter2[1],outter2[2],outter2[3]);
				notchLenghts3  [ i ] [ 2 ] = Util.bezierLength(outter3[0],outter3[1],outter3[2],outter3[3]);

				// apply the offsets
				for ( int j=0; j<4; j++ )
				{
					// Only the middle span is pushed out. The segment marks then join it to the
					// outer spans, forming the notch.
					outter2[j].x += innerOffset.x;
					outter2[j].y += innerOffset.y;
				}

				for ( int j=0; j<4; j++ )
				{
					// All three spans turn by the same angle about the centroid, so their shared
					// ends stay joined.
					outter1[j] = Util.rotatePointAlignY( outter1[j], centroid, PI );
					outter2[j] = Util.rotatePointAlignY( outter2[j], centroid, PI );
					outter3[j] = Util.rotatePointAlignY( outter3[j], centroid, PI );
				}

				if ( g != null )
				{
					if ( dxf != null )
						dxf.setLayer(0);
	
					g.noFill();
					g.stroke(0);
					g.bezier ( outter1[0].x,outter1[0].y,outter1[1].x,outter1[1].y,outter1[2].x,outter1[2].y,outter1[3].x,outter1[3].y );
					g.bezier ( outter2[0].x,outter2[0].y,outter2[1].x,outter2[1].y,outter2[2].x,outter2[2].y,outter2[3].x,outter2[3].y );
					g.bezier ( outter3[0].x,outter3[0].y,outter3[1].x,outter3[1].y,outter3[2].x,outter3[2].y,outter3[3].x,outter3[3].y );

					// draw the segment marks
					g.line ( outter1[3].x,outter1[3].y,outter2[0].x,outter2[0].y );
					g.line ( outter2[3].x,outter2[3].y,outter3[0].x,outter3[0].y );
				}

				// draw orientation marker
				if ( g != null && i==0 )
				{
					if ( dxf != null )
						dxf.setLayer(1);

					// The marker sits 85% of the way from the centroid to the middle span's second
					// control point, on the first edge only.
					g.ellipse(centroid.x+(outter2[1].x-centroid.x)*0.85f,centroid.y+(outter2[1].y-centroid.y)*0.85f,notchL,notchL);
				}

				for ( int j=0; j<4; j++ )
				{
					allPts.add(outter1[j]);
					allPts.add(outter2[j]);
					allPts.add(outter3[j]);
				}
			}

			float[] boundOfUnrot = Util.getPointsBoundary ( allPts );


			// labels
			if ( g != null )
			{
				PVector txtOrigin = new PVector(centroid.x,centroid.y);

				// With no erosion the label stays at the centroid; rotating it about itself would
				// change nothing.
				if ( parent.erosion > 0 )
				{
					// step one : find the point we want to paint it
					for ( int i=0; i<count; i++ )
					{
						CurveEdge curve = curves.get(i);
	
						PVector p1 = curve.p1;
						PVector p2 = curve.p2;
						PVector c1 = curve.c1;
	
						// This takes the lowest y among ten samples; t=1 is not sampled.
						for ( float t=0; t<1; t+= 0.1f )
						{
							float x = bezierPoint(p1.x,c1.x,c1.x,p2.x,t);
							float y = bezierPoint(p1.y,c1.y,c1.y,p2.y,t);
	
							if ( y < txtOrigin.y )
							{
								txtOrigin.y = y;
								txtOrigin.x = x;
							}
						}
					}

					// start from the top of our unit... push down by the erosion amount
					txtOrigin.y = txtOrigin.y+((centroid.y-txtOrigin.y)*(1-parent.erosion))*0.8f;
					txtOrigin.x = txtOrigin.x+((centroid.x-txtOrigin.x)*(1-parent.erosion))*0.8f;

					txtOrigin = Util.rotatePointAlignY( txtOrigin, centroid, PI );
				}

				if ( dxf != null )
				{
					dxf.setLayer(1);

					g.noFill();
					g.stroke(0x96);
					
					VectorFont font = new VectorFont ( g );
					font.textFont("arial", labelSize);
					
					g.textSize ( labelSize );
					// Half the text width is subtracted so the DXF text is centered like the
					// CENTER-aligned screen text.
					font.text ( parent.id, txtOrigin.x-g.textWidth(parent.id )/2, txtOrigin.y );
				}
				else
				{
					g.fill(0x96);
					g.noStroke();

					g.textSize ( labelSize );
					g.textAlign(PApplet.CENTER);
					g.text ( parent.id, txtOrigin.x, txtOrigin.y );
					// Alignment is reset to LEFT so later text is not affected.
					g.textAlign(PApplet.LEFT);
				}
			}

			// erosion outline
			if ( g != null )
			{
				if ( dxf != null )
					dxf.setLayer(1);
				for ( int i=0; i<count; i++ )
				{
					CurveEdge curve = curves.get(i);

					PVector p1 = curve.p1;
					PVector p2 = curve.p2;
					PVector c1 = curve.c1;

					// erosion path
					PVector o1 = parent.getErosionPoint ( p1 );
					PVector o2 = parent.getErosionPoint ( p2 );
					PVector o3 = parent.getErosionPoint ( c1 );

					PVector ro1 = Util.rotatePointAlignY( o1, centroid, rotY );
					PVector ro2 = Util.rotatePointAlignY( o2, centroid, rotY );
					PVector ro3 = Util.rotatePointAlignY( o3, centroid, rotY );
					g.noFill(); g.stroke(0);
					g.bezier(ro1.x,ro1.y,ro3.x,ro3.y,ro3.x,ro3.y,ro2.x,ro2.y);
				}
			}

			float[] rotYawAndFlip = parent.getDirectionAndFlip();

			float rotZ = rotYawAndFlip[0];
			float rotMidY = rotYawAndFlip[1];

			// Both lists are read by the count of the first getCurve list, so they must hold at
			// least that many edges in the same order.
			ArrayList<CurveEdge> innerCurves = parent.getCurve( true, false, true, pattern.boundary );
			ArrayList<CurveEdge> outterCurves = parent.getCurve( false, false, true, pattern.boundary );

			float lastPtY = boundOfUnrot[2]+20;
			float lastPtX = boundOfUnrot[3];

			float lastPtYB = lastPtY;
			float lastPtXB = lastPtX+40;

			// we also need to get the one with the most depth, so we can adjust on Z

			float deepestInZ = 0;

			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = innerCurves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;
				
				CurveEdge curveB = outterCurves.get(i);

				PVector p1B = curveB.p1;
				PVector p2B = curveB.p2;
				PVector c1B = curveB.c1;
				
				float deltaZ1 = p1.z-p1B.z;
				float deltaZ2 = p2.z-p2B.z;
				float deltaZC = c1.z-c1B.z;

				if ( deltaZ1 < deepestInZ )
					deepestInZ = deltaZ1;
				if ( deltaZ2 < deepestInZ )
					deepestInZ = deltaZ2;
				if ( deltaZC < deepestInZ )
					deepestInZ = deltaZC;
			}

			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = innerCurves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;

				// the offset compare
				CurveEdge curveB = outterCurves.get(i);

				PVector p1B = curveB.p1;
				PVector p2B = curveB.p2;
				PVector c1B = curveB.c1;

				// This writes into the vectors held by outterCurves, lowering the outer edge by
				// the unit thickness before it is unrotated.
				p1B.z -= parent.thickness;
				p2B.z -= parent.thickness;
				c1B.z -= parent.thickness;

				// rotate every point back to cancel out the unit rotation
				p1 = Util.rotatePointAlignY( Util.rotatePointAlignZ( p1, centroid, -rotZ), centroid, -rotMidY );
				p2 = Util.rotatePointAlignY( Util.rotatePointAlignZ( p2, centroid, -rotZ), centroid, -rotMidY );
				c1 = Util.rotatePointAlignY( Util.rotatePointAlignZ( c1, centroid, -rotZ), centroid, -rotMidY );

				p1B = Util.rotatePointAlignY( Util.rotatePointAlignZ( p1B, centroid, -rotZ), centroid, -rotMidY );
				p2B = Util.rotatePointAlignY( Util.rotatePointAlignZ( p2B, centroid, -rotZ), centroid, -rotMidY );
				c1B = Util.rotatePointAlignY( Util.rotatePointAlignZ( c1B, centroid, -rotZ), centroid, -rotMidY );

				// find where the centroid projects onto the line p1-p2
				PVector ints = Util.pointLineIntersection(p1,p2,centroid);

				// we can lock the coordinate system on centroid pointing to ints
				float rotSwing = (float)atan2(ints.y-centroid.y,ints.x-centroid.x);

				// now rotate to align this line
				p1 = Util.rotatePointAlignZ(p1,centroid,-rotSwing);
				p2 = Util.rotatePointAlignZ(p2,centroid,-rotSwing);
				c1 = Util.rotatePointAlignZ(c1,centroid,-rotSwing);

				p1B = Util.rotatePointAlignZ(p1B,centroid,-rotSwing);
				p2B = Util.rotatePointAlignZ(p2B,centroid,-rotSwing);
				c1B = Util.rotatePointAlignZ(c1B,centroid,-rotSwing);

				// bent angle between the inner and the outer edge
				float angleInXY = (float)atan2(p1B.z-p1.z,p1B.x-p1.x);
				// direction of the edge along Y
				int xySdLine = p2.y>p1.y ? 1 : -1;
				
 				// For edges running toward -y the bend angle is mirrored so the rotation below
 				// flattens them the same way.
 				if ( xySdLine == -1 )
					angleInXY = PI - angleInXY;
				
				// perform the rotation (negative because canceling out)
				p1B = Util.rotatePointAlignY(p1B,p1,-angleInXY*xySdLine);
				p2B = Util.rotatePointAlignY(p2B,p2,-angleInXY*xySdLine);
				c1B = Util.rotatePointAlignY(c1B,c1,-angleInXY*xySdLine); 

				// straighten the edge to the length of its bezier
				float segmentLength = Util.bezierLength(p1,c1,c1,p2);
				
				// The first and last segments get half a notch extra length.
				if ( i==0 || i==count-1 )
					segmentLength += notchL/2;
				
				// The edge is straightened along y only, so x is kept.
				p2.y = p1.y + segmentLength*xySdLine;
				p2B.y = p1B.y + segmentLength*xySdLine;

				// keep the handle offset and move the handle to the middle
				PVector cHalfB = new PVector(c1B.x-c1.x,c1B.y-c1.y);
				c1.x = (p1.x + p2.x)*0.5f;
				c1.y = (p1.y + p2.y)*0.5f;

				c1B.x = c1.x + cHalfB.x;
				c1B.y = c1.y + cHalfB.y;

				// rotate and translate the segment to continue from the previous one
				float angA = (float)atan2(p1B.y-p1.y,p1B.x-p1.x);
				float angD = (float)atan2(lastPtYB-lastPtY,lastPtXB-lastPtX);
				// NOTE : these are for X and Y only
				PVector pivot = Util.rotatePointAlignZ( p1 , p1, angD-angA );
				PVector p2Z = Util.rotatePointAlignZ( p2 , pivot, angD-angA );
				PVector c1Z = Util.rotatePointAlignZ( c1 , pivot, angD-angA );
				PVector p1BZ = Util.rotatePointAlignZ( p1B , pivot, angD-angA );
				PVector p2BZ = Util.rotatePointAlignZ( p2B , pivot, angD-angA );
				PVector c1BZ = Util.rotatePointAlignZ( c1B , pivot, angD-angA );

				// now we can translate what we have to last
				float tX = lastPtX-pivot.x;
				float tY = lastPtY-pivot.y;
				p1 = Util.offsetPoint(pivot,tX,tY,0);
				p2 = Util.offsetPoint(p2Z,tX,tY,0);
				c1 = Util.offsetPoint(c1Z,tX,tY,0);
				p1B = Util.offsetPoint(p1BZ,tX,tY,0);
				p2B = Util.offsetPoint(p2BZ,tX,tY,0);
				c1B = Util.offsetPoint(c1BZ,tX,tY,0);

				// last points for the next segment
				lastPtX = p2.x;
				lastPtY = p2.y;
				lastPtXB = p2B.x;
				lastPtYB = p2B.y;
				
				// a, b and ch repeat the outer edge shifted by the unit thickness along -x.
				PVector a = new PVector ( p1B.x-parent.thickness, p1B.y, p1B.z );
				PVector b = new PVector ( p2B.x-parent.thickness, p2B.y, p2B.z );
				PVector ch = new PVector ( c1B.x-parent.thickness, c1B.y, c1B.z );

				float outAngle = (float)atan2(p1B.y-p1.y,p1B.x-p1.x);
				outAngle = (float)atan2(p2.y-p1.y,p2.x-p1.x);

				// including offset and scale

				PVector outtie;
				// sin(HALF_PI) is 1, so extra equals local_frontTenon.
				float extra = local_frontTenon/sin(HALF_PI);

				PVector transOffset = new PVector(p2.x-p1.x,p2.y-p1.y,0);
				PVector offsetHelper = new PVector(p1B.x-p1.x,p1B.y-p1.y,0);
				// limit only shortens a vector. If p1B is closer to p1 than extra-deepestInZ,
				// offsetHelper keeps its shorter length. For example, a front tenon of 3 and
				// deepestInZ of -2 give a limit of 5.
				transOffset.limit( notchLenghts3[i][0]-(notchL/2) );
				offsetHelper.limit( extra-(deepestInZ) );
				
				outtie = new PVector ( p1.x+offsetHelper.x+transOffset.x, p1.y+offsetHelper.y+transOffset.y );

				PVector displace = new PVector ( (p2.x-p1.x)*parent.offset,
												(p2.y-p1.y)*parent.offset);

				PVector p = p1;
				// This half-width runs along the y axis, not along the edge.
				PVector ohw = new PVector(0,local_notch/2,0);

				// start of the lines that cut the outer bezier
				float offsetXa = p.x+displace.x-ohw.x;
				float offsetYa = p.y+displace.y-ohw.y;
				float offsetXb = p.x+displace.x+ohw.x;
				float offsetYb = p.y+displace.y+ohw.y;

				// ina and inb are where the two lines cross the outer bezier. The stretch between
				// them is left out for the tenon slot.
				float ina = Util.cubicBezierLineInterSection(p1B,c1B,c1B,p2B,new PVector(offsetXa,offsetYa), new PVector(offsetXa+offsetHelper.x,offsetYa+offsetHelper.y ));
				float inb = Util.cubicBezierLineInterSection(p1B,c1B,c1B,p2B,new PVector(offsetXb,offsetYb), new PVector(offsetXb+offsetHelper.x,offsetYb+offsetHelper.y ));

				// trim out the bezier into two
				PVector[] trimmedA = Util.subCubicBezier(p1B,c1B,c1B,p2B,0,ina);
				PVector[] trimmedB = Util.subCubicBezier(p1B,c1B,c1B,p2B,inb,1);

				// move them back so we have space for the tenon
				PVector p1Bext = new PVector(trimmedA[3].x-local_backTenon,trimmedA[3].y);
				PVector p2Bext = new PVector(trimmedB[0].x-local_backTenon,trimmedB[0].y);

				// The tab shape is taken from the first segment only and reused for both the start
				// and end caps. With len 10 and lenC 0, the tab runs 3.5, 3, 7, 6.5 along x,
				// rising to lenB between 3 and 7.
				if ( i==0 )
				{
					float len = PVector.dist(a,p1B);
					float lenB = local_sideTenon;
					// If a and b share the same y, the tan is 0 and lenC becomes infinite.
					float lenC = local_sideTenon/tan((float)atan2(b.y-a.y,b.x-a.x));
					tab0.set(
								len*0.35f, 0,
								0
							);
	
					tab1.set(
								len*notch + lenC, lenB,
								0
							);
					tab2.set(
								len*(notchB) + lenC, lenB,
								0
							);
					tab3.set(
								len*0.65f, 0,
								0
							);
				}

				String note = "";
				
				// find if we have a note linked to the curve
				if ( curve.index != -1 )
				{
					Unit unit = parent.getSibling ( curve.index );
					if ( unit != null )
						note = unit.id;
				}

				if ( g!= null)
				{
					if ( dxf != null )
						dxf.setLayer(0);

					g.noFill();
					g.stroke(0);
					
					if ( i==0 )
					{
						// cap start
						g.line( a.x, a.y, a.x+tab0.x, a.y+tab0.y );
						g.line( a.x+tab0.x, a.y+tab0.y, a.x+tab1.x, a.y+tab1.y );
						g.line( a.x+tab1.x, a.y+tab1.y, a.x+tab2.x, a.y+tab2.y );
						g.line( a.x+tab2.x, a.y+tab2.y, a.x+tab3.x, a.y+tab3.y );
						g.line( a.x+tab3.x, a.y+tab3.y, p1B.x, p1B.y );
					}
					
					g.bezier(a.x,a.y,ch.x,ch.y,ch.x,ch.y,b.x,b.y);
					
					if ( i==count-1 )
					{
						// cap end
						g.line( b.x, b.y, b.x+tab0.x, b.y+tab0.y );
						g.line( b.x+tab0.x, b.y+tab0.y, b.x+tab1.x, b.y+tab1.y );
						g.line( b.x+tab1.x, b.y+tab1.y, b.x+tab2.x, b.y+tab2.y );
						g.line( b.x+tab2.x, b.y+tab2.y, b.x+tab3.x, b.y+tab3.y );
						g.line( b.x+tab3.x, b.y+tab3.y, p2B.x, p2B.y );
					}
				}

				// paint the notch, p1 to p2

				if ( g!=null )
				{
					
					g.pushMatrix();
					g.translate(outtie.x, outtie.y);
					g.rotate( (float)atan2(p2.y-p1.y,p2.x-p1.x) );
					g.rect ( 0,0, 
							notchLenghts3[i][1]+local_notch,
							local_notch );
					g.popMatrix();
					
					// outer edge with the tenon cut out, or the whole bezier when it is too short
					if ( dist(p1B.x,p1B.y,p2B.x,p2B.y) > local_notch )
					{
						g.bezier ( trimmedA[0].x,trimmedA[0].y,trimmedA[1].x,trimmedA[1].y,trimmedA[2].x,trimmedA[2].y,trimmedA[3].x,trimmedA[3].y);
						g.bezier ( trimmedB[0].x,trimmedB[0].y,trimmedB[1].x,trimmedB[1].y,trimmedB[2].x,trimmedB[2].y,trimmedB[3].x,trimmedB[3].y);
	
						g.line(trimmedA[3].x,trimmedA[3].y, p1Bext.x,p1Bext.y);
						
						g.line(p1Bext.x,p1Bext.y, p2Bext.x,p2Bext.y );

						g.line(p2Bext.x,p2Bext.y, trimmedB[0].x,trimmedB[0].y );
					}
					else
						g.bezier ( p1B.x,p1B.y,c1B.x,c1B.y,c1B.x,c1B.y,p2B.x,p2B.y);
				}

				if ( g!= null)
				{
					if ( dxf != null )
						dxf.setLayer(1);

					g.noFill();
					g.stroke(0x96);

					// Grey fold lines join each segment to the next. The last segment instead
					// closes across the end tab.
					if ( i<count-1 )
						g.line ( p2B.x,p2B.y,b.x,b.y );
					else if ( i==count-1 )
						g.line ( b.x+tab0.x, b.y+tab0.y, b.x+tab3.x, b.y+tab3.y ); 
				}
				
				if ( g != null && i==0 )
				{
					if ( dxf != null )
						dxf.setLayer(1);

					g.ellipse((p2.x+p1.x)*0.5f + offsetHelper.x*1.2f, (p2.y+p1.y)*0.5f + offsetHelper.y*1.2f, notchL,notchL);
				}
				
				// note stays the literal "" when no sibling is found.
				if ( g != null && note != "" )
				{
					if ( dxf != null )
					{
						dxf.setLayer(1);
						
						g.noFill();
						g.stroke(0x96);
						
						VectorFont font = new VectorFont ( g );
						font.textFont("arial", labelSize);
						g.textSize ( labelSize );
						
						g.pushMatrix();
						g.translate((c1.x + c1B.x)*0.5f,(c1.y + c1B.y)*0.5f);
						g.rotate( PI + (float)atan2(p2.y-p1.y,p2.x-p1.x) );
						font.text(note,0-g.textWidth(note)/2,0);
						g.popMatrix();
					}
					else
					{
						g.fill(0x00);
						g.noStroke();
						g.pushMatrix();
						g.translate((c1.x + c1B.x)*0.5f,(c1.y + c1B.y)*0.5f);
						g.rotate( PI + (float)atan2(p2.y-p1.y,p2.x-p1.x) );
						g.textSize ( labelSize );
						g.textAlign(PApplet.CENTER);
						g.text ( note,0,0 );
						g.textAlign(PApplet.LEFT);
						g.popMatrix();
					}
				}
				
				allPts.add ( a );
				allPts.add ( b );
				allPts.add ( ch );
				allPts.add ( p1B );
				allPts.add ( p2B );
				allPts.add ( c1B );
			}


			float[] bounds = Util.getPointsBoundary ( allPts );
			
			// The bounds are truncated to int.
			return new Boundary ( (int)bounds[0],(int)bounds[1],(int)bounds[2],(int)bounds[3]);
		}
	}


}

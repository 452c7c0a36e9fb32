import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet {
  Pattern pattern;

  /**
   * One edge as a cubic Bezier from p1 to p2. Every use in this file passes c1 as both inner
   * control points. An index of -1 marks an edge with no sibling unit.
   */
  class CurveEdge {
    public PVector p1 = null;
    public PVector c1 = null;
    public PVector c2 = null;
    public PVector p2 = null;
    public int index = -1;
    public CurveEdge (PVector v1, PVector v2, PVector v3, PVector v4) {
      p1 = v1;
      c1 = v2;
      c2 = v3;
      p2 = v4;
    }
    public void setCurveIndex (int i) {
      index = i;
    }
  }

  class CartonFabricator extends Fabricator {
    @Override
    public Boundary unfoldUnit (Unit unit, PGraphics graphics, RawDXF exporter) {

      // All field values are divided by the export scale to put them in drawing units. The casts
      // need each named field to hold a Float, and a missing one fails on unboxing.
      float exportScale = getExportScale();
      float scaledThickness = (float)material.thickness/exportScale;
      float frontIndent = (Float)field.get("front indent")/exportScale;
      float tenonWidth = (Float)field.get("tenon width")/exportScale;
      float backIndent = (Float)field.get("back indent")/exportScale;
      float holeWidth = (Float)field.get("hole width")/exportScale;
      float attachmentWidth = (Float)field.get("attachment width")/exportScale;
      float alignMarkSize = (Float)field.get("align-mark size")/exportScale;

      ArrayList<CurveEdge> edges = unit.getCurve(true, true, true, pattern.boundary);

      int num = edges.size();
      PVector center = unit.getPosition(true);
      ArrayList<PVector> unfolded = new ArrayList<PVector>();

      float[] unfoldedBoundsPoints = new float[4];

      // Edges are split at 30% and 70% of the chord. From (0,0) to (10,0) the cut points are (3,0)
      // and (7,0), leaving a middle piece over 40% of the chord.
      float n = 0.3F;  // unfold pos

      // Arc lengths of the three pieces of each edge. The first and middle ones size the tenon
      // slot on the strip.
      float[][] lengths = new float[num][3];

      int textSizeTemp = 2;

      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = edges.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;
        // The chord crossed with +z gives its in-plane normal: (10,0,0) x (0,0,1) = (0,-10,0).
        // limit caps the normal at scaledThickness, and a shorter chord keeps its own length.
        PVector p3 = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector z = new PVector(0, 0, 1);
        PVector p4 = p3.cross(z);
        p4.limit(scaledThickness);

        PVector pu1 = new PVector(p1.x + (p2.x - p1.x)*n, p1.y + (p2.y - p1.y)*n);
        PVector pu1p = new PVector(p1.x + (p2.x - p1.x)*(1-n), p1.y + (p2.y - p1.y)*(1-n));

        float t_temp2 = Util.cubicBezierLineInterSection(p1, c1, c1, p2, pu1, new PVector(pu1.x + p4.x, pu1.y + p4.y));
        float t_temp3 = Util.cubicBezierLineInterSection(p1, c1, c1, p2, pu1p, new PVector(pu1p.x + p4.x, pu1p.y + p4.y));

        PVector[] subcurve1 = Util.subCubicBezier(p1, c1, c1, p2, 0, t_temp2);
        PVector[] subcurve2 = Util.subCubicBezier(p1, c1, c1, p2, t_temp2, t_temp3);
        PVector[] subcurve3 = Util.subCubicBezier(p1, c1, c1, p2, t_temp3, 1);

        lengths[edgeIndex][0] = Util.bezierLength(subcurve1[0], subcurve1[1], subcurve1[2], subcurve1[3]);
        lengths[edgeIndex][1] = Util.bezierLength(subcurve2[0], subcurve2[1], subcurve2[2], subcurve2[3]);
        lengths[edgeIndex][2] = Util.bezierLength(subcurve3[0], subcurve3[1], subcurve3[2], subcurve3[3]);

        // Shifting the middle piece by that normal forms the notch. The two lines drawn below join
        // its ends to the outer pieces.
        for (int i=0; i<4; i++) {
          subcurve2[i].x += p4.x;
          subcurve2[i].y += p4.y;
        }

        for (int i=0; i<4; i++) {
          subcurve1[i] = Util.rotatePointAlignY(subcurve1[i], center, PI);
          subcurve2[i] = Util.rotatePointAlignY(subcurve2[i], center, PI);
          subcurve3[i] = Util.rotatePointAlignY(subcurve3[i], center, PI);
        }

        if (graphics != null) {
          graphics.noFill();
          graphics.stroke(0);
          if (exporter != null) exporter.setLayer(0);
          graphics.bezier( subcurve1[0].x, subcurve1[0].y, subcurve1[1].x, subcurve1[1].y, subcurve1[2].x, subcurve1[2].y, subcurve1[3].x, subcurve1[3].y);
          graphics.bezier( subcurve2[0].x, subcurve2[0].y, subcurve2[1].x, subcurve2[1].y, subcurve2[2].x, subcurve2[2].y, subcurve2[3].x, subcurve2[3].y);
          graphics.bezier( subcurve3[0].x, subcurve3[0].y, subcurve3[1].x, subcurve3[1].y, subcurve3[2].x, subcurve3[2].y, subcurve3[3].x, subcurve3[3].y);

          graphics.line( subcurve1[3].x, subcurve1[3].y, subcurve2[0].x, subcurve2[0].y);
          graphics.line( subcurve2[3].x, subcurve2[3].y, subcurve3[0].x, subcurve3[0].y);
        }

        // Only one alignment mark per unit, placed 85% of the way from the center to the shifted
        // middle piece.
        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) exporter.setLayer(2);
          graphics.ellipse(center.x + (subcurve2[1].x - center.x) * 0.85F, center.y + (subcurve2[1].y - center.y) * 0.85F, alignMarkSize, alignMarkSize);
        }

        // Control points are collected too. A Bezier stays inside the hull of its control points,
        // so the bounds cover the drawn curves.
        for (int i=0; i<4; i++) {
          unfolded.add(subcurve1[i]);
          unfolded.add(subcurve2[i]);
          unfolded.add(subcurve3[i]);
        }
      }

      unfoldedBoundsPoints = Util.getPointsBoundary(unfolded);

      if (graphics != null) {
        PVector centerTemp = new PVector(center.x, center.y);
        if (unit.erosion > 0) {

          // find the lowest point of the outline
          for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
            CurveEdge tempCEdge = edges.get(edgeIndex);
            PVector p1 = tempCEdge.p1;
            PVector p2 = tempCEdge.p2;
            PVector c1 = tempCEdge.c1;
            // Samples t from 0 to about 0.9 on each edge. centerTemp starts at center, so only
            // points with a smaller y than the center replace it.
            for (float t_temp = 0; t_temp < 1; t_temp+=0.1F) {
              float pt_xt = bezierPoint(p1.x, c1.x, c1.x, p2.x, t_temp);
              float pt_yt = bezierPoint(p1.y, c1.y, c1.y, p2.y, t_temp);
              if (pt_yt < centerTemp.y) {
                centerTemp.y = pt_yt;
                centerTemp.x = pt_xt;
              }
            }
          }

          // Pull back toward the center by (1 - erosion) * 0.8 of the gap. Erosion 0.5 and a gap
          // of 20 moves it by 8.
          centerTemp.y += (center.y - centerTemp.y) * (1 - unit.erosion) * 0.8F;
          centerTemp.x += (center.x - centerTemp.x) * (1 - unit.erosion) * 0.8F;

          centerTemp = Util.rotatePointAlignY(centerTemp, center, PI);
        }
        if (exporter != null) {
          exporter.setLayer(2);
          graphics.noFill();
          graphics.stroke(150);
          VectorFont text = new VectorFont(graphics);
          text.textFont("arial", textSizeTemp);
          graphics.textSize(textSizeTemp);
          // textSize is set first so that textWidth measures at the drawn size. The id is centred
          // by hand using half that width.
          text.text(unit.id, centerTemp.x - graphics.textWidth(unit.id)/2, centerTemp.y);
        } else {
          graphics.fill(150);
          graphics.noStroke();
          graphics.textSize(textSizeTemp);
          graphics.textAlign(CENTER); 
          graphics.text(unit.id, centerTemp.x, centerTemp.y); 
          // Restore left alignment so later text on the same graphics is not centred.
          graphics.textAlign(LEFT);
        }
      }

      // The eroded outline is drawn only when relatedToBoundary returns 0.
      if (graphics != null && unit.relatedToBoundary(pattern.boundary) == 0) {
        for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
          CurveEdge tempEdge = edges.get(edgeIndex);
          PVector p1 = tempEdge.p1;
          PVector p2 = tempEdge.p2;
          PVector c1 = tempEdge.c1;

          p1 = unit.getErosionPoint(p1);
          p2 = unit.getErosionPoint(p2);
          c1 = unit.getErosionPoint(c1);

          p1 = Util.rotatePointAlignY(p1, center, PI);
          p2 = Util.rotatePointAlignY(p2, center, PI);
          c1 = Util.rotatePointAlignY(c1, center, PI);

          graphics.noFill();
          graphics.stroke(0);
          if (exporter != null) exporter.setLayer(0);
          graphics.bezier( p1.x, p1.y, c1.x, c1.y, c1.x, c1.y, p2.x, p2.y);
        }
      }

      /**
       * Fabricate
       */

      float[] dirAndFlip = unit.getDirectionAndFlip();
      float direction = dirAndFlip[0];
      float flip = dirAndFlip[1];

      ArrayList<CurveEdge> frontSide = unit.getCurve(true, false, true, pattern.boundary);
      ArrayList<CurveEdge> backSide = unit.getCurve(false, false, true, pattern.boundary);

      // The strip starts 10 units past element 2 of the outline bounds.
      float unitHorizontalOffset = unfoldedBoundsPoints[2] + 10;
      float newEdgeVerticalPos = center.x- unit.thickness/2 + 0;
      float newEdgeVerticalPos2 = center.x- unit.thickness/2;
      float newEdgeHorizontalPos = unitHorizontalOffset;
      float newEdgeHorizontalPos2 = unitHorizontalOffset;
      // Sized from frontSide but filled and read for indices 0..num-1. frontSide and backSide must
      // each hold at least as many edges as the first getCurve call returned.
      float[] cornerAngles = new float[frontSide.size()];

      // Corner angle at the joint of edge e and edge e+1, taken from the next edge's direction and
      // the current edge reversed. The modulo pairs the last edge with the first.
      // PVector.angleBetween gives 0 to PI.
      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = frontSide.get(edgeIndex);
        CurveEdge tempEdge2 = frontSide.get((edgeIndex + 1)%num);
        PVector p1 = tempEdge2.p2;
        PVector p2 = tempEdge2.p1;
        PVector p3 = tempEdge.p2;
        PVector p4 = tempEdge.p1;

        PVector p1pn = new PVector(p1.x - p2.x, p1.y - p2.y, 0);
        PVector p3pn = new PVector(p4.x - p3.x, p4.y - p3.y, 0);

        float cornerAngle = PVector.angleBetween(p1pn, p3pn);

        cornerAngles[edgeIndex] = cornerAngle;
      }

      // Starts at 0, so it only ever holds the most negative front-minus-back z difference.
      // Subtracting it from the tenon depth lengthens the slot by that amount.
      float minDiff = 0;
      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = frontSide.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;

        CurveEdge tempEdge2 = backSide.get(edgeIndex);
        PVector p12 = tempEdge2.p1;
        PVector p2top = tempEdge2.p2;
        PVector c1top = tempEdge2.c1;

        float diff1z = p1.z - p12.z;
        float diff2z = p2.z - p2top.z;
        float diffc1z = c1.z - c1top.z;

        if (diff1z < minDiff) minDiff = diff1z;
        if (diff2z < minDiff) minDiff = diff2z;
        if (diffc1z < minDiff) minDiff = diffc1z;
      }

      // points of the first edge, reused to build the closing attachment on the last edge
      PVector pt1 = new PVector();
      PVector pt2 = new PVector();
      PVector pt3 = new PVector();

      PVector pt4 = new PVector();
      PVector pt5 = new PVector();
      PVector pt6 = new PVector();

      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {

        CurveEdge tempEdge = frontSide.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;

        CurveEdge tempEdge2 = backSide.get(edgeIndex);
        PVector p12 = tempEdge2.p1;
        PVector p2top = tempEdge2.p2;
        PVector c1top = tempEdge2.c1;

        p12.z  -= unit.thickness;
        p2top.z -= unit.thickness;
        c1top.z  -= unit.thickness;

        // Undo the unit's direction and flip so each edge is laid out in the same frame.
        p1 = Util.rotatePointAlignZ(p1, center, -direction);
        p1 = Util.rotatePointAlignY(p1, center, -flip);

        p2 = Util.rotatePointAlignZ(p2, center, -direction);
        p2 = Util.rotatePointAlignY(p2, center, -flip);

        c1 = Util.rotatePointAlignZ(c1, center, -direction);
        c1 = Util.rotatePointAlignY(c1, center, -flip);

        p12 = Util.rotatePointAlignZ(p12, center, -direction);
        p12 = Util.rotatePointAlignY(p12, center, -flip);

        p2top = Util.rotatePointAlignZ(p2top, center, -direction);
        p2top = Util.rotatePointAlignY(p2top, center, -flip);

        c1top = Util.rotatePointAlignZ(c1top, center, -direction);
        c1top = Util.rotatePointAlignY(c1top, center, -flip);

        // Rotating by -angle2 about center turns the direction from center to p5 onto +x.
        PVector p5 = Util.pointLineIntersection(p1, p2, center);
        float angle2 = atan2(p5.y - center.y, p5.x - center.x);

        p1 = Util.rotatePointAlignZ(p1, center, -angle2);
        p2 = Util.rotatePointAlignZ(p2, center, -angle2);
        c1 = Util.rotatePointAlignZ(c1, center, -angle2);

        p12 = Util.rotatePointAlignZ(p12, center, -angle2);
        p2top = Util.rotatePointAlignZ(p2top, center, -angle2);
        c1top = Util.rotatePointAlignZ(c1top, center, -angle2);

        float angle3 = atan2(p12.z - p1.z, p12.x - p1.x);

        float flip1 = 1;
        // Equal y also counts as -1.
        if (p2.y > p1.y) flip1 = 1;
        else flip1 = -1;

        if (flip1 ==-1) angle3 = PI - angle3;

        p12 = Util.rotatePointAlignY(p12, p1, -angle3 * flip1);
        p2top = Util.rotatePointAlignY(p2top, p2, -angle3 * flip1);
        c1top = Util.rotatePointAlignY(c1top, c1, -angle3 * flip1);

        // The edge is straightened to its curve length. The first and last edges get half a tenon
        // width extra, so 50 with tenonWidth 6 becomes 53.
        float l = Util.bezierLength(p1, c1, c1, p2);

        if (edgeIndex == 0 || edgeIndex == num-1) l += tenonWidth/2;

        p2.y = p1.y + l * flip1;
        p2top.y = p12.y + l * flip1;

        float c1yd = c1top.y - c1.y;
        float c1xd = c1top.x - c1.x;

        // The control point moves to the chord midpoint so the straightened edge draws as a line.
        // c1top keeps its earlier offset from c1.
        c1.x =  (p1.x + p2.x)/2; 
        c1.y = (p1.y + p2.y)/2;

        c1top.x = c1.x + c1xd;
        c1top.y = c1.y + c1yd;

        float stageAngle = atan2(p12.y - p1.y, p12.x - p1.x);
        // On the first edge both position pairs start equal, so this is atan2(0, 0) = 0. The
        // horizontal difference is passed first and the vertical one second, matching how these
        // position variables are used.
        float targetAngle = atan2(newEdgeHorizontalPos2 - newEdgeHorizontalPos, newEdgeVerticalPos2 - newEdgeVerticalPos);

        float newAngle = (targetAngle - stageAngle);  // angle from p1-p12 to target angle

        // Rotating p1 about itself leaves it in place, so it serves as the pivot for the rest of
        // the edge. The offsets below are taken from it before any point is moved.
        p1 = Util.rotatePointAlignZ(p1, p1, newAngle);
        PVector center2 = p1;
        p2 = Util.rotatePointAlignZ(p2, center2, newAngle);
        c1 = Util.rotatePointAlignZ(c1, center2, newAngle);

        p12 = Util.rotatePointAlignZ(p12, center2, newAngle);
        p2top = Util.rotatePointAlignZ(p2top, center2, newAngle);
        c1top = Util.rotatePointAlignZ(c1top, center2, newAngle);

        // Translate the edge so its front start lands on the previous edge's front end, plus any
        // corner gap. This chains the edges into one strip.
        float offsetX = newEdgeVerticalPos - center2.x;
        float offsetY = newEdgeHorizontalPos - center2.y;
        float offsetZ = 0;

        p1 = Util.offsetPoint(p1, offsetX, offsetY, offsetZ);
        p2 = Util.offsetPoint(p2, offsetX, offsetY, offsetZ);
        c1 = Util.offsetPoint(c1, offsetX, offsetY, offsetZ);

        p12 = Util.offsetPoint(p12, offsetX, offsetY, offsetZ);
        p2top = Util.offsetPoint(p2top, offsetX, offsetY, offsetZ);
        c1top = Util.offsetPoint(c1top, offsetX, offsetY, offsetZ);

        // The end points of this edge become the start for the next one.
        newEdgeVerticalPos = p2.x;
        newEdgeHorizontalPos = p2.y;

        newEdgeVerticalPos2 = p2top.x;
        newEdgeHorizontalPos2 = p2top.y;

        // Extra strip length that keeps the material thickness clear at each corner: thickness /
        // tan(cornerAngle/2). With thickness 3 and a right-angle corner, tan(PI/4) = 1 gives 3. A
        // straight joint (angle near PI) gives about 0, and a sharp corner (angle near 0) makes it
        // grow without bound.
        float amountToAddForCurvedEdge = scaledThickness/tan(cornerAngles[edgeIndex] / 2);

        // The gap is left off after the last edge. That edge's amount is applied to the closing
        // attachment points instead.
        if (edgeIndex < num - 1) {
          newEdgeHorizontalPos += amountToAddForCurvedEdge;
          newEdgeHorizontalPos2 += amountToAddForCurvedEdge;
        }

        // back side shifted by the material thickness
        PVector p12Inner = new PVector(p12.x - unit.thickness, p12.y, p12.z);
        PVector p2topInner = new PVector(p2top.x - unit.thickness, p2top.y, p2top.z);
        PVector c1topInner = new PVector(c1top.x - unit.thickness, c1top.y, c1top.z);

        // sin(PI/2) is 1, so this equals frontIndent.
        float tenonBackDepth = frontIndent/sin(PI/2);

        PVector p2c = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector p12c = new PVector(p12.x - p1.x, p12.y - p1.y, 0);
        // limit only shortens vectors. p2c runs along the edge for the first piece's length less
        // half a tenon, and p12c points toward the back side by the tenon depth. Vectors already
        // shorter are left as they are.
        p2c.limit(lengths[edgeIndex][0] - tenonWidth/2);
        p12c.limit(tenonBackDepth - minDiff);

        // Slot rectangle with corner p4. p5 lies the middle piece's length plus one tenon width
        // further along +y, and p6 and p3 sit one tenon width toward -x. Rotating by tempAngle -
        // HALF_PI turns +y onto the edge direction. An edge running along +y has tempAngle =
        // HALF_PI and is not turned.
        PVector p4 = new PVector(p1.x + p12c.x +  p2c.x, p1.y + p12c.y +  p2c.y);
        p5 = new PVector(p4.x, p4.y + lengths[edgeIndex][1] + tenonWidth);
        PVector p6 = new PVector(p5.x - tenonWidth, p5.y);
        PVector p3 = new PVector(p6.x, p4.y);

        float tempAngle = atan2(p2.y - p1.y, p2.x - p1.x);  
        p5 = Util.rotatePointAlignZ(p5, p4, tempAngle - HALF_PI);
        p6 = Util.rotatePointAlignZ(p6, p4, tempAngle - HALF_PI);
        p3 = Util.rotatePointAlignZ(p3, p4, tempAngle - HALF_PI);

        PVector textLocation = new PVector((p2.x + p1.x)/2 + p12c.x * 1.3F, (p2.y + p1.y)/2 + p12c.y * 1.3F);
        PVector textLocation2 = new PVector(textLocation.x + alignMarkSize + textSizeTemp, textLocation.y);
        PVector textLocation3 = new PVector((c1.x + c1top.x)/2,(c1.y + c1top.y)/2); 

        String neighbor = "";
        if (tempEdge.index != -1) {
          Unit tempNeighborRef = unit.getSibling(tempEdge.index);
          if (tempNeighborRef != null) neighbor = tempNeighborRef.id;
        }

        PVector pt1v = new PVector();
        PVector pt2v = new PVector();
        PVector pt3v = new PVector();
        PVector pt3v1 = new PVector();
        PVector pt3v2 = new PVector();
        PVector pt2v4 = new PVector();
        PVector pt2v5 = new PVector();
        PVector pt2v1 = new PVector();
        PVector backHolePoint = new PVector();
        PVector pt2v3 = new PVector();
        PVector pt1v3 = new PVector();

        float piltOffset = 0;
        float piltOffset2 = 0;

        // Copies, so the values kept for the closing attachment don't follow later changes to this
        // edge's points.
        if (edgeIndex == 0) {
          pt1 = new PVector(p1.x, p1.y, p1.z);
          pt2 = new PVector(p2.x, p2.y, p2.z);
          pt3 = new PVector(c1.x, c1.y, c1.z);
          pt4 = new PVector(p12.x, p12.y, p12.z);
          pt5 = new PVector(p2top.x, p2top.y, p2top.z);
          pt6 = new PVector(c1top.x, c1top.y, c1top.z);
        } else if (edgeIndex == num-1) {
          // Move the saved first edge so its front start sits at the last edge's front end, where
          // the strip closes on itself.
          float deltaXTemp = newEdgeVerticalPos -pt1.x;
          float deltaY =newEdgeHorizontalPos -pt1.y;

          pt1 = Util.offsetPoint(pt1, deltaXTemp, deltaY, 0);
          pt2 = Util.offsetPoint(pt2, deltaXTemp, deltaY, 0);
          pt3 = Util.offsetPoint(pt3, deltaXTemp, deltaY, 0);

          pt4 = Util.offsetPoint(pt4, deltaXTemp, deltaY, 0);
          pt5 = Util.offsetPoint(pt5, deltaXTemp, deltaY, 0);
          pt6 = Util.offsetPoint(pt6, deltaXTemp, deltaY, 0);

          pt1.x += p12c.x;
          pt2.x += p12c.x;
          pt3.x += p12c.x;

          // cos(a - PI/2) equals sin(a), so elbowHypo = thickness / sin(a). For a right-angle
          // corner elbowHypo is the thickness and len_temp4 is 0.
          float elbowHypo = scaledThickness/cos(cornerAngles[num-1] - PI/2);
          float len_temp4 = scaledThickness*tan(cornerAngles[num-1] - PI/2);

          // Attachment width along the edge: the unit.offset share of the first edge's y span,
          // minus one hole width, capped at attachmentWidth. newHyp below divides by that y span,
          // so it must not be zero.
          float newmarch = (pt2.y - pt1.y) * unit.offset - holeWidth;
          if (newmarch > attachmentWidth) newmarch = attachmentWidth;
          if (newmarch < 10/exportScale) abs(pt2.y - pt1.y);
          float hyptico = dist(pt1.x, pt1.y, pt2.x, pt2.y);
          float newHyp = hyptico * (newmarch/(pt2.y - pt1.y));

          PVector backSidePointTemp = new PVector(pt2.x - pt1.x, pt2.y - pt1.y);
          backSidePointTemp.limit(newHyp);

          pt1v = new PVector(pt1.x, pt1.y, pt1.z);
          pt2v = new PVector(pt1.x + backSidePointTemp.x, pt1.y + backSidePointTemp.y, pt1.z);

          // The back curve is cut where a 10-unit line along +x through pt2v meets it. The first
          // piece is kept for the attachment outline.
          PVector[] bcslices = Util.subCubicBezier(pt4, pt6, pt6, pt5, 0, Util.cubicBezierLineInterSection(pt4, pt6, pt6, pt5, pt2v, new PVector(pt2v.x + 10, pt2v.y, pt2v.z)));

          pt3v = bcslices[3];
          pt3v1 = bcslices[1];
          pt3v2 = bcslices[0];

          pt2v1 = new PVector(pt1.x + backSidePointTemp.x/2 + backIndent, pt1.y + backSidePointTemp.y/2, pt1.z);
          backHolePoint = Util.bezierPoint(pt4, pt6, pt6, pt5, Util.cubicBezierLineInterSection(pt4, pt6, pt6, pt5, pt2v1, new PVector(pt2v1.x + 10, pt2v1.y, pt2v1.z)));
          backHolePoint.x -= backIndent;

          pt2v3 = Util.offsetPoint(pt2v1, -deltaXTemp, -deltaY - len_temp4, 0);  //hole in upper back
          pt1v3 = Util.offsetPoint(backHolePoint, -deltaXTemp, -deltaY - len_temp4, 0);

          pt2v4 = new PVector(pt1v.x, pt1v.y - elbowHypo);
          pt2v5 = new PVector(pt3v2.x, pt3v2.y - elbowHypo);

          // These points get the last corner's gap, which was not added to the running position.
          // pt2v4, pt2v5, pt2v3 and pt1v3 were computed earlier and keep their unshifted y.
          pt1v.y += amountToAddForCurvedEdge;
          pt2v.y += amountToAddForCurvedEdge;
          pt3v.y += amountToAddForCurvedEdge;
          pt3v1.y += amountToAddForCurvedEdge;
          pt3v2.y += amountToAddForCurvedEdge;
          pt2v1.y += amountToAddForCurvedEdge;
          backHolePoint.y += amountToAddForCurvedEdge;
        }

        // The back hole is found in three steps. First the front point is pushed backIndent along
        // +x. Then a 10-unit line along +x through it cuts the back curve. Finally the hit point
        // is pulled back by backIndent.
        PVector offset = new PVector((p2.x - p1.x) * unit.offset, (p2.y - p1.y) * unit.offset);
        PVector backTenonPoint = new PVector(p1.x + offset.x + p12c.x + backIndent, p1.y + offset.y, 0);
        float tVal = Util.cubicBezierLineInterSection(p12, c1top, c1top, p2top, backTenonPoint, new PVector(backTenonPoint.x + 10, backTenonPoint.y, backTenonPoint.z));
        PVector backTenonHole = Util.bezierPoint(p12, c1top, c1top, p2top, tVal);
        backTenonHole.x -= backIndent;

        PVector p1r = Util.rotatePointAlignY(p1, center, PI);
        PVector p2r = Util.rotatePointAlignY(p2, center, PI);
        Util.rotatePointAlignY(c1, center, PI);
        PVector p12InnerR = Util.rotatePointAlignY(p12Inner, center, PI);
        PVector p2topInnerR = Util.rotatePointAlignY(p2topInner, center, PI);
        PVector c1topInnerR = Util.rotatePointAlignY(c1topInner, center, PI);
        PVector p12r = Util.rotatePointAlignY(p12, center, PI);
        PVector p2topR = Util.rotatePointAlignY(p2top, center, PI);
        PVector c1topR = Util.rotatePointAlignY(c1top, center, PI);
        PVector pt4h2 = Util.rotatePointAlignY(p4, center, PI);
        PVector pt5h2 = Util.rotatePointAlignY(p5, center, PI);
        PVector pt6h2 = Util.rotatePointAlignY(p6, center, PI);
        PVector p3r = Util.rotatePointAlignY(p3, center, PI);
        PVector textLocationH = Util.rotatePointAlignY(textLocation, center, PI);
        PVector textLocationH2 = Util.rotatePointAlignY(textLocation2, center, PI);
        PVector textLocationH3 = Util.rotatePointAlignY(textLocation3, center, PI);
        PVector backTenonPoint2 = Util.rotatePointAlignY(backTenonPoint, center, PI);
        PVector backTenonHole2 = Util.rotatePointAlignY(backTenonHole, center, PI);
        PVector pt2v4R = Util.rotatePointAlignY(pt2v4, center, PI);
        PVector pt2v5R = Util.rotatePointAlignY(pt2v5, center, PI);
        PVector pt1vR = Util.rotatePointAlignY(pt1v, center, PI);
        PVector pt2vR = Util.rotatePointAlignY(pt2v, center, PI);
        PVector pt3vR = Util.rotatePointAlignY(pt3v, center, PI);
        PVector pt3v1R = Util.rotatePointAlignY(pt3v1, center, PI);
        PVector pt3v2R = Util.rotatePointAlignY(pt3v2, center, PI);
        PVector pt2v1R = Util.rotatePointAlignY(pt2v1, center, PI);
        PVector backHolePointR = Util.rotatePointAlignY(backHolePoint, center, PI);
        PVector pt2v3R = Util.rotatePointAlignY(pt2v3, center, PI);
        PVector pt1v3R = Util.rotatePointAlignY(pt1v3, center, PI);

        if (graphics != null) {
          if (exporter != null) exporter.setLayer(0);
          graphics.noFill();
          graphics.stroke(0);

          // The inner closing line is drawn only once, at the strip's start.
          if (edgeIndex == 0) graphics.line( p12InnerR.x, p12InnerR.y, p12r.x, p12r.y);

          graphics.bezier( p12InnerR.x, p12InnerR.y, c1topInnerR.x, c1topInnerR.y, c1topInnerR.x, c1topInnerR.y, p2topInnerR.x, p2topInnerR.y);
          graphics.bezier( p12r.x, p12r.y, c1topR.x, c1topR.y, c1topR.x, c1topR.y, p2topR.x, p2topR.y);

          // Red marks at each corner gap.
          if (edgeIndex < num - 1) {
            graphics.stroke( 255, 0, 0);
            graphics.line( p2topInnerR.x, p2topInnerR.y, p2topInnerR.x, p2topInnerR.y + amountToAddForCurvedEdge);
            graphics.line( p2topR.x, p2topR.y, p2topR.x, p2topR.y + amountToAddForCurvedEdge);
            graphics.stroke(0);
          }

          // tenon slot
          graphics.beginShape();
          graphics.vertex( pt4h2.x, pt4h2.y);
          graphics.vertex( pt5h2.x, pt5h2.y);
          graphics.vertex( pt6h2.x, pt6h2.y);
          graphics.vertex( p3r.x, p3r.y);
          graphics.endShape(CLOSE);

          graphics.ellipse( backTenonPoint2.x, backTenonPoint2.y, holeWidth, holeWidth);
          graphics.ellipse( backTenonHole2.x, backTenonHole2.y, holeWidth, holeWidth);

          if (edgeIndex == num - 1) {
            graphics.line( p2topInnerR.x, p2topInnerR.y, pt1vR.x, p2topInnerR.y);
            graphics.line( pt1vR.x, pt1vR.y, pt2vR.x, pt2vR.y);
            graphics.line( pt2vR.x, pt2vR.y, pt3vR.x, pt3vR.y);
            graphics.bezier( pt3vR.x, pt3vR.y, pt3v1R.x, pt3v1R.y, pt3v1R.x, pt3v1R.y, pt3v2R.x, pt3v2R.y);
            graphics.ellipse( pt2v1R.x, pt2v1R.y, holeWidth, holeWidth); 
            graphics.ellipse( backHolePointR.x, backHolePointR.y, holeWidth, holeWidth); 
            graphics.ellipse( pt2v3R.x, pt2v3R.y, holeWidth, holeWidth);  
            graphics.ellipse( pt1v3R.x, pt1v3R.y, holeWidth, holeWidth);  

            graphics.line( pt1vR.x, pt1vR.y, pt2v4R.x, pt2v4R.y); 
            graphics.line( pt3v2R.x, pt3v2R.y, pt2v5R.x, pt2v5R.y); 
          }
        }

        if (graphics != null) {
          if (exporter != null) exporter.setLayer(1);
          graphics.noFill();
          graphics.stroke(150);
          if (edgeIndex == num - 1) {
            // On the last edge the grey line runs between the two elbow points. Elsewhere it
            // crosses the middle of the corner gap.
            graphics.line( pt2v4R.x, pt2v4R.y + amountToAddForCurvedEdge/2, pt2v5R.x, pt2v5R.y + amountToAddForCurvedEdge/2);
          } else {
            graphics.line( p2topR.x, p2topR.y + amountToAddForCurvedEdge/2, p2topInnerR.x, p2topInnerR.y + amountToAddForCurvedEdge/2);
          }
        }

        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) exporter.setLayer(2);
          graphics.ellipse( textLocationH.x, textLocationH.y, alignMarkSize, alignMarkSize);
        }

        if (graphics != null&& neighbor != "") {
          if (exporter != null) {
            exporter.setLayer(2);
            graphics.noFill();
            graphics.stroke(150);
            VectorFont text = new VectorFont(graphics);
            text.textFont("arial", textSizeTemp);
            graphics.textSize(textSizeTemp);
            graphics.pushMatrix();
            graphics.translate(textLocationH3.x, textLocationH3.y);
            // PI + angle + PI is the edge angle plus a full turn, so the label lies along the
            // edge.
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            text.text(neighbor, 0 - graphics.textWidth(neighbor)/2, 0);
            graphics.popMatrix();
          } else {
            graphics.fill(0);
            graphics.noStroke();
            graphics.pushMatrix();
            graphics.translate(textLocationH3.x, textLocationH3.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            graphics.textSize(textSizeTemp);
            graphics.textAlign(CENTER); 
            graphics.text(neighbor, 0, 0); 
            graphics.textAlign(LEFT);
            graphics.popMatrix();
          }
        }

        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) {
            exporter.setLayer(2);
            graphics.noFill();
            graphics.stroke(150);
            VectorFont text = new VectorFont(graphics);
            text.textFont("arial", textSizeTemp);
            graphics.textSize(textSizeTemp);
            graphics.pushMatrix();
            graphics.translate(textLocationH2.x, textLocationH2.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            text.text(unit.id, 0 - graphics.textWidth(unit.id)/2, 0);
            graphics.popMatrix();
          } else {
            graphics.fill(0);
            graphics.noStroke();
            graphics.pushMatrix();
            graphics.translate(textLocationH2.x, textLocationH2.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            graphics.textSize(textSizeTemp);
            graphics.textAlign(CENTER); 
            graphics.text(unit.id, 0, 0); 
            graphics.textAlign(LEFT);
            graphics.popMatrix();
          }
        }

        unfolded.add(p12InnerR);
        unfolded.add(p2topInnerR);
        unfolded.add(c1topInnerR);
        unfolded.add(p12r);
        unfolded.add(p2topR);
        unfolded.add(c1topR);

        // The attachment points are added only once, with the last edge.
        if (edgeIndex == num - 1) {
          unfolded.add(pt2vR);
          unfolded.add(pt3vR);
        }
      }

      unfoldedBoundsPoints = Util.getPointsBoundary(unfolded);
      // The casts truncate the bounds to int.
      return new Boundary( (int)unfoldedBoundsPoints[0], (int)unfoldedBoundsPoints[1], (int)unfoldedBoundsPoints[2], (int)unfoldedBoundsPoints[3]);
    }
  }
}

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet {

  Pattern pattern;

  /**
   * One edge of a unit's curve. index -1 means no sibling, and the strip loop tests for it.
   * Drawing here passes c1 as both control points.
   */
  class CurveEdge {
    public PVector p1, c1, c2, p2;
    public int index = -1;

    public CurveEdge(PVector p1, PVector c1, PVector c2, PVector p2) {
      this.p1 = p1;
      this.c1 = c1;
      this.c2 = c2;
      this.p2 = p2;
    }

    public void setCurveIndex(int index) {
      this.index = index;
    }
  }

  /**
   * Lays out a unit's face with pushed-out tenon sections. It then unrolls each edge into a strip
   * with holes and a closing tab, and returns the bounding box of everything placed.
   */
  class CardboardRivetFabricator extends Fabricator {

    // draws the template and returns its boundary
    @Override
    public Boundary unfoldUnit(Unit unit, PGraphics pg, RawDXF dxf) {
      // Every field value is divided by the export scale to match drawing units. Each field must
      // hold a Float, or the cast fails.
      float scale = getExportScale();
      float thickness = material.thickness / scale;
      float frontIndent = (Float) field.get("front indent") / scale;
      float frontTenonWidth = (Float) field.get("tenon width") / scale;
      float backIndent = (Float) field.get("back indent") / scale;
      float holeWidth = (Float) field.get("hole width") / scale;
      float attachmentWidth = (Float) field.get("attachment width") / scale;

      // gather curve edge data
      ArrayList<CurveEdge> curve = unit.getCurve(true, true, true, pattern.boundary);
      int numEdges = curve.size();
      PVector rp1 = unit.getPosition(true);
      ArrayList<PVector> points = new ArrayList<PVector>();
      float[] interval = new float[4];

      // how much of the face edge should the tenon occupy? ( 0.0 - 1.0 )
      float tenonCoverage = 0.3f;

      float tenonWidth = frontTenonWidth;
      float[][] lineLength = new float[numEdges][3];
      int textSize = 3;

      float angle;

      // draw the face outline with the middle section pushed out along the edge normal
      for (int h = 0; h < numEdges; h++) {
        CurveEdge curveEdge = curve.get(h);
        PVector p1 = curveEdge.p1;
        PVector p2 = curveEdge.p2;
        PVector c1 = curveEdge.c1;
        PVector A = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector B = new PVector(0, 0, 1);
        // Crossing with the z axis gives an in-plane perpendicular. A = (10,0,0) yields (0,-10,0).
        PVector normal = A.cross(B);

        // limit only shortens. An edge whose chord is shorter than thickness pushes out by its own
        // chord length instead.
        normal.limit(thickness);

        // With tenonCoverage 0.3 the split points lie at 30% and 70% of the chord, so the middle
        // 40% is pushed out.
        PVector d1 = new PVector(p1.x + (p2.x - p1.x) * tenonCoverage, p1.y + (p2.y - p1.y) * tenonCoverage);
        PVector d2 = new PVector(p1.x + (p2.x - p1.x) * (1 - tenonCoverage), p1.y + (p2.y - p1.y) * (1 - tenonCoverage));
        PVector d3 = new PVector(d1.x + normal.x, d1.y + normal.y);
        PVector d4 = new PVector(d2.x + normal.x, d2.y + normal.y);

        // These are the curve parameters where the curve crosses the normal lines through d1 and
        // d2. They split the curve into three sections.
        interval[0] = Util.cubicBezierLineInterSection(p1, c1, c1, p2, d1, d3);
        interval[1] = Util.cubicBezierLineInterSection(p1, c1, c1, p2, d2, d4);

        PVector[] section1 = Util.subCubicBezier(p1, c1, c1, p2, 0, interval[0]);
        PVector[] section2 = Util.subCubicBezier(p1, c1, c1, p2, interval[0], interval[1]);
        PVector[] section3 = Util.subCubicBezier(p1, c1, c1, p2, interval[1], 1);

        // Lengths are taken before the middle section is moved and rotated. [h][0] sizes the hole
        // offset and [h][1] the connection rect in the strip loop.
        lineLength[h][0] = Util.bezierLength(section1[0], section1[1], section1[2], section1[3]);
        lineLength[h][1] = Util.bezierLength(section2[0], section2[1], section2[2], section2[3]);
        lineLength[h][2] = Util.bezierLength(section3[0], section3[1], section3[2], section3[3]);

        for (int i = 0; i < 4; i++) {
          section2[i].x += normal.x;
          section2[i].y += normal.y;
        }

        // rotate
        for (int i = 0; i < 4; i++) {
          // The eroded edges and the id label get the same rotation about rp1, so all face
          // drawings stay aligned.
          section1[i] = Util.rotatePointAlignY(section1[i], rp1, PI);
          section2[i] = Util.rotatePointAlignY(section2[i], rp1, PI);
          section3[i] = Util.rotatePointAlignY(section3[i], rp1, PI);
        }

        // With pg null nothing is drawn, but points are still gathered and the boundary is still
        // returned.
        if (pg != null) {
          if (dxf != null) {
            dxf.setLayer(0);
          }

          pg.noFill();
          pg.stroke(0);
          pg.bezier(section1[0].x, section1[0].y, section1[1].x, section1[1].y, section1[2].x, section1[2].y, section1[3].x, section1[3].y);
          pg.bezier(section2[0].x, section2[0].y, section2[1].x, section2[1].y, section2[2].x, section2[2].y, section2[3].x, section2[3].y);
          pg.bezier(section3[0].x, section3[0].y, section3[1].x, section3[1].y, section3[2].x, section3[2].y, section3[3].x, section3[3].y);
          pg.line(section1[3].x, section1[3].y, section2[0].x, section2[0].y);
          pg.line(section2[3].x, section2[3].y, section3[0].x, section3[0].y);
        }

        if (pg != null && h == 0) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          // Drawn for the first edge only, at 85% of the way from rp1 to section2's first control
          // point.
          pg.ellipse(rp1.x + (section2[1].x - rp1.x) * 0.85f, rp1.y + (section2[1].y - rp1.y) * 0.85f, tenonWidth, tenonWidth);
        }

        // add section points to points list
        for (int i = 0; i < 4; i++) {
          points.add(section1[i]);
          points.add(section2[i]);
          points.add(section3[i]);
        }
      }

      // Indices 3 and 2 of this boundary place the first strip beside the face drawing.
      float[] pointsBoundary = Util.getPointsBoundary(points);

      // draw unit id
      if (pg != null) {
        PVector idPos = new PVector(rp1.x, rp1.y);

        // if unit is eroded -> place label point between the topmost edge point and the center
        if (unit.erosion > 0) {
          for (int h = 0; h < numEdges; h++) {
            CurveEdge curveEdge = curve.get(h);
            PVector p1 = curveEdge.p1;
            PVector p2 = curveEdge.p2;
            PVector c1 = curveEdge.c1;
            // Samples t from 0 to 0.9 in steps of 0.1; t = 1 is not sampled. The smallest y is the
            // topmost point in Processing's y-down coordinates.
            for (float t = 0; t < 1; t += 0.1f) {
              float x = bezierPoint(p1.x, c1.x, c1.x, p2.x, t);
              float y = bezierPoint(p1.y, c1.y, c1.y, p2.y, t);
              if (y < idPos.y) {
                idPos.y = y;
                idPos.x = x;
              }
            }
          }

          // For erosion 0.5 the label moves 40% of the way toward rp1. For erosion 1 it stays at
          // the topmost point.
          idPos.y += (rp1.y - idPos.y) * (1 - unit.erosion) * 0.8f;
          idPos.x += (rp1.x - idPos.x) * (1 - unit.erosion) * 0.8f;
          idPos = Util.rotatePointAlignY(idPos, rp1, PI);
        }

        if (dxf != null) {
          dxf.setLayer(1);
          pg.noFill();
          pg.stroke(150);

          // This path centres the text by hand with half of textWidth, because it draws through
          // VectorFont instead of pg.text.
          VectorFont font = new VectorFont(pg);
          font.textFont("arial", textSize);

          pg.textSize(textSize);
          font.text(unit.id, idPos.x - pg.textWidth(unit.id) / 2, idPos.y);
        } else {
          pg.fill(150);
          pg.noStroke();
          pg.textSize(textSize);

          pg.textAlign(CENTER);
          pg.text(unit.id, idPos.x, idPos.y);
          pg.textAlign(LEFT);
        }
      }

      // draw the eroded edges
      if (pg != null) {
        for (int h = 0; h < numEdges; h++) {
          CurveEdge curveEdge = curve.get(h);
          PVector p1 = curveEdge.p1;
          PVector p2 = curveEdge.p2;
          PVector c1 = curveEdge.c1;
          PVector p1Temp = unit.getErosionPoint(p1);
          PVector p2Temp = unit.getErosionPoint(p2);
          PVector c1Temp = unit.getErosionPoint(c1);
          p1 = Util.rotatePointAlignY(p1Temp, rp1, PI);
          p2 = Util.rotatePointAlignY(p2Temp, rp1, PI);
          c1 = Util.rotatePointAlignY(c1Temp, rp1, PI);

          pg.noFill();
          pg.stroke(0);
          pg.bezier(p1.x, p1.y, c1.x, c1.y, c1.x, c1.y, p2.x, p2.y);
        }
      }

      // tabDepth and tabOffset compensate for the angle between the first and the last edge
      float tabDepth = 0;
      float tabOffset = 0;

      if (curve.size() > 0) {
        CurveEdge curveEdge1 = curve.get(0);
        CurveEdge curveEdge2 = curve.get(numEdges - 1);

        PVector a1 = new PVector(curveEdge1.p2.x - curveEdge1.p1.x, curveEdge1.p2.y - curveEdge1.p1.y);
        PVector a2 = new PVector(curveEdge2.p1.x - curveEdge2.p2.x, curveEdge2.p1.y - curveEdge2.p2.y);

        angle = PVector.angleBetween(a1, a2);

        // cos(angle - HALF_PI) equals sin(angle). At a right angle tabDepth is thickness and
        // tabOffset is 0. At angle PI/3, tabDepth is about 1.155 * thickness and tabOffset about
        // -0.577 * thickness. Both grow without bound as the angle nears 0 or PI.
        tabDepth = thickness / cos(angle - HALF_PI);
        tabOffset = thickness * tan(angle - HALF_PI);
      }

      // [0] is undone by turning about Z, then [1] by turning about Y, in that order.
      float[] dirAndFlip = unit.getDirectionAndFlip();
      float directionRad = dirAndFlip[0];
      float directionSin = dirAndFlip[1];

      // Both curves are indexed with numEdges taken from the first curve, so each must hold at
      // least that many edges or get() throws.
      ArrayList<CurveEdge> topCurve = unit.getCurve(true, false, true, pattern.boundary);
      ArrayList<CurveEdge> botCurve = unit.getCurve(false, false, true, pattern.boundary);

      // x and y positions of the current edge
      float x1 = pointsBoundary[3];
      float y1 = pointsBoundary[2] + 10;  // leave space for the unit id

      // The first edge gets a horizontal reference direction, so its strip is turned to lie along
      // x.
      float x2 = x1 + 40;
      float y2 = y1;

      // gather information about the height of the tongue
      float tongueHeight = 0;
      for (int i = 0; i < numEdges; i++) {
        CurveEdge topEdge = topCurve.get(i);
        PVector t1 = topEdge.p1;
        PVector t2 = topEdge.p2;
        PVector c1 = topEdge.c1;

        CurveEdge botEdge = botCurve.get(i);
        PVector b1 = botEdge.p1;
        PVector b2 = botEdge.p2;
        PVector c2 = botEdge.c1;

        float d1 = t1.z - b1.z;
        float d2 = t2.z - b2.z;
        float d3 = c1.z - c2.z;

        if (d1 < tongueHeight) {
          tongueHeight = d1;
        }
        if (d2 < tongueHeight) {
          tongueHeight = d2;
        }
        if (d3 < tongueHeight) {
          tongueHeight = d3;
        }
      }

      // placeholders for point data
      PVector p1 = new PVector();
      PVector p2 = new PVector();
      PVector p3 = new PVector();

      // the last edge in the template is created based on the first
      PVector p1Start = new PVector();
      PVector p2Start = new PVector();
      PVector p3Start = new PVector();

      for (int h = 0; h < numEdges; h++) {
        // get top and bottom edges
        CurveEdge topEdge = topCurve.get(h);
        PVector t1 = topEdge.p1;
        PVector t2 = topEdge.p2;
        PVector tc = topEdge.c1;

        CurveEdge botEdge = botCurve.get(h);
        PVector b1 = botEdge.p1;
        PVector b2 = botEdge.p2;
        PVector bc = botEdge.c1;

        // These lines lower the z of the PVectors held in botCurve itself. The tongue loop above
        // must run before this one, because it reads the bottom z values before they are lowered.
        b1.z -= unit.thickness;
        b2.z -= unit.thickness;
        bc.z -= unit.thickness;

        // restore original direction with -directionRad and -directionSin
        float x;
        float y;
        float s;

        PVector tt1 = Util.rotatePointAlignY(Util.rotatePointAlignZ(t1, rp1, -directionRad), rp1, -directionSin);
        PVector tt2 = Util.rotatePointAlignY(Util.rotatePointAlignZ(t2, rp1, -directionRad), rp1, -directionSin);
        PVector ttc = Util.rotatePointAlignY(Util.rotatePointAlignZ(tc, rp1, -directionRad), rp1, -directionSin);
        PVector bt1 = Util.rotatePointAlignY(Util.rotatePointAlignZ(b1, rp1, -directionRad), rp1, -directionSin);
        PVector bt2 = Util.rotatePointAlignY(Util.rotatePointAlignZ(b2, rp1, -directionRad), rp1, -directionSin);
        PVector btc = Util.rotatePointAlignY(Util.rotatePointAlignZ(bc, rp1, -directionRad), rp1, -directionSin);

        // align t1, t2, b1, and b2 along y-axis
        PVector pl = Util.pointLineIntersection(tt1, tt2, rp1);
        float angleY = atan2(pl.y - rp1.y, pl.x - rp1.x);

        PVector ttt1 = Util.rotatePointAlignZ(tt1, rp1, -angleY);
        PVector ttt2 = Util.rotatePointAlignZ(tt2, rp1, -angleY);
        PVector tttc = Util.rotatePointAlignZ(ttc, rp1, -angleY);
        PVector btt1 = Util.rotatePointAlignZ(bt1, rp1, -angleY);
        PVector btt2 = Util.rotatePointAlignZ(bt2, rp1, -angleY);
        PVector bttc = Util.rotatePointAlignZ(btc, rp1, -angleY);

        // align bt1 and bt2 in the x-z-plane
        float angleX = atan2(btt1.z - ttt1.z, btt1.x - ttt1.x);

        // dir records whether the aligned top edge runs up or down in y. The x-z turn and the
        // stretched lengths are mirrored for -1.
        int dir = ttt2.y > ttt1.y ? 1 : -1;
        if (dir == -1) {
          angleX = PI - angleX;
        }

        PVector tttt1 = Util.rotatePointAlignY(btt1, ttt1, -angleX * dir);
        PVector tttt2 = Util.rotatePointAlignY(btt2, ttt2, -angleX * dir);
        PVector ttttc = Util.rotatePointAlignY(bttc, tttc, -angleX * dir);

        // enlarge/shrink edge lengths
        s = Util.bezierLength(ttt1, tttc, tttc, ttt2);
        // For example, tenonWidth 4 adds 2 to the first and last edges.
        if (h == 0 || h == numEdges - 1) {   // adjust width of the edge to match the tongue
          s += tenonWidth / 2;
        }

        // set height to the length of the curve
        ttt2.y = ttt1.y + s * dir;
        tttt2.y = tttt1.y + s * dir;

        // compensate for rotational diffs between bezier sections
        float diffX = ttttc.x - tttc.x;
        float diffY = ttttc.y - tttc.y;

        tttc.x = (ttt1.x + ttt2.x) / 2;
        tttc.y = (ttt1.y + ttt2.y) / 2;

        ttttc.x = tttc.x + diffX;
        ttttc.y = tttc.y + diffY;

        // transpose and rotate
        angleX = atan2(tttt1.y - ttt1.y, tttt1.x - ttt1.x);
        angleY = atan2(y2 - y1, x2 - x1);

        // Turns the whole strip about its top start so its start-to-bottom direction matches the
        // reference direction (x1,y1)->(x2,y2). The offset below then moves the top start onto
        // (x1,y1).
        PVector ttttt1 = Util.rotatePointAlignZ(ttt1, ttt1, angleY - angleX);
        PVector ttttt2 = Util.rotatePointAlignZ(ttt2, ttttt1, angleY - angleX);
        PVector ttttt3 = Util.rotatePointAlignZ(tttc, ttttt1, angleY - angleX);

        PVector tttttt1 = Util.rotatePointAlignZ(tttt1, ttttt1, angleY - angleX);
        PVector tttttt2 = Util.rotatePointAlignZ(tttt2, ttttt1, angleY - angleX);
        PVector tttttt3 = Util.rotatePointAlignZ(ttttc, ttttt1, angleY - angleX);

        x = x1 - ttttt1.x;
        y = y1 - ttttt1.y;

        ttttt1 = Util.offsetPoint(ttttt1, x, y, 0);
        ttttt2 = Util.offsetPoint(ttttt2, x, y, 0);
        ttttt3 = Util.offsetPoint(ttttt3, x, y, 0);
        tttttt1 = Util.offsetPoint(tttttt1, x, y, 0);
        tttttt2 = Util.offsetPoint(tttttt2, x, y, 0);
        tttttt3 = Util.offsetPoint(tttttt3, x, y, 0);

        // Chains the strips. The next edge starts at this edge's top end and takes its reference
        // direction from this top end to this bottom end, so consecutive strips meet at a shared
        // joint.
        x1 = ttttt2.x;
        y1 = ttttt2.y;
        x2 = tttttt2.x;
        y2 = tttttt2.y;

        // The second outline is offset by unit.thickness along x only, whatever the strip's
        // rotation.
        PVector tttttt1b = new PVector(tttttt1.x - unit.thickness, tttttt1.y, tttttt1.z);
        PVector tttttt2b = new PVector(tttttt2.x - unit.thickness, tttttt2.y, tttttt2.z);
        PVector tttttt3b = new PVector(tttttt3.x - unit.thickness, tttttt3.y, tttttt3.z);

        // move hole a minimal distance from the upper face
        float frontHypothenuse = frontIndent / sin(HALF_PI);
        PVector upperFaceStart = new PVector(ttttt2.x - ttttt1.x, ttttt2.y - ttttt1.y, 0);
        PVector upperFaceEnd = new PVector(tttttt1.x - ttttt1.x, tttttt1.y - ttttt1.y, 0);

        upperFaceStart.limit(lineLength[h][0] - tenonWidth / 2);
        // Subtracting the non-positive tongueHeight lengthens this offset. limit only shortens, so
        // a vector already shorter keeps its length.
        upperFaceEnd.limit(frontHypothenuse - tongueHeight);

        PVector tenonPos = new PVector(ttttt1.x + upperFaceEnd.x + upperFaceStart.x, ttttt1.y + upperFaceEnd.y + upperFaceStart.y);

        // calculate position of the sibling connection
        String siblingId = "";
        PVector ccf1 = new PVector();
        PVector ccf2 = new PVector();
        PVector ccf3 = new PVector();
        PVector ddf1 = new PVector();
        PVector ddf2 = new PVector();
        PVector eef1 = new PVector();
        PVector eef2 = new PVector();
        PVector ffc1 = new PVector();
        PVector ffc2 = new PVector();

        if (topEdge.index != -1) {
          Unit sibling = unit.getSibling(topEdge.index);

          if (sibling != null) {
            siblingId = sibling.id;
          }
        }

        // The first edge keeps copies of its top (pNStart) and bottom (pN) points. The last edge
        // moves them to its own end to build the closing tab. With a single edge the else branch
        // never runs, so ccf, ddf, eef and ffc stay at the origin.
        if (h == 0) {
          p1Start = new PVector(ttttt1.x, ttttt1.y, ttttt1.z);
          p2Start = new PVector(ttttt2.x, ttttt2.y, ttttt2.z);
          p3Start = new PVector(ttttt3.x, ttttt3.y, ttttt3.z);
          p1 = new PVector(tttttt1.x, tttttt1.y, tttttt1.z);
          p2 = new PVector(tttttt2.x, tttttt2.y, tttttt2.z);
          p3 = new PVector(tttttt3.x, tttttt3.y, tttttt3.z);
        }
        else if (h == numEdges - 1) {
          // Moves the stored first-edge points so their top start sits on this edge's end (x1,y1).
          float x3 = x1 - p1Start.x;
          float y3 = y1 - p1Start.y;

          p1Start = Util.offsetPoint(p1Start, x3, y3, 0);
          p2Start = Util.offsetPoint(p2Start, x3, y3, 0);
          p3Start = Util.offsetPoint(p3Start, x3, y3, 0);
          p1 = Util.offsetPoint(p1, x3, y3, 0);
          p2 = Util.offsetPoint(p2, x3, y3, 0);
          p3 = Util.offsetPoint(p3, x3, y3, 0);

          p1Start.x += upperFaceEnd.x;
          p2Start.x += upperFaceEnd.x;
          p3Start.x += upperFaceEnd.x;

          float abLength = dist(p1Start.x, p1Start.y, p2Start.x, p2Start.y);
          // Scales b so its y extent becomes attachmentWidth. For example, p1Start (0,0), p2Start
          // (3,40) and attachmentWidth 10 give oh 0.25 and b about (0.75,10). limit only shortens,
          // so for oh above 1, b keeps the full length.
          float oh = (float) attachmentWidth / (float) (p2Start.y - p1Start.y);

          abLength *= oh;
          PVector b = new PVector(p2Start.x - p1Start.x, p2Start.y - p1Start.y);
          b.limit(abLength);

          ccf1 = new PVector(p1Start.x, p1Start.y, p1Start.z);
          ccf2 = new PVector(p1Start.x + b.x, p1Start.y + b.y, p1Start.z);

          // split tenon section to get the correct depth
          PVector ffc2b = new PVector(ccf2.x + 10, ccf2.y, ccf2.z);

          float split3 = Util.cubicBezierLineInterSection(p1, p3, p3, p2, ccf2, ffc2b);

          PVector[] ttttt = Util.subCubicBezier(p1, p3, p3, p2, 0, split3);

          ccf3 = ttttt[3];
          ddf1 = ttttt[1];
          ddf2 = ttttt[0];

          // The hole centre sits at the middle of b, pushed inward by backIndent. Its partner on
          // the bottom curve is pulled back by backIndent.
          float split1 = p1Start.x + b.x / 2 + backIndent;
          float split2 = p1Start.y + b.y / 2;

          eef1 = new PVector(split1, split2, p1Start.z);

          ffc2b = new PVector(eef1.x + 10, eef1.y, eef1.z);

          float split4 = Util.cubicBezierLineInterSection(p1, p3, p3, p2, eef1, ffc2b);

          PVector eef2b = Util.bezierPoint(p1, p3, p3, p2, split4);

          eef2 = new PVector(eef2b.x - backIndent, eef2b.y, eef2b.z);
          // Moves the tab holes back by the same offset onto the first strip, so the paired holes
          // line up.
          ffc1 = Util.offsetPoint(eef1, -x3, -y3, 0);
          ffc2 = Util.offsetPoint(eef2, -x3, -y3, 0);

          points.add(ccf2);
          points.add(ccf3);
        }

        // unit.offset is the fraction of the top edge where the hole pair sits; 0.5 puts it at the
        // midpoint.
        PVector attachment = new PVector((ttttt2.x - ttttt1.x) * unit.offset, (ttttt2.y - ttttt1.y) * unit.offset);

        PVector hh1 = new PVector(ttttt1.x + attachment.x + upperFaceEnd.x + backIndent, ttttt1.y + attachment.y, 0);

        float split3 = Util.cubicBezierLineInterSection(tttttt1, tttttt3, tttttt3, tttttt2, hh1, new PVector(hh1.x + 10, hh1.y, hh1.z));
        PVector hh2 = Util.bezierPoint(tttttt1, tttttt3, tttttt3, tttttt2, split3);

        hh2.x -= backIndent;

        if (pg != null) {
          if (dxf != null) {
            dxf.setLayer(0);
          }

          pg.noFill();
          pg.stroke(0);

          if (h == 0) {
            pg.line(tttttt1b.x, tttttt1b.y, tttttt1.x, tttttt1.y);
          }
          pg.bezier(tttttt1b.x, tttttt1b.y, tttttt3b.x, tttttt3b.y, tttttt3b.x, tttttt3b.y, tttttt2b.x, tttttt2b.y);
          pg.bezier(tttttt1.x, tttttt1.y, tttttt3.x, tttttt3.y, tttttt3.x, tttttt3.y, tttttt2.x, tttttt2.y);
          // draw connection element
          pg.pushMatrix();
          pg.translate(tenonPos.x, tenonPos.y);
          pg.rotate(atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));

          pg.rect(0, 0, lineLength[h][1] + tenonWidth, tenonWidth);
          pg.popMatrix();

          pg.ellipse(hh1.x, hh1.y, holeWidth, holeWidth);

          pg.ellipse(hh2.x, hh2.y, holeWidth, holeWidth);

          // finish off template
          if (h == numEdges - 1) {
            pg.line(tttttt2b.x, tttttt2b.y, ccf1.x, ccf1.y);

            pg.line(ccf1.x, ccf1.y, ccf2.x, ccf2.y);
            pg.line(ccf2.x, ccf2.y, ccf3.x, ccf3.y);
            pg.bezier(ccf3.x, ccf3.y, ddf1.x, ddf1.y, ddf1.x, ddf1.y, ddf2.x, ddf2.y);

            // These holes shift by tabOffset, to match the tab drawn tabDepth away.
            pg.ellipse(eef1.x, eef1.y - tabOffset, holeWidth, holeWidth);
            pg.ellipse(eef2.x, eef2.y - tabOffset, holeWidth, holeWidth);
            pg.ellipse(ffc1.x, ffc1.y, holeWidth, holeWidth);
            pg.ellipse(ffc2.x, ffc2.y, holeWidth, holeWidth);

            pg.line(ccf1.x, ccf1.y, ccf1.x, ccf1.y - tabDepth);
            pg.line(ddf2.x, ddf2.y, ddf2.x, ddf2.y - tabDepth);
          }
        }

        if (pg != null) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          pg.noFill();
          pg.stroke(150);

          if (h == numEdges - 1) {
            pg.line(ccf1.x, ccf1.y - tabDepth, ddf2.x, ddf2.y - tabDepth);
          }
          else {
            pg.line(tttttt2.x, tttttt2.y, tttttt2b.x, tttttt2b.y);
          }
        }

        if (pg != null && h == 0) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          // The matching marker on the first strip, 1.2 times the across offset beyond the top
          // edge midpoint.
          pg.ellipse((ttttt2.x + ttttt1.x) / 2 + upperFaceEnd.x * 1.2f, (ttttt2.y + ttttt1.y) / 2 + upperFaceEnd.y * 1.2f, tenonWidth, tenonWidth);
        }

        // sibling id
        if (pg != null && siblingId != "") {
          if (dxf != null) {
            dxf.setLayer(1);
            pg.noFill();
            pg.stroke(150);

            VectorFont font = new VectorFont(pg);
            font.textFont("arial", textSize);

            pg.textSize(textSize);
            pg.pushMatrix();
            pg.translate((ttttt3.x + tttttt3.x) / 2, (ttttt3.y + tttttt3.y) / 2);
            pg.rotate(PI + atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));
            font.text(siblingId, 0 - pg.textWidth(siblingId) / 2, 0);
            pg.popMatrix();
          }
          else {
            pg.fill(0);
            pg.noStroke();
            pg.pushMatrix();
            pg.translate((ttttt3.x + tttttt3.x) / 2, (ttttt3.y + tttttt3.y) / 2);
            pg.rotate(PI + atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));
            pg.textSize(textSize);
            pg.textAlign(CENTER);
            pg.text(siblingId, 0, 0);
            pg.textAlign(LEFT);
            pg.popMatrix();
          }
        }

        points.add(tttttt1b);
        points.add(tttttt2b);
        points.add(tttttt3b);
        points.add(tttttt1);
        points.add(tttttt2);
        points.add(tttttt3);
      }

      // Recomputed over both face and strip points. The int casts truncate toward zero.
      pointsBoundary = Util.getPointsBoundary(points);

      return new Boundary((int) pointsBoundary[0], (int) pointsBoundary[1], (int) pointsBoundary[2], (int) pointsBoundary[3]);
    }
  }
}

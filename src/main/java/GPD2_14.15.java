import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet {
  int backgroundColor = color(255, 255, 255);
  int patternFillColor = color(254, 204, 204);
  int patternStrokeColor = color(255, 0, 0);
  int patternDashColor = color(255, 0, 0, 100);

  /**
   * One cubic Bézier edge from p1 to p2 with controls c1 and c2. index stays -1 unless getCurve
   * kept anchor segment i whole, from t = 0 to t = 1.
   */
  class CurveEdge {
    public PVector p1 = null;
    public PVector c1 = null;
    public PVector c2 = null;
    public PVector p2 = null;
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

  class Unit {
    private float offset = 0.5f, thickness = 90.0f, erosion = 0;
    public String id = "";
    private ArrayList anchors = new ArrayList();

    public void setOffset(float offset) {
      this.offset = offset;
    }

    public float getOffset() {
      return this.offset;
    }

    /**
     * Bubble sort by ascending angle. The strict comparison keeps anchors with equal angles in
     * their existing order.
     */
    public void sortAnchors() {
      for (int i = this.anchors.size() - 1; i > 0; --i)
        for (int j = 0; j < i; ++j) {
          UnitAnchor p1 = this.getAnchor(j);
          UnitAnchor p2 = this.getAnchor(j + 1);
          if (p1.getAngle() > p2.getAngle()) {
            this.anchors.set(j, p2);
            this.anchors.set(j + 1, p1);
          }
        }
    }

    public int relatedToBoundary(Boundary boundary) {
      return this.relatedToBoundary(boundary.top, boundary.right, boundary.bottom, boundary.left);
    }

    /**
     * Tests every anchor and every middle point, inclusive on all four edges. Returns 0 when all
     * are inside, 2 when all are outside and 1 when mixed. With no anchors countOfOut stays 0, so
     * the result is 0.
     */
    public int relatedToBoundary(int top, int right, int bottom, int left) {
      int countOfIn = 0, countOfOut = 0, countOfAnchors = this.anchors.size();
      PVector pos;
      
      for (int i = 0; i < countOfAnchors; ++i) {
        pos = this.getAnchorPosition(i, true, false);
        if (pos.x >= left && pos.x <= right && pos.y >= top && pos.y <= bottom) {
          ++countOfIn;
        } else {
          ++countOfOut;
        }
        pos = this.getMiddlePosition(i, true, false);
        if (pos.x >= left && pos.x <= right && pos.y >= top && pos.y <= bottom) {
          ++countOfIn;
        } else {
          ++countOfOut;
        }
      }
      
      int result = 1;
      if (countOfOut == 0) {
        // all points are in boundary
        result = 0;
      } else if (countOfIn == 0) {
        // all points are outside boundary
        result = 2;
      }
      
      return result;
    }

    public void draw2D(PGraphics g, boolean drawFill, boolean drawStroke, boolean drawCircumscribeLine, boolean drawCoordinate) {
      // Skip units that lie entirely outside the window. A unit that is only partly visible is
      // still drawn.
      if(this.relatedToBoundary(0, width, height, 0) == 2)
        return;
        
      // begin draw bezier lines
      int countOfAnchors = this.anchors.size();
      if (drawFill) {
        g.beginShape();
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, false);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, false);
          PVector middlePos = this.getMiddlePosition(i, true, false);
          g.fill(GPD2_14.this.patternFillColor);
          g.noStroke();
          if (drawStroke)
            g.stroke(GPD2_14.this.patternStrokeColor);
          if (i == 0)
            g.vertex(pos.x, pos.y);
          // Both control points are the middle point, so each edge bends toward it. The modulo
          // closes the loop from the last anchor back to anchor 0.
          g.bezierVertex(middlePos.x, middlePos.y, middlePos.x, middlePos.y, nextPos.x, nextPos.y);
        }
        g.endShape();
        
        // draw erode
        if (this.erosion > 0 && this.erosion < 1) {
          this.getPosition(true);

          g.beginShape();
          for (int i = 0; i < countOfAnchors; ++i) {
            PVector pos1 =
              this.getErosionPoint(this.getAnchorPosition(i, true, false));
            PVector pos2 =
              this.getErosionPoint(this.getAnchorPosition((i + 1) % countOfAnchors, true, false));
            PVector middlePos =
              this.getErosionPoint(this.getMiddlePosition(i, true, false));
            g.fill(GPD2_14.this.backgroundColor);
            g.noStroke();
            if (drawStroke)
              g.stroke(GPD2_14.this.patternStrokeColor);
            if (i == 0)
              g.vertex(pos1.x, pos1.y);
            g.bezierVertex(middlePos.x, middlePos.y, middlePos.x, middlePos.y, pos2.x, pos2.y);
          }
          g.endShape();
        }
      }
      // end draw bezier lines
      
      // begin draw circumscribe
      if (drawCircumscribeLine) {
        PVector pos = this.getPosition(true);
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector anchorPos = this.getAnchorPosition(i, true, false);
          g.noFill();
          g.stroke(GPD2_14.this.patternDashColor);
          // 4 pixels on, 4 pixels off, from the unit's position to each anchor.
          float dash[] = {4.0f, 4.0f};
          Util.dashline(
            g,
            pos.x,
            pos.y,
            anchorPos.x,
            anchorPos.y,
            dash
          );
        }
      }
      // end draw circumscribe
    }
    
    public void draw3D(PGraphics g, boolean drawFill, boolean drawStroke, int drawCoordinate, Boundary boundary, boolean square, boolean noBorder) {
      int bezierSegment = 5;
      // The top face may use square anchor positions, while the bottom always uses the plain ones.
      // Neither is rotated.
      ArrayList topCurve = this.getCurve(square, false, noBorder, boundary);
      ArrayList bottomCurve = this.getCurve(false, false, noBorder, boundary);
      int countOfCurve = topCurve.size();
      PVector pos = this.getPosition(true);
      // drawCoordinate is both the label switch and the text size. The face is lighter grey when a
      // label is drawn.
      int color = drawCoordinate > 0 ? 250 : 210;
      
      // draw top face
      if (!noBorder) {
        if (drawFill) {
          g.beginShape(QUADS);
          g.noStroke();
          g.fill(color);
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge edge = (CurveEdge)topCurve.get(i);
            PVector e1 = edge.p1, e2 = edge.p2, c = edge.c1;
            PVector f1 = this.getErosionPoint(e1);
            PVector f2 = this.getErosionPoint(e2);
            PVector fc = this.getErosionPoint(c);
            // Sample each edge at bezierSegment + 1 points, t = 0, 0.2, ..., 1, pairing the outer
            // edge with its eroded copy.
            for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t),
                bx2 = GPD2_14.this.bezierPoint(f1.x, fc.x, fc.x, f2.x, t),
                by2 = GPD2_14.this.bezierPoint(f1.y, fc.y, fc.y, f2.y, t),
                bz2 = GPD2_14.this.bezierPoint(f1.z, fc.z, fc.z, f2.z, t);
              // Subtracting half the window size centres the shape on the origin. The label below
              // applies the same offset so it stays on the unit.
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
              g.vertex(bx2 - GPD2_14.this.width/2, by2 - GPD2_14.this.height/2, bz2);
            }
          }
          g.endShape();
        }
        
        if (drawStroke) {
          g.beginShape();
          g.stroke(0);
          g.noFill();
        
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge edge =(CurveEdge)topCurve.get(i);
            PVector e1 = edge.p1, e2 = edge.p2, c =edge.c1;
            PVector f1 = this.getErosionPoint(e1);
            PVector f2 = this.getErosionPoint(e2);
            PVector fc = this.getErosionPoint(c);
            
            g.bezier(
              e1.x - GPD2_14.this.width/2, e1.y - GPD2_14.this.height/2, e1.z,
              c.x  - GPD2_14.this.width/2, c.y  - GPD2_14.this.height/2, c.z,
              c.x  - GPD2_14.this.width/2, c.y  - GPD2_14.this.height/2, c.z,
              e2.x - GPD2_14.this.width/2, e2.y - GPD2_14.this.height/2, e2.z
            );
            
            g.bezier(
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z,
              fc.x - GPD2_14.this.width/2, fc.y - GPD2_14.this.height/2, fc.z,
              fc.x - GPD2_14.this.width/2, fc.y - GPD2_14.this.height/2, fc.z,
              f2.x - GPD2_14.this.width/2, f2.y - GPD2_14.this.height/2, f2.z
            );
          }
    
          g.endShape();
        }
      } else if (drawFill || drawStroke) {
        g.beginShape();
        
        if (drawFill)
          g.fill(color);
        else
          g.noFill();
          
        if (drawStroke)
          g.stroke(0);
        else
          g.noStroke();
        
        // With noBorder the top face is one polygon through the sampled points of every clipped
        // edge.
        for (int i = 0; i < countOfCurve; ++i) {
          CurveEdge edge = (CurveEdge)topCurve.get(i);
          PVector e1 = edge.p1, e2 = edge.p2, c = edge.c1;
          for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t);
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
            }
        }
        g.endShape();
      }

      // draw side face
      if (this.thickness > 0) {
        if (drawFill) {
          g.beginShape(QUADS);
          g.fill(color);
          g.noStroke();
          
          // Top and bottom edges are paired by index i, so both lists must have at least as many
          // entries as countOfCurve.
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge e = (CurveEdge) topCurve.get(i);
            PVector e1 = e.p1, e2 = e.p2, c = e.c1;
            e = (CurveEdge) bottomCurve.get(i);
            PVector f1 = e.p1, f2 = e.p2, f = e.c1;
            for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t),
                bx2 = GPD2_14.this.bezierPoint(f1.x, f.x, f.x, f2.x, t),
                by2 = GPD2_14.this.bezierPoint(f1.y, f.y, f.y, f2.y, t),
                bz2 = GPD2_14.this.bezierPoint(f1.z, f.z, f.z, f2.z, t);
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
              // The bottom face sits thickness units below the top along z.
              g.vertex(bx2 - GPD2_14.this.width/2, by2 - GPD2_14.this.height/2, bz2 - this.thickness);
            }
          }
          g.endShape();
        }
        
        if (drawStroke) {
          g.beginShape();
          g.noFill();
          g.stroke(0);
          
          for (int i = 0; i < countOfCurve; ++i) {
            PVector e1 = ((CurveEdge) topCurve.get(i)).p1;
            CurveEdge e = (CurveEdge) bottomCurve.get(i);
            PVector f1 = e.p1, f2 = e.p2, f = e.c1;
            
            // One vertical line at each edge's start, then the bottom outline.
            g.line(
              e1.x - GPD2_14.this.width/2, e1.y - GPD2_14.this.height/2, e1.z,
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z - this.thickness
            );
            
            g.bezier(
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z - this.thickness,
              f.x  - GPD2_14.this.width/2, f.y  - GPD2_14.this.height/2, f.z  - this.thickness,
              f.x  - GPD2_14.this.width/2, f.y  - GPD2_14.this.height/2, f.z  - this.thickness,
              f2.x - GPD2_14.this.width/2, f2.y - GPD2_14.this.height/2, f2.z - this.thickness
            );
          }
          
          g.endShape();
        }
      }
      
      // draw the id label at the unit's screen position
      if (drawCoordinate > 0) {
        g.textAlign(CENTER);
        g.textMode(256);
        float x = g.screenX(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        float y = g.screenY(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        g.screenY(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        g.fill(0);
        g.textSize(drawCoordinate);
        g.text(this.id, x, y, 0);
        g.textMode(4);
        g.textAlign(LEFT);
      }
    }

    /**
     * Without noBorder, this returns one edge per anchor, closed by the modulo. With noBorder,
     * each edge is clipped to the boundary and the gaps are bridged with insertAnchor.
     */
    public ArrayList getCurve(boolean square, boolean rotation, boolean noBorder, Boundary boundary) {
      ArrayList curve = new ArrayList();

      if (!noBorder) {
        int countOfAnchors = this.anchors.size();
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, square);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, square);
          PVector middlePos = this.getMiddlePosition(i, true, square);
          
          curve.add(
            new CurveEdge(
              pos,
              middlePos,
              middlePos,
              nextPos
            )
          );
        }
      } else {
        int countOfAnchors = this.anchors.size();
        for (int j, i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, square);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, square);
          PVector middlePos = this.getMiddlePosition(i, true, square);
          
          // About one sample per unit of curve length. An edge shorter than 1 gives 0 samples and
          // is dropped.
          int edgeSegment = (int)Util.bezierLength(pos, middlePos, middlePos, nextPos);
          // find the part of the bezier that lies inside the boundary
          float st = -1, et = 1;
          if (edgeSegment > 0) {
            for (j = 0; j <= edgeSegment; ++j) {
              float t = (float)j/edgeSegment,
                bx = GPD2_14.this.bezierPoint(pos.x, middlePos.x, middlePos.x, nextPos.x, t),
                by = GPD2_14.this.bezierPoint(pos.y, middlePos.y, middlePos.y, nextPos.y, t),
                bz = GPD2_14.this.bezierPoint(pos.z, middlePos.z, middlePos.z, nextPos.z, t);
              PVector p = new PVector(bx, by, bz);
              if (boundary.pointInBoundary(p)) {
                // p is in boundary region
                if (st == -1) {
                  // find first point in boundary
                  st = t;
                  if (curve.size() > 0) {
                    // Entering the boundary after an earlier kept piece, so bridge from that
                    // piece's end to this first inside point.
                    insertAnchor(curve, ((CurveEdge) curve.get(curve.size() - 1)).p2, p, boundary);
                  }
                }
                et = t;
                // The run reaches the end of the edge, so close it here. A run of a single sample,
                // where st == et, is dropped.
                if (t == 1 && st < et) {
                  PVector[] returnPoint = Util.subCubicBezier(
                    pos, middlePos, middlePos, nextPos,
                    st, et
                  );
                  CurveEdge edge = new CurveEdge(
                    returnPoint[0], returnPoint[1], returnPoint[2], returnPoint[3]
                  );
                  if (st == 0 && et == 1)
                    edge.setCurveIndex(i);
                  curve.add(edge);
                  st = -1;
                }
              } else {
                // bezier exceed. cut off the segment
                if (st != -1 && st < et) {
                  PVector[] returnPoint = Util.subCubicBezier(
                    pos, middlePos, middlePos, nextPos,
                    st, et
                  );
                  curve.add(
                    new CurveEdge(returnPoint[0], returnPoint[1], returnPoint[2], returnPoint[3])
                  );
                  st = -1;
                }
              }
            }
          }
        }
        
        // Close the loop from the last kept end back to the first kept start.
        if (curve.size() > 0) {
          insertAnchor(
            curve,
            ((CurveEdge) curve.get(curve.size() - 1)).p2, ((CurveEdge) curve.get(0)).p1,
            boundary
          );
        }
      }
      
      // fix the rotation
      if(rotation) {
        float[] dir = getDirectionAndFlip();
        float rand = dir[0], randY = dir[1];
        PVector pos = this.getPosition(true);
        int countOfCurve = curve.size();
        for (int i = 0; i < countOfCurve; ++i) {
          CurveEdge c = (CurveEdge)curve.get(i);
          // Each point is turned about the unit's position by -rand around Z, tilted by -randY
          // around Y, then turned back by rand around Z. The edge fields are reassigned in place.
          c.p1 = Util.rotatePointAlignZ(c.p1, pos, -rand);
          c.p1 = Util.rotatePointAlignY(c.p1, pos, -randY);
          c.p1 = Util.rotatePointAlignZ(c.p1, pos, rand);
          c.c1 = Util.rotatePointAlignZ(c.c1, pos, -rand);
          c.c1 = Util.rotatePointAlignY(c.c1, pos, -randY);
          c.c1 = Util.rotatePointAlignZ(c.c1, pos, rand);
          c.c2 = Util.rotatePointAlignZ(c.c2, pos, -rand);
          c.c2 = Util.rotatePointAlignY(c.c2, pos, -randY);
          c.c2 = Util.rotatePointAlignZ(c.c2, pos, rand);
          c.p2 = Util.rotatePointAlignZ(c.p2, pos, -rand);
          c.p2 = Util.rotatePointAlignY(c.p2, pos, -randY);
          c.p2 = Util.rotatePointAlignZ(c.p2, pos, rand);
        }
        return curve;
      }
      
      return curve;
    }

    /**
     * Appends edges that join from to to along the boundary. Ends within 5 on both axes get
     * nothing. Every appended edge has both controls at its midpoint, so it is straight.
     */
    private void insertAnchor(ArrayList _return, PVector from, PVector to, Boundary boundary) {
      PVector center = boundary.getCenter();
      float gapOfX = GPD2_14.abs(to.x - from.x);
      float gapOfY = GPD2_14.abs(to.y - from.y);
      float tolerance = 5;
      
      // When both gaps equal exactly 5, the first test matches, so this gives a single straight
      // edge. Example: from (100,10) to (100,300) gives gaps 0 and 290, so one edge with controls
      // at (100,155).
      if (
        (
          gapOfX >= tolerance && gapOfY <= tolerance
        ) || (
          gapOfX <= tolerance && gapOfY >= tolerance
        )
      ) {
        // ends roughly aligned on one axis:
        // add one straight edge
        PVector p1 = new PVector(from.x, from.y, from.z);
        PVector p2 = new PVector(
          (from.x + to.x) / 2,
          (from.y + to.y) / 2,
          (from.z + to.z) / 2
        );
        PVector p3 = new PVector(to.x, to.y, to.z);
        _return.add(new CurveEdge(p1, p2, p2, p3));
      } else if (
          gapOfX >= tolerance && gapOfY >= tolerance
        ) {
        // The corner takes the boundary side that both ends share relative to the boundary centre.
        float x=0.0f, y=0.0f, z=0.0f;
        if (to.x > center.x && from.x > center.x) {
          x = boundary.right;
        } else if (to.x < center.x && from.x < center.x) {
          x = boundary.left;
        }
        if (to.y > center.y && from.y > center.y) {
          y = boundary.bottom;
        } else if (to.y < center.y && from.y < center.y) {
          y = boundary.top;
        }
        float[] dir = getDirectionAndFlip();
        float rand = dir[0], randY = dir[1];
        // With no direction or flip, z stays 0. Otherwise the corner is lifted onto the tilted
        // plane: z = pos.z + (rotated x - pos.x) * tan(randY).
        if (rand != 0.0f || randY != 0.0f) {
          PVector pos = this.getPosition(true);
          PVector rotatePoint = Util.rotatePointAlignZ(new PVector(x, y), pos, -rand);
          z = pos.z + (rotatePoint.x - pos.x) * GPD2_14.tan(randY);
        }
        
        // add two straight edges through the boundary corner.
        PVector p1 = new PVector(from.x, from.y, from.z);
        PVector p2 = new PVector(x, y, z);
        PVector p3 = new PVector((from.x + x)/2, (from.y + y)/2, (from.z + z)/2);
        _return.add(new CurveEdge(p1, p3, p3, p2));
        
        PVector p4 = new PVector(x, y, z);
        PVector p5 = new PVector(to.x, to.y, to.z);
        PVector p6 = new PVector((x + to.x)/2, (y + to.y)/2, (z + to.z)/2);
        _return.add(new CurveEdge(p4, p6, p6, p5));
      }
    }
  }
}

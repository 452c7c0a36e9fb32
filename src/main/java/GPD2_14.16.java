import controlP5.Button;
import controlP5.Slider;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PVector;

public class GPD2_14 extends PApplet {

  /**
   * Per-anchor shape parameters. The flatten offsets are written by Unit.flatten, and sibling
   * stays null until setSibling is called.
   */
  class UnitAnchor {
    private float angle = 0.0f;
    private float factor = 1.0f;
    private float middle = 0.0f;
    private PVector anchorOffset = new PVector(0.0f, 0.0f, 0.0f);
    private PVector middleOffset = new PVector(0.0f, 0.0f, 0.0f);
    private float anchorFlattenOffset = 0.0f;
    private float middleFlattenOffset = 0.0f;
    public Unit sibling;
    
    public UnitAnchor(float a, float f, float m) {
      sibling = null;
      angle = a;
      factor = f;
      middle = m;
    }
    public float getAngle() { return angle; }
    public float getFactor() { return factor; }
    public float getMiddle() { return middle; }
    public PVector getAnchorOffset() { return anchorOffset; }
    public PVector getMiddleOffset() { return middleOffset; }
    public float getAnchorFlattenOffset() { return anchorFlattenOffset; }
    public float getMiddleFlattenOffset() { return middleFlattenOffset; }
    public void setAngle(float value) { angle = value; }
    public void setFactor(float value) { factor = value; }
    public void setMiddle(float value) { middle = value; }
    public void setAnchorOffsetXY(float x, float y) { anchorOffset.x = x; anchorOffset.y = y; }
    public void setAnchorOffsetZ(float z) { anchorOffset.z = z; }
    public void setMiddleOffsetXY(float x, float y) { middleOffset.x = x; middleOffset.y = y; }
    public void setMiddleOffsetZ(float z) { middleOffset.z = z; }
    public void setAnchorFlattenOffset(float value) { anchorFlattenOffset = value; }
    public void setMiddleFlattenOffset(float value) { middleFlattenOffset = value; }
  }


  /**
   * With the default erosion of 0, every eroded point is the unit's center.
   */
  class Unit {
    private float thickness = 90;
    private float erosion = 0;
    // Lowest and highest points (by z) along the outline curves
    private PVector[] getCriticalPoint() {
      // These are sentinels. With no anchors, or no sampled points, they are returned unchanged.
      PVector points[] = new PVector[] { new PVector(0, 0, 999999), new PVector(0, 0, -999999) };
      int anchorNum = getAnchorNum();
      for (int i = 0; i < anchorNum; i++) {
        PVector p1 = getAnchorPosition(i, true, false);
        // The modulo wraps the last anchor back to the first, which closes the outline.
        PVector p2 = getAnchorPosition((i + 1) % anchorNum, true, false);
        PVector m2 = getMiddlePosition(i, true, false);
        // Takes about one sample per unit of curve length. A curve shorter than 1 gives count 0,
        // so j / count is NaN and that curve adds no point.
        int count = (int)(Util.bezierLength(p1, m2, m2, p2));
        for (int j = 0; j <= count; j++) {
          float x0 = bezierPoint(p1.x, m2.x, m2.x, p2.x, (float)j / count);
          float y0 = bezierPoint(p1.y, m2.y, m2.y, p2.y, (float)j / count);
          float z0 = bezierPoint(p1.z, m2.z, m2.z, p2.z, (float)j / count);
          if (z0 < points[0].z) { points[0].x = x0; points[0].y = y0; points[0].z = z0; }
          if (z0 > points[1].z) { points[1].x = x0; points[1].y = y0; points[1].z = z0; }
        }
      }
      return points;
    }
    private float[] getDirectionAndFlip() {
      float direction = 0, flip = 0;
      PVector[] points = getCriticalPoint();
      PVector mp = points[0], xp = points[1];
      // If the lowest and highest points coincide, the outline has no tilt, and direction and flip
      // stay 0.
      if (mp.z != xp.z || mp.x != xp.x || mp.y != xp.y) {
        direction = atan2(xp.y - mp.y, xp.x - mp.x);
        // Equal x and y with different z makes the distance 0, so the slope is ±infinity and flip
        // becomes ±PI/2. For example, a rise of 10 over a horizontal run of 10 gives atan(1) =
        // PI/4.
        flip = atan((xp.z - mp.z) / dist(xp.x, xp.y, mp.x, mp.y));
      }
      return new float[] { direction, flip };
    }
    // Sets per-anchor z offsets so that the unit lies on the plane through its tilt
    public void flatten() {
      float[] dirAndFlip = getDirectionAndFlip();
      float dir = dirAndFlip[0];
      float fp = dirAndFlip[1];
      // A zero result means there is nothing to tilt, so existing flatten offsets are left as they
      // are.
      if (dir == 0 && fp == 0) return;
      PVector position = getPosition(true);
      int anchorNum = getAnchorNum();
      for (int i = 0; i < anchorNum; i ++) {
        PVector anchor = getAnchorPosition(i, true, false);
        // Rotating by -dir lines the tilt direction up with the x axis, so only the x distance
        // from the center decides the height on the plane.
        PVector rotated = Util.rotatePointAlignZ(anchor, position, -dir);
        float a = (rotated.x - position.x) * tan(fp);
        // Offset = plane height minus current z. For example, with dx = 20 and fp = PI/4 the plane
        // sits 20 above position.z.
        getAnchor(i).setAnchorFlattenOffset(position.z + a - anchor.z);
        
        PVector middle = getMiddlePosition(i, true, false);
        rotated = Util.rotatePointAlignZ(middle, position, -dir);
        a = (rotated.x - position.x) * tan(fp);
        getAnchor(i).setMiddleFlattenOffset(position.z + a - middle.z);
      }
    }
    // Point moved towards the unit's center according to the erosion amount
    private PVector getErosionPoint(PVector p) {
      PVector cp = getPosition(true);
      // Erosion 1 keeps p, and erosion 0 moves it onto the center. For example, p.x = 0, cp.x =
      // 100 and erosion 0.25 give 75.
      float x = p.x + (cp.x - p.x) * (1.0f - erosion);
      float y = p.y + (cp.y - p.y) * (1.0f - erosion);
      float z = p.z + (cp.z - p.z) * (1.0f - erosion);
      return new PVector(x, y, z);
    }
    private float getEdgeLength(Boundary b) {
      float length = 0;
      // A unit whose boundary relation is 2 contributes zero length.
      if (relatedToBoundary(b) == 2) return length;
      ArrayList edges = getCurve(false, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        // Each edge adds its outer curve twice plus one thickness, then the eroded curve once.
        length += Util.bezierLength(p1, m1, m1, p2) * 2.0f + thickness;
        p1 = getErosionPoint(p1);
        p2 = getErosionPoint(p2);
        m1 = getErosionPoint(m1);
        length += Util.bezierLength(p1, m1, m1, p2);
      }
      return length;
    }

    public float getArea(Boundary b, boolean bothSides, boolean ignoreZ) {
      float area = 0, factor = 10.0f;
      Polygon p = new Polygon();
      // A unit whose boundary relation is 2 contributes zero area.
      if (relatedToBoundary(b) == 2) return area;
      ArrayList edges = getCurve(true, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        PVector ep1 = getErosionPoint(p1);
        PVector ep2 = getErosionPoint(p2);
        PVector em1 = getErosionPoint(m1);
        // Each edge is cut into 10 slices. Each slice is a quad between the outer curve and the
        // eroded curve.
        for (int j = 0; j < factor; j++) {
          float x1 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (float)j / (float)factor);
          float y1 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (float)j / (float)factor);
          float z1 = ignoreZ ? 0 : bezierPoint(p1.z, m1.z, m1.z, p2.z, (float)j / (float)factor);
          
          float x2 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (float)j / (float)factor);
          float y2 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (float)j / (float)factor);
          float z2 = ignoreZ ? 0 : bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (float)j / (float)factor);
          
          float x3 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (float)(j + 1) / (float)factor);
          float y3 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (float)(j + 1) / (float)factor);
          float z3 = ignoreZ ? 0 : bezierPoint(p1.z, m1.z, m1.z, p2.z, (float)(j + 1) / (float)factor);
          
          float x4 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (float)(j + 1) / (float)factor);
          float y4 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (float)(j + 1) / (float)factor);
          float z4 = ignoreZ ? 0 : bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (float)(j + 1) / (float)factor);
          
          PVector a = new PVector(x1, y1, z1);
          PVector b1 = new PVector(x2, y2, z2);
          PVector c = new PVector(x3, y3, z3);
          PVector d = new PVector(x4, y4, z4);
          PVector e = new PVector(x1, y1, z1 - thickness);
          PVector f = new PVector(x3, y3, z3 - thickness);
          
          // The points a, c, d, b1 go around the quad in order, so the polygon does not cross
          // itself.
          p.clear();        p.addPoint(a);        p.addPoint(c);        p.addPoint(d);        p.addPoint(b1);
          area += p.getArea();
          
          // The side strip hangs thickness below the outer curve and is counted only when
          // bothSides is set.
          if (bothSides) {
            p.clear();        p.addPoint(a);        p.addPoint(e);        p.addPoint(f);        p.addPoint(c);
            area += p.getArea();
          }
        }
      }
      return area;
    }
    /**
     * Area-weighted mean of the slice centroids. The side strip is always included here, and the z
     * values are never zeroed.
     */
    public PVector getCentroid(Boundary b) {
      PVector pvSum = null;
      float factor = 10.0f;
      Polygon p = new Polygon();
      float xSum = 0, ySum = 0, zSum = 0, den = 0;
      ArrayList edges = getCurve(true, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        PVector ep1 = getErosionPoint(p1);
        PVector ep2 = getErosionPoint(p2);
        PVector em1 = getErosionPoint(m1);
        for (int j = 0; j < factor; j++) {
          float x1 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (float)j / (float)factor);
          float y1 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (float)j / (float)factor);
          float z1 = bezierPoint(p1.z, m1.z, m1.z, p2.z, (float)j / (float)factor);
          
          float x2 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (float)j / (float)factor);
          float y2 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (float)j / (float)factor);
          float z2 = bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (float)j / (float)factor);
          
          float x3 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (float)(j + 1) / (float)factor);
          float y3 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (float)(j + 1) / (float)factor);
          float z3 = bezierPoint(p1.z, m1.z, m1.z, p2.z, (float)(j + 1) / (float)factor);
          
          float x4 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (float)(j + 1) / (float)factor);
          float y4 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (float)(j + 1) / (float)factor);
          float z4 = bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (float)(j + 1) / (float)factor);
          
          PVector a = new PVector(x1, y1, z1);
          PVector b1 = new PVector(x2, y2, z2);
          PVector c = new PVector(x3, y3, z3);
          PVector d = new PVector(x4, y4, z4);
          PVector e = new PVector(x1, y1, z1 - thickness);
          PVector f = new PVector(x3, y3, z3 - thickness);
          
          p.clear();        p.addPoint(a);        p.addPoint(c);        p.addPoint(d);        p.addPoint(b1);
          float area0 = p.getArea();
          PVector pvCenter0 = p.getCentroid();
          
          p.clear();        p.addPoint(a);        p.addPoint(e);        p.addPoint(f);        p.addPoint(c);
          float area1 = p.getArea();
          PVector pvCenter1 = p.getCentroid();
          
          xSum += pvCenter0.x * area0 + pvCenter1.x * area1;
          ySum += pvCenter0.y * area0 + pvCenter1.y * area1;
          zSum += pvCenter0.z * area0 + pvCenter1.z * area1;
          den += area0 + area1;
        }
      }
      // With no edges, den is 0 and every component is NaN.
      pvSum = new PVector(xSum / den, ySum / den, zSum / den);
      return pvSum;
    }
    /**
     * The sibling is stored on the anchor, so an out-of-range anchor index fails the same way
     * getAnchor does.
     */
    public void setSibling(int anchorIdx, Unit unit) {
      getAnchor(anchorIdx).sibling = unit;
    }
    public Unit getSibling(int anchorIdx) {
      return getAnchor(anchorIdx).sibling;
    }
  }


  class CurveEdge {
    public PVector p1 = null;
    public PVector c1 = null;
    public PVector c2 = null;
    public PVector p2 = null;
    /**
     * -1 until setCurveIndex assigns an index.
     */
    public int index = -1;
    
    public CurveEdge(PVector p1, PVector c1, PVector c2, PVector p2) {
      this.p1 = p1;
      this.c1 = c1;
      this.c2 = c2;
      this.p2 = p2;
    }
    public void setCurveIndex(int index) { this.index = index; }
  }


  public class UnitPanel extends Panel {
    private Unit unit = new Unit();
    private int currAnchor = -1, currMiddle = -1, currErode = -1;
    private boolean displayInfo = false;
    private boolean realTimeUpdate = false;
    private float cx = 0.0f, cy = 0.0f;
    private float r = 30.0f, r1 = 30.0f, scale = 1.0f;
    private float iconSize = 10.0f;
    private float erodeIconAngle = 0.0f;
    private float previousOffsetValue = 0.5f, previousThicknessValue = 40.0f, previousDepthValue = 200.0f;
    private float depth = 200.0f;

    public UnitPanel(PApplet applet, int _x, int _y, int _w, int _h) {
      super(applet, _x, _y, _w, _h);
      // Places the unit at the panel's center as soon as the panel is built.
      setPosition(_x, _y);
      
      // The second argument is the value each shape button reports, from 1 to 6.
      Button button = controlP5.addButton("circle", 1, 5, 190, 18, 18);
      button.setImage(loadImage("images/buttonCircle.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("triangle", 2, 27, 190, 18, 18);
      button.setImage(loadImage("images/buttonTriangle.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("rectangle", 3, 49, 190, 18, 18);
      button.setImage(loadImage("images/buttonRect.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("diamond", 4, 71, 190, 18, 18);
      button.setImage(loadImage("images/buttonDiamond.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("pentagon", 5, 93, 190, 18, 18);
      button.setImage(loadImage("images/buttonPen.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("hexagon", 6, 115, 190, 18, 18);
      button.setImage(loadImage("images/buttonHex.jpg"));
      button.setGroup(group);
      // The initial slider values are 0.5, 60 and 200.
      Slider slider = controlP5.addSlider("offset", 0.0f, 1.0f, 0.5f, 5, 220, 150, 10);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
      // Thickness is limited to the range 20 to 90.
      slider = controlP5.addSlider("thickness", 20.0f, 90.0f, 60.0f, 5, 235, 140, 10);
      slider.setDecimalPrecision(0);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
      slider = controlP5.addSlider("depth", 0.0f, 400.0f, 200.0f, 5, 250, 155, 10);
      slider.setDecimalPrecision(0);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
    }
    
    private float getMouseAngle() {
      // In radians, from -PI to PI around the unit's center. Screen y grows downward.
      return atan2(mouseY - cy, mouseX - cx);
    }
    
    public void setPosition(int _x, int _y) {
      cx = _x + w / 2;
      // The unit is centered horizontally and 120 below the panel's top edge.
      cy = _y + 120;
      unit.setPosition(cx, cy, 0.0f);
    }
    
    public void setRadius(float _r, float _r1) {
      r = _r;
      r1 = _r1;
      unit.setRadius(r);
    }
    
    // 0: over the unit, 1: over the ring around it, 2: elsewhere
    public int mouseOverArea() {
      int state = -1;
      float d = dist(mouseX, mouseY, cx, cy);
      
      if (d <= r * scale + 10.0f) state = 0;
      else if (d > r * scale + 10.0f && d <= r * scale + r1) state = 1;
      else state = 2;
      return state;
    }
  }
}

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet {
  float patternGroupSpeed = 0.4f;
  int growUpdateInterval = 400;

  interface Painter {
    public abstract void paint(Canvas c, PGraphics g);
  }

  abstract class Pattern extends Observable implements Runnable, Painter {

    private String code = "";

    private float depth = 200;
    private float defaultRadius = 30;
    private Unit templateUnit;
    private ArrayList units;
    private int centerX, centerY;
    private float margin;
    public int flatten;
    private Boundary boundary;
    public Thread t1;
    public Thread t2;
    private int maxLevel;
    private int currLevel;
    public String threadState;
    public String state;

    private float timer;

    private float edgeLength;
    private float area;
    private PVector centroid;
    private float apertureRatio;
    private ArrayList basalArea;
    private int stability; 

    private float[] dimension;

    private ArrayList erosionList;
    private ArrayList attractionList;
    private ArrayList extrusionList;

    public Unit getUnit(int i) {
      return (Unit) units.get(i);
    }

    public Boundary getBoundary() {
      return this.boundary;
    }

    public void resetBoundary() {
      boundary.reset();
    }

    public void setBoundary(int x1, int y1, int x2, int y2) {
      boundary.set(x1, y1, x2, y2);
    }

    public void setCode(String s) {
      this.code = s;
    }

    public void setUnit(Unit u) {
      // Discards all grown units, so metrics and drawing see an empty pattern until grown again.
      this.units = null;
      this.units = new ArrayList();

      this.templateUnit = u.copy();
      this.templateUnit.setPosition(this.centerX, this.centerY, 0);
      this.templateUnit.setRadius(this.defaultRadius);

      // Margin is four scaled radii. For example, radius 30 at scale 1 gives 120.
      this.margin = this.templateUnit.getRadius() * this.templateUnit.getScale() * 4f;
    }

    public void setMaxLevel(int level) {
      this.maxLevel = level;
    }

    public void setOffset(float f) {
      this.templateUnit.setOffset(f);
    }

    public void setScale(float s) {
      this.templateUnit.setScale(s);
    }

    public void setRotation(float r) {
      this.templateUnit.setRotation(r);
    }

    public void setDepth(float d) {
      this.depth = d;
    }

    public void setThickness(float d) {
      int num = this.units.size();
      for (int i = 0; i < num; i++) {
        this.getUnit(i).setThickness(d);
      }
    }

    /**
     * Changing the flatten mode resets every anchor's and middle's flatten offsets to 0.
     */
    public void setFlatten(int flat) {
      this.flatten = flat;

      int unitsNum = this.units.size();
      for (int i = 0; i < unitsNum; i++) {
        Unit u = this.getUnit(i);
        int anchorNum = u.getAnchorNum();
        for (int j = 0; j < anchorNum; j++) {
          u.getAnchor(j).setAnchorFlattenOffset(0);
          u.getAnchor(j).setMiddleFlattenOffset(0);
        }
      }
    }

    public int getFlatten() {
      return this.flatten;
    }

    /**
     * A single base erosion replaces all erosion points.
     */
    public void setErosion(float v1) {
      this.erosionList.clear();
      this.templateUnit.setErosion(v1);
    }

    public void setErosion(ArrayList list) {
      this.erosionList.clear();
      // The given list is stored by reference, not copied.
      this.erosionList = list;
    }

    /**
     * Each entry is a list of three Floats: strength, x and y.
     */
    private float[] getErosionData(int index) {
      ArrayList p = (ArrayList) erosionList.get(index);

      return new float[] {
        (Float) p.get(0), (Float) p.get(1), (Float) p.get(2)
      };
    }

    public void setAttraction(ArrayList list) {
      this.attractionList.clear();
      this.attractionList = list;
    }

    private float[] getAttractionData(int index) {
      ArrayList p = (ArrayList) attractionList.get(index);

      return new float[] {
        (Float) p.get(0), (Float) p.get(1), (Float) p.get(2)
      };
    }

    public void clearAttraction() {
      this.attractionList.clear();
    }

    public void setExtrusion(ArrayList list) {
      this.extrusionList.clear();
      this.extrusionList = list;
    }

    private float[] getExtrusionData(int index) {
      ArrayList p = (ArrayList) extrusionList.get(index);

      return new float[] {
        (Float) p.get(0), (Float) p.get(1), (Float) p.get(2)
      };
    }

    public void clearExtrusion() {
      this.extrusionList.clear();
    }

    public void updateUnit() {
      if (t1 == null) {
        threadState = "start";
        t1 = new Thread(this, "t1");
        t1.start();
        println("Processing unit...");
      }
    }

    public void updateGroup() {
      if (t2 == null) {
        threadState = "start";
        t2 = new Thread(this, "t2");
        // This equals priority 8.
        t2.setPriority(Thread.MAX_PRIORITY - 2);
        t2.start();
        println("Processing group...");
      }
    }

    /**
     * setChanged must precede notifyObservers, otherwise Observable sends nothing. The method is
     * synchronized because both threads call it.
     */
    private synchronized void updateGraphics() {
      setChanged();
      notifyObservers(this);
    }

    public void run() {
      state = "process";

      edgeLength = 0; 
      area = 0;
      apertureRatio = 0;
      centroid = null;
      this.basalArea.clear();
      stability = 0;
      dimension = new float[3];

      // The same run() serves both threads, and the thread name decides the role. Both threads
      // reset the metrics above on start.
      if (Thread.currentThread().getName().equals("t1")) {
        grow();
        println("Done!");
        t1 = null;
      } else if (Thread.currentThread().getName().equals("t2")) {
        // grouping waits until growing has finished
        try {
          // If t1 is null, the exception from join is swallowed and grouping starts at once.
          this.t1.join();
        } 
        catch (Exception e) {
        }

        group();
        // An aborted grouping leaves the metrics at their reset values and sends no final
        // notification.
        if (threadState != "break") {
          updateDimension();
          updateEdgeLength();
          updateArea();
          updateApertureRatio();
          updateCentroid();
          updateGraphics();
        }
        println("Done!!");
        state = "ready";
        t2 = null;
      }

      // The state becomes "stop" only after both threads have cleared their fields.
      if (t1 == null && t2 == null) {
        this.threadState = "stop";
      }
    }

    // Moves every point step by step towards its attraction, extrusion and erosion
    // targets until all of them have settled.
    private void group() {
      int erosionFinishedUnits = 0;
      int erosionNum = this.erosionList.size();
      float erosionDecayRate = 3;

      // One center plus an anchor and a middle per anchor. For example, 6 anchors give 13 points
      // per unit. This assumes every unit has the template's anchor count.
      int pointNumPerUnit = this.templateUnit.getAnchorNum() * 2 + 1;
      int attractionFinishedPoints = 0;
      int attractionNum = this.attractionList.size();
      float attractionDecayRate = 3;

      int extrusionFinishedPoints = 0;
      int extrusionNum = this.extrusionList.size();

      // The screen diagonal normalises distances. For example, an 800x600 sketch gives 1000.
      float maxDist = sqrt(pow(width, 2) + pow(height, 2));
      float speedRate = patternGroupSpeed;

      // Runs until attraction, extrusion and erosion have all settled. The repeated t1 checks also
      // keep it running while a growth thread is still registered.
      while (erosionFinishedUnits < units.size() || this.t1 != null || attractionFinishedPoints < units.size() * pointNumPerUnit || this.t1 != null || extrusionFinishedPoints < units.size() * pointNumPerUnit || this.t1 != null) {
        if (attractionFinishedPoints < units.size() * pointNumPerUnit) {
          // The count restarts on every pass, so a phase only finishes when all its points settle
          // within one pass. After that the phase is skipped and its points no longer move.
          attractionFinishedPoints = 0;
          for (int i = 0; i < units.size(); i++) {
            if (threadState == "break")
              return;
            Unit u = this.getUnit(i);
            PVector po = u.getPosition(false);
            ArrayList a = new ArrayList();
            a.add(new PVector(po.x, po.y, po.z));
            int j2 = u.getAnchorNum();
            for (int j = 0; j < j2; j++) {
              PVector anchor = u.getAnchorPosition(j);
              PVector middle = u.getMiddlePosition(j);
              a.add(anchor);
              a.add(middle);
            }

            int totalNum = a.size();
            float offsetSum = 0;
            for (int k = 0; k < totalNum; k++) {
              PVector v = (PVector) a.get(k);
              float offsetSumX = 0;
              float offsetSumY = 0;
              for (int l = 0; l < attractionNum; l++) {
                float[] data = getAttractionData(l);
                float value = data[0];
                PVector vp = new PVector(data[1], data[2]);
                float dist = dist(vp.x, vp.y, v.x, v.y);
                float decayRate = 0;
                // Weight falls off as the cube of the remaining distance fraction. For example, a
                // point half a diagonal away gets 0.5^3 * 0.8 = 0.1.
                decayRate = pow(1 - dist / maxDist, attractionDecayRate);
                decayRate *= 0.8f;
                offsetSumX += (vp.x - v.x) * (value * decayRate);
                offsetSumY += (vp.y - v.y) * (value * decayRate);
              }
              float newX = v.x + offsetSumX;
              float newY = v.y + offsetSumY;

              float newOffsetX = newX - v.x;
              float newOffsetY = newY - v.y;

              // point 0 is the center, odd points are anchors, even points are middles
              if (k == 0) {
                PVector vv = u.getCenterOffset();

                // Each pass closes speedRate of the remaining gap. At 0.4 a gap of 10 becomes 6,
                // then 3.6, and so on. Once within 1 unit the point snaps to the target and counts
                // as finished.
                if (abs(newOffsetX - vv.x) > 1 || abs(newOffsetY - vv.y) > 1) {
                  u.setCenterOffsetXY(vv.x + (newOffsetX - vv.x) * speedRate, vv.y + (newOffsetY - vv.y) * speedRate);
                } else {
                  u.setCenterOffsetXY(newOffsetX, newOffsetY);
                  attractionFinishedPoints++;
                }
              } else if (k % 2 == 1) {
                // Odd k maps to anchor (k-1)/2 and even k to middle (k-2)/2. For example, k=3 is
                // anchor 1 and k=4 is middle 1.
                UnitAnchor an = u.getAnchor(parseInt((k - 1) / 2));
                PVector vv = an.getAnchorOffset();
                if (abs(newOffsetX - vv.x) > 1 || abs(newOffsetY - vv.y) > 1) {
                  an.setAnchorOffsetXY(vv.x + (newOffsetX - vv.x) * speedRate, vv.y + (newOffsetY - vv.y) * speedRate);
                } else {
                  an.setAnchorOffsetXY(newOffsetX, newOffsetY);
                  attractionFinishedPoints++;
                }
              } else {
                UnitAnchor an = u.getAnchor(parseInt((k - 2) / 2));
                PVector vv = an.getMiddleOffset();
                if (abs(newOffsetX - vv.x) > 1 || abs(newOffsetY - vv.y) > 1) {
                  an.setMiddleOffsetXY(vv.x + (newOffsetX - vv.x) * speedRate, vv.y + (newOffsetY - vv.y) * speedRate);
                } else {
                  an.setMiddleOffsetXY(newOffsetX, newOffsetY);
                  attractionFinishedPoints++;
                }
              }
            }
          }
        }

        if (extrusionFinishedPoints < units.size() * pointNumPerUnit) {
          extrusionFinishedPoints = 0;
          for (int i = 0; i < units.size(); i++) {
            if (threadState == "break") 
              return;

            Unit u = this.getUnit(i);
            PVector po = u.getPosition(true);
            ArrayList a = new ArrayList();
            a.add(new PVector(po.x, po.y, po.z));
            int j2 = u.getAnchorNum();
            for (int j = 0; j < j2; j++) {
              PVector anchor = u.getAnchorPosition(j, true, false);
              PVector middle = u.getMiddlePosition(j, true, false);
              a.add(anchor);
              a.add(middle);
            }

            int totalNum = a.size();

            // Declared outside the point loop so that, under flatten mode 2, the sum computed for
            // point 0 carries over unchanged to the anchors and middles.
            float offsetSum = 0;
            for (int k = 0; k < totalNum; k++) {
              PVector v = (PVector) a.get(k);

              // with flatten mode 2 only the center point is extruded, the others keep its offset
              if (this.flatten == 2 && k != 0) {
              } else {
                offsetSum = 0;
                for (int l = 0; l < extrusionNum; l++) {
                  float[] data = getExtrusionData(l);
                  float value = data[0];
                  PVector vp = new PVector(data[1], data[2]);
                  // Raised-cosine bump: full maxHeight at the extrusion point, half at
                  // maxRadius/2, and zero at or beyond maxRadius. For example, value 0.5 with
                  // depth 200 peaks at 100.
                  float maxRadius = abs(maxDist * value);
                  float maxHeight = depth * value;
                  float dist = dist(vp.x, vp.y, v.x, v.y);

                  float normalizedDist = dist / maxRadius;
                  normalizedDist = min(normalizedDist, 1);
                  offsetSum += (0.5f * (cos(normalizedDist * PI) + 1)) * maxHeight;
                }
              }

              // v.z cancels, so the target z offset is the summed bump height alone.
              float newOffsetZ = offsetSum + v.z - v.z;

              if (k == 0) {
                PVector vv = u.getCenterOffset();

                if (abs(newOffsetZ - vv.z) > 1)
                  u.setCenterOffsetZ(vv.z + (newOffsetZ - vv.z) * speedRate);
                else {
                  u.setCenterOffsetZ(newOffsetZ);
                  extrusionFinishedPoints++;
                }
              } else if (k % 2 == 1) {
                UnitAnchor an = u.getAnchor(parseInt((k - 1) / 2));
                PVector vv = an.getAnchorOffset();

                if (abs(newOffsetZ - vv.z) > 1)
                  an.setAnchorOffsetZ(vv.z + (newOffsetZ - vv.z) * speedRate);
                else {
                  an.setAnchorOffsetZ(newOffsetZ);
                  extrusionFinishedPoints++;
                }
              } else {
                UnitAnchor an = u.getAnchor(parseInt((k - 2) / 2));
                PVector vv = an.getMiddleOffset();
                if (abs(newOffsetZ - vv.z) > 1)
                  an.setMiddleOffsetZ(vv.z + (newOffsetZ - vv.z) * speedRate);
                else {
                  an.setMiddleOffsetZ(newOffsetZ);
                  extrusionFinishedPoints++;
                }
              }
            }
          }
        }


        if (erosionFinishedUnits  < units.size()) {
          erosionFinishedUnits = 0;
          for (int i = 0; i < units.size(); i++) {
            if (threadState == "break") 
              return;

            Unit u = this.getUnit(i);
            PVector v = u.getPosition();
            Float oringinalVal = u.getErosion();
            // Each pass rebuilds the erosion from the template's base value plus the weighted
            // erosion points. The result is clamped to 0..0.8 and eased in with a tolerance of
            // 0.01.
            Float totalVal = this.templateUnit.getErosion();

            for (int j = 0; j < erosionNum; j++) {
              float[] data = getErosionData(j);
              float value = data[0];
              PVector vp = new PVector(data[1], data[2]);

              float dist = dist(vp.x, vp.y, v.x, v.y); 

              float decayRate = 0;
              decayRate = pow(1 - dist / maxDist, erosionDecayRate);
              float singleVal = value * decayRate;
              totalVal += singleVal;
            }

            if (totalVal > 0.8f)
              totalVal = 0.8f;
            if (totalVal < 0)
              totalVal = 0f;

            if (abs(totalVal  - oringinalVal)  > 0.01f) {
              u.setErosion(oringinalVal + (totalVal - oringinalVal) * speedRate);
            } else {
              u.setErosion(totalVal);
              erosionFinishedUnits++;
            }
          }
        }

        updateGraphics();
      }

      if (this.threadState != "break") {
        if (this.flatten == 1)
          flatten();
        serialize();
      }
    }


    private void flatten() {
      int unitsNum = units.size();
      for (int i = 0; i < unitsNum; i++) {
        Unit u = this.getUnit(i);

        u.flatten();
      }
    }

    // Names the units that are not outside the boundary "part_N", ordered by their
    // distance to the boundary's bottom left corner.
    private void serialize() {
      HashMap<Integer, Float> map = new HashMap();

      int unitsNum = units.size();
      for (int i = 0; i < unitsNum; i++) {
        Unit u = this.getUnit(i);

        int r = u.relatedToBoundary(boundary);
        // Units with relation 2 get no new id and keep whatever id they had.
        if (r != 2) {
          PVector p = u.getPosition(true);
          float dist = dist(p.x, p.y, this.boundary.left, this.boundary.bottom);
          map.put(i, dist);
        }
      }

      ArrayList<Map.Entry<Integer, Float>> list = new ArrayList(map.entrySet());

      int listNum = list.size();
      // Bubble sort, ascending by distance. Equal distances keep their map iteration order.
      for (int i = listNum - 1; i > 0; i--) {
        for (int j = 0; j < i; j++) {
          Map.Entry<Integer, Float> e1 = list.get(j);       
          Map.Entry<Integer, Float> e2 = list.get(j + 1);
          float v1 = e1.getValue();
          float v2 = e2.getValue();
          if (v1 > v2) {
            list.set(j, e2);
            list.set(j + 1, e1);
          }
        }
      }

      for (int i = 0; i < listNum; i++) {
        Unit u = this.getUnit(i);
        u = this.getUnit(list.get(i).getKey());
        // Ids start at part_1 for the unit nearest the corner.
        u.id = "part_" + (i + 1);
      }
    }

    // Grows the pattern level by level, placing a copy of the template unit
    // across every edge where it does not overlap a nearby unit.
    private void grow() {
      // Growth only happens from an empty unit list. setUnit empties it, so call setUnit before
      // updateUnit to regrow.
      if (units.size() == 0) {
        this.units.add(this.templateUnit.copy());

        Unit startUnit = this.getUnit(0);
        startUnit.setErosion(0);

        ArrayList list = new ArrayList();
        list.add(this.getUnit(0));

        for (int i = 1; i <= maxLevel; i++) {
          ArrayList list2 = new ArrayList();
          int listNum = list.size();
          for (int j = 0; j < listNum; j++) {
            Unit u = (Unit) list.get(j);
            int anchorNum = u.getAnchorNum();
            PVector up = u.getPosition();

            // Units beyond the screen plus margin are kept but not expanded, which bounds growth
            // to the visible area.
            if (up.x < 0 - margin || up.x > width + margin || up.y < 0 - margin || up.y > height + margin) {
              continue;
            }

            for (int j2 = 0; j2 < anchorNum; j2++) {

              if (threadState == "break")
                return;

              PVector anchor = u.getAnchorPosition(j2);
              PVector anchor2 = u.getAnchorPosition((j2 + 1) % anchorNum);
              PVector middle = u.getMiddlePosition(j2);
              // The edge point sits at fraction getOffset() along the edge. When the middle value
              // is negative, it follows the curve instead, with the middle as both control points.
              float x = anchor.x + (anchor2.x - anchor.x) * u.getOffset();
              float y = anchor.y + (anchor2.y - anchor.y) * u.getOffset();

              if (u.getAnchor(j2).getMiddle() < 0) {           
                x = bezierPoint(anchor.x, middle.x, middle.x, anchor2.x, u.getOffset());
                y = bezierPoint(anchor.y, middle.y, middle.y, anchor2.y, u.getOffset());
              }

              PVector edgePoint = new PVector(x, y);

              PVector diff = new PVector(edgePoint.x - up.x, edgePoint.y - up.y); 

              // A factor of 2 would reflect the center through the edge point. 2.04 pushes it 4%
              // further. For example, a center at (0,0) with edge point (10,0) gives (20.4,0).
              float newX = up.x + diff.x * 2.04f;
              float newY = up.y + diff.y * 2.04f;
              float newRotate = u.getRotation() + PI;

              Unit newUnit = this.templateUnit.copy();  
              newUnit.setRotation(newRotate);            
              newUnit.setPosition(newX, newY, 0);       
              newUnit.setErosion(0);
              newUnit.level = i;

              boolean overlap = false;

              int unitsNum = this.units.size();
              for (int k = 0; k < unitsNum; k++) {
                Unit v2 = this.getUnit(k);
                // Only units from the last three levels or newer are tested for overlap. The
                // parent shares the edge and is skipped.
                if (v2.level >= i - 3) {
                  if (v2 == u)
                    continue;

                  if (newUnit.isOverlap(v2)) {
                    overlap = true;
                    break;
                  }
                }
              }

              if (!overlap) {
                currLevel = i;
                list2.add(newUnit);
                this.units.add(newUnit);
                // Siblings are linked both ways under the same edge index j2.
                newUnit.setSibling(j2, u);
                u.setSibling(j2, newUnit);

                // Redraws during growth are throttled to one per growUpdateInterval milliseconds.
                if (millis() - this.timer > growUpdateInterval) {
                  updateGraphics();
                  this.timer = millis();
                }
              }

              newUnit = null;
            }
          }
          // The next level only expands units added in this level.
          list = list2;
        }
      }
    }

    public void draw2D(PGraphics g, boolean showCentroid, boolean showUnitSymbol, boolean showSibling, boolean showLabel) {
      int unitsNum = units.size();
      for (int i = 0; i < unitsNum; i++) {
        Unit u = this.getUnit(i);

        u.draw2D(g, showCentroid, showUnitSymbol, showSibling, showLabel);
      }
    }

    public void draw3D(PGraphics g, boolean showMesh, boolean showBoundaryMask, int showApertureType, boolean cropByBoundary) {
      int unitsNum = units.size();
      for (int i = 0; i < unitsNum; i++) {
        Unit u = this.getUnit(i);
        if (cropByBoundary == false) {
          // Without cropping every unit is drawn. With cropping, relation 0 draws whole, relation
          // 1 draws clipped and any other relation is skipped.
          u.draw3D(g, showMesh, showBoundaryMask, showApertureType, boundary, this.flatten == 1, false);
        } else {
          int r = u.relatedToBoundary(boundary);
          if (r == 0) {

            u.draw3D(g, showMesh, showBoundaryMask, showApertureType, boundary, this.flatten == 1, false);
          } else if (r == 1) {

            u.draw3D(g, showMesh, showBoundaryMask, showApertureType, boundary, this.flatten == 1, true);
          }
        }
      } 
      return;
    }

    public void drawCentroid(PGraphics g) {
      if (centroid != null) {
        g.stroke(255, 0, 0);
        // Shifts by half the screen so coordinates are centered. The line drops from the centroid
        // to the boundary's bottom edge.
        g.line(centroid.x - width / 2, centroid.y - height / 2, centroid.z, centroid.x - width / 2, boundary.bottom - height / 2, centroid.z);
        g.fill(255, 0, 0);
        g.noStroke();
        g.pushMatrix();
        g.translate(centroid.x - width / 2, centroid.y - height / 2, centroid.z);
        g.box(10);
        g.popMatrix();
        g.pushMatrix();
        g.translate(centroid.x - width / 2, boundary.bottom - height / 2, centroid.z);
        g.box(10);
        g.popMatrix();
      }

      // basalArea is drawn as one closed translucent polygon.
      float num = basalArea.size();
      if (num > 0f) {
        g.beginShape();
        for (int i = 0; i < num; i++) {
          PVector p = (PVector) basalArea.get(i);
          g.stroke(0, 0, 255);
          g.fill(0, 0, 255, 50);
          g.vertex(p.x - width / 2, p.y - height / 2, p.z);
        }
        g.endShape(CLOSE);
      }
    }

    public void updateDimension() {
      if (units.size() > 0) {
        dimension[0] = boundary.getWidth();
        dimension[1] = boundary.getHeight();

        // These sentinels assume every unit's z lies within ±99999.
        float minZ = 99999;
        float maxZ = -99999;
        Unit u;
        int num = units.size();
        for (int i = 0; i < num; i++) {
          u = (Unit) this.getUnit(i);
          PVector v = u.getPosition(true);
          if (v.z < minZ) {
            minZ = v.z;
          }
          if (v.z > maxZ) {
            maxZ = v.z;
          }
        }
        // The depth is the z range of unit centers plus the thickness of unit 0.
        dimension[2] = maxZ - minZ + this.getUnit(0).getThickness();
      }
    }

    private void updateEdgeLength() {
      Unit u;
      float total = 0;
      int num = units.size();
      for (int i = 0; i < num; i++) {
        u = (Unit) this.getUnit(i);
        total += u.getEdgeLength(this.boundary);
      }
      this.edgeLength = total; 
      return;
    }

    private void updateArea() {
      Unit u;
      float total = 0;
      int num = units.size();
      for (int i = 0; i < num; i++) {
        u = (Unit) this.getUnit(i);
        total += u.getArea(this.boundary, true, false);
      }
      this.area = total;
      return;
    }
  }
}

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet {
    Pattern pattern;

    class CardboardTenonFabricator  extends Fabricator {

      public void drawJoint(PGraphics pg, RawDXF dxf, float originPosX, float originPosY) {
        float scale = getExportScale();
        float fabricatorW = material.width / scale;
        float fabricatorH = material.height / scale;

        float tenonGap =  (Float)field.get("tenon gap") / scale;
        float tenonDepth = (Float)field.get("back tenon") / scale;
        
        // Every in-boundary unit is counted with unit 0's anchor number, so 3 units with 4 anchors
        // give 12 joints.
        int jointNum = 
        		pattern.getInBoundaryUnitNum() > 0 ? 
        				pattern.getInBoundaryUnitNum() * pattern.getUnit(0).getAnchorNum() : 0;
        
        // nothing to draw when no unit lies inside the boundary
        if(0 < jointNum){
          pg.noFill();
          pg.stroke(0);
  
          if (dxf != null) dxf.setLayer(1);
          pg.rect(originPosX, originPosY, fabricatorW, fabricatorH);
         
          PVector originPos = new PVector(originPosX + 10, originPosY + 10); // starting point of the first joint
          PVector scaledPos = new PVector(originPos.x, originPos.y);
          if (dxf != null) dxf.setLayer(0);
          // Width is twice the back tenon, height half of it, and the notch is back tenon deep and
          // twice the tenon gap wide. A back tenon of 4 at scale 1 gives an 8 by 2 joint.
          Joint jointSet = new Joint(tenonDepth * 2, tenonDepth / 2, tenonDepth, tenonGap * 2);
          
          float betweenJointDist = 5 / scale;

          for (int jointCtr = 0; jointCtr < jointNum; jointCtr++) {
            pg.pushMatrix();
            pg.translate(scaledPos.x, scaledPos.y);
            jointSet.draw(pg);
            pg.popMatrix();
          
            // locate working position and check if out of boundary
            scaledPos.x += jointSet.width + betweenJointDist;
            if (scaledPos.x + jointSet.width + betweenJointDist > 10 + fabricatorW) {
              scaledPos.x = originPos.x;
              scaledPos.y += jointSet.height + betweenJointDist;
            }
  
            // stop once the next row would leave the material
            if (scaledPos.y + jointSet.height + betweenJointDist > originPos.y + fabricatorH - 10) {
              // Joints past the last row that fits are not drawn, so jointNum is only an upper
              // bound.
              break;
            }
          }
        }
      } //< drawJoint()
      
    } //< CardboardTenonFabricator{}
    
    
   
    class Joint {
      public float width, height, jointDepth, jointWidth;
      public Joint(float wid, float hei, float depth, float jointWidth) {
        width = wid;
        height = hei;
        jointDepth = depth;
        this.jointWidth = jointWidth;
      }

      public void draw(PGraphics pg) {
        PVector posA = new PVector (0, height * 1/4);
        PVector posB = new PVector (0, height * 3/4);
        PVector posC = new PVector (0, height * 1/2 - jointWidth / 2);
        PVector posD = new PVector (0, height * 1/2 + jointWidth / 2);
        PVector posE = new PVector (jointDepth, posC.y);
        PVector posF = new PVector (jointDepth, posD.y);
        PVector posT = new PVector (width - height / 4, 0); 
        PVector posTR = new PVector (width, 0);
        PVector posR = new PVector (width, height * 1/2);
        PVector posBR = new PVector (width, height);
        PVector posB2 = new PVector (width - height / 4, height);

                
        pg.stroke(0);
        pg.noFill();
        pg.beginShape();
        // The outline runs round the joint, leaving a notch jointWidth tall and jointDepth deep,
        // centred on the left edge.
        pg.vertex(posE.x, posE.y);
        pg. vertex(posC.x, posC.y);
        // Each curve uses one corner point as both controls, rounding that corner between the edge
        // points.
        pg.bezierVertex(posA.x, posA.y, posA.x, posA.y, posT.x, posT.y);
        pg.bezierVertex(posTR.x, posTR.y, posTR.x, posTR.y, posR.x, posR.y);
        pg.bezierVertex(posBR.x, posBR.y, posBR.x, posBR.y, posB2.x, posB2.y);
        pg.bezierVertex(posB.x, posB.y, posB.x, posB.y, posD.x , posD.y);
        pg.vertex(posF.x, posF.y);
        pg.vertex(posE.x, posE.y);
        pg.endShape();
      }

    } //< class Joint{}


    class CartonFabricator extends Fabricator {

      public CartonFabricator(PApplet applet) {
        super(applet);
        name = "Carton";
        field.put("front indent", 30.0F);
        field.put("tenon width", 3.2F);
        field.put("back indent", 40.0F);
        field.put("hole width", 3.2F);
        field.put("attachment width", 40.0F);
        field.put("align-mark size", 2.0F);
      }

      /**
       * CartonFabricator unfold operation
       */
      @Override
      public void unfold(PGraphics pg, RawDXF dxf) {
        float scale = getExportScale();   

        float fabricatorW = material.width / scale;
        float fabricatorH = material.height / scale;

        int unitNum = pattern.getUnitNum();
        long originPosX = 10, originPosY=10;
        long space = 5L, line_WID=0, line_HI = 0;
        
        // flatten() is called only while the flag is 0.
        if (0 == pattern.flatten) pattern.flatten(); //< else already flatten()

        for (int unitCtr = 0; unitCtr < unitNum; unitCtr ++) {
          Unit targetUnit = pattern.getUnit(unitCtr); 
          if (targetUnit.relatedToBoundary(pattern.boundary) == 2) continue; //< out of boundary
          
          Boundary unfoldeBoundary = this.getUnfoldBoundary(targetUnit);

          // move on to the next sheet when the unit doesn't fit into the current one
          if (line_WID + (unfoldeBoundary.right - unfoldeBoundary.left) + space >  fabricatorW) {
           // originPosX has already moved past this sheet's used width, so adding fabricatorW -
           // line_WID + space lands on the next sheet. For example, a 300 wide sheet with 250 used
           // jumps 55, to 305 past the last sheet's left edge. The long += drops any fractional
           // width.
           originPosX += (fabricatorW - line_WID + space);
           line_WID = 0;
           
           // start a new row of sheets when the screen width is exceeded
           if (originPosX + fabricatorW + space > GPD2_14.this.width) {
             originPosX = 10;
             originPosY += max(fabricatorH, line_HI) + space + 10;
             line_HI = 0;
           } 
          }
  
          pg.pushMatrix();
          // Moves the unfolded boundary's top-left corner to the sheet origin plus space.
          pg.translate(originPosX - unfoldeBoundary.left + space,
                       originPosY - unfoldeBoundary.top + space);
          unfoldUnit(targetUnit, pg, dxf);
          pg.popMatrix();
  
          // outline of a new sheet
          if (line_WID == 0) {
            pg.noFill();
            pg.stroke(0);
            if (dxf != null)dxf.setLayer(3);
            pg.rect(originPosX, originPosY, fabricatorW, fabricatorH);
          }
  
          originPosX += unfoldeBoundary.right - unfoldeBoundary.left + space;
          line_WID += unfoldeBoundary.right - unfoldeBoundary.left + space;
          // line_HI is reset only when a new row of sheets starts, so it keeps the tallest unit in
          // the whole row for the next row's offset.
          line_HI = (long)max(line_HI, unfoldeBoundary.bottom - unfoldeBoundary.top);  
        } //< for{}
      } //< unfold()
    } //< CartonFabricator{}
}

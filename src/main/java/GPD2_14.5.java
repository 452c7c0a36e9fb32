import processing.core.PApplet;
import processing.core.PGraphics;
import processing.dxf.RawDXF;

public class GPD2_14  extends PApplet {

  Pattern pattern;

 class CardboardTenonFabricator extends Fabricator {
    
    public CardboardTenonFabricator(PApplet _parent) {
      super(_parent);
      name = "Cardboard with Tenon";
      field.put("front tenon", 10.0f);
      field.put("back tenon", 10.0f);
      field.put("side tenon", 10.0f);
      field.put("tenon gap", 2.0f);
    }
    
    public void unfold(PGraphics canvas, RawDXF dxf) {    
      float scale = getExportScale();    
      float mWidth = material.width/scale;
      float mHeight = material.height/scale;

      int unitNum = pattern.getUnitNum();
      int tabX = 10;
      int tabY = 10;
      int margin = 5;
      int rowWidth = 0;    
      int rowHeight = 0;
      Unit unit;
      
      if (pattern.flatten == 0) {
        pattern.flatten();
      }
      
      for (int i = 0; i < unitNum; i ++) {
        unit = pattern.getUnit(i);
        if (unit.relatedToBoundary(pattern.boundary) != 2) {
          Boundary boundary = getUnfoldBoundary(unit);
          float uWidth = boundary.right - boundary.left;
          float uHeight = boundary.bottom - boundary.top;
          // start a new material sheet when the unit no longer fits in the current one
          if (rowWidth + uWidth + margin > mWidth) {
            // tabX already sits rowWidth past the sheet start, so this moves it to just past the
            // sheet edge plus margin: start 10, mWidth 200, rowWidth 120 gives 130 + 80 + 5 = 215.
            tabX += mWidth - rowWidth + margin;
            rowWidth = 0;
            if (tabX + mWidth + margin > GPD2_14.this.width) {
              tabX = 10;
              tabY += max(mHeight, rowHeight) + margin + 10;
              rowHeight = 0;  
            }
          }  
          canvas.pushMatrix();  
          // Shift so the unit's boundary top-left lands margin inside the current slot.
          canvas.translate(tabX - boundary.left + margin, tabY - boundary.top + margin);
          unfoldUnit(unit, canvas, dxf);
          canvas.popMatrix();
          // rowWidth is 0 only for the first unit placed on a sheet, so each sheet outline is
          // drawn once.
          if (rowWidth == 0) {
            if (dxf != null) {
              dxf.setLayer(1);
            }
            canvas.noFill();
            canvas.stroke(0);
            canvas.rect(tabX, tabY, mWidth, mHeight);
          }
          tabX += uWidth + margin;
          rowWidth += uWidth + margin;
          rowHeight = (int) max(rowHeight, uHeight);
        }
      }  

      // The joint goes below the lowest row of sheets.
      drawJoint(canvas, dxf, 10, tabY + max(rowHeight, mHeight) + 10);
    } 
  };
    
}

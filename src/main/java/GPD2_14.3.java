import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlGroup;
import controlP5.ControlListener;
import controlP5.ControlP5;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet {


	Pattern pattern; 
	CodeParser codeParser;
	interface Painter{
		public void paint(Canvas host, PGraphics pg);
	}
	
	public class BoundaryEditor implements Observer{
		private Boundary boundary;
		private boolean display = true;
		private int cornerSize = 20, edgeSize = 10;
		private boolean isCornerPressed = false, isEdgePressed = false; 
		private int diffx, diffy;
		
		public BoundaryEditor(PApplet applet){
			boundary = new Boundary();
			applet.registerDraw(this);
			applet.registerMouseEvent(this);
		}
		
		public void setDisplay(boolean b){
			display = b;
		}
		
		private boolean mouseOnCorner(){
			// The resize handle is the cornerSize square at the bottom-left corner, edges
			// included.
			if( mouseX >= boundary.left && mouseX <= boundary.left + cornerSize &&
				mouseY >= boundary.bottom - cornerSize && mouseY <= boundary.bottom  )
				return true;
			else
				return false;
		}
		
		private boolean mouseOnEdge(){
			// A band edgeSize wide straddles each side; the corner is excluded so it wins when the
			// two overlap.
			if(	!mouseOnCorner() && 
					mouseX >= boundary.left - edgeSize/2 && mouseX <= boundary.right + edgeSize/2 && 
					mouseY >= boundary.top - edgeSize/2 && mouseY <= boundary.bottom + edgeSize/2 && ( 
						mouseX <= boundary.left + edgeSize/2 || mouseX >= boundary.right - edgeSize/2 || 
						mouseY <= boundary.top + edgeSize/2  || mouseY >= boundary.bottom - edgeSize/2 
					)
				)
				return true;
			else
				return false;
		}
					
		public void draw(){
			if(display){
				noStroke();
				fill(255, 160f);
				// Four translucent strips shade everything outside the boundary.
				rect(0, 0, width, boundary.top); // top
				rect(0, boundary.top, boundary.left, boundary.getHeight()); // left
				rect(boundary.right, boundary.top, width - (boundary.left + boundary.getWidth()), boundary.getHeight()); // right
				rect(0, boundary.bottom, width, height - (boundary.top + boundary.getHeight())); // bottom
				
				noFill();
				stroke(255, 0, 0);
				rect(boundary.left, boundary.top, boundary.getWidth(), boundary.getHeight());
								
				noStroke();
				fill(255, 0, 0, 100);
				if(mouseOnCorner())
					fill(255, 0, 0);
				rect(boundary.left, boundary.bottom-cornerSize, cornerSize, cornerSize);
				
				noFill();
				stroke(255);
				drawArraw(boundary.left+cornerSize/2, boundary.bottom-cornerSize/2, cornerSize/2);
						
				if(mouseOnEdge())
					cursor(MOVE);
				else
					cursor(ARROW);
					
				noStroke();
				fill(255, 0, 0);
				textAlign(CENTER);
				PVector center = boundary.getCenter();
				text(boundary.getWidth()+"", center.x, center.y+boundary.getHeight()/2+13);
				// Rotate to draw the height label vertically, then undo in reverse order to
				// restore the matrix.
				translate(center.x, center.y);
				rotate(-HALF_PI);
				text(boundary.getHeight()+"", 0, -boundary.getWidth()/2-3);
				textAlign(LEFT);
				rotate(HALF_PI);
				translate(-center.x, -center.y);
			}
		}
		
		public void drawArraw(int x, int y, int size){
			line(x, y, x-size/2, y+size/2);
			line(x-size/2, y+size/2, x-size/2, y+size/2-5);
			line(x-size/2, y+size/2, x-size/2+5, y+size/2);	
			line(x, y, x+size/2, y-size/2);
			line(x+size/2, y-size/2, x+size/2-5, y-size/2);
			line(x+size/2, y-size/2, x+size/2, y-size/2+5);
		
		}
		
		public void update(Observable obj, Object cp5){
			String code = ((CodeParser)cp5).getCode();
			// Reset first, so code with no bind{} or an empty bind{} leaves the default boundary.
			boundary.reset();
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("bind\\{(.*?)\\}");
			Matcher matcher = pattern.matcher(code);
			// Only the first bind{...} counts, and the lazy match stops at its first closing
			// brace.
			if(matcher.find() && !matcher.group(1).equals("") )
			{
				// bind{left,top,width,height}
				String[] digits = matcher.group(1).split(",");
				int l = Integer.parseInt(digits[0]);
				int t = Integer.parseInt(digits[1]);
				int w = Integer.parseInt(digits[2]);
				int h = Integer.parseInt(digits[3]);
				// The bind text is left,top,width,height but set takes top,right,bottom,left, so
				// bind{10,20,300,200} gives top 20, right 310, bottom 220, left 10.
				boundary.set(t, l+w, t+h, l);
			}
		}

		private void codeGen(){
			// Writes the same left,top,width,height order that update parses back.
			String command ="bind{" + boundary.left + "," + boundary.top + "," 
								+ boundary.getWidth() + "," + boundary.getHeight() + "}";
			codeParser.setPartialCode(command);
		}

		public final void mouseEvent(MouseEvent event) {
			if(display){
				switch (event.getID()) {													      
				  case MouseEvent.MOUSE_PRESSED:
				  	if( mouseOnCorner() ){
						isCornerPressed = true;
						// Store where inside the corner the press landed so later drags keep that
						// offset.
						diffx = mouseX - boundary.left;
						diffy = boundary.bottom - mouseY;
					}
					else if( mouseOnEdge() ){
						isEdgePressed = true;
						// Offset from the top-left corner, so the box moves with the cursor
						// without snapping to it.
						diffx = mouseX - boundary.left;
						diffy = mouseY - boundary.top;						
					}
				    break;
				    
				   case MouseEvent.MOUSE_RELEASED:
				   	// Regenerate code only when a drag started on the corner or edge.
				   	if(isCornerPressed || isEdgePressed)
						codeGen();
					isCornerPressed = false;
					isEdgePressed = false;
					break;
					
				  case MouseEvent.MOUSE_DRAGGED:
				    if( isCornerPressed ){
					    // resize symmetrically around the center
					    PVector center = boundary.getCenter();
					    // Here l and t are half extents measured from the center, not edges; the
					    // grab offsets keep the box from jumping. With center x 200, diffx 5 and
					    // mouse at 95, l is 110, giving left 90 and right 310.
					    int l = (int) center.x - mouseX + diffx;
					    int t = mouseY - (int) center.y + diffy;
					    int r = (int) center.x - l;
					    int rr = (int) center.x + l;
					    int b = (int) center.y - t;
					    int bb = (int) center.y + t;
					    // Arguments are top, right, bottom, left, so the center stays fixed while
					    // dragging the bottom-left corner.
					    boundary.set( b, rr, bb, r);
				    }
					else if( isEdgePressed )
					{
						int l = mouseX - diffx;
						int t = mouseY - diffy;
						// Moving keeps width and height unchanged.
						int r = l + boundary.getWidth();
						int b = t + boundary.getHeight();
						boundary.set( t, r, b,l);
					}
				    break;
				        
				}
			}
		}
	}

	class Boundary{
		public int top, right, bottom, left;
		public Boundary(){
			reset();
		}
		public Boundary(int t, int r, int b, int l){
			set(t, r, b, l);
		}
		public void set(int t, int r, int b, int l){
			top = t;
			right = r;
			bottom = b;
			left = l;
		}
		public int getHeight(){
			return bottom - top;
		}
		public int getWidth(){
			return right - left;
		}
		public int getArea(){
			return getHeight() * getWidth();
		}
		public PVector getCenter(){
			// Integer division truncates, so an odd sum loses half a pixel.
			return new PVector( (left+right)/2, (top+bottom)/2);
		}
		public void reset(){
			top = 10;
		    // Depends on the sketch width and height, so it must run after the window size is
		    // known.
		    right = width - 10;
		    bottom = height - 60;
		    left = 10;
		}
		public boolean pointInBoundary(PVector pt){
			if( pt.x < left || pt.x > right || pt.y < top || pt.y > bottom)
				return false;
			else
				return true;
		}
	
	
	}

	public class Canvas implements Observer{
	  private int x = 0, y = 0, w = width, h = height;
	  public String name = "";
	  private Painter painter = null;
	  private PImage img;
	  private PGraphics pg;
	  private String mode;
	  public boolean display = true, rotatable = false, movable = false, scalable = false;
	  private float canvasAngle = 0;
	  private float canvasElevation = 0;
	  private float canvasScale = 1;
	  private PVector canvasPosition = null;
	  
	  public Canvas(PApplet applet, int _x, int _y, int _w, int _h, String _mode){
	    x = _x; y = _y; w = _w; h = _h;
	    pg = createGraphics(w, h, _mode);
	    img = createImage(w, h, ARGB);
	    mode = _mode;
	    applet.registerDraw(this);
	    applet.registerMouseEvent(this);
	    addMouseWheelListener(new MouseWheelListener() { 
	      public void mouseWheelMoved(MouseWheelEvent mwe) { 
	        mouseWheelAction(mwe.getWheelRotation());  
	      }
	    });
	    // 3D canvases start with the origin at their center so rotation turns about the middle.
	    if( mode == "processing.core.PGraphics3D"){
	      canvasPosition = new PVector(pg.width/2, pg.height/2);
	      pg.translate(canvasPosition.x, canvasPosition.y);
	    }else{
	      canvasPosition = new PVector(0,0);  
	    }
	  }
	  
	  public void draw(){
	    if(display)
	      image(img, x, y);
	  }
	  
	  public boolean mouseOnCanvas(){
	    if(mouseX > x && mouseX < x + img.width && mouseY > y && mouseY < y + img.height)
	      return true;
	    else
	      return false;
	  }
	  
	  public void setPosition(int _x, int _y){
	    x = _x; y = _y;
	  }
	  
	  public void setDimension(int _w, int _h){
	    pg = createGraphics(_w, _h, mode);
	    img = createImage(_w, _h, ARGB);
	  }
	  
	  public void setPainter(Painter ptr){
	    painter = ptr;
	  }
	  
	  public void setCanvasAngle(float an) {
	    canvasAngle = an;
	  }
	
	  public void setCanvasElevation(float an) {
	    canvasElevation = an;
	  }
	  
	  public void setCanvasScale(float sc) {
	    canvasScale = sc;
	  }
	
	  public void setCanvasPosition(float ax, float ay) {
	    canvasPosition.set(ax, ay, 0);
	  }
	
	  public void setCanvasPosition() {
	    canvasPosition.set(pg.width/2.0f, pg.height/2.0f, 0);
	  }
	  
	  /**
	   * Wheel events come through an AWT listener, so repaints of one canvas are serialized.
	   */
	  public synchronized void updateGraphics(){
	    if(painter != null){
	      pg.beginDraw();
	      // Push and pop keep the view transform from stacking up across repaints.
	      pg.pushMatrix();
	      translateView();
	      painter.paint(this, pg);
	      pg.popMatrix();
	      pg.endDraw();
	      // The draw callback only shows img, so the result must be copied here.
	      img.copy(pg, 0, 0, pg.width, pg.height, 0, 0, img.width, img.height);
	    }
	  }
	
	  public void translateView(){
	    pg.translate(canvasPosition.x, canvasPosition.y);
	    pg.scale(canvasScale);
	    if( mode == "processing.core.PGraphics3D"){
	      pg.rotateY(radians(canvasAngle));
	      pg.rotateX(radians(canvasElevation));
	    }
	  }
	
	  public final void mouseEvent(MouseEvent event) {
	    if(display){
	      switch (event.getID()) {
	        case MouseEvent.MOUSE_DRAGGED:
	          mouseDraggedAction();
	          break;
	      }
	    }
	  }
	  
	  public void mouseDraggedAction(){
	    if(mouseButton == LEFT && rotatable && mouseOnCanvas()){
	      float angleDelta = mouseX - pmouseX;
	      float elevationDelta = mouseY - pmouseY;
	      // One pixel of horizontal drag adds one degree of yaw; upward drag raises elevation.
	      canvasAngle += angleDelta;
	      canvasElevation -= elevationDelta;
	      
	      updateGraphics();
	    }
	    else if(mouseButton == CENTER && movable && mouseOnCanvas()){
	      float deltaX = mouseX - pmouseX;
	      float deltaY = mouseY - pmouseY;
	      canvasPosition.x += deltaX;
	      canvasPosition.y += deltaY;
	    
	      updateGraphics();
	    }  
	  }
	
	  public void mouseWheelAction(int delta){
	    if(display && scalable && mouseOnCanvas()){
	      // Each wheel notch changes scale by 0.1; scale 1.0 with rotation 2 becomes 0.8, and it
	      // never drops below 0.1.
	      canvasScale -= delta/10.0f;
	      if(canvasScale < 0.1f)
	    	  canvasScale = 0.1f;
	      updateGraphics();
	    }
	  }
	
	  public void save(){
	    pg.save("Instruction.png");
	  }
	  
	  public PGraphics getGraphics(){
		  return pg;
	  }
	  
	  public void update(Observable obs, Object o){
		  updateGraphics();
	  }
	}

	public class CanvasManager implements ControlListener{
		private ControlP5 controlP5;
		private ControlGroup group;
		private int x, y, w, h;
		private boolean show = true;
		private ArrayList<Canvas> canvasList = new ArrayList<Canvas>();
		private int xpos = 0;
		
		public CanvasManager(PApplet applet, int _x, int _y, int _w, int _h){
			x = _x; y = _y; w = _w; h = _h;
			applet.registerDraw(this);
			controlP5 = new ControlP5(applet);
			controlP5.addListener(this);
			group = controlP5.addGroup("CanvasManager", 0, 0, width);
			group.hideBar();
		}
		
		public void draw(){
			if(show){
				fill(200, 200f);
				noStroke();
				rect(x, y, w, h);
			}
		}
		
		public void show(){
			show = true;
			controlP5.show();
		}
		
		public void hide(){
			show = false;
			controlP5.hide();
		}
		
		public void addCanvas(Canvas canvas){
			if(canvas.name == "")
				canvas.name = "Canvas_" + (canvasList.size() + 1);
			// The button value is the canvas index, which controlEvent uses to pick the canvas.
			Button button = controlP5.addButton(canvas.name, canvasList.size());
			button.setPosition(xpos, 0);
			button.setColorCaptionLabel(color(100));
			button.setColorActive(color(255));
			button.setColorBackground(color(210));
			button.setColorForeground(color(255));
			button.setGroup(group);
			// Buttons are laid out left to right with a one-pixel gap.
			xpos += button.getWidth() + 1;
			canvasList.add(canvas);
		}
		
		public void hideAllCanvas(){
			for(int i = 0; i < canvasList.size(); i++){
				Canvas canvas = canvasList.get(i);
				canvas.display = false;
				controlP5.controller(canvas.name).setColorBackground(color(210));
			}
		}
		
		public Canvas getCanvas(String name){
			for(int i = 0; i < canvasList.size(); i++){
				Canvas canvas = canvasList.get(i);
				if(canvas.name == name)
					return canvas;
			}
			return null;
		}
		
		public void showCanvas(String name){
			for(int i = 0; i < canvasList.size(); i++){
				if(canvasList.get(i).name == name){
					showCanvas(i);
					break;
				}
			}
		}
		
		public void showCanvas(int index){
			// Exactly one canvas stays visible; an index outside the list hides them all.
			for(int i = 0; i < canvasList.size(); i++){
				Canvas canvas = canvasList.get(i);
				if(i == index){
					controlP5.controller(canvas.name).setColorBackground(color(255));
					canvas.display = true;
				}
				else{
					controlP5.controller(canvas.name).setColorBackground(color(210));
					canvas.display = false;
				}
			}
		}
		
		public void controlEvent(ControlEvent event){
			// button values hold the canvas index
			showCanvas((int) event.controller().value());
		}
	}

	class CardboardRivetFabricator extends Fabricator{
	  public CardboardRivetFabricator(PApplet app){
	    super(app);
	    name = "Cardboard with rivet";
	    field.put("front indent", 10.0f);
	    field.put("tenon width", 2.0f);
	    field.put("back indent", 10.0f);
	    field.put("hole width", 3.0f);
	    field.put("attachment width", 10.0f);
	  }
	  
	  @Override
	  public void unfold(PGraphics pdf, RawDXF dxf){
	    float exportScale = getExportScale();
	    // Page size in drawing units is material size divided by the export scale.
	    float pageWidth = material.width / exportScale;
	    float pageHeight = material.height / exportScale;
	    int n = pattern.getUnitNum();
	    int padding = 10, offset = 5, origin = 10;
	    int horizontalOffset = 0, verticalOffset = 0;
	    // Flatten the pattern once, before any unit is laid out.
	    if(pattern.flatten == 0){
	      pattern.flatten();
	    }
	    for(int i = 0; i < n; i++){
	      Unit unit = pattern.getUnit(i);
	      // Units for which relatedToBoundary returns 2 are not unfolded.
	      if(unit.relatedToBoundary(pattern.boundary) != 2){
	        Boundary unfoldBoundary = getUnfoldBoundary(unit);
	        
	        // A unit that does not fit in the rest of the page starts the next page to the right.
	        if( horizontalOffset + (unfoldBoundary.right-unfoldBoundary.left) + offset > pageWidth ){
	          padding += pageWidth - horizontalOffset + offset;
	          horizontalOffset = 0;
	          // When the next page would pass the window width, start a new row below the tallest
	          // page or unit of this row.
	          if( padding + pageWidth + offset > width ){
	            padding = 10;
	            origin += max(pageHeight, verticalOffset) + offset + 10;
	            verticalOffset = 0;
	          }
	        }
	        
	        pdf.pushMatrix();
	        // Shift so the unit's bounding box starts offset pixels inside the current position.
	        pdf.translate(padding - unfoldBoundary.left + offset, origin - unfoldBoundary.top + offset);
	        unfoldUnit(unit, pdf, dxf);
	        pdf.popMatrix();
	        
	        // The page outline is drawn once, with the first unit placed on each page, on DXF
	        // layer 1.
	        if(horizontalOffset == 0){
	          if(dxf != null) dxf.setLayer(1);
	          pdf.noFill(); pdf.stroke(0);
	          pdf.rect(padding, origin, pageWidth, pageHeight);
	        }
	        
	        padding += unfoldBoundary.right-unfoldBoundary.left + offset;
	        horizontalOffset += unfoldBoundary.right-unfoldBoundary.left + offset;
	        verticalOffset = max(verticalOffset, unfoldBoundary.bottom-unfoldBoundary.top);

	      }
	    }
	  }

	}

}

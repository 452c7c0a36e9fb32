import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import geomerative.RPoint;
import geomerative.RShape;
import java.awt.TextArea;
import java.util.ArrayList;
import java.util.Observable;
import java.util.regex.Matcher;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet {
	Pattern pattern;
	CodeParser codeParser;

	class Unit {
		private float cx = 0, cy = 0, cz = 0;
		private float r = 50, rotation = 0, scale = 1;
		private float offset = 0.5f, thickness = 90, erosion = 0;
		

		private PVector centerOffset = new PVector(0, 0, 0);

		public PVector getCenterOffset() {
			return centerOffset;
		}

		public void setCenterOffsetXY(float x, float y) {
			centerOffset.x = x;
			centerOffset.y = y;
		}

		public void setCenterOffsetZ(float z) {
			centerOffset.z = z;
		}

		public int level = 1;
		public String id = "";
		
		private ArrayList anchors = new ArrayList();

		public void addAnchor(float angle, float factor, float middle) {
			UnitAnchor anchor = new UnitAnchor(angle, factor, middle);
			anchors.add(anchor);
			sortAnchors();
		}

		public void clearAnchor() {
			anchors.clear();
		}

		public void reset() {
			// Eight anchors 45 degrees apart, shifted by 22.5 so none lies on an axis, each with
			// middle -1 so its edge bulges out to the circle.
			anchors = new ArrayList();
			addAnchor(radians(-157.5f), 1.0f, -1);
			addAnchor(radians(-112.5f), 1.0f, -1);
			addAnchor(radians(-67.5f), 1.0f, -1);
			addAnchor(radians(-22.5f), 1.0f, -1);
			addAnchor(radians(22.5f), 1.0f, -1);
			addAnchor(radians(67.5f), 1.0f, -1);
			addAnchor(radians(112.5f), 1.0f, -1);
			addAnchor(radians(157.5f), 1.0f, -1);
		}
		
		/**
		 * Position, size and shape values and anchors are copied; centerOffset, level, id and
		 * per-anchor offsets keep their defaults.
		 */
		public Unit copy(){
			Unit tmp = new Unit();
			tmp.setPosition(cx, cy,cz);
			tmp.setRadius(r);
			tmp.setScale(scale);
			tmp.setRotation(rotation);
			tmp.setErosion(erosion);
			tmp.setOffset(offset);
			tmp.setThickness(thickness);
			
			int n = this.anchors.size();
			for (int i = 0; i < n; i++) {
				tmp.addAnchor(this.getAnchor(i).getAngle(), this.getAnchor(i)
						.getFactor(), this.getAnchor(i).getMiddle());
			}

			return tmp;
		}

		public UnitAnchor getAnchor(int id) {
			return (UnitAnchor) anchors.get(id);
		}

		public int getAnchorNum() {
			return anchors.size();
		}

		public PVector getAnchorPosition(int index) {
			return getAnchorPosition(index, false, false);
		}
		
		public PVector getAnchorPosition(int index, boolean useOffset, boolean useFlattenOffset) {
			UnitAnchor anchor = getAnchor(index);
			float a = (anchor.getAngle());
			float f = anchor.getFactor();
			// Distance from the center is r * factor * scale; r 50, factor 1, scale 1 puts the
			// anchor 50 from (cx, cy).
			PVector p = Util.polarToCartesian(a + rotation, r * f * scale, cx,
					cy);
			if (useOffset) {
				PVector offset = anchor.getAnchorOffset();
				p.x += offset.x;
				p.y += offset.y;
				p.z += offset.z;
			}
			
			if(useFlattenOffset){
				p.z += anchor.getAnchorFlattenOffset();
			}
			
			return p;
		}

		public PVector getMiddlePosition(int i) {
			return getMiddlePosition(i, false, false);			
		}

		public PVector getMiddlePosition(int i, boolean useOffset, boolean useFlattenOffset) {
			// Neighbours are always taken without offsets; the flags only shift the resulting
			// middle point. The modulo wraps the last anchor to the first and needs at least one
			// anchor.
			PVector p1 = getAnchorPosition(i);
			PVector p2 = getAnchorPosition((i + 1) % anchors.size());
			float x = (p2.x + p1.x) / 2;
			float y = (p2.y + p1.y) / 2;
			float middle = getAnchor(i).getMiddle();
			float z = (p1.z+p2.z) /2;

			if (middle >= 0) {
				// A middle of 0 keeps the chord midpoint and 1 moves it onto the center; values
				// between interpolate linearly.
				x += (cx - x) * ((middle));
				y += (cy - y) * ((middle));
			} else {
				// negative middle pushes the point outwards, away from the circle point in the same direction
				float angle = atan2(y - cy, x - cx);
				PVector mirror = Util.polarToCartesian(angle,
						r * scale, cx, cy);
				float nmiddle = middle;
				x += (x - mirror.x) * nmiddle;
				y += (y - mirror.y) * nmiddle;
			}
			if(useOffset){
				PVector offset = getAnchor(i).getMiddleOffset();
				x += offset.x;
				y += offset.y;
				z += offset.z;
			}
			
			if(useFlattenOffset){
				z+=getAnchor(i).getMiddleFlattenOffset();
			}
			return new PVector(x, y, z);
		}
		

		public PVector getPosition() {
			return getPosition(false);
		}

		public PVector getPosition(boolean toOffset) {
			if (toOffset) {
				return new PVector(cx + centerOffset.x, cy + centerOffset.y, cz
						+ centerOffset.z);
			} else {
				return new PVector(cx, cy, cz);
			}
		}

		public float getRadius() {
			return r;
		}

		public float getRotation() {
			return rotation;
		}
		
		public float getErosion(){
			return erosion;
		}

		public float getScale() {
			return scale;
		}

		public boolean isOverlap(Unit otherUnit) {
			PVector op = otherUnit.getPosition();
			// Units whose centers are farther apart than 2 * r * scale, computed from this unit's
			// values, are rejected before the outlines are built.
			if (dist(cx, cy, op.x, op.y) > r * scale * 2)
				return false;
			// build the outlines of both units and test them for intersections
			int n1 = getAnchorNum();
			RShape s1 = new RShape();
			for (int i = 0; i < n1; i++) {
				PVector p1 = getAnchorPosition(i);
				PVector p2 = getAnchorPosition((i + 1) % n1);
				PVector mp1 = getMiddlePosition(i);
				if (i == 0) {
					s1.addMoveTo(p1.x, p1.y);
				}
				// Both control points sit on the middle position, so each edge curves toward it
				// and the last edge closes back to the first anchor.
				s1.addBezierTo(mp1.x, mp1.y, mp1.x, mp1.y, p2.x, p2.y);
			}

			int n2 = otherUnit.getAnchorNum();
			RShape s2 = new RShape();
			for (int i = 0; i < n2; i++) {
				PVector p1 = otherUnit.getAnchorPosition(i);
				PVector p2 = otherUnit.getAnchorPosition((i + 1) % n2);
				PVector mp1 = otherUnit.getMiddlePosition(i);
				if (i == 0) {
					s2.addMoveTo(p1.x, p1.y);
				}
				s2.addBezierTo(mp1.x, mp1.y, mp1.x, mp1.y, p2.x, p2.y);
			}

			RPoint pc[] = s1.getIntersections(s2);
			PVector p1 = null, p2 =null;
			// Fewer than two crossings counts as no overlap, so touching at one point or one
			// outline fully inside the other returns false.
			if (pc == null || pc.length <= 1) {
				return false;
			}
			return true;
		}

		public void removeAnchor(int id) {
			anchors.remove(id);
		}

		public void setScale(float value) {
			scale = value;
		}

		public void setRotation(float value) {
			rotation = value;
		}

		public void setPosition(float tempCX, float tempCY, float tempCZ) {
			cx = tempCX;
			cy = tempCY;
			cz  = tempCZ;
		}

		public void setRadius(float tempR) {
			r = tempR;
		}
		
		public void setErosion(float tempErosion) {
			erosion = tempErosion;
		}
		
		public void setThickness(float tempThickness) {
			thickness = tempThickness;
		}
		public float getThickness() {
			return thickness;
		}
	}

	interface Painter {
		void paint(Canvas canvas, PGraphics pg);
	}

	public class SurfacePanel extends Panel implements Painter {
		private Canvas canvas = null;
		private boolean wireframe = false;
		private boolean light1 = true, light2 = true;
		private boolean centroid = false;
		public SurfacePanel (PApplet parent, int tempX, int tempY, int tempW, int tempH) {
			super(parent, tempX, tempY, tempW, tempH);
			
			// The canvas starts 20 pixels below the panel top so the label bar stays visible.
			canvas = new Canvas(parent, tempX, tempY+20, tempW, tempH-20, "processing.core.PGraphics3D");
			canvas.setPainter(this);
			// The canvas is only redrawn once the panel is opened.
			canvas.display = false;
			canvas.rotatable = true;
			canvas.scalable = true;
			canvas.movable = true;
			canvas.setCanvasAngle(-45);
			canvas.setCanvasElevation(0);
			canvas.setCanvasScale(0.5f);			
			
			controlP5 = new ControlP5(parent);
			controlP5.addListener(this);
			group = controlP5.addGroup("myGroup", x, y, w);
			group.hideBar();
	
			super.setPosition(tempX, tempY);
			super.setDimension(tempW, tempH);
			
			Button ba;
			ba = controlP5.addButton("perspective", 1f, 90, -8, 20, 20);
			ba.setImage(loadImage("images/buttonPerspective.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("front", 2f, 114, -8, 20, 20);
			ba.setImage(loadImage("images/buttonFront.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("left", 3f,138, -8, 20, 20);
			ba.setImage(loadImage("images/buttonLeft.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("back", 4f, 162, -8, 20, 20);
			ba.setImage(loadImage("images/buttonBack.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("right", 5f, 186, -8, 20, 20);
			ba.setImage(loadImage("images/buttonRight.jpg"));
			ba.setGroup(group);
			// Events are dispatched by name, so values shared by two buttons, such as 5 and 7
			// here, have no effect.
			ba = controlP5.addButton("Flatten", 5f, 385, -8, 90, 20);
			ba.setColorActive(color(100));
			ba.setColorBackground(color(0));
			ba.setGroup(group);
			ba = controlP5.addButton("wireframe", 6f, 5, -8, 20, 20);
			ba.setImage(loadImage("images/buttonWireframe.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("light", 7f, 29, -8, 20, 20);
			ba.setImage(loadImage("images/buttonLight.jpg"));
			ba.setGroup(group);
			ba = controlP5.addButton("centroid", 7f, 53, -8, 20, 20);
			ba.setImage(loadImage("images/buttonCentroid.jpg"));
			ba.setGroup(group);
			
		}

		@Override
		public void drawContent() {
		}

		@Override
		public void update(Observable obs, Object o) {
			if(canvas.display)canvas.updateGraphics();
		}
		
		public void paint(Canvas canvas, PGraphics pg) {
			// Popping before the lights and pushing after them leaves the stack depth unchanged,
			// and the lights are placed before translateView, so they do not turn with the view.
			pg.popMatrix();
			
			pg.background(255, 0);
			if (wireframe) {
				pg.smooth();
			} else {
				pg.noSmooth();
			}

			// The light button flips both flags together, so this default lighting only applies
			// once both are off and keeps the model from rendering unlit.
			if(!light1 && !light2) pg.lights();
			
			if (light1) {
				pg.directionalLight(255, 255, 255, -0.6f, 0.4f, -1);
			}
			if (light2) {
				pg.spotLight(190, 225, 245, -120, 50, 2000, 0.1f, 0.15f, -1, PI/3,300);
			}
			
			pg.pushMatrix();
			canvas.translateView(); 
			pattern.draw3D(pg, !wireframe, wireframe, 0, true); 
			if (centroid) {
				pattern.drawCentroid(pg);
			}
		}

		private void codeGen() {
			int flatten = pattern.getFlatten();
			// Each press steps flatten 0 to 1 to 2 and back to none through the parser; other
			// values leave the code unchanged.
			if(flatten==0){
				codeParser.setPartialCode("flatten{1}");
			}else if(flatten==1){
				codeParser.setPartialCode("flatten{2}");
			}
			
			if(flatten==2){
				codeParser.setPartialCode("flatten{}");
			}
			
		}
		
		public void doAfterHide(){
			canvas.display = false;
		}
		
		public void doAfterOpen(){
			canvas.updateGraphics();
			canvas.display = true;
		}
		
		public void doAfterClose(){
			canvas.display = false;
		}

		public void mouseDraggedAction(){
			if(mouseOnCorner){
				// Dragging the corner resizes the canvas, while dragging the label moves it and
				// keeps it 20 pixels below the panel top.
				canvas.setDimension(w,h);
				canvas.updateGraphics();			
			}else if(mouseOnLabel){
				canvas.setPosition(x, y+20);
			}
		}
		public void controlEventAction(ControlEvent theEvent) {
			if(theEvent.controller().name()=="perspective"){
				canvas.setCanvasAngle(-45);
				canvas.setCanvasElevation(0);
				canvas.setCanvasScale(0.4f);
				canvas.setCanvasPosition();
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="front"){
				canvas.setCanvasAngle(0);
				canvas.setCanvasElevation(0);
				canvas.setCanvasScale(0.4f);
				canvas.setCanvasPosition();
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="left"){
				canvas.setCanvasAngle(90);
				canvas.setCanvasElevation(0);
				canvas.setCanvasScale(0.3f);
				canvas.setCanvasPosition();
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="back"){
				canvas.setCanvasAngle(-180);
				canvas.setCanvasElevation(0);
				canvas.setCanvasScale(0.4f);
				canvas.setCanvasPosition();	
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="right"){
				canvas.setCanvasAngle(-90);
				canvas.setCanvasElevation(0);
				canvas.setCanvasScale(0.3f);
				canvas.setCanvasPosition();
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="Flatten"){
				codeGen();
			}else if(theEvent.controller().name()=="wireframe"){
				wireframe = !wireframe;
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="light"){			
				light1 = !light1;
				light2 = !light2;
				canvas.updateGraphics();
			}else if(theEvent.controller().name()=="centroid"){
				
				
				centroid = !centroid;
				canvas.updateGraphics();
			}
		}
	}
	

	public class TextPanel extends Panel {
		private TextArea textarea;
		public TextPanel(PApplet parent, int tempX, int tempY, int tempW, int tempH) {
			super(parent,tempX,tempY,tempW, tempH);		
			textarea = new TextArea("", 0, 0, TextArea.SCROLLBARS_VERTICAL_ONLY);
			jpanel.add(textarea);
			useJPanel(true);
			
			Button b;

			b = controlP5.addButton("DRAW", 0f, 5, 140, 80, 19);
			b.setColorActive(color(100));
			b.setColorForeground(color(100));
			b.setColorBackground(color(0));
			b.setGroup(group);
			b = controlP5.addButton("RANDOM", 0f, 90, 140, 80, 19);
			b.setColorActive(color(100));
			b.setColorForeground(color(100));
			b.setColorBackground(color(0));
			b.setGroup(group);

		}
		
		@Override
		public void drawContent() {
		}

		private String formatCode(String code) {
			String s = "";
			// The lazy match ends at the first closing brace, and any text outside a name{...}
			// group is dropped from the result.
			String listRegex = "([a-zA-Z]*)\\{(.*?)\\}"; // list
			java.util.regex.Pattern listPtn = java.util.regex.Pattern
					.compile(listRegex);
			Matcher listMatcher = listPtn.matcher(code);
			while (listMatcher.find()) {
				String group0 = listMatcher.group(0);
				String group1 = listMatcher.group(1);
				String group2 = listMatcher.group(2);

				if (group1.equals("unit") && !group2.equals("")) {
					group0 = "unit{";
					String tmp="";
					java.util.regex.Pattern p = java.util.regex.Pattern
							.compile("\\((.*?)\\)");
					Matcher m = p.matcher(group2);
					while (m.find()) {
						tmp = m.group(0);
						group0 += tmp + ",\n     ";
					}
					// The separator ",\n" plus five spaces is 7 characters, and the five spaces
					// line tuples up under "unit{". The cut drops the trailing separator.
					group0 = group0.substring(0,
							group0.length() - 7);
					group0+="}";
				}
				// A single plain number such as erode{0.6} is kept as written; only tuple lists
				// are split over lines.
				if (group1.equals("erode") && !group2.matches("[-+]?[0-9]*\\.?[0-9]+")) {
					group0 = "erode{";
					String tmp="";
					java.util.regex.Pattern p = java.util.regex.Pattern
							.compile("\\((.*?)\\)");
					Matcher m = p.matcher(group2);
					while (m.find()) {
						tmp = m.group(0);
						group0 += tmp + ",\n      ";
					}
					group0 = group0.substring(0,
							group0.length() - 8);
					group0+="}";
				}

				if (group1.equals("attract")) {
					group0 = "attract{";
					String tmp="";
					java.util.regex.Pattern p = java.util.regex.Pattern
							.compile("\\((.*?)\\)");
					Matcher m = p.matcher(group2);
					while (m.find()) {
						tmp = m.group(0);
						group0 += tmp + ",\n        ";
					}
					// Ten characters is ",\n" plus eight spaces, matching "attract{". The cut
					// assumes the braces hold at least one tuple.
					group0 = group0.substring(0,
							group0.length() - 10);
					group0+="}";
				}

				if (group1.equals("repel")) {
					group0 = "repel{";
					String tmp="";
					java.util.regex.Pattern p = java.util.regex.Pattern
							.compile("\\((.*?)\\)");
					Matcher m = p.matcher(group2);
					while (m.find()) {
						tmp = m.group(0);
						group0 += tmp + ",\n      ";
					}
					group0 = group0.substring(0,
							group0.length() - 8);
					group0+="}";
				}

	
				s += group0 + "\n";
			}
			return s;
		}


		@Override
		public void update(Observable obs, Object o) {
			String code = codeParser.getCode("degrees");
			code = formatCode(code);
			textarea.setText(code);
		}
		
		private void codeGen() {			

			// Whitespace is stripped because formatCode inserts newlines and indentation that the
			// parser is not given.
			String code = textarea.getText().replaceAll("\\s", "");
			codeParser.setCode(code, "radians");
			
		}

		
		public String randomCodeGen() {
			String codeStr = "", tmpCodeStr="";
			float tmp1,tmp2,tmp3;
			// Unit
			String regex = "unit{";
			// The cast yields 4, 5 or 6 anchors. The integer division gives steps of 90, 72 or 60
			// degrees, and each angle is drawn inside its own sector starting at -180, so angles
			// come out ascending around the full circle.
			int k = (int) random(4,7);
			float step = 360/k;
			for (int i = 0; i < k; i++) {				
				tmp1 = Util.cutFloatDigit(random(-180+i * step, -180 + (i+1) * step),2);
				tmp2 = Util.cutFloatDigit(random(0.8f, 2),2);
				// Values from 0.8 to 2 clamped to 1 make about five in six factors exactly 1.
				tmp2 = (tmp2>1)?1:tmp2;
				
				tmp3 = random(-0.5f, 2.5f);
				// Values between 0 and 2 become 0 (two thirds of draws) and values of 2 or more
				// shift into 0 to 0.5, so middle ends up in -0.5 to 0.5.
				tmp3 = (tmp3>0&&tmp3<2)?0:tmp3;
				tmp3 = Util.cutFloatDigit((tmp3>=2)?(tmp3-2):tmp3,2);				
				regex += ("(" + tmp1 + "," + tmp2 + "," + tmp3 + "),");
			}
			// Drops the trailing comma after the last tuple.
			regex = regex.substring(0, regex.length() - 1);
			regex += "}";
			codeStr += (regex);
			
			// Erode
			tmp1 = random(-1,1);
			// A quarter of draws gives a single erode value, a quarter gives one or two tuples,
			// and half gives no erode.
			if(tmp1>0){
				if(tmp1>0.5f){
					regex="erode{"+Util.cutFloatDigit(random(0.5f, 0.8f),2)+"}";
				}else{
					regex = "erode{";
					// The cast yields 1 or 2.
					k = (int) random(1, 3);
					for (int i = 0; i < k; i++) {
						tmp1 = Util.cutFloatDigit(random(0.5f, 0.8f),2);
						tmp2 = (int) random(100, 600);
						tmp3 = (int) random(200, 600);
						regex += ("("+tmp1+","+(int) tmp2+","+(int) tmp3+"),");
					}
					regex = regex.substring(0, regex.length() - 1);
					regex += "}";
				}
				codeStr += (regex);
			}
			
			// Attract
			if(random(-1,1)>0){
				regex = "attract{";
				k = (int) random(1, 3);
				for (int i = 0; i < k; i++) {
					tmp1 = Util.cutFloatDigit(random(-0.9f, 0.9f),2);
					tmp2 = (int) random(100, 600);
					tmp3 = (int) random(200, 600);
					regex += ("("+tmp1+","+(int) tmp2+","+(int) tmp3+"),");
				}
				regex = regex.substring(0, regex.length() - 1);
				regex += "}";
				codeStr += (regex);
			}
			
			codeStr = this.formatCode(codeStr);
			return codeStr;
		}
		
		public void randomPattern(){			
			textarea.setText(randomCodeGen());
			codeGen();
			// Returns keyboard focus from the text area to the sketch.
			theApplet.requestFocus();
		}

		@Override
		public void controlEventAction(ControlEvent theEvent) {
			if(theEvent.controller().name()=="DRAW"){		
				codeGen();
				theApplet.requestFocus();
			}else if(theEvent.controller().name()=="RANDOM"){
				randomPattern();
			}
		}
	}

}

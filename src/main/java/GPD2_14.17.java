import controlP5.ControlEvent;
import java.util.Observable;
import java.util.regex.Matcher;

import processing.core.PApplet;
import processing.core.PVector;

public class GPD2_14 extends PApplet {
	
	CodeParser codeParser;

	public class UnitPanel extends Panel {
		
		private int currAnchor;
		private int currMiddle;
		
		private int currErode;
		private float erodeIconAngle;
		
		private boolean realTimeUpdate;
		
		private float cx;
		private float cy;
		private float r;
		private float r1;
		
		private float scale;
		
		private float iconSize;
		
		private float previousOffsetValue;
		private float previousThicknessValue;
		private float previousDepthValue;
		
		@Override
		public void mouseDraggedAction() {
			
			// dragged an anchor
			if (currAnchor != -1) {
				if (mouseOverArea() == 0) {
					PVector pv = Util.polarToCartesian(unit.getAnchor(currAnchor).getAngle() + unit.getRotation(), r, cx, cy);
					// Projects the mouse onto the anchor's ray as a fraction of the rim point,
					// clamped to 0..1. With cx 0, rim x 100 and mouse x 50 the factor is 0.5.
					float factor = max((mouseX - cx)/(pv.x - cx), (mouseY - cy)/(pv.y - cy));
					if (factor < 0) factor = 0;
					if (factor > 1) factor = 1;
					unit.getAnchor(currAnchor).setFactor(factor);
					if (realTimeUpdate) codeGen();
				} else if (mouseOverArea() == 1) {
					float angle = getMouseAngle();
					angle -= unit.getRotation();
					unit.getAnchor(currAnchor).setAngle(angle);
					if (realTimeUpdate) codeGen();
				}
			}
			
			// dragged a middle icon
			if (currMiddle != -1) {
				PVector pv1 = unit.getAnchorPosition(currMiddle);
				// Wraps so the last anchor pairs with the first.
				PVector pv2 = unit.getAnchorPosition((currMiddle + 1) % unit.getAnchorNum());
				float pmx = (pv1.x + pv2.x)/2;
				float angle = atan2((pv1.y + pv2.y)/2 - cy, pmx - cx);
				PVector pv = Util.polarToCartesian(angle, r, cx, cy);
				float fac = max((mouseX - cx)/(pv.x - cx), (mouseY - cy)/(pv.y - cy));
				if (fac < 0) fac = 0;
				if (fac > 1) fac = 1;
				// zeroFac is where the chord midpoint between this anchor and the next sits along
				// the ray, as a fraction of the radius. Below it the factor maps to 0..1 and above
				// it to 0..-1. So the centre gives 1, the midpoint 0 and the rim -1. With zeroFac
				// 0.6, a drag to 0.3 gives 0.5 and a drag to 0.8 gives -0.5.
				float zeroFac = (pmx - cx)/(pv.x - cx);
				if (fac >= 0 && fac <= zeroFac) {
					fac = (fac - zeroFac)/(0 - zeroFac);
				} else if (fac > zeroFac && fac <= 1) {
					fac = -(fac - zeroFac)/(1 - zeroFac);
				}
				unit.getAnchor(currMiddle).setMiddle(fac);
				if (realTimeUpdate) codeGen();
			}
			
			// dragged erode icon
			if (currErode != -1) {
				// Erosion is the mouse distance over the scaled radius. At a scaled radius of 100
				// and a distance of 50 it is 0.5. Values up to 0.1 snap to 0 and values above 1
				// are capped. No code is generated during this drag; the release inside the unit
				// area generates it.
				float erode = dist(mouseX, mouseY, cx, cy)/(r*scale);
				if (erode <= 0.1f) erode = 0;
				if (erode > 1) erode = 1;
				unit.setErosion(erode);
			}
			
			// nothing is transformed
			// dragged the unit itself
			if (currAnchor == -1 && currMiddle == -1 && currErode == -1) {
				if (mouseOverArea() == 0) {
					if (!keyPressed) {
						// Rotates by the angle swept between the previous and current mouse
						// positions around the centre.
						float angle_p = atan2(pmouseY - cy, pmouseX - cx);
						float angle = getMouseAngle();
						float theta = angle - angle_p;
						unit.setRotation(unit.getRotation() + theta);
						if (realTimeUpdate) codeGen();
					} else {
						// With a key held the drag resizes instead. The distance moved is added
						// when moving away from the centre and subtracted when moving toward it.
						// With r 100 and scale 1, a 10 px outward move gives radius 110 and scale
						// 1.1.
						float d = dist(mouseX, mouseY, pmouseX, pmouseY);
						float sign = dist(cx, cy, mouseX, mouseY) < dist(cx, cy, pmouseX, pmouseY) ? -1 : 1;
						float nr = r*scale + sign * d;
						scale = nr/r;
						unit.setRadius(nr);
						if (realTimeUpdate) codeGen();
					}
				}
			}
			
			if (mouseOnLabel()) setPosition(x, y);
			
		}
		
		
		@Override
		public void mousePressedAction() {
			
			if (mouseOverArea() == 0) {
				int num = unit.anchors.size();
				for (int i = 0; i < num; i ++) {
					PVector ap = unit.getAnchorPosition(i);
					// The first hit wins. At each index the anchor icon is tested before the
					// middle icon.
					if (currAnchor == -1 && currMiddle == -1 && currErode == -1 && mouseOverIcon(ap.x, ap.y)) {
						currAnchor = i;
						break;
					}
					ap = unit.getMiddlePosition(i);
					if (currAnchor == -1 && currMiddle == -1 && currErode == -1 && mouseOverIcon(ap.x, ap.y)) {
						currMiddle = i;
						break;
					}
				}
				
				if (currAnchor == -1 && currMiddle == -1 && currErode == -1) {
					PVector pv = Util.polarToCartesian(erodeIconAngle, r*scale*unit.getErosion(), cx, cy);
					if (mouseOverIcon(pv.x, pv.y)) {
						// The erode flag is set to 1, not an index; drawContent tests for exactly
						// 1.
						currErode = 1;
						return;
					}
				}
			}
		}
		
		
		@Override
		public void mouseReleasedAction() {
			
			// add an anchor
			if (currAnchor == -1 && currMiddle == -1 && mouseOverArea() == 1) {
				// Releasing on the ring without dragging an anchor or middle adds an anchor there,
				// with factor 1 and a straight middle.
				unit.addAnchor(getMouseAngle() - unit.getRotation(), 1, 0);
			}
			// delete an anchor
			// when anchor number isn't equal or less than 3
			if (currAnchor != -1 && mouseOverArea() == 2 && unit.getAnchorNum() > 3) {
				unit.removeAnchor(currAnchor);
			}
			// sorting
			if (currAnchor != -1 && mouseOverArea() != 2) {
				// Middle icons pair anchor i with anchor i+1, so the order is restored after an
				// anchor may have been dragged past a neighbour.
				unit.sortAnchors();
			}
			
			// Code is regenerated only for releases that could have changed the unit.
			if (mouseOverArea() == 0 || mouseOverArea() == 1 || (mouseOverArea() == 2 && currAnchor != -1 && unit.getAnchorNum() > 3)) codeGen();
			
			// Cleared only after every check above has read the selection.
			if (currAnchor != -1) currAnchor = -1;
			if (currMiddle != -1) currMiddle = -1;
			if (currErode != -1) currErode = -1;
			
			// Slider values are compared with the last ones seen, so code is regenerated only when
			// a slider actually changed.
			if (mouseOnPanel() && unit.getOffset() != previousOffsetValue) {
				previousOffsetValue = unit.getOffset();
				codeGen();
			}
			
			if (mouseOnPanel() && unit.getThickness() != previousThicknessValue) {
				previousThicknessValue = unit.getThickness();
				codeGen();
			}
			
			if (mouseOnPanel() && depth != previousDepthValue) {
				previousDepthValue = depth;
				codeGen();
			}
			
		}
		
		
		private boolean mouseOverIcon(float x, float y) {
			// The hit box is 5 px wider than the icon on each side. An icon size of 10 gives a 20
			// px square.
			float offset = iconSize/2 + 5;
			if (mouseX > x - offset && mouseX < x + offset && mouseY > y - offset && mouseY < y + offset) return true;
			return false;
		}
		
		
		public void enableRealTimeUpdate() {
			realTimeUpdate = true;
		}
		
		
		public void disableRealTimeUpdate() {
			realTimeUpdate = false;
		}
		
		
		@Override
		public void drawContent() {
			
			// highlight the ring around the unit
			if (mouseOverArea() == 1 && ((currAnchor == -1 && currMiddle == -1) || (currAnchor != -1))) {
				fill(220, 200); noStroke();
				ellipse(cx, cy, r*scale*2 + r1*2, r*scale*2 + r1*2);
				fill(255);
				ellipse(cx, cy, r*scale*2, r*scale*2);
			}
			
			// unit and control area
			fill(255); stroke(150);
			ellipse(cx, cy, r*scale*2, r*scale*2);
			unit.draw2D(g, true, true, true, false);
			
			// draw control icons
			if (currErode != 1 && (currAnchor != -1 || currMiddle != -1 || mouseOverArea() == 0)) {
				int num = unit.anchors.size();
				for (int i = 0; i < num; i ++) {
					// draw anchor icon
					PVector ap = unit.getAnchorPosition(i);
					fill(255, 200); stroke(100);
					if (currAnchor == i || mouseOverIcon(ap.x, ap.y)) {
						fill(255, 200); stroke(255,0,0);
					}
					if (currAnchor == i && mouseOverArea() == 2) {
						fill(255, 200); stroke(255,0,0,100);
						drawIcon(mouseX, mouseY, 3);
					} else {
						drawIcon(ap.x, ap.y, 2);
					}
					// draw middle icon
					ap = unit.getMiddlePosition(i);
					fill(255, 200); stroke(100);
					if (currMiddle == i || mouseOverIcon(ap.x, ap.y)) {
						fill(255, 200); stroke(255,0,0);
					}
					drawIcon(ap.x, ap.y, 1);
				}
			}
			
			// draw erode icon
			if (mouseOverArea() == 0 && currAnchor == -1 && currMiddle == -1) {
				if (currErode == 1) erodeIconAngle = getMouseAngle();
				PVector pv = Util.polarToCartesian(erodeIconAngle, r*scale*unit.getErosion(), cx, cy);
				fill(255); stroke(100);
				if (currErode == 1 || mouseOverIcon(pv.x, pv.y)) {
					stroke(255,0,0);
				}
				drawIcon(pv.x, pv.y, 4);
			}
			
			// draw add anchor guide line
			if (mouseOverArea() == 1 && currAnchor == -1 && currMiddle == -1 && currErode == -1) {
				float angle = getMouseAngle();
				PVector pv = Util.polarToCartesian(angle, r*scale + 10, cx, cy);
				noFill(); stroke(150); float[] dash = { 4, 4 };
				Util.dashline(g, cx, cy, pv.x, pv.y, dash);
				fill(255); stroke(100);
				drawIcon(pv.x, pv.y, 2);
			}
			
		}
		
		
		/**
		 * Type 1 is the middle circle, 2 a square with a plus, 3 a square with a cross (delete
		 * preview) and 4 the erode triangle.
		 */
		private void drawIcon(float x, float y, int type) {
			float offset = iconSize/2;
			float rx = x - offset, ry = y - offset;
			if (type == 1) {
				ellipse(x, y, iconSize, iconSize);
			} else if (type == 2) {
				rect(rx, ry, iconSize, iconSize);
				line(x, y - offset + 2, x, y + offset - 2);
				line(x - offset + 2, y, x + offset - 2, y);
			} else if (type == 3) {
				rect(rx, ry, iconSize, iconSize);
				line(x - offset, y - offset, x + offset, y + offset);
				line(x - offset, y + offset, x + offset, y - offset);
			} else if (type == 4) {
				triangle(x, y - offset, x - offset, y + offset, x + offset, y + offset);
			}
		}
		
		
		/**
		 * Builds a string such as unit{(a,f,m),...}rotate{}scale{}.... Empty braces mean the
		 * default: rotation 0, scale 1, erosion 0, offset 0.5, thickness 40, depth 200. update()
		 * must apply the same defaults.
		 */
		public void codeGen() {
			String code = "";
			int num = unit.getAnchorNum();
			for (int i = 0; i < num; i ++) {
				UnitAnchor uanchor = unit.getAnchor(i);
				code += "(" + Util.cutFloatDigit(uanchor.getAngle(), 2) + "," + Util.cutFloatDigit(uanchor.getFactor(), 2) + "," + Util.cutFloatDigit(uanchor.getMiddle(), 2) + "),";
			}
			// Drops the comma after the last anchor group.
			if (code != "") code = code.substring(0, code.length() - 1);
			code = "unit{" + code + "}";
			float rotate = Util.cutFloatDigit(unit.getRotation(), 1);
			if (rotate == 0.0f) {
				code += "rotate{}";
			} else {
				code += "rotate{" + rotate + "}";
			}
			float scale = Util.cutFloatDigit(this.scale, 1);
			if (scale == 1.0f) {
				code += "scale{}"; 
			} else {
				code += "scale{" + scale + "}";
			}
			float erosion = Util.cutFloatDigit(unit.getErosion(), 1);
			if (erosion == 0.0f) {
				code += "erode{}";
			} else {
				code += "erode{" + erosion + "}";
			}
			float offset = unit.getOffset();
			if (offset == 0.5f) {
				code += "offset{}";
			} else {
				code += "offset{" + Util.cutFloatDigit(offset, 2) + "}";
			}
			float thickness = unit.getThickness();
			if (thickness == 40) {
				code += "thickness{}";
			} else {
				code += "thickness{" + Util.cutFloatDigit(thickness, 0) + "}";
			}
			if (depth == 200.0f) {
				code += "depth{}";
			} else {
				code += "depth{" + depth + "}";
			}
			codeParser.setPartialCode(code);
		}
		
		
		@Override
		public void update(Observable observable, Object data) {
			String whole_code = codeParser.getCode();
			String reg;
			java.util.regex.Pattern pattern;
			Matcher matcher;
			reg = "unit\\{(.*?)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				Unit unit = new Unit();
				if(!matcher.group(1).equals("")) {
					// Only the matched unit block is searched, so parentheses elsewhere are not
					// read as anchors.
					reg = "\\((.*?)\\)"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(matcher.group(0));
					while(matcher.find()) {
						String[] sl = matcher.group(1).split(",");
						unit.addAnchor(Float.parseFloat(sl[0]), Float.parseFloat(sl[1]), Float.parseFloat(sl[2]));
					}
				} else {
					// unit{} with no anchors resets the unit.
					unit.reset();
				}
				// Uses the current scale; a parsed scale below overrides it.
				unit.setRadius(r*scale);
				unit.setPosition(cx, cy, 0);
				this.unit = unit;
			}
			
			// Rotation is reset first so that rotate{} means 0.
			this.unit.setRotation(0.0f);
			reg = "rotate\\{(.*?)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if (matcher.find()) {
				this.unit.setRotation(Float.parseFloat(matcher.group(1)));
			}
			
			reg = "scale\\{(.*?)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if (matcher.find()) {
				scale = Float.parseFloat(matcher.group(1));
				this.unit.setRadius(r*scale);
			}
			
			this.unit.setErosion(0.0f);
			// The numeric pattern does not match empty braces, so the default set just above
			// stays.
			reg = "erode\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				this.unit.setErosion(Float.parseFloat(matcher.group(1)));
			}
			
			this.unit.setOffset(0.5f);
			reg = "offset\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				this.unit.setOffset(Float.parseFloat(matcher.group(1)));
				// The slider is kept in step with the parsed value.
				controlP5.controller("offset").setValue(Float.parseFloat(matcher.group(1)));
			}
			
			this.unit.setThickness(40);
			reg = "thickness\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				this.unit.setThickness(Float.parseFloat(matcher.group(1)));
				controlP5.controller("thickness").setValue(Float.parseFloat(matcher.group(1)));
			}
			
			controlP5.controller("depth").setValue(200.0f);
			reg = "depth\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				controlP5.controller("depth").setValue(Float.parseFloat(matcher.group(1)));
			}
		}
		
		
		private Unit unit;
		private float depth;
		
		
		@Override
		public void controlEventAction(ControlEvent event) {
			if (event.controller().name() == "circle") {
				setCircle();
				// Presets regenerate code at once; slider changes wait for the mouse release.
				codeGen();
			} else if (event.controller().name() == "triangle") {
				setTriangle();
				codeGen();
			} else if (event.controller().name() == "rectangle") {
				setRectangle();
				codeGen();
			} else if (event.controller().name() == "diamond") {
				setDiamond();
				codeGen();
			} else if (event.controller().name() == "pentagon") {
				setPentagon();
				codeGen();
			} else if (event.controller().name() == "hexagon") {
				setHexagon();
				codeGen();
			} else if (event.controller().name() == "offset") {
				unit.setOffset(event.controller().value());
			} else if (event.controller().name() == "thickness") {
				unit.setThickness(event.controller().value());
			} else if (event.controller().name() == "depth") {
				depth = event.controller().value();
			}
		}
		
		
		public void setCircle() {
			unit.setRotation(0);
			unit.clearAnchor();
			// Eight anchors 45 degrees apart, offset by 22.5, with middle -1 to bow each edge
			// outward.
			unit.addAnchor(radians(-157.5f), 1, -1);
			unit.addAnchor(radians(-112.5f), 1, -1);
			unit.addAnchor(radians(-67.5f), 1, -1);
			unit.addAnchor(radians(-22.5f), 1, -1);
			unit.addAnchor(radians(22.5f), 1, -1);
			unit.addAnchor(radians(67.5f), 1, -1);
			unit.addAnchor(radians(112.5f), 1, -1);
			unit.addAnchor(radians(157.5f), 1, -1);
		}
		
		
		public void setTriangle() {
			unit.setRotation(0);
			unit.clearAnchor();
			unit.addAnchor(radians(-90), 1, 0);
			unit.addAnchor(radians(30), 1, 0);
			unit.addAnchor(radians(150), 1, 0);
		}
		
		
		public void setRectangle() {
			unit.setRotation(0);
			unit.clearAnchor();
			unit.addAnchor(radians(-135), 1, 0);
			unit.addAnchor(radians(-45), 1, 0);
			unit.addAnchor(radians(45), 1, 0);
			unit.addAnchor(radians(135), 1, 0);
		}
		
		
		public void setDiamond() {
			unit.setRotation(0);
			unit.clearAnchor();
			unit.addAnchor(radians(-90), 1, 0);
			// The side anchors at half radius make the shape narrower than it is tall.
			unit.addAnchor(radians(0), 0.5f, 0);
			unit.addAnchor(radians(90), 1, 0);
			unit.addAnchor(radians(180), 0.5f, 0);
		}
		
		
		public void setPentagon() {
			unit.setRotation(0);
			unit.clearAnchor();
			// Five anchors 72 degrees apart with one at the top (-90).
			unit.addAnchor(radians(-162), 1, 0);
			unit.addAnchor(radians(-90), 1, 0);
			unit.addAnchor(radians(-18), 1, 0);
			unit.addAnchor(radians(54), 1, 0);
			unit.addAnchor(radians(126), 1, 0);
		}
		
		
		public void setHexagon() {
			unit.setRotation(0);
			unit.clearAnchor();
			unit.addAnchor(radians(-150), 1, 0);
			unit.addAnchor(radians(-90), 1, 0);
			unit.addAnchor(radians(-30), 1, 0);
			unit.addAnchor(radians(30), 1, 0);
			unit.addAnchor(radians(90), 1, 0);
			unit.addAnchor(radians(150), 1, 0);
		}
		
		
	}
	
}

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlP5;
import java.awt.TextArea;
import java.util.ArrayList;
import java.util.Observable;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet {

/*
 * colors
 */

int backgroundColor = color(255, 255, 255);

Pattern pattern;
CodeParser codeParser;



/*
 * class
 */

class CurveEdge{
	
	public PVector p1 = null;
	public PVector c1 = null;
	public PVector c2 = null;
	public PVector p2 = null;
	/**
	 * Stays -1 until setCurveIndex is called.
	 */
	public int index = -1;
	
	public CurveEdge(PVector p1, PVector c1, PVector c2, PVector p2){
		this.p1 = p1;
		this.c1 = c1;
		this.c2 = c2;
		this.p2 = p2;
	}
	
	public void setCurveIndex(int index){
		this.index = index;
	}
}

interface Painter{
	
	void paint(Canvas c, PGraphics g);
	
}

/**
 * Observers such as PerformancePanel read the scores when notified.
 */
class Pattern extends Observable implements Runnable, Painter{
	
	private Boundary boundary;
	private ArrayList units;
	
	
	private float area;
	private PVector centroid;
	private float apertureRatio;
	private ArrayList basalArea;
	private int stability;
	
	private void updateApertureRatio(){
		float totalUnitArea = 0;
		for(int i=0, iend=units.size(); i<iend; i++){
			Unit unit = getUnit(i);			
			float unitArea = unit.getArea(boundary, false, true);
			totalUnitArea += unitArea;
		}
		// The fraction of the boundary not covered by units. For units totalling 300 in a boundary
		// of 1000: 1 - 0.3 = 0.7.
		apertureRatio = Util.cutFloatDigit(1 - totalUnitArea / boundary.getArea(), 2);
	}
	
	private void updateCentroid(){

		float sX = 0.0f;
		float sY = 0.0f;
		float sZ = 0.0f;
		float sW = 0.0f;
		
		for(int i=0, iend=units.size(); i<iend; i++){
			
			Unit unit = getUnit(i);
			
			PVector centroid = unit.getCentroid(boundary);
			float weight = unit.getArea(boundary, true, false);
			
			if (weight != 0){
				sX += centroid.x * weight;
				sY += centroid.y * weight;
				sZ += centroid.z * weight;
				sW += weight;
			}
		}
		// Area-weighted mean of unit centroids; units with zero weight are skipped. For centroids
		// x=0 (weight 1) and x=10 (weight 3): (0 + 30) / 4 = 7.5.
		this.centroid = new PVector(sX/sW, sY/sW, sZ/sW);
		
		float treshold = 5;
		ArrayList candidates = new ArrayList();
		
		
		for(int i=0, iend=units.size(); i<iend; i++){
			Unit unit = getUnit(i);
			if(unit.relatedToBoundary(boundary) == 1){
				ArrayList curveEdges = unit.getCurve(false, false, true, boundary);
				
				for(int j=0, jend=curveEdges.size(); j<jend; j++){
					CurveEdge ce = (CurveEdge) curveEdges.get(j);
					
					PVector p1 = ce.p1;
					PVector p2 = ce.p2;
					PVector c1 = ce.c1; 
					
					// Only points within 5 of the bottom count as ground contact. Each one adds
					// its (x,z) and a second point shifted by the unit thickness, so the footprint
					// has depth.
					if(abs(p1.y - boundary.bottom) < treshold){
						candidates.add(new PVector(p1.x, p1.z));
						candidates.add(new PVector(p1.x, p1.z - unit.thickness));
					}
					if(abs(p2.y - boundary.bottom) < treshold){
						candidates.add(new PVector(p2.x, p2.z));
						candidates.add(new PVector(p2.x, p2.z - unit.thickness));
					}
					if(abs(c1.y - boundary.bottom) < treshold){
						candidates.add(new PVector(c1.x, c1.z));
						candidates.add(new PVector(c1.x, c1.z - unit.thickness));
					}
				}				
			}

		}
		// The hull is built in the (x,z) plane, with z held in the PVector's y.
		basalArea = Util.quickHull(candidates);
		Polygon p = new Polygon(basalArea);
		
		// This containment test must run before the swap loop below, because that loop overwrites
		// y with boundary.bottom.
		if(p.contains(new PVector(centroid.x, centroid.z))){
			stability = 1;
		}else{
			stability = 0;
		}
		
		// swap y to bottom
		for(int i=0, iend=basalArea.size(); i<iend; i++){
			PVector p1 = (PVector)basalArea.get(i);
			
			// Moves the hull back into 3D: z takes the stored value and y sits on the floor.
			p1.z = p1.y;
			p1.y = boundary.bottom;
		}
	}
	
	public void paint(Canvas canvas, PGraphics g) {
		if(canvas.name == "Pattern"){
			g.smooth();
			g.background(backgroundColor);
	
			draw2D(g, true, true, true, false);
		}else if(canvas.name == "Perspective"){
			// Lights are set after the pop and before translateView, so they stay fixed to the
			// view and don't move with the model. The pop needs a matching push made before paint
			// is called.
			g.popMatrix();
			g.background(255);
			
			g.directionalLight(255, 255, 255, -0.6f, 0.4f, -1.0f);
			g.spotLight(
					190, 225, 245, -120, 50, 2000, 
					0.1f, 0.15f, -1, 
					PI/3, 300
				);
			
			// This restores the push depth that the popMatrix above removed.
			g.pushMatrix();
			canvas.translateView();
			
			draw3D(g, true, false, 0, true);
		}
		

	}
}

public class ReferencePanel extends Panel {
	
	ControlP5 controlP5;
	Panel panel;
	TextArea textarea;
	
	public ReferencePanel(PApplet p, int x, int y, int w, int h){
		super(p, x, y, w, h);


	}
	
	public void drawContent(){
		textFont(font2, 13.0f);
		
		int posX = 10;
		int posY = 15 + 10;
		
		int margin = 18;
		
		
		noStroke();
		fill(0);
		textFont(font2);		
		// posY is advanced inside each call, so every line is placed relative to the one before
		// it.
		text("unit{(angle, radius, controller)}", x + posX, (int)(y + (posY += margin)));
		
		textFont(font1);
		fill(150);
		text("    Each defination must start with an unit\n" +
			"    directive. Anchor is defined by angle,\n" +
			"    radius andcontoller,use comma to saperate\n" +
			"    multiple anchors." ,x + posX, (int)(y + (posY += margin * 1.2)));
		
		// The 3.4 step leaves room for the four-line paragraph above.
		text("    angle : from -180 to 180." ,x + posX, (int)(y + (posY += margin * 3.4)));
		text("    radius : from 0 to 1." ,x + posX, (int)(y + (posY += margin)));
		text("    controller : from -1 to 1." ,x + posX, (int)(y + (posY += margin)));

		
		fill(0);
		
		fill(0);

		textFont(font2);		
		text("scale{value}", x + posX, (int)(y + (posY += margin * 1.5)));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, (int)(y + (posY += margin * 1.2)));
		
		fill(0);
		textFont(font2);		
		text("rotate{angle}", x + posX, (int)(y + (posY += margin * 1.5)));
		
		textFont(font1);
		fill(150);
		text("    angle : from -180 to 180." ,x + posX, (int)(y + (posY += margin * 1.2)));

		
		fill(0);
		textFont(font2);		
		text("offset{value}", x + posX, (int)(y + (posY += margin * 1.5)));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, (int)(y + (posY += margin * 1.2)));
		
		fill(0);
		textFont(font2);		
		text("erode{value} | erode{(value, x, y)}", x + posX, (int)(y + (posY += margin * 1.5)));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, (int)(y + (posY += margin * 1.2)));
		text("    x : position of erode point." ,x + posX, (int)(y + (posY += margin)));
		text("    y : position of erode point." ,x + posX, (int)(y + (posY += margin)));
	
		fill(0);
		textFont(font2);		
		text("attract{(value, x, y)}", x + posX, (int)(y + (posY += margin * 1.5)));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, (int)(y + (posY += margin * 1.2)));
		text("    x : position of attract point." ,x + posX, (int)(y + (posY += margin)));
		text("    y : position of attract point." ,x + posX, (int)(y + (posY += margin)));
	
	}
}

public class PresetPanel extends Panel{
	
	public PresetPanel(PApplet p, int x, int y, int w, int h){
		super(p, x, y, w, h);
		
		Button buttonStructural;		
		// Buttons are 54 tall at a 64 px step. The value arguments 1 to 5 are in the same order as
		// the labels.
		buttonStructural = controlP5.addButton("Structural", 1.0f, 8, 0, 180, 54);
		buttonStructural.setImage(loadImage("images/buttonPresetStructural.jpg"));
		buttonStructural.setGroup(group);
		
		
		Button buttonLessMaterial;		
		buttonLessMaterial = controlP5.addButton("LessMaterial", 2.0f, 8, 64, 180, 54);
		buttonLessMaterial.setImage(loadImage("images/buttonPresetMaterialLess.jpg"));
		buttonLessMaterial.setGroup(group);
	
		Button buttonWeightless;
		buttonWeightless = controlP5.addButton("Weightless", 3.0f, 8, 128, 180, 54);
		buttonWeightless.setImage(loadImage("images/buttonPresetWeightless.jpg"));
		buttonWeightless.setGroup(group);
		
		Button buttonPenetrant;
		buttonPenetrant = controlP5.addButton("Penetrant", 4.0f, 8, 192, 180, 54);
		buttonPenetrant.setImage(loadImage("images/buttonPresetPenetrant.jpg"));
		buttonPenetrant.setGroup(group);		
		
		Button buttonFlexibility;
		buttonFlexibility = controlP5.addButton("Flexibility", 5.0f, 8, 256, 180, 54);
		buttonFlexibility.setImage(loadImage("images/buttonPresetFlexibility.jpg"));
		buttonFlexibility.setGroup(group);
		
	}

	
	public void drawContent() {
		// draw button labels
		int posX = 80;
		int posY = 45;
		// Same 64 px step as the button rows, so each label lines up with its button.
		int margin = 64;
		
		noStroke();
		fill(0);
		textFont(font1);
			
		text("Structural", (int)(x + (posX)), (int)(y + (posY)));
		text("Less material", (int)(x + (posX)), (int)(y + (posY += margin)));
		text("Weightless", (int)(x + (posX)), (int)(y + (posY += margin)));
		text("Penetrate", (int)(x + (posX)), (int)(y + (posY += margin)));
		text("Flexibility", (int)(x + (posX)), (int)(y + (posY += margin)));
		
		
	}
	
	/**
	 * Each preset writes a code string in the syntax the parser reads. Each unit anchor is (angle,
	 * radius, controller), and the directives follow.
	 */
	public void controlEventAction(ControlEvent e){
		
		if(e.controller().name() == ("Structural")){
			codeParser.setCode("unit{"
				+ "(" + radians(-90) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(29.8f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(150.1f) + "," + 1.0 + "," + 0.0 + ")"
				+"}"
				+ "rotate{0.0}" 
				+ "scale{1.0}" 
				+ "erode{(0.5,500.0,320.0)}" 
				);
		}else if(e.controller().name() == ("LessMaterial")){
			// An empty unit directive, with no anchors.
			codeParser.setCode("unit{}");
		}else if(e.controller().name() == ("Weightless")){
			codeParser.setCode("unit{"
				+ "(" + radians(-150.1f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(-90) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(-29.8f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(29.8f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(90) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(150.1f) + "," + 1.0 + "," + 0.0 + ")" 
				+"}"
				+ "rotate{0.0}" 
				+ "scale{1.0}" 
				+ "erode{0.7}" 
			);
		}else if(e.controller().name() == ("Penetrant")){
			codeParser.setCode("unit{"
				+ "(" + radians(-166.2f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(-13.2f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(12) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(167.3f) + "," + 1.0 + "," + 0.0 + ")" 
				+"}"
				+ "rotate{0.0}" 
				+ "scale{1.0}" 
				+ "erode{0.0}" 
				+ "offset{0.2}" 
			);
		}else if(e.controller().name() == ("Flexibility")){
			codeParser.setCode("unit{"
					+ "("  + radians(-90) + "," + 1.0 + "," + (-0.35f) + ")," 
					+ "(" + radians(29.8f) + "," + 1.0 + "," + (-0.44f) + ")," 
					+ "(" + radians(150.1f) + "," + 1.0 + "," + (-0.39f) + ")" 
					+"}"
					+ "rotate{0.0}" 
					+ "scale{1.0}" 
					+ "attract{(0.7,437.0,391.0)}"
			);	
		}
		
	}

}

public class PerformancePanel extends Panel{
	
	private float currValue[] = new float[5]; 
	private float toValue[] = new float[5];
	
	public PerformancePanel(PApplet p, int x, int y, int w, int h){
		super(p, x, y, w, h);
	}
	
	public void drawContent(){
		for(int i=0, iend = currValue.length; i < iend; i++){
			// Each frame closes half the gap to the target. From 0 toward 1: 0.5, 0.75, 0.875...
			currValue[i] += (toValue[i] - currValue[i]) * 0.5f;
		}
		
		int posX = x + 10;
		int posY = y + 32;
		
		int margin = 26;
		int warning = color(255, 0, 0, 180);
		int ok = color(35, 172, 56, 180);
		
		image(loadImage("images/labelConsumption.png"), posX, posY);
		noFill();
		stroke(0);
		line(posX + 25, posY + 3, posX + 25, posY + 12);
		noStroke();
		if(currValue[0] > 0.6f)fill(warning);
		else fill(ok);
		// Bar length is 150 px per 1.0 of score. Consumption and construction turn red above 0.6.
		rect(posX + 30, posY + 3, currValue[0] * 150, 10);
		
		image(loadImage("images/labelConstruction.png"), posX, posY += margin);
		noFill();
		stroke(0);
		line(posX + 25, posY + 3, posX + 25, posY + 12);
		noStroke();
		if(currValue[1] > 0.6f)fill(warning);
		else fill(ok);
		rect(posX + 30, posY + 3, currValue[1] * 150, 10);
		
		image(loadImage("images/labelStructure.png"), posX, posY += margin);
		noFill();
		stroke(0);
		line(posX + 25, posY + 3, posX + 25, posY + 12);
		noStroke();
		// Structure is the reverse of the others: it warns below 0.4.
		if(currValue[2] < 0.4f)fill(warning);
		else fill(ok);
		rect(posX + 30, posY + 3, currValue[2] * 150, 10);

		image(loadImage("images/labelPenetration.png"), posX, posY += margin);
		noFill();
		stroke(0);
		line(posX + 25, posY + 3, posX + 25, posY + 12);
		noStroke();
		fill(ok);
		rect(posX + 30, posY + 3, currValue[3] * 150, 10);
		
		image(loadImage("images/labelFlexibility.png"), posX, posY += margin);
		noFill();
		stroke(0);
		line(posX + 25, posY + 3, posX + 25, posY + 12);
		noStroke();
		fill(ok);
		rect(posX + 30, posY + 3, currValue[4] * 150, 10);
		
		
		
	}	
	
	/**
	 * Observer callback: it only sets targets, and drawContent eases the bars toward them.
	 */
	public void update(Observable obj, Object arg){
	
		toValue[0] = pattern.scoreConsumption;
		toValue[1] = pattern.scoreConstruction;
		toValue[2] = pattern.scoreStructure;
		toValue[3] = pattern.scorePenetrate;
		toValue[4] = pattern.scoreFlexibility;
	}
}

/*
 * QuickHull convex hull
 */
static class QuickHull{


	public static ArrayList<PVector> quickHull (ArrayList<PVector> p){
		ArrayList hullset = new ArrayList();
		
		// with fewer than 3 points the hull is a copy of the points
		if (p.size() < 3) return (ArrayList<PVector>) p.clone();

		
		int minPoint = -1;
		int maxPoint = -1;
		float minX = Integer.MAX_VALUE;
		float maxX = Integer.MIN_VALUE;

		
		// find the boundaries points of this shape
		for (int i=0; i < p.size(); i++){			
			if ( p.get(i).x < minX){
				minX = p.get(i).x; minPoint = i;
			}
			if ( p.get(i).x > maxX){
				maxX = p.get(i).x; maxPoint = i;
			}		
		}
		
		// add the two extreme points .. this guarentee they are on the convex hull
		PVector A = p.get(minPoint);
		PVector B = p.get(maxPoint);
		hullset.add(A);
		hullset.add(B);
	
		// This removes A and B from the caller's list, so the list passed in is shorter after the
		// call.
		p.remove(A);
		p.remove(B);
		
		// now partition the list into S1 and S2 sets
		// S1 will contain those points from [A..B]
		// S2 contains those points from [B..A]
		// Note that S1 and S2 do not consider the extremes points A and B
		ArrayList leftSet = new ArrayList();
		ArrayList rightSet = new ArrayList();
		
		// Splits the points by the side of line AB they lie on.
		for (int i=0; i < p.size(); i++){
			PVector point = p.get(i);
			if (pointLocation(A, B, point) == -1) {
				leftSet.add(point);
		
			}else{
				rightSet.add(point);
			}
		}
		
		hullSet(A, B, rightSet, hullset);	// find all points on the right hand side .. A to B	
		hullSet(B, A, leftSet, hullset);	// find all points on the left hand side .. B to A
		
		return hullset;
	}
	
	
	/**
	 * This is twice the area of triangle ABC, so it grows with C's distance from line AB; it only
	 * compares points against the same line. For A=(0,0), B=(2,0), C=(1,3): 2*(0-3) - 0 = -6, so
	 * it returns 6.
	 */
	public static float distance( PVector A, PVector B, PVector C){
		float ABx = B.x - A.x;
		float ABy = B.y - A.y;
		float num = ABx * (A.y - C.y) - ABy * (A.x - C.x);
		if (num < 0) num = - num;
		return num;
	}
	
	public static void hullSet( PVector A, PVector B, ArrayList<PVector> set, ArrayList<PVector> hull){
		// Each new hull point goes in just before B, so the hull stays ordered A..P..B as the
		// recursion runs on A-P and then on P-B.
		int insertPosition = hull.indexOf(B);
		
		if (set.size() == 0){
			// we went through all the points .. time to exit
			return;
		}else if (set.size() == 1){
			// only one point in this set .. this is the easiest case.. the point must be on the hull
			PVector p = set.get(0);
			set.remove(p);
			hull.add(insertPosition, p);
			return;
		}else{
			// we need to find the point in the set which is the furthest from the line A to B
			float dist = Integer.MIN_VALUE;
			int furthestPoint = -1;
			
			for (int i=0;  i < set.size(); i ++){
				PVector p = set.get(i);
				float distance = distance(A, B, p);
				if (distance > dist){
					dist = distance;
					furthestPoint = i;
				}
			}

			
			PVector P = set.get(furthestPoint);
			
			set.remove(furthestPoint);
			hull.add(insertPosition,  P);
			
			// Determine who's to the left of AP
			ArrayList leftSetAP = new ArrayList();
			
			for (int i=0;  i < set.size(); i ++){
				PVector M = set.get(i);				
				
				if (pointLocation(A, P, M) == 1){
					leftSetAP.add(M);
				}
			}
			
			// Determine who's to the left of the right-up line..
			ArrayList leftSetPB = new ArrayList();
			for (int i=0;  i < set.size(); i ++){
				PVector M = set.get(i);				
				if (pointLocation(P, B, M)==1){
					leftSetPB.add(M);
				}
			}
			
			hullSet(A, P, leftSetAP, hull); // find  left points of A and P
			hullSet(P, B, leftSetPB, hull); // find  left points of P and B
		}
		
	}

	/**
	 * The sign of the cross product. A zero result (P on line AB) returns -1, so collinear points
	 * fall into leftSet in quickHull.
	 */
	public static float pointLocation(PVector A, PVector B, PVector P){
		float cp1 = (B.x - A.x) * (P.y - A.y) - (B.y - A.y) * (P.x - A.x);
		return (cp1 > 0) ? 1 : -1;
	}
}

public class SplashPanel extends Panel{
	
	public SplashPanel(PApplet p, int x, int y, int w, int h){
		super(p, x, y, w, h);
		// Alpha 0 makes the color fully transparent.
		backgroundColor = color(255, 0);
	}
	
	public void drawContent(){
		image(loadImage("images/splash1.png"), x, y);
	}
}

}

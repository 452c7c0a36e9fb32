import geomerative.RG;
import java.util.ArrayList;
import java.util.Observable;
import java.util.regex.Matcher;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet{
	String initPattern = "";
	String server = "http://server.example/";
	
	int backgroundColor = color(255,255,255);
	int patternFillColor = color(254,204,204);
	int patternStrokeColor = color(255, 0, 0);
	int patternDashColor = color(255, 0, 0, 100);
	float patternGroupSpeed = 0.4f;
	
	int growUpdateInterval = 400;
	int uploadIconSize = 150;
	
	float defultUnitSizeMilli = 180f;
	
	boolean showExport2D = false;
	boolean showExport3D = false;
	
	Pattern pattern;
	Navigator navigator;
	CodeParser codeParser;
	Fabricator fabricator;
	PanelManager panelManager;
	BoundaryEditor boundaryEditor;
	CanvasManager canvasManager;
	
	class Polygon{
		private ArrayList<PVector> points;
		public Polygon(){
			points = new ArrayList<PVector>();
		}
		public Polygon(ArrayList<PVector> pointCollection){
			points = new ArrayList<PVector>();
			int len = pointCollection.size();
			for(int i=0;i<len;i++){
				PVector point = pointCollection.get(i);
				addPoint( new PVector(point.x, point.y, point.z) );
			}
		}
		public void addPoint(float x, float y, float z){
			points.add( new PVector(x,y,z) );
		}
		public void addPoint(PVector p){
			addPoint(p.x, p.y, p.z);
		}
		public PVector getPoint(int index){
			// Out-of-range indexes print a message and return null instead of throwing.
			if( index<0||index>=points.size() ){
				println("Polygon: Index out of range.");
				return null;
			}
			return points.get(index);
		}

		//get angles of Normal Vector
		private float[] getNormalVectorAngle(){
			// one polygon has an unique normal vector corresponding to its surface.
			PVector p1 = points.get(0);
			PVector p2 = points.get(1);
			PVector point = Util.getPointsCenter(points);
			PVector v1 = new PVector(p1.x-point.x, p1.y-point.y, p1.z-point.z);
			PVector v2 = new PVector(p2.x-point.x, p2.y-point.y, p2.z-point.z);
			PVector normal = v2.cross(v1); //Counter Clockwise
			float angleY = -atan2(normal.x, normal.z); //rotateY
			float anlgeX = atan( normal.y/sqrt((normal.x*normal.x + normal.z*normal.z)) ); //rotateX
			float[]  dest = {angleY, anlgeX};
			return dest;	
		}
		
		/**
		 * Undoes the Y angle first and the X angle second; getCentroid undoes this in reverse
		 * order to map a point back.
		 */
		public void rotateToXY(){
			float[] angles = getNormalVectorAngle();
			float angleY = angles[0];
			float angleX = angles[1];
			rotateAlignY(-angleY);
			rotateAlignX(-angleX);
		}
		
		public void rotateAlignX(float angle){
			PVector centroid = Util.getPointsCenter(points);
			int length = points.size();
			for(int i=0;i<length;i++){
				PVector newPoint = Util.rotatePointAlignX(points.get(i), centroid, angle);
				points.set(i,newPoint);
			}
		}
		
		public void rotateAlignY(float angle){
			PVector centroid = Util.getPointsCenter(points);
			int length = points.size();
			for(int i=0;i<length;i++){
				PVector newPoint = Util.rotatePointAlignY(points.get(i), centroid, angle);
				points.set(i,newPoint);
			}
		}
		public void rotateAlignZ(float angle){
			PVector centroid = Util.getPointsCenter(points);
			int length = points.size();
			for(int i=0;i<length;i++){
				PVector newPoint = Util.rotatePointAlignZ(points.get(i), centroid, angle);
				points.set(i,newPoint);
			}
		}
		
		
		/**
		 * The constructor builds a new list of new PVectors, so rotating the clone leaves this
		 * polygon's points unchanged.
		 */
		public Polygon clone(){
			return new Polygon(points);
		}
		
		/**
		 * getArea2D ignores z, so the copy is laid flat with rotateToXY before measuring.
		 */
		public float getArea(){ //3D position compability
			Polygon copiedP = clone();
			copiedP.rotateToXY();
			float area = copiedP.getArea2D();
			copiedP = null;
			return area;
		}

		/**
		 * Shoelace sum; abs makes the result independent of winding. Unit square
		 * (0,0),(1,0),(1,1),(0,1): terms 0+1+1+0 = 2, area 0.5*2 = 1.
		 */
		private float getArea2D(){
			float area = 0;
			int len = points.size();
			for(int i=0;i<len;i++){
				PVector p1 = points.get(i);
				PVector p2 = points.get((i+1)%len);
				area += p1.x*p2.y - p1.y*p2.x;
			}
			return  abs( 0.5f*area );
		}
		
		public PVector getCentroid(){
			PVector centroid = Util.getPointsCenter(points);
			float[] angles = getNormalVectorAngle();
			float angleY = angles[0];
			float angleX = angles[1];
			Polygon copiedP = clone();
			copiedP.rotateToXY();
			PVector newCentroid = Util.rotatePointAlignX(copiedP.getCentroid2D(), centroid,-angleX);
			newCentroid = Util.rotatePointAlignY(newCentroid, centroid, -angleY);
			copiedP = null;
			return newCentroid; 
		}

		private PVector getCentroid2D(){
			float px = 0;
			float py = 0;
			int len = points.size();
			for(int i=0;i<len;i++){
				PVector p1 = points.get(i);
				PVector p2 = points.get((i+1)%len);
				px += (p1.x+p2.x) * (p1.y*p2.x-p1.x*p2.y);
				py += (p1.y+p2.y) * (p1.y*p2.x-p1.x*p2.y);
			}
			// A zero-area polygon makes both divisions by zero.
			px /= 6f*getArea2D();
			py /= 6f*getArea2D();
			return new PVector(px,py);
		}	
		
		//false for outside, true for inside
		public boolean contains(PVector p){
			int cross = 0;
			int len = points.size();
			for(int i=0;i<len;i++){
				PVector p1 = points.get(i);
				PVector p2 = points.get((i+1)%len);
				// A horizontal edge divides by zero here, but the y tests below never accept such
				// an edge, so the result is unused.
				double at = (p2.x-p1.x)/(p2.y-p1.y);
				// Each edge's y range is half-open, so a vertex lying exactly at p.y is counted
				// for only one of its two edges.
				boolean cond1 = (p1.y<=p.y);
				boolean cond2 = (p2.y>p.y);
				boolean cond3 = (p2.y<=p.y);
				boolean cond4 = (p.y<p1.y);
				boolean cond5 = (p.x<at*(p.y-p1.y)+p1.x);
				if( ((cond1&&cond2)||(cond3&&cond4)) && (cond5))
					cross++;
			}
			if( cross%2 == 0 )
				return false;
			return true;
		}
		
		public void draw(PGraphics pg){
			int len;
			pg.noFill();
			pg.stroke(255,0,0);
			pg.beginShape();
			len = points.size();
			for(int i=0;i<len;i++){
				pg.vertex(points.get(i).x, points.get(i).y,points.get(i).z);		
			}
			pg.endShape(CLOSE);
		}
		public void print(){
			int len;
			println("Polygon:");
			len = points.size();
			for(int i=0;i<len;i++)
				println( points.get(i) );
			
		}
	public void clear(){
		points.clear();
	}
	}
	
	public class SplashPanel extends Panel{
		public SplashPanel(PApplet p, int x, int y, int w, int h){
			super(p, x, y, w, h);
			backgroundColor = color(255,0);
		}
		public void drawContent(){
			image(loadImage("images/splash1.png"), x, y);
		}
	}
	
	class CodeParser extends Observable{
		private Pattern pattern = null;
		private String currCode = "";
		public String getCode(){
			return currCode;
		}
		public String getCode(String unitAngleMode){//string options: "", "degrees", "radians"
			String code = codeAngleTransform(currCode, unitAngleMode);		
			return code;
		}
		public void setCode(String code){
			String tinyCode = tinyCode(code);
			if(isVailedCode(tinyCode))
				updatePattern(tinyCode);
		}
		/**
		 * Validation runs on the code before the angle conversion.
		 */
		public void setCode(String code, String unitAngleMode){
			String tinyCode = tinyCode(code);
			if(isVailedCode(tinyCode))
				updatePattern( codeAngleTransform(tinyCode, unitAngleMode) );
		}
		/**
		 * Each name{...} block in partialCode replaces the first same-named block in the current
		 * pattern code; a new unit block goes at the front, and any other new block is appended.
		 */
		public void setPartialCode(String partialCode){
			String numOfMatch = "[-+]?[0-9]*\\.?[0-9]+";
			String vecOfMatch = "\\("+numOfMatch+","+numOfMatch+","+numOfMatch+"\\)";
			String vec6OfMatch = "("+vecOfMatch+")+(,"+vecOfMatch+")*";
			String currCode = pattern.getCode(); 
			// The non-greedy match stops at the first closing brace, so blocks cannot nest.
			java.util.regex.Pattern pt = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}");
			Matcher m = pt.matcher(partialCode);
			while (m.find()){
				String codeName = m.group(1);
				if(currCode.indexOf(codeName)!=-1)
					currCode = currCode.replaceFirst(codeName+"\\{(.*?)\\}", m.group(0));
				else{
					if(codeName.equals("unit"))
						currCode = m.group(0)+currCode;
					else
						currCode += m.group(0);
				}
			}
			// The merged code is only applied if it passes validation; otherwise the pattern keeps
			// its code.
			String tinyCode = tinyCode(currCode);
			if(isVailedCode(tinyCode))
				updatePattern(tinyCode);
		}
		//delete some feature code that is empty: e.g. "patternGroupName{}"
		private String tinyCode(String code){
			java.util.regex.Pattern featurePt = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}");
			Matcher m = featurePt.matcher(code);
			while (m.find()){
				String codeName = m.group(1);
				String codeData = m.group(2);
				if( !codeName.equals("unit") && code.indexOf(codeName)!=-1 && codeData.equals(""))
					code = code.replaceFirst(codeName+"\\{(.*?)\\}", "");
			}
			return code;
		}
		private String codeAngleTransform(String code, String unitAngleMode){//string options: "", "degrees", "radians"
			java.util.regex.Pattern unitPt = java.util.regex.Pattern.compile("unit\\{(.*?)\\}");
			Matcher m = unitPt.matcher(code);
			while (m.find()){
				String origUnitStr = m.group(0);
				String rawUnitStr = m.group(1);
				if( !rawUnitStr.equals("") ){
					String newUnitStr = "unit{";
					//match again of each point: (x,y,z)
					java.util.regex.Pattern pt = java.util.regex.Pattern.compile("\\((.*?)\\)"); 
					Matcher m2 = pt.matcher(origUnitStr);
					while (m2.find()){
						// A non-numeric value throws NumberFormatException, and fewer than three
						// values throws ArrayIndexOutOfBoundsException.
						String[] strVals = m2.group(1).split(",");
						float f0 =  Float.parseFloat(strVals[0]);
						if( unitAngleMode == "degrees" )
							f0 = degrees(f0);
						if( unitAngleMode == "radians" )
							f0 = radians(f0);
						// Every value is rewritten through Float, so with mode "" the text still
						// changes, e.g. "1" becomes "1.0".
						newUnitStr += "("+f0+","+Float.parseFloat(strVals[1])+","+Float.parseFloat(strVals[2])+"),";
					}
					// Drops the trailing comma left by the loop.
					newUnitStr = newUnitStr.substring(0, newUnitStr.length()-1)+"}";
					code = code.replaceAll("unit\\{(.*?)\\}", newUnitStr);
				}
			}
			java.util.regex.Pattern featurePt = java.util.regex.Pattern.compile("rotate\\{(.*?)\\}");
			m = featurePt.matcher(code);
			// Only the first rotate value is parsed, but replaceAll writes the result into every
			// rotate block.
			if (m.find()){
				String origFloatStr = m.group(1);
				float f0 =  Float.parseFloat(origFloatStr);
				if( unitAngleMode == "degrees" )
					f0 = degrees(f0);
				if( unitAngleMode == "radians" )
					f0 = radians(f0);
				code = code.replaceAll("rotate\\{(.*?)\\}", "rotate{"+Util.cutFloatDigit(f0,1)+"}");
			}
			return code;
		}
	}
	
	
	public void setup() {
		size(1080, 720);
		smooth(); // the line could make most of the visual result to look nicer.
		frame.setTitle("Parametric Patterns Designer (BETA)");
		
		//registry the library
		RG.init(this);
	
		pattern = new Pattern();
		codeParser = new CodeParser();
		codeParser.setPattern(pattern);
		
		fabricator = new CartonFabricator(this);
		fabricator.setPattern(pattern);
		
		Canvas outline2D = new Canvas(this, 0, 0, width, height, "processing.core.PGraphicsJava2D");
		Canvas outline3D = new Canvas(this, 0, 0, width, height, "processing.core.PGraphics3D");
		Canvas men3D = new Canvas(this, 0, 0, width, height, "processing.core.PGraphics3D");
		Canvas pattern2D = new Canvas(this, 0, 0, width, height, "processing.core.PGraphicsJava2D");
		
		outline2D.setPainter(fabricator);
		outline3D.setPainter(fabricator);
		men3D.setPainter(pattern);
		pattern2D.setPainter(pattern);
		
		// Only pattern2D observes the pattern; the other canvases get their content through their
		// painters.
		pattern.addObserver(pattern2D);
		
		pattern2D.name = "Pattern";
		pattern2D.display = false;
		
		men3D.name = "Perspective";
		men3D.display = false;
		men3D.setCanvasAngle(-45);
		men3D.setCanvasElevation(0);
		men3D.setCanvasScale(1);
		
		outline2D.name = "Unfold parts";
		outline2D.display = false;
		
		outline3D.name = "Instruction";
		outline3D.display = false;
		outline3D.rotatable = true;
		outline3D.scalable = true;
		outline3D.movable = true;
		outline3D.setCanvasAngle(180);
		
		canvasManager = new CanvasManager(this, 0, 0, width, 20);
		canvasManager.hide();
		canvasManager.addCanvas(pattern2D); 
		canvasManager.addCanvas(men3D);
		canvasManager.addCanvas(outline2D);
		canvasManager.addCanvas(outline3D);
		
		Console.init(this);
		
		boundaryEditor =  new BoundaryEditor(this);
		boundaryEditor.setDisplay(false);
		codeParser.addObserver(boundaryEditor);
		
		navigator = new Navigator(this);

		panelManager = new PanelManager();
		
		
		Panel splashPanel = new SplashPanel(this, width/2-280, height/2-190, 560,300);
		splashPanel.setLabel("SPLASH SCREEN");
		splashPanel.hideLabel();
	
		
		panelManager.addPanel(splashPanel);
		
		Panel gp = new GroupPanel(this, width-205, 515, 200, 100);
		gp.setLabel("TOOLS");
		gp.hide();
		panelManager.addPanel(gp);
		codeParser.addObserver(gp);
		
		Panel tp = new TextPanel(this, width-205, 5, 200, 200);
		tp.setLabel("CODE EDITER");//Panel can provide a label option.
		tp.hide();
		panelManager.addPanel(tp);
		codeParser.addObserver(tp);
		
		Panel up = new UnitPanel(this, width-205, 210, 200, 300);
		up.setLabel("UNIT EDITER");
		up.hide();
		((UnitPanel)up).setRadius(50f,40f);
		panelManager.addPanel(up);
		codeParser.addObserver(up);
		
		Panel pp = new SurfacePanel(this, 5, 30, 480, 450);
		pp.setLabel("SURFACE");//Panel can provide a label option.
		pp.hide();
		panelManager.addPanel(pp);
		pattern.addObserver(pp);
	
		Panel rp = new ReferencePanel(this, 210, 5, 275, 610);
		rp.setLabel("REFERENCE");
		rp.hide();
		panelManager.addPanel(rp);
		
		Panel wp = new PerformancePanel(this, 490, 30, 200, 160);
		wp.setLabel("PERFORMANCE");
		wp.hide();
		panelManager.addPanel(wp);
		codeParser.addObserver(wp);
		
		Panel ifp = new InfoPanel(this, 490, 5, 200, 180);
		ifp.setLabel("INFO");
		ifp.hide();
		panelManager.addPanel(ifp);
		pattern.addObserver(ifp);
		
		Panel exp = new ExportPanel(this, width-205, 5, 200, 385);
		exp.setLabel("EXPORT");
		exp.hide();
		panelManager.addPanel(exp);
		
		Panel uP = new UploadPanel(this, width/2-240, height/2-160, 480, 240);
		uP.setLabel("UPLOAD");
		uP.hideLabel();
		uP.hide();
		panelManager.addPanel(uP);
		
		Panel spp = new PresetPanel(this, 5, 5, 200, 350);
		spp.setLabel("PRESET");
		spp.hide();
		panelManager.addPanel(spp);
		
		Panel gd = new GuidePanel(this, width/2-300, height/2-240, 600, 400);
		gd.setLabel("GUIDE");
		gd.hide();
		gd.hideLabel();
		panelManager.addPanel(gd);
		
		// Runs last, after every observer is registered on codeParser and pattern.
		codeParser.setCode( codeParser.codeAngleTransform(initPattern, "radians") );
	}

	public void draw() {
		background(178);
	}

}

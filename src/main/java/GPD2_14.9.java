import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ListBox;
import controlP5.Textfield;
import controlP5.Textlabel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.seltar.Bytes2Web.ByteToWeb;
import org.seltar.Bytes2Web.ImageToWeb;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.dxf.RawDXF;

public class GPD2_14 extends PApplet
{
	String server = "http://patterns.example/";
	int uploadIconSize = 150;
	float defultUnitSizeMilli = 180;

	// properties
	boolean showExport2D = false;
	boolean showExport3D = false;

	Pattern pattern;
	CodeParser codeParser;
	Fabricator fabricator;
	CanvasManager canvasManager;
	
	class Material
	{
		public float thickness = 3;
		public float width = 1050;
		public float height = 1350; 
		public float price = 150;
	}
	
	interface Painter
	{
		void paint(Canvas canvas, PGraphics g);
	}
	
	public static class Console
	{
		private static Console console = null;
		private static String messege = "";
		private static PApplet theApplet = null;
		private static PFont font1;
		
		public static void init(PApplet applet)
		{
			if(console == null)
			{
				console = new Console();
				theApplet = applet;
				font1 = theApplet.loadFont("ArialMT-12.vlw");
				theApplet.registerDraw(console);
			}
		}
		public static void setMessege(String s)
		{
			messege = s;
		}
		public void draw()
		{
			if(messege != "")
			{
				theApplet.textFont(font1);
				float w = theApplet.textWidth(messege);
				theApplet.stroke(220, 50, 50);
				theApplet.fill(245, 220, 220);
				theApplet.rect(theApplet.width-10-w-10, theApplet.height-40*2, w+10, 20);
				theApplet.noStroke();
				theApplet.fill(220, 50, 50);
				theApplet.text(messege, theApplet.width-15-w, theApplet.height-65);
			}
		}
	}
	
	public class ExportPanel extends Panel
	{
		ArrayList fabricators;
		int ypos = 0, xpos = 0;
		Textlabel tl;
		Textfield t;
		ListBox l;
		
		public ExportPanel(PApplet applet, int x, int y, int w, int h)
		{
			super(applet, x, y, w, h);
			
			fabricators = new ArrayList();
			fabricators.add(new CardboardTenonFabricator(applet));
			fabricators.add(new CardboardRivetFabricator(applet));
			fabricators.add(new CartonFabricator(applet));

			tl = controlP5.addTextlabel("materialThickness", "material thickness             mm", 15, 35);
			tl.setColorValue(color(0));
			tl.setGroup(group);
			t = controlP5.addTextfield("input2",100,30,50,16);
			t.setAutoClear(false);
			t.setValue("3 ");
			t.setColorCaptionLabel(color(255));
			t.setColorActive(color(255, 0, 0));
			t.setColorForeground(color(0));
			t.setColorBackground(color(255));
			t.setColorValueLabel(color(0));
			t.setGroup(group);
			
			tl = controlP5.addTextlabel("materialWidth", "material width                mm", 15, 60);
			tl.setColorValue(color(0));
			tl.setGroup(group);
			t = controlP5.addTextfield("input3",100,55,50,16);
			t.setAutoClear(false);
			t.setValue("1050 ");
			t.setColorCaptionLabel(color(255));
			t.setColorActive(color(255, 0, 0));
			t.setColorForeground(color(0));
			t.setColorBackground(color(255));
			t.setColorValueLabel(color(0));
			t.setGroup(group);
			
			tl = controlP5.addTextlabel("materialHeight", "material height                mm", 15, 85);
			tl.setColorValue(color(0));
			tl.setGroup(group);
			t = controlP5.addTextfield("input4",100,80,50,16);
			t.setAutoClear(false);
			t.setValue("1350 ");
			t.setColorCaptionLabel(color(255));
			t.setColorActive(color(255, 0, 0));
			t.setColorForeground(color(0));
			t.setColorBackground(color(255));
			t.setColorValueLabel(color(0));
			t.setGroup(group);

			tl = controlP5.addTextlabel("scale", "unit size                mm", 15, 135);
		    tl.setColorValue(color(0));
			tl.setGroup(group);
		    t = controlP5.addTextfield("input1",70,130,50,16);
		    t.setAutoClear(false);
		    t.setValue("180 ");
		    t.setColorCaptionLabel(color(255));
		    t.setColorActive(color(255, 0, 0));
		    t.setColorForeground(color(0));
		    t.setColorBackground(color(255));
		    t.setColorValueLabel(color(0));
		    t.setGroup(group);
			
		    Button b1 = controlP5.addButton("Update",0,5,ypos = ypos+25,85,20);
			b1.setColorActive(color(100));
			b1.setColorForeground(color(100));
			b1.setColorBackground(color(0));
			b1.setGroup(group);
			
			Button b2 = controlP5.addButton("Export 2D",0,5,ypos = ypos+25,85,20);
			b2.setColorActive(color(100));
			b2.setColorForeground(color(100));
			b2.setColorBackground(color(0));
			b2.setGroup(group);
			if(!showExport2D) b2.hide();
			
			Button b3 = controlP5.addButton("Export 3D",0,95,ypos,85,20);
			b3.setColorActive(color(100));
			b3.setColorForeground(color(100));
			b3.setColorBackground(color(0));
			b3.setGroup(group);
			if(!showExport3D) b3.hide();
			
			Button b4 = controlP5.addButton("Save image",0,5,ypos = ypos+25,85,20);
			b4.setColorActive(color(100));
			b4.setColorForeground(color(100));
			b4.setColorBackground(color(0));
			b4.setGroup(group);
			
			l = controlP5.addListBox("Fabricator",5,10,w-10,120);
			l.setItemHeight(15);
			l.setBarHeight(15);
			l.captionLabel().style().marginTop = 3;
			l.valueLabel().style().marginTop = 3;
			l.setColorBackground(color(0));
			l.setColorForeground(color(100));
			l.setColorActive(color(50));
			l.close();
			l.setGroup(group);
		    for(int i=0; i < fabricators.size(); i++)
				l.addItem(((Fabricator)fabricators.get(i)).name, i);
		    
		    buildPanel();
		}

		private void buildPanel()
		{
			ypos = 160;
			xpos = 15;

			for(Iterator pairs = fabricator.field.entrySet().iterator(); pairs.hasNext();)
			{
				Map.Entry pair = (Map.Entry)pairs.next();
				String s = (String) pair.getKey();
				float v = (Float) pair.getValue();

				tl = controlP5.addTextlabel("l_"+s, s+"               mm", xpos, ypos);
				tl.setColorValue(color(0));
				tl.setGroup(group);
				
				textSize(12);
				int tw = (int)textWidth(s);
				
				t = controlP5.addTextfield("" + s ,xpos+tw,ypos-5,50,16);
				t.setAutoClear(false);
				t.setValue("" + v + " ");
				t.setColorCaptionLabel(color(255));
				t.setColorActive(color(255, 0, 0));
				t.setColorForeground(color(0));
				t.setColorBackground(color(255));
				t.setColorValueLabel(color(0));
				t.setGroup(group);

				ypos += 25;
			}
			controlP5.controller("Update").setPosition(5,ypos += 5);
			controlP5.controller("Export 2D").setPosition(5,ypos += 25);
			controlP5.controller("Export 3D").setPosition(95,ypos);
			controlP5.controller("Save image").setPosition(5,ypos += 50);
			
			h = fabricator.field.size() * 25 + 310;

		}
		public void removeField()
		{
			for(Iterator pairs = fabricator.field.entrySet().iterator(); pairs.hasNext();)
			{
				Map.Entry pair = (Map.Entry)pairs.next();
				String s = (String) pair.getKey();
				Float v = (Float) pair.getValue();
				this.controlP5.remove("l_"+s);
				this.controlP5.remove(s);
			}
		}
		
		public void drawContent()
		{
			
			float fh = (fabricator.field.size()+1) * 25f;
			fill(255);
			stroke(100);
			rect(x+5, y+50, w-10, 90);
			rect(x+5, y+150, w-10, fh+15);

			fill(255);
			noStroke();
			rect(x+12,y+45,50,12);
			rect(x+12,y+145,68,12);
			
			fill(0,200);
			noStroke();
			textFont(font3);
			text("MATERIAL",x+15,y+55);
			text("UNIT UNFOLD",x+15,y+155);
			text("INSTRUCTION",x+5,y+fh+240);
		}
		public void update()
		{
			controlP5.controller("input1").update();
			controlP5.controller("input2").update();
			controlP5.controller("input3").update();
			controlP5.controller("input4").update();

			fabricator.unitSizeMilli = Float.parseFloat(controlP5.controller("input1").stringValue());

			Material mtl = new Material();
			mtl.thickness = Float.parseFloat(controlP5.controller("input2").stringValue());
			mtl.width = Float.parseFloat(controlP5.controller("input3").stringValue());
			mtl.height = Float.parseFloat(controlP5.controller("input4").stringValue());
			fabricator.setMaterial(mtl);
			
			for(Iterator pairs = fabricator.field.entrySet().iterator(); pairs.hasNext();)
			{
				Map.Entry pair = (Map.Entry)pairs.next();
				String s = (String) pair.getKey();
				Float v = (Float) pair.getValue();
				
				controlP5.controller(s).update();
				fabricator.field.put(s, Float.parseFloat(controlP5.controller(s).stringValue()));
			}
		}
		public void controlEventAction(ControlEvent event)
		{
			if(event.isGroup())
			{
				removeField();
				fabricator = (Fabricator) fabricators.get((int)event.group().value());
				fabricator.setPattern(pattern);
				canvasManager.getCanvas("Unfold parts").setPainter(fabricator);
				canvasManager.getCanvas("Instruction").setPainter(fabricator);
				buildPanel();
				update();
				event.group().close();
			}
			else if(event.controller().name() ==  "Update")
			{
				update();
				canvasManager.getCanvas("Unfold parts").updateGraphics();
			}
			else if(event.controller().name() ==  "Export 2D")
			{
				update();
				fabricator.export2D();
			}
			else if(event.controller().name() ==  "Export 3D")
			{
				fabricator.export3D();
			}
			else if(event.controller().name() ==  "Save image")
			{
				canvasManager.getCanvas("Instruction").save();
			}
		}
	}
	
	abstract class Fabricator implements Painter
	{
		public String name = "";
		
		protected PApplet theApplet = null;
		protected Pattern pattern = null;
		protected float unitSizeMilli;
		protected Material material;
		protected LinkedHashMap field;
		
		
		public Fabricator(PApplet app)
		{
			unitSizeMilli = defultUnitSizeMilli;
			material = new Material();
			field = new LinkedHashMap();
			theApplet = app;
		}
		
		public void setPattern(Pattern pattern)
		{
			this.pattern = pattern;
		}
		public Material getMaterial()
		{
			return material;
		}
		public void setMaterial(Material mtl)
		{
			material = mtl;
		}
		public float getExportScale()
		{
			return unitSizeMilli / (pattern.defaultRadius * 2);
		}
		public void paint(Canvas canvas, PGraphics g)
		{
			if(canvas.name == "Unfold parts")
			{
				g.background(255);
				unfold(g, null);
			}
			else if(canvas.name == "Instruction")
			{
				g.background(255);
				g.ortho(-g.width/2, g.width/2, -g.height/2, g.height/2, -100f, 100f);
				g.ambientLight(200, 200, 200);
				g.spotLight(50, 50, 50, 0, 0, -10000, 0, 0, 1, PI, 1500);
				pattern.draw3D(g, true, true, 9, true);
			}
		}
		public void export2D()
		{
			float s = getExportScale();
			PGraphics pg = createGraphics(width, height, "processing.core.PGraphics3D");
			RawDXF dxf = (RawDXF) createGraphics(width, height, "processing.dxf.RawDXF", "output2D.dxf");
			pg.beginDraw();
			pg.beginRaw(dxf);
			pg.scale(s);
			pg.rotateX(PI);
			unfold(pg, dxf);
			pg.endRaw();
			pg.endDraw();
			pg = null;
			dxf = null;
		}
		public void export3D()
		{
			PGraphics pg = createGraphics(width, height, "processing.core.PGraphics3D");
			RawDXF dxf = (RawDXF) createGraphics(width, height, "processing.dxf.RawDXF", "output3D.dxf");
			pg.beginDraw();
			pg.beginRaw(dxf);
			pattern.draw3D(pg, true, false, 0, true);
			pg.endRaw();
			pg.endDraw();
			pg = null;
			dxf = null;
		}
		public abstract void unfold(PGraphics g, RawDXF dxf);
		public abstract Boundary unfoldUnit(Unit unit, PGraphics g, RawDXF dxf);
		public Boundary getUnfoldBoundary(Unit unit)
		{
			return unfoldUnit(unit, null, null);
		}
		public void submit(String author, String address)
		{
			String id = UUID.randomUUID().toString();
			// escape user text before it is placed inside the quoted SQL values
			String safeAuthor = String.valueOf(author).replace("\\", "\\\\").replace("'", "''");
			String safeAddress = String.valueOf(address).replace("\\", "\\\\").replace("'", "''");
			String sql = "INSERT INTO mypattern (p_author, p_address, p_code, p_path1, p_path2, p_scoreConsumption, p_scoreConstruction, p_scoreStructure, p_scorePenetrate, p_scoreFlexibility) VALUES "+
			"('"+safeAuthor+"','"+safeAddress+"','"
			+codeParser.getCode("degrees")+"','"+id+".jpg"+"','"+id+"_render.jpg"
			+"','"+pattern.scoreConsumption
			+"','"+pattern.scoreConstruction
			+"','"+pattern.scoreStructure
			+"','"+pattern.scorePenetrate
			+"','"+pattern.scoreFlexibility
			+"')";

			ByteToWeb btw = new ByteToWeb(theApplet);
			btw.post("database", server+"upload_db.php", id+".txt", false, sql.getBytes());
			
			ImageToWeb itw = new ImageToWeb(theApplet);
			int s = uploadIconSize;
			PGraphics pg = canvasManager.getCanvas("Pattern").getGraphics();
			PGraphics pg2 = createGraphics(s, s, "processing.core.PGraphicsJava2D");
			pg2.copy(pg, pg.width/2-s*2, pg.height/2-s*2, s*2, s*2, 0, 0, s, s);
			itw.post("images", server+"upload.php", id, false, itw.getBytes(pg2));
			
			int w2 = 640, h2 = 480;
			pg = canvasManager.getCanvas("Perspective").getGraphics();
			PGraphics pg3 = createGraphics(w2, h2, "processing.core.PGraphicsJava2D");
			pg3.copy(pg, pg.width/2-w2/2, pg.height/2-h2/2, w2, h2, 0, 0, w2, h2);
			itw.post("images", server+"upload.php", id+"_render", true, itw.getBytes(pg3));
		}
	}
}

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlGroup;
import controlP5.ControlListener;
import controlP5.ControlP5;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JPanel;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

public class GPD2_14 extends PApplet {

	PanelManager panelManager; // manages panels
	BoundaryEditor boundaryEditor; // manages boundary editing
	CanvasManager canvasManager; // manages canvases

	/**
	 * Anything that can render itself into a canvas's offscreen graphics.
	 */
	interface Painter {
		public void paint(Canvas canvas, PGraphics pg);
	}

	public class Navigator implements ControlListener {
		private ControlP5 controlP5;
		private ControlGroup group;
		private ControlFont font;

		public Navigator(PApplet theApplet) {
			theApplet.registerDraw(this);
			controlP5 = new ControlP5(theApplet);
			controlP5.addListener(this);
			// The group sits on the bottom 50 pixels of the window; each button is placed one
			// pixel past the previous one's right edge, e.g. 0+100+1=101.
			group = controlP5.addGroup("myGroup", 0, height - 50, width);
			group.hideBar();
			PFont cFont = createFont("Arial", 12, true);
			font = new ControlFont(cFont);
			Button bt = controlP5.addButton("START", 1, 0, 0, 100, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
			// Left margin shifts the caption toward the middle of the 100-pixel button.
			bt.captionLabel().style().marginLeft = 40;
			bt.setColorCaptionLabel(color(100));
			bt.setColorActive(color(150));
			bt.setColorBackground(color(220));
			bt.setColorForeground(color(200));
			bt.setGroup(group);
			bt = controlP5.addButton("DESIGN", 1, 101, 0, 100, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
			bt.captionLabel().style().marginLeft = 35;
			bt.setColorCaptionLabel(color(100));
			bt.setColorActive(color(150));
			bt.setColorBackground(color(220));
			bt.setColorForeground(color(200));
			bt.setGroup(group);
			bt = controlP5.addButton("EVALUATE", 1, 202, 0, 110, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
			bt.captionLabel().style().marginLeft = 32;
			bt.setColorCaptionLabel(color(100));
			bt.setColorActive(color(150));
			bt.setColorBackground(color(220));
			bt.setColorForeground(color(200));
			bt.setGroup(group);
			bt = controlP5.addButton("SUBMIT", 1, 313, 0, 100, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
			bt.captionLabel().style().marginLeft = 35;
			bt.setColorCaptionLabel(color(100));
			bt.setColorActive(color(150));
			bt.setColorBackground(color(220));
			bt.setColorForeground(color(200));
			bt.setGroup(group);
			bt = controlP5.addButton("FABRICATE", 1, 414, 0, 120, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
			bt.captionLabel().style().marginLeft = 35;
			bt.setColorCaptionLabel(color(100));
			bt.setColorActive(color(150));
			bt.setColorBackground(color(220));
			bt.setColorForeground(color(200));
			bt.setGroup(group);
		}

		public void draw() {
			fill(255);
			noStroke();
			// Paints a white strip behind the button bar, matching the group's 50-pixel height.
			rect(0, height - 50, width, 50);
		}

		public void controlEvent(ControlEvent theEvent) {
			// stage() also resets the buttons, so this reset repeats it before the chosen stage is
			// highlighted.
			releaseAllButtons();
			if (theEvent.controller().name() == "START") {
				stage(1);
			} else if (theEvent.controller().name() == "DESIGN") {
				stage(2);
			} else if (theEvent.controller().name() == "EVALUATE") {
				stage(3);
			} else if (theEvent.controller().name() == "SUBMIT") {
				stage(4);
			} else if (theEvent.controller().name() == "FABRICATE") {
				stage(5);
			}
		}

		private void releaseAllButtons() {
			controlP5.controller("START").setColorBackground(color(220));
			controlP5.controller("DESIGN").setColorBackground(color(220));
			controlP5.controller("EVALUATE").setColorBackground(color(220));
			controlP5.controller("SUBMIT").setColorBackground(color(220));
			controlP5.controller("FABRICATE").setColorBackground(color(220));
			controlP5.controller("START").setColorForeground(color(200));
			controlP5.controller("DESIGN").setColorForeground(color(200));
			controlP5.controller("EVALUATE").setColorForeground(color(200));
			controlP5.controller("SUBMIT").setColorForeground(color(200));
			controlP5.controller("FABRICATE").setColorForeground(color(200));

		}

		/**
		 * Every stage starts from a blank screen: all canvases and panels are hidden and all
		 * buttons reset, then only this stage's items are shown and its button is set to the
		 * active shade.
		 */
		public void stage(int s) {
			canvasManager.hideAllCanvas();
			canvasManager.hide();
			panelManager.hideAll();
			boundaryEditor.setDisplay(false);
			releaseAllButtons();

			if (s == 1) {
				controlP5.controller("START").setColorBackground(color(150));
				controlP5.controller("START").setColorForeground(color(150));
				panelManager.getPanel("GUIDE").open();
				panelManager.getPanel("GUIDE").show();
			} else if (s == 2) {
				controlP5.controller("DESIGN").setColorBackground(color(150));
				controlP5.controller("DESIGN").setColorForeground(color(150));
				// The canvas graphics are rebuilt before showing so the view reflects the current
				// pattern.
				canvasManager.getCanvas("Pattern").updateGraphics();
				canvasManager.showCanvas("Pattern");
				boundaryEditor.setDisplay(true);
				panelManager.getPanel("UNIT EDITER").open();
				panelManager.getPanel("UNIT EDITER").show();
				panelManager.getPanel("TOOLS").open();
				panelManager.getPanel("TOOLS").show();
				panelManager.getPanel("CODE EDITER").open();
				panelManager.getPanel("CODE EDITER").show();
				// close() then show() leaves this panel showing just its label bar, collapsed but
				// reachable.
				panelManager.getPanel("SURFACE").close();
				panelManager.getPanel("SURFACE").show();
				panelManager.getPanel("PRESET").close();
				panelManager.getPanel("PRESET").show();
				panelManager.getPanel("INFO").close();
				panelManager.getPanel("INFO").show();
				panelManager.getPanel("PERFORMANCE").close();
				panelManager.getPanel("PERFORMANCE").show();
				panelManager.getPanel("PERFORMANCE").setPosition(490, 30);
				panelManager.getPanel("REFERENCE").close();
				panelManager.getPanel("REFERENCE").show();
			} else if (s == 3) {
				controlP5.controller("EVALUATE").setColorBackground(color(150));
				controlP5.controller("EVALUATE").setColorForeground(color(150));
				canvasManager.getCanvas("Pattern").updateGraphics();
				canvasManager.showCanvas("Pattern");
				boundaryEditor.setDisplay(true);
				panelManager.getPanel("UNIT EDITER").open();
				panelManager.getPanel("UNIT EDITER").show();
				panelManager.getPanel("TOOLS").open();
				panelManager.getPanel("TOOLS").show();
				panelManager.getPanel("CODE EDITER").open();
				panelManager.getPanel("CODE EDITER").show();
				panelManager.getPanel("SURFACE").close();
				panelManager.getPanel("SURFACE").show();
				panelManager.getPanel("PRESET").close();
				panelManager.getPanel("PRESET").show();
				panelManager.getPanel("INFO").open();
				panelManager.getPanel("INFO").show();
				((InfoPanel) panelManager.getPanel("INFO")).update();
				panelManager.getPanel("PERFORMANCE").open();
				panelManager.getPanel("PERFORMANCE").show();
				panelManager.getPanel("PERFORMANCE").setPosition(490, 190);
				panelManager.getPanel("REFERENCE").close();
				panelManager.getPanel("REFERENCE").show();
			} else if (s == 4) {
				controlP5.controller("SUBMIT").setColorBackground(color(150));
				controlP5.controller("SUBMIT").setColorForeground(color(150));
				canvasManager.getCanvas("Perspective").updateGraphics();
				canvasManager.showCanvas("Perspective");
				panelManager.getPanel("UPLOAD").open();
				panelManager.getPanel("UPLOAD").show();
			} else if (s == 5) {
				controlP5.controller("FABRICATE").setColorBackground(color(150));
				controlP5.controller("FABRICATE").setColorForeground(color(150));
				// Called before open() so the panel is visible and expanded whatever its previous
				// open state was.
				panelManager.getPanel("EXPORT").show();
				panelManager.getPanel("EXPORT").open();
				((ExportPanel) panelManager.getPanel("EXPORT")).update();
				canvasManager.show();
				canvasManager.getCanvas("Perspective").updateGraphics();
				canvasManager.getCanvas("Instruction").updateGraphics();
				canvasManager.getCanvas("Unfold parts").updateGraphics();
				canvasManager.showCanvas("Unfold parts");
			}
		}
	}

	public abstract class Panel implements Observer, ControlListener {
		protected PApplet theApplet;
		protected ControlP5 controlP5;
		protected ControlGroup group;
		protected JPanel jpanel;
		protected MouseWheelListener mouseWheelListener;
		protected String label = "label";
		protected int x;
		protected int y;
		protected int w;
		protected int h;
		private boolean open;
		private boolean show;
		private boolean showLabel;
		private boolean useJPanel;
		public int backgroundColor;
		protected boolean isMouseMoved;
		protected boolean isMouseReleased;
		protected boolean mouseOnLabel;
		protected boolean mouseOnCorner;
		private int diffx;
		private int diffy;
		protected PFont font1;
		protected PFont font2;
		protected PFont font3;

		public Panel(PApplet theApplet, int x, int y, int w, int h) {
			this.x = width / 2;
			this.y = height / 2;
			this.w = 200;
			this.h = 240;
			open = true;
			show = true;
			showLabel = true;
			useJPanel = false;
			backgroundColor = color(255, 215);
			isMouseMoved = false;
			isMouseReleased = true;
			mouseOnLabel = false;
			mouseOnCorner = false;
			diffx = -1;
			diffy = -1;
			font1 = loadFont("ArialMT-12.vlw");
			font2 = loadFont("Arial-BoldMT-14.vlw");
			font3 = loadFont("ArialMT-9.vlw");
			this.theApplet = theApplet;
			theApplet.registerDraw(this);
			theApplet.registerMouseEvent(this);
			mouseWheelListener = new MouseWheelListener() {
				public void mouseWheelMoved(MouseWheelEvent e) {
					mouseWheel(e.getWheelRotation());
				}
			};
			addMouseWheelListener(mouseWheelListener);
			// Each panel owns its own ControlP5 instance, so hiding or showing it affects only
			// this panel's controllers.
			controlP5 = new ControlP5(theApplet);
			controlP5.addListener(this);
			group = controlP5.addGroup("myGroup", this.x, this.y, this.w);
			group.hideBar();
			// With a null layout the Swing panel keeps the absolute bounds set below instead of
			// being laid out by the applet.
			theApplet.setLayout(null);
			jpanel = new JPanel();
			jpanel.setLayout(new BorderLayout());
			jpanel.setBounds(x + 5, y + 80, w - 10, 135);
			// Fully transparent and non-opaque so the Processing-drawn panel background shows
			// through.
			jpanel.setBackground(new Color(255, 255, 255, 0));
			jpanel.setOpaque(false);
			jpanel.setVisible(useJPanel);
			theApplet.add(jpanel);
			setPosition(x, y);
			setDimension(w, h);
		}

		public void show() {
			// A closed panel stays closed when shown: only its label bar is drawn until it is
			// opened.
			show = true;
			if (open)
				open();
		}

		public void hide() {
			show = false;
			controlP5.hide();
			jpanel.setVisible(false);
			doAfterHide();
		}

		public void open() {
			open = true;
			controlP5.show();
			if (useJPanel)
				jpanel.setVisible(true);
			doAfterOpen();
		}

		public void close() {
			open = false;
			controlP5.hide();
			jpanel.setVisible(false);
			doAfterClose();
		}

		public void showLabel() {
			showLabel = true;
		}

		public void hideLabel() {
			showLabel = false;
		}

		/**
		 * Reapplies open() so a change takes effect at once when the panel is already open.
		 */
		protected void useJPanel(boolean b) {
			useJPanel = b;
			if (open)
				open();
		}

		public String getLabel() {
			return label;
		}

		public void setLabel(String s) {
			label = s;
		}

		private void setPosition(int x, int y) {
			this.x = x;
			this.y = y;
			group.setPosition(x, y + 32);
			jpanel.setLocation(x + 5, y + 30);
		}

		private void setDimension(int w, int h) {
			this.w = w;
			this.h = h;
			group.setWidth(w);
		}

		protected boolean mouseOnLabel() {
			if (show && showLabel) {
				// Hits only the 20-pixel label strip, and only while shown with its label visible;
				// it does not depend on the panel being open.
				if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 20)
					return true;
				else
					return false;
			}
			return false;
		}

		protected boolean mouseOnPanel() {
			if (show && open) {
				// Starts at y+30, below the 20-pixel label bar and a gap, where the controls group
				// (y+32) and the Swing panel (y+30) sit.
				if (mouseX >= x && mouseX <= x + w && mouseY >= y + 30 && mouseY <= y + h)
					return true;
				else
					return false;
			}
			return false;
		}

		protected boolean mouseOnCorner() {
			if (show && open) {
				// A 20 by 20 square at the bottom-right corner acts as the resize handle.
				if (mouseX >= x + w - 20 && mouseX <= x + w && mouseY >= y + h - 20 && mouseY <= y + h)
					return true;
				else
					return false;
			}
			return false;
		}

		private void drawLabel() {
			noStroke();
			fill(0);
			rect(x, y, w, 20);
			fill(255);
			textFont(font1);
			text(label, x + 5, y + 15);
		}

		private void drawPanel() {
			noStroke();
			fill(backgroundColor);
			rect(x, y + 20, w, h - 20);
		}

		public void draw() {
			if (show) {
				// The label bar is drawn even when the panel is closed; the body and content only
				// when open.
				if (showLabel)
					drawLabel();
				if (show && open) {
					drawPanel();
					drawContent();
				}
			}
		}

		/**
		 * Final so subclasses react only through the *Action hooks; these hooks fire only while
		 * shown and open, except wheel and control events, which only need the panel shown.
		 */
		public final void mouseEvent(MouseEvent event) {
			if (show) {
				switch (event.getID()) {
				case MouseEvent.MOUSE_CLICKED:
					if (open)
						this.mouseClickedAction();
					break;
				case MouseEvent.MOUSE_PRESSED:
					isMouseMoved = false;
					isMouseReleased = false;
					if (this.mouseOnLabel()) {
						mouseOnLabel = true;
						// Stores the grab point relative to the top-left, e.g. x=100, pressed at
						// 130 gives diffx=30, so dragging to 200 moves x to 170.
						diffx = mouseX - x;
						diffy = mouseY - y;
					}
					if (this.mouseOnCorner()) {
						mouseOnCorner = true;
						// Stores how far the press sits inside the bottom-right corner, so
						// resizing does not jump the edge to the cursor.
						diffx = x + w - mouseX;
						diffy = y + h - mouseY;
					}
					if (open)
						this.mousePressedAction();
					break;
				case MouseEvent.MOUSE_DRAGGED:
					isMouseMoved = true;
					isMouseReleased = false;
					if (mouseOnLabel)
						setPosition(mouseX - diffx, mouseY - diffy);
					if (mouseOnCorner)
						setDimension(mouseX - x + diffx, mouseY - y + diffy);
					if (open)
						this.mouseDraggedAction();
					break;
				case MouseEvent.MOUSE_RELEASED:
					// A press and release with no drag in between on the label bar counts as a
					// click that toggles the panel open or closed.
					if (!isMouseMoved) {
						if (this.mouseOnLabel()) {
							if (open)
								this.close();
							else
								this.open();
						}
					}
					// Runs after the toggle above, so a release that just opened the panel still
					// reaches the subclass hook, and one that just closed it does not.
					if (open)
						this.mouseReleasedAction();
					// Drag state is cleared on every release, so the next drag needs a fresh press
					// on the label or corner.
					isMouseMoved = false;
					isMouseReleased = true;
					mouseOnLabel = false;
					mouseOnCorner = false;
					break;
				case MouseEvent.MOUSE_MOVED:
					if (open)
						this.mouseMovedAction();
					break;
				}
			}
		}

		public final void mouseWheel(int delta) {
			if (show)
				this.mouseWheelAction(delta);
		}

		public void controlEvent(ControlEvent event) {
			if (show)
				this.controlEventAction(event);
		}

		protected void drawContent() {
		}

		protected void mousePressedAction() {
		}

		protected void mouseReleasedAction() {
		}

		protected void mouseClickedAction() {
		}

		protected void mouseDraggedAction() {
		}

		protected void mouseMovedAction() {
		}

		protected void mouseWheelAction(int delta) {
		}

		protected void controlEventAction(ControlEvent event) {
		}

		protected void doAfterHide() {
		}

		protected void doAfterOpen() {
		}

		protected void doAfterClose() {
		}

		public void update(Observable arg0, Object arg1) {
		}
	}

	class PanelManager {
		private LinkedList panels = new LinkedList();

		public void addPanel(Panel p) {
			// Newest panels go first, so getPanel returns the most recently added panel with a
			// matching label, or null if none matches.
			panels.addFirst(p);
		}

		public Panel getPanel(String label) {
			int n = panels.size();
			for (int i = 0; i < n; i++) {
				Panel p = (Panel) panels.get(i);
				if (p.getLabel() == label)
					return p;
			}
			return null;
		}

		public void showAll() {
			int n = panels.size();
			for (int i = 0; i < n; i++) {
				Panel p = (Panel) panels.get(i);
				p.show();
			}
		}

		public void hideAll() {
			int n = panels.size();
			for (int i = 0; i < n; i++) {
				Panel p = (Panel) panels.get(i);
				p.hide();
			}
		}

		public void openAll() {
			int n = panels.size();
			for (int i = 0; i < n; i++) {
				Panel p = (Panel) panels.get(i);
				p.open();
			}
		}

		public void closeAll() {
			int n = panels.size();
			for (int i = 0; i < n; i++) {
				Panel p = (Panel) panels.get(i);
				p.close();
			}
		}
	}

	class Pattern extends Observable implements Runnable, Painter {
		private String code;
		private float depth;
		private float defaultRadius;
		private Unit templateUnit;
		private ArrayList units;
		private int centerX;
		private int centerY;
		private float margin;
		public int flatten;
		private Boundary boundary;
		public Thread t1, t2;
		private int maxLevel, currLevel;
		public String threadState;
		public String state;
		private float timer;
		private float edgeLength, area;
		private PVector centroid;
		private float apertureRatio;
		private ArrayList basalArea;
		private int stability;
		private float[] dimension;
		public float scoreConsumption, scoreConstruction, scoreStructure, scorePenetrate, scoreFlexibility;
		private ArrayList erosionList, attractionList, extrusionList;

		Pattern() {
			code = "";
			depth = 200;
			defaultRadius = 30;
			templateUnit = new Unit();
			units = new ArrayList();
			centerX = width / 2;
			centerY = height / 2;
			margin = 0;
			flatten = 0;
			boundary = new Boundary();
			t1 = null;
			t2 = null;
			// Level counting starts at 0 and is bounded by maxLevel.
			maxLevel = 30;
			currLevel = 0;
			threadState = "stop";
			state = "ready";
			timer = 0;
			edgeLength = 0;
			area = 0;
			centroid = null;
			apertureRatio = 0;
			basalArea = new ArrayList();
			stability = 0;
			dimension = new float[3];
			scoreConsumption = 0;
			scoreConstruction = 0;
			scoreStructure = 0;
			scorePenetrate = 0;
			scoreFlexibility = 0;
			erosionList = new ArrayList();
			attractionList = new ArrayList();
			extrusionList = new ArrayList();
		}

		public String getCode() {
			return code;
		}

		public float getArea() {
			return area;
		}

		public float getEdgeLength() {
			return edgeLength;
		}

		public int getLevel() {
			return currLevel;
		}

		// counts units whose relation to the boundary is not 2
		public int getInBoundaryUnitNum() {
			int total = 0;
			int n = units.size();
			for (int i = 0; i < n; i++) {
				int pos = getUnit(i).relatedToBoundary(boundary);
				if (pos != 2)
					total += 1;
			}
			return total;
		}

		public int getUnitNum() {
			return units.size();
		}

		public int getStability() {
			return stability;
		}

		public float getApertureRatio() {
			return apertureRatio;
		}

		/**
		 * Returns the internal three-element array, so writes by callers change this pattern's
		 * values.
		 */
		public float[] getDimension() {
			return dimension;
		}
	}
}

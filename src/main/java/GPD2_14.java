/*
 * A Processing sketch that designs a tiled surface from a short operation code and turns the
 * result into cutting templates. Presets, the code editor, the unit editor, the tool panel and the
 * boundary editor all produce code strings. CodeParser validates, merges, parses and scores these
 * strings into the shared Pattern. Pattern grows copies of a template unit on one worker thread
 * and moves them under attraction, extrusion and erosion on a second, notifying canvases and
 * panels as it goes, while the parser notifies the editing panels so they reload from the accepted
 * code. Fabricators unfold the finished units onto material sheets for screen, DXF export and
 * upload, and Navigator switches between five stages.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.TextArea;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.PathIterator;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;
import java.util.regex.Matcher;
import javax.swing.JPanel;

import controlP5.Button;
import controlP5.ControlEvent;
import controlP5.ControlFont;
import controlP5.ControlGroup;
import controlP5.ControlListener;
import controlP5.ControlP5;
import controlP5.ListBox;
import controlP5.Slider;
import controlP5.Textfield;
import controlP5.Textlabel;
import geomerative.RG;
import geomerative.RPoint;
import geomerative.RShape;
import org.seltar.Bytes2Web.ByteToWeb;
import org.seltar.Bytes2Web.ImageToWeb;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PImage;
import processing.core.PVector;
import processing.dxf.RawDXF;

/**
 * The sketch applet: it holds the shared objects and settings as fields, builds them in setup, and
 * nests every other class as an inner class so each can use the applet's drawing calls, width,
 * height and mouse state directly.
 */
public class GPD2_14 extends PApplet {


	/**
	 * The single Pattern that the parser, fabricators and panels all read and write; setup creates
	 * it before anything that refers to it.
	 */
	Pattern pattern;
	
	// Turns an operation code string into pattern settings and then evaluates the five scores.
	class CodeParser extends Observable{
	    /**
	     * Set by setPattern in setup; parseCode and evaluate write into it, so it must be set
	     * before the first setCode call.
	     */
	    private Pattern pattern = null;
	    /**
	     * Kept so the anonymous waiting thread in updatePattern can hand this parser to
	     * notifyObservers; inside that thread, this refers to the Thread, not the parser.
	     */
	    private CodeParser self = this;
	    /**
	     * Last code passed to updatePattern, already trimmed and in radians. getCode returns it,
	     * and a waiting thread reads it only when it wakes, so the newest code is the one applied.
	     */
	    private String currCode = "";
	    /**
	     * Error text of the latest validation, empty when the code passed; it goes to the Console
	     * either way, so a valid code clears the old error banner.
	     */
	    private String msg = "";
	    /**
	     * When true, parseCode leaves unit, level, scale, rotate and offset alone and the growth
	     * thread is not restarted; only grouping is redone on the units already grown.
	     */
	    private boolean updateGroupOnly = false;
	    
	    public void setPattern(Pattern pattern){
	      this.pattern = pattern;
	    }
	    
	    /**
	     * Applies an accepted code. When no worker runs, it parses, scores, stores the code and
	     * restarts the threads on the calling thread. Otherwise it sets threadState to "break", so
	     * grow and group return early, and starts a thread that waits for both workers before
	     * doing the same work.
	     */
	    private void updatePattern(String code){
	      // Compared against the code from the previous call. When only the group-level operations
	      // differ, the unit is not rebuilt; a unit change still waiting in "break" is kept.
	      this.updateGroupOnly = isGroupChangedOnly(currCode, code) && (pattern.threadState != "break" || updateGroupOnly);
	      // Stored before branching so that a thread already waiting from an earlier call picks up
	      // this newer code when it wakes.
	      currCode = code;
	      // Direct path: nothing is computing, so the whole update can run here without waiting.
	      if(pattern.threadState == "stop"){
	        parseCode(currCode,updateGroupOnly);
	        evaluate(currCode);
	        pattern.setCode(currCode);
	        // updateUnit starts the growth thread and updateGroup the grouping thread; the
	        // grouping thread joins the growth thread before it starts moving units.
	        if(!updateGroupOnly) pattern.updateUnit();
	        pattern.updateGroup();
	        
	        // Observers (text, unit and tool panels, the boundary editor and the performance bars)
	        // reload from getCode when they are notified here.
	        setChanged();
	        notifyObservers(self);
	        return;
	      }
	      
	      // While a break is already pending, no second waiting thread is started; the first one
	      // applies currCode as it stands when it wakes.
	      if(pattern.threadState != "break"){
	        // grow and group poll this value in their loops and return at once when they see it.
	        pattern.threadState = "break";
	        
	        Thread t = new Thread(){
	          public void run(){
	            try{
	              // Either field can be null when only one stage was running; each worker clears
	              // its own field when it finishes.
	              if(pattern.t1 != null) pattern.t1.join();
	              if(pattern.t2 != null) pattern.t2.join();
	            }catch (InterruptedException e){
	              println(e);
	            }
	            // Cleared so that updateUnit and updateGroup, which start a thread only when their
	            // field is null, start fresh ones.
	            pattern.t1 = null;
	            pattern.t2 = null;
	            
	            parseCode(currCode,updateGroupOnly);
	            evaluate(currCode);
	            pattern.setCode(currCode);
	            if(!updateGroupOnly) pattern.updateUnit();
	            pattern.updateGroup();
	            
	            setChanged();
	            notifyObservers(self);
	          }
	        };
	        t.start();
	        
	        return;
	      }
	     
	    }
	    
	    /**
	     * Checks a code against five rules in order: only complete name{...} blocks, only known
	     * names, no repeats (erode up to twice), unit first, and a value format per operation.
	     * Each rule runs only when the earlier ones passed, and the first failure sets msg, which
	     * is printed and shown on the Console.
	     */
	    private boolean isVailedCode(String code){
	      // The twelve accepted operation names; Util.in_array compares them exactly, so case
	      // matters.
	      String[] operations = {"unit", "level", "rotate", "scale", "offset",
	                             "erode", "attract","extrude","thickness", 
	                             "depth", "bind","flatten"};
	      
	      boolean isVailed = true;
	      msg = "";
	      
	      // An empty code is rejected with an empty message, so no error banner appears and no
	      // thread starts.
	      if(code == "") return false;
	      // ################# rule 1 ################
        // the code must be a sequence of complete name{...} operations
        if(!code.matches("([a-z]+\\{[^{}]*?\\})+")){
          // Reached for codes with upper-case names, nested braces or stray text:
          // "unit{(1,1,0)}scale{2}" passes this rule, while "Unit{}" and "unit{scale{1}}" fail.
          isVailed = false;
          msg = "Parse error: Operation is not complete.";
        }
        
        // ################# rule 2 ################
        // The operation is vailed or not.
        if(isVailed){
          // Group 1 is each block's name. Rule 1 guaranteed that blocks hold no braces, so the
          // lazy match stops at each block's own closing brace.
          Matcher operationMatcher = java.util.regex.Pattern.compile("([a-z]+)\\{(.*?)\\}").matcher(code);
          while(operationMatcher.find()){
            String operation = operationMatcher.group(1);
            if(!Util.in_array(operations, operation)){
              isVailed = false;
              msg = "Parse error: The operation " + operation + "{} does not exist.";
              break;
            }
          }
        }
	    
        // ################# rule 3 ################
        // Each operation may appear only once, erode at most twice.
        if(isVailed){
          // Counts uses by splitting on the name. A name that occurs n times yields n+1 pieces,
          // and because every block ends in "}" no trailing piece is dropped. For
          // "unit{}scale{1}scale{2}", splitting on "scale" gives three pieces, so the code fails.
          for(String operation : operations){
            String[] result = code.split(operation);
            // erode may appear twice so that a number and a point list can be given together; it
            // fails only at four or more pieces.
            if(operation != "erode"){
              if(result.length > 2){
                isVailed = false;
                msg = "Parse error: Duplicate operation "+operation+"{}.";  
                break;
              }
            }else{
              if(result.length > 3){
                isVailed = false;
                msg = "Parse error: Duplicate operation "+operation+"{}.";  
                break;
              }
            } 
          }
        }
        
        // ################# rule 4 ################
        // The unit must be the first operation.
        if(isVailed && !code.matches("^(unit\\{.*?\\})")){
          // matches must cover the whole string, so the lazy group stretches to the last brace. In
          // effect this only requires the code to begin with "unit{".
          isVailed = false;
          msg = "Parse error: Must start with unit{} operation.";
        }
        
        // ################# rule 5 ################
        // values are vailed or not.
        if(isVailed){
          // A signed decimal with at least one digit after any point: "-2", "+0.5" and ".5" match,
          // while "5." and "1e3" do not.
          String number = "[-+]?[0-9]*\\.?[0-9]+";
          // A point is three numbers in parentheses with no spaces, such as (0.5,1.0,0.0);
          // TextPanel strips whitespace before its codes arrive here.
          String point = "\\("+number+","+number+","+number+"\\)";
          // path is one or more comma-separated points; path3 demands at least three, the fewest
          // anchors a unit may have.
          String path = "("+point+")+(,"+point+")*";
          String path3 = "("+point+")+(,"+point+"){2,}";
          Matcher operationMatcher = java.util.regex.Pattern.compile("([a-z]+)\\{(.*?)\\}").matcher(code);
          while(operationMatcher.find()){
            String operation = operationMatcher.group(1);
            String value = operationMatcher.group(2);
            // An empty unit{} is allowed and later becomes the eight-anchor default from
            // Unit.reset.
            if(operation.equals("unit")){
              if(!value.equals("") && !value.matches(path3)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("level")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("rotate")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("scale")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("offset")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("erode")){
              // erode takes either one number, a uniform erosion for every unit, or a list of
              // (value,x,y) points whose influence falls off with distance.
              if(!value.matches(number) && !value.matches(path)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("attract")){
              if(!value.matches(path)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              } 
            }else if (operation.equals("extrude")){
              if(!value.matches(path)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              } 
            }else if (operation.equals("thickness")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("depth")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("bind")){
              // bind needs exactly four numbers, left, top, width and height, in the order
              // BoundaryEditor writes them.
              if(!value.matches(number + "(,"+number+"){3}")){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }else if (operation.equals("flatten")){
              if(!value.matches(number)){
                isVailed = false;
                msg = "Parse error: The value of "+operationMatcher.group(0)+" is not vailed.";
                break;
              }
            }
          }
        }
        
        // The error is printed along with the offending code. The Console banner receives msg even
        // when it is empty, which clears any earlier error.
        if(msg != ""){
          println(msg);
          println("Code: "+code);
        }
        Console.setMessege(msg);
        
	      return isVailed;
	    }
	    
	    // true when unit, scale, rotate and offset are the same in both codes.
	    private boolean isGroupChangedOnly(String currCode,String code){
	      // Checks both directions: every unit, scale, rotate and offset block of the new code
	      // must appear verbatim in the old code and vice versa, so adding or removing one of
	      // these also counts as a change. Blocks are compared as text, so "scale{1}" and
	      // "scale{1.0}" differ.
	      boolean isGroupChangedOnly = true;
	      Matcher operationMatcher = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}").matcher(code);
          while(operationMatcher.find()){
            String operation = operationMatcher.group(1);
            if(operation.equals("unit")||
               operation.equals("scale")||
               operation.equals("rotate")||
               operation.equals("offset")){
                 // contains tests the whole block text such as "rotate{0.5}"; against an empty
                 // previous code every test fails, which forces a full rebuild.
                 isGroupChangedOnly = currCode.contains(operationMatcher.group(0));
                 if(!isGroupChangedOnly) break;
            }
          }
          
          if(isGroupChangedOnly){
            operationMatcher = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}").matcher(currCode);
            while(operationMatcher.find()){
              String operation = operationMatcher.group(1);
              if(operation.equals("unit")||
                 operation.equals("scale")||
                 operation.equals("rotate")||
                 operation.equals("offset")){
                   isGroupChangedOnly = code.contains(operationMatcher.group(0));
                   if(!isGroupChangedOnly) break;
              }
            }
          }
	      return isGroupChangedOnly;
	    }
	    
		/**
		 * Pushes each operation's value into the Pattern. For each operation it first sets the
		 * default, so that dropping a block from the code restores that default. With groupOnly,
		 * the unit, level, scale, rotate and offset settings are left as they were.
		 */
		private void parseCode(String code, boolean groupOnly){
			// ########### base operations ###########
			if(!groupOnly){
              	Matcher operationMatcher = java.util.regex.Pattern.compile("unit\\{(.*?)\\}").matcher(code);
              	if(operationMatcher.find()){
                    // A fresh Unit each time; Pattern.setUnit copies it as the template and
                    // discards every grown unit, so growth restarts.
                    Unit unit = new Unit();
                    // unit{} means the default unit. With points, anchors are added in code order,
                    // and addAnchor keeps them sorted by angle.
                    if(operationMatcher.group(1).equals("")) unit.reset();
                    if(!operationMatcher.group(1).equals("")){
						Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
                        while(pointMatcher.find()){
                        String value =pointMatcher.group(1);
                        String[] values = value.split(",");
                        // Each point is (angle, radius factor, middle value); the angle is in
                        // radians here, the form the internal code always uses.
                        unit.addAnchor(Float.parseFloat(values[0]),
                                       Float.parseFloat(values[1]),
                                       Float.parseFloat(values[2]));
                        }  
                    }
                    pattern.setUnit(unit);
              	}
            
              	operationMatcher = java.util.regex.Pattern.compile("level\\{(.*?)\\}").matcher(code);
              	// Defaults to 30 levels when level{} is absent. The value is truncated, so
              	// level{12.7} grows 12 levels.
              	pattern.setMaxLevel(30);
		      	if(operationMatcher.find()){
		        	String value =operationMatcher.group(1);	  
		        	pattern.setMaxLevel(parseInt(parseFloat(value)));
              	}
            
		      	operationMatcher = java.util.regex.Pattern.compile("scale\\{(.*?)\\}").matcher(code);
		      	// Defaults are restored before each lookup: scale 1, rotation 0 and offset 0.5,
		      	// the point halfway along each edge where neighbours are grown.
		      	pattern.setScale(1);
		      	if(operationMatcher.find()){
		        	String value =operationMatcher.group(1);	  
		        	pattern.setScale(Float.parseFloat(value));
              	}
		      
		      	operationMatcher = java.util.regex.Pattern.compile("rotate\\{(.*?)\\}").matcher(code);
		      	pattern.setRotation(0);
		      	if(operationMatcher.find()){
		        	String value =operationMatcher.group(1);	  
		        	pattern.setRotation(Float.parseFloat(value));
              	}
            
              	operationMatcher = java.util.regex.Pattern.compile("offset\\{(.*?)\\}").matcher(code);
              	pattern.setOffset(0.5f);
              	if(operationMatcher.find()){
                	String value =operationMatcher.group(1);	  
                	pattern.setOffset(Float.parseFloat(value));
              	}
			}
            // ########### unique to all ###########
          	Matcher operationMatcher = java.util.regex.Pattern.compile("erode\\{(.*?)\\}").matcher(code);
          	// setErosion(0) zeroes the template erosion and clears the point list. Each erode
          	// block found afterwards overwrites one of the two, so with two blocks a numeric one
          	// placed after a point list empties that list again.
          	pattern.setErosion(0);
          	while(operationMatcher.find()){
            String value =operationMatcher.group(1);	 
            // Same number pattern as validation: a bare number means uniform erosion, anything
            // else is read as a point list.
            if(value.matches("[-+]?[0-9]*\\.?[0-9]+")){
              pattern.setErosion(Float.parseFloat(value));
              continue;
            }
            
            Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
            
            // Each point becomes a three-element list of Floats (value, x, y); Pattern reads them
            // back through getErosionData.
            ArrayList pointList = new ArrayList();
            
            while(pointMatcher.find()){
              value =pointMatcher.group(1);	 
              String[] values = value.split(",");
              ArrayList point = new ArrayList();
              point.add(Float.parseFloat(values[0]));
              point.add(Float.parseFloat(values[1]));
              point.add(Float.parseFloat(values[2]));
              pointList.add(point);
            }
            
            pattern.setErosion(pointList);
          	}
            
          	// clearAttraction empties the old list and a new one is set only when attract{} held
          	// points, so dropping the block removes every attractor.
          	pattern.clearAttraction();
          	ArrayList pointList = new ArrayList();
          	operationMatcher = java.util.regex.Pattern.compile("attract\\{(.*?)\\}").matcher(code);
          	if(operationMatcher.find()){
            	Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));

            	while(pointMatcher.find()){
              		String value =pointMatcher.group(1);	 
              		String[] values = value.split(",");
              		ArrayList point = new ArrayList();
              		point.add(Float.parseFloat(values[0]));
              		point.add(Float.parseFloat(values[1]));
              		point.add(Float.parseFloat(values[2]));
              		pointList.add(point);
            	}
          	} 
          	if(pointList.size()>0) pattern.setAttraction(pointList);
            
          	// Same replace-or-clear handling as attraction, for the extrusion points.
          	pattern.clearExtrusion();
          	pointList = new ArrayList();
          	operationMatcher = java.util.regex.Pattern.compile("extrude\\{(.*?)\\}").matcher(code);
          	if(operationMatcher.find()){
            	Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));

              	while(pointMatcher.find()){
                	String value =pointMatcher.group(1);	 
                	String[] values = value.split(",");
                	ArrayList point = new ArrayList();
                	point.add(Float.parseFloat(values[0]));
                	point.add(Float.parseFloat(values[1]));
                	point.add(Float.parseFloat(values[2]));
                 	pointList.add(point);
            	}
          	} 
          	if(pointList.size()>0) pattern.setExtrusion(pointList);
            
          	// ########### shape operations ###########
          	operationMatcher = java.util.regex.Pattern.compile("thickness\\{(.*?)\\}").matcher(code);
          	// Shape defaults are thickness 40 and depth 200, the values that UnitPanel writes as
          	// empty blocks when unchanged.
          	pattern.setThickness(40);
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	  
            	pattern.setThickness(Float.parseFloat(value));
          	}
     		
          	operationMatcher = java.util.regex.Pattern.compile("depth\\{(.*?)\\}").matcher(code);
          	pattern.setDepth(200);
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	  
            	pattern.setDepth(Float.parseFloat(value));
          	}
     
              // ########### other attributes ###########
          	operationMatcher = java.util.regex.Pattern.compile("bind\\{(.*?)\\}").matcher(code);
          	// Without bind{}, the boundary returns to the window inset: 10 px on three sides and
          	// 60 px above the bottom, above the navigation bar.
          	pattern.resetBoundary();
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	 
            	String[] values = value.split(",");

            	int padding =parseInt(parseFloat(values[0]));
            	int offsetX =parseInt(parseFloat(values[1]));
            	int width = parseInt(parseFloat(values[2]));
            	int height = parseInt(parseFloat(values[3]));


            	// Boundary.set takes (top, right, bottom, left), so bind{10,20,300,200} gives top
            	// 20, right 310, bottom 220 and left 10; values[0] ends up as the left edge and
            	// values[1] as the top.
            	pattern.setBoundary(offsetX,padding+width,offsetX+height,padding);    

          	}
     
          	operationMatcher = java.util.regex.Pattern.compile("flatten\\{(.*?)\\}").matcher(code);
          	// Flatten mode 0 leaves units tilted. Mode 1 flattens each unit onto its tilt plane
          	// after grouping, and mode 2 gives every point the centre's extrusion height.
          	// SurfacePanel cycles through the three.
          	pattern.setFlatten(0);
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	  
            	pattern.setFlatten(parseInt(parseFloat(value)));
          	}
	    }
	    
	    
		/**
		 * Scores the code on five axes from the code text alone, not the grown units. Each
		 * operation turns its value into a fraction, multiplies it by a fixed weight per score and
		 * adds the result to a running sum. The sums are then clamped and divided by 100 into the
		 * Pattern's score fields, which PerformancePanel animates.
		 */
		private void evaluate(String code){
	      	float scoreConsumption = 0;
	      	float scoreConstruction = 0;
	      	float scoreStructure = 0;
	      	float scorePenetrate = 0;
	      	float scoreFlexibility = 0;
	      	
	      	// coefficient from the number of unit anchors
	      	float c;
	      
	      	// ################ base operations ################
	      	// ################ unit ###########################
			Matcher operationMatcher = java.util.regex.Pattern.compile("unit\\{(.*?)\\}").matcher(code);
          	// p counts the unit's anchors and h those whose third field, the middle value, is
          	// nonzero, i.e. the curved edges.
          	if(operationMatcher.find()){
              	int p = 0;
             	int h = 0;
              	if(!operationMatcher.group(1).equals("")){
                	Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
                	while(pointMatcher.find()){
                  		String value =pointMatcher.group(1);
                  		String[] values = value.split(",");
                  		float z = Float.parseFloat(values[2]);
                  		p++;
                  		if(z!=0) h++;
                	}
              	}
              	// c is 0 for three anchors and grows by one for every three more: 6 anchors give
              	// 1, 5 give about 0.67, and an empty unit{} gives -1 because p stays 0. c1 is the
              	// share of curved edges, with max guarding against dividing by zero.
              	c = (p-3)/3f;
              	float c1 = h/(float)max(p,1);
              	scoreConsumption += -20*c+0*c1;
	          	scoreConstruction += 20*c+30*c1;
	          	scoreStructure += -50*c+-50*c1;
	          	// Penetration gains c*50 only when c is above 0.6 and not exactly 1, so 5 anchors
	          	// or 7 and more add to it while exactly 6 do not.
	          	scorePenetrate += (c>0.6f && c!=1.0f? c*50 : 0) + 50*c1;
	          	scoreFlexibility += 20*c+30*c1;
            
          	}
	      	// ################ level ##########################
	      	float percent = 1;
	        // level carries zero weight in every score; its fraction is computed but changes
	        // nothing.
	        operationMatcher = java.util.regex.Pattern.compile("level\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          String value =operationMatcher.group(1);	  
	          percent = min(Float.parseFloat(value)/30,1);
	        }
	        scoreConsumption += 0*percent;
	        scoreConstruction += 0*percent;
	        scoreStructure += 0*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 0*percent;
	        // ################ scale ##########################
	        percent = 0.5f;
	        operationMatcher = java.util.regex.Pattern.compile("scale\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
          	String value =operationMatcher.group(1);	  
	        	// scale{1} gives 0.5, the same as no block, while scale{2} gives 1 and costs 50
	        	// points of consumption and construction.
	        	percent = Float.parseFloat(value)/2.0f;
	        }
	        scoreConsumption += -50*percent;
	        scoreConstruction += -50*percent;
	        scoreStructure += -30*percent;
	        scorePenetrate += -1*percent;
	        scoreFlexibility += -30*percent;
	        // ################ offset ##########################
	        percent = 0;
	        operationMatcher = java.util.regex.Pattern.compile("offset\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          String value =operationMatcher.group(1);	  
	          // Distance of offset from the midpoint 0.5, scaled to 0..1: offset 0.2 gives 0.6,
	          // which adds 60 to penetration and takes 54 from structure.
	          percent = abs(Float.parseFloat(value) - 0.5f)/0.5f;
	        }
	        scoreConsumption += -50*percent;
	        scoreConstruction += 0*percent;
	        scoreStructure += -90*percent;
	        scorePenetrate += 100*percent;
	        scoreFlexibility += -30*percent;
	        // ################ shape operations ################
	        // ################ thickness ######################
	        percent = 0;
	        operationMatcher = java.util.regex.Pattern.compile("thickness\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
              String value =operationMatcher.group(1);	  
              // Maps thickness 20..90 onto 0..1, so 40 gives about 0.29; a missing block leaves
              // the fraction at 0.
              percent = (Float.parseFloat(value)-20)/70;
	        }
	        scoreConsumption += 30*percent;
	        scoreConstruction += 0*percent;
	        scoreStructure += 50*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 0*percent;
	        // ################ depth ##########################
	        percent = 0.5f;
	        operationMatcher = java.util.regex.Pattern.compile("depth\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          String value =operationMatcher.group(1);	  
	          // Depth over 400, the depth slider's maximum; with no block the fraction is 0.5,
	          // matching the 200 default.
	          percent = Float.parseFloat(value)/400.0f;
	        }
	        scoreConsumption += 0*percent;
	        scoreConstruction += 20*percent;
	        scoreStructure += -30*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 50*percent;
	        // ################ other attributes ################
	        // ################ bind ############################
	        percent = 1;
	        operationMatcher = java.util.regex.Pattern.compile("bind\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          String value =operationMatcher.group(1);	 
	          String[] values = value.split(",");

	          float width = Float.parseFloat(values[2]);
	          float height = Float.parseFloat(values[3]);

	          // Boundary area as a share of the window: bind{10,10,540,360} on 1080 x 720 gives
	          // 0.25, adding 20 to consumption instead of the 80 that no bind adds.
	          percent = width*height/(GPD2_14.this.width*GPD2_14.this.height);
	        }
	        scoreConsumption += 80*percent;
	        scoreConstruction += 50*percent;
	        scoreStructure += 0*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 0*percent;
	        // ################ unique compare to all ###########
	        // ################ erosion ########################
	        percent = 0;
	        operationMatcher = java.util.regex.Pattern.compile("erode\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          // A numeric erode counts its value directly. A point list sums the first field of
	          // each point, divides by 3 and caps at 1. Only the first erode block is read here.
	          String value =operationMatcher.group(1);
	          if(value.matches("[-+]?[0-9]*\\.?[0-9]+"))
	            percent+=Float.parseFloat(value);
	          else{
	            Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
	            while(pointMatcher.find()){
	              value =pointMatcher.group(1);	 
	              String[] values = value.split(",");
	              percent += Float.parseFloat(values[0]);
	            }
	            percent = min(percent/3,1);
	          }
	        }
	        scoreConsumption += -50*percent;
	        scoreConstruction += 0*percent;
	        scoreStructure += -100*percent;
	        scorePenetrate += 100*percent;
	        scoreFlexibility += 60*percent;
	        // ################ attract #########################
	        percent = 0;
	        operationMatcher = java.util.regex.Pattern.compile("attract\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
            
	          while(pointMatcher.find()){
	              String value =pointMatcher.group(1);	 
	              String[] values = value.split(",");
	              percent += Float.parseFloat(values[0]);
	          }
	          // Attraction values may be negative, hence the clamp at 0 as well as at 1; extrusion
	          // sums absolute values instead.
	          percent = max(min(percent/3,1),0);
	        }
	        scoreConsumption += 0*percent;
	        scoreConstruction += 30*percent;
	        scoreStructure += 20*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 90*percent;
	        // ################ extrude #########################
	        percent = 0;
	        operationMatcher = java.util.regex.Pattern.compile("extrude\\{(.*?)\\}").matcher(code);
	        if(operationMatcher.find()){
	          Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
            
            while(pointMatcher.find()){
              String value =pointMatcher.group(1);	 
              String[] values = value.split(",");
              percent += abs(Float.parseFloat(values[0]));
            }
            percent = max(min(percent/3,1),0);
	        }
	        scoreConsumption += 0*percent;
	        scoreConstruction += 20*percent;
	        scoreStructure += -90*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 90*percent;
	        // ********************** feedback ************************
	        pattern.scoreConsumption = Util.limit(scoreConsumption,10,100)/100.0f;
	        pattern.scoreConstruction = Util.limit(scoreConstruction,10,100)/100.0f;
	        pattern.scoreStructure = Util.limit(scoreStructure+100,10,100)/100.0f;
	        pattern.scorePenetrate = Util.limit(scorePenetrate,0,100)/100.0f;
	        pattern.scoreFlexibility = Util.limit(scoreFlexibility,0,100)/100.0f;

		}
		public String getCode(){
			return currCode;
		}
		public String getCode(String unitAngleMode){//string options: "", "degrees", "radians"
			return codeAngleTransform(currCode, unitAngleMode);
		}
		/**
		 * Takes code already in the internal radian form, such as the presets; empty blocks are
		 * dropped before validation.
		 */
		public void setCode(String code){
			String tinyCode = tinyCode(code);
			if(isVailedCode(tinyCode))
				updatePattern(tinyCode);
		}
		/**
		 * Used by TextPanel with "radians": the text shows angles in degrees, so they are
		 * converted after validation and before the code is applied.
		 */
		public void setCode(String code, String unitAngleMode){
			String tinyCode = tinyCode(code);
			if(isVailedCode(tinyCode))
				updatePattern( codeAngleTransform(tinyCode, unitAngleMode) );
		}
		/**
		 * Merges a fragment into the current code. Each block replaces the first block of the same
		 * name or is added, unit at the front and others at the end, and tinyCode then drops empty
		 * blocks, so a panel removes an operation by sending name{}. Current "unit{}rotate{0.5}"
		 * plus "rotate{}scale{2}" becomes "unit{}scale{2}".
		 */
		public void setPartialCode(String partialCode){
			// Starts from the code the Pattern last applied; it equals currCode once updatePattern
			// has run.
			String currCode = pattern.getCode(); 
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
			String tinyCode = tinyCode(currCode);
			if(isVailedCode(tinyCode))
				updatePattern(tinyCode);
		}
		//delete some feature code that is empty: e.g. "patternGroupName{}"
		private String tinyCode(String code){
			// unit is exempt because an empty unit{} is meaningful: it selects the default
			// eight-anchor unit.
			java.util.regex.Pattern featurePt = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}");
			Matcher m = featurePt.matcher(code);
			while (m.find()){
				String codeName = m.group(1);
				String codeData = m.group(2);
				// replaceFirst removes the first block of that name from the rebuilt text, while
				// the matcher keeps walking the original string.
				if( !codeName.equals("unit") && code.indexOf(codeName)!=-1 && codeData.equals(""))
					code = code.replaceFirst(codeName+"\\{(.*?)\\}", "");
			}
			return code;
		}
		/**
		 * Converts angle fields between degrees and radians: the first number of every unit point
		 * and the rotate value. Any other mode string leaves the numbers unchanged, though they
		 * are still rewritten through float formatting. In "degrees" mode, "rotate{0.5236}"
		 * becomes "rotate{30.0}".
		 */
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
						String[] strVals = m2.group(1).split(",");
						float f0 =  Float.parseFloat(strVals[0]);
						if( unitAngleMode == "degrees" )
							f0 = degrees(f0);
						if( unitAngleMode == "radians" )
							f0 = radians(f0);
						// Each point is rebuilt from parsed floats, so "(1,1,0)" comes back as
						// "(1.0,1.0,0.0)".
						newUnitStr += "("+f0+","+Float.parseFloat(strVals[1])+","+Float.parseFloat(strVals[2])+"),";
					}
					// Drops the trailing comma left by the loop before closing the block.
					newUnitStr = newUnitStr.substring(0, newUnitStr.length()-1)+"}";
					code = code.replaceAll("unit\\{(.*?)\\}", newUnitStr);
				}
			}
			java.util.regex.Pattern featurePt = java.util.regex.Pattern.compile("rotate\\{(.*?)\\}");
			m = featurePt.matcher(code);
			if (m.find()){
				String origFloatStr = m.group(1);
				float f0 =  Float.parseFloat(origFloatStr);
				if( unitAngleMode == "degrees" )
					f0 = degrees(f0);
				if( unitAngleMode == "radians" )
					f0 = radians(f0);
				// The rotate value is rounded to one decimal, in either direction of conversion.
				code = code.replaceAll("rotate\\{(.*?)\\}", "rotate{"+Util.cutFloatDigit(f0,1)+"}");
			}
			return code;
		}
	}
	/**
	 * Code applied at start-up. It is empty by default and validation rejects it, so nothing is
	 * grown until a preset, random or typed code arrives.
	 */
	String initPattern = "";
	// The upload server; -Dserver=URL points it elsewhere (e.g. at the stand-in on this machine).
	String server = System.getProperty("server", "http://server.example/");
	
	/**
	 * Colours used by Unit.draw2D: face fill, outline, and the half-transparent dashed spokes.
	 * backgroundColor also fills erosion holes so they read as cut out.
	 */
	int backgroundColor = color(255,255,255);
	int patternFillColor = color(254,204,204);
	int patternStrokeColor = color(255, 0, 0);
	int patternDashColor = color(255, 0, 0, 100);
	/**
	 * Share of the remaining gap each grouping pass closes; a 10 px move shrinks to 6, 3.6, 2.2,
	 * 1.3 and 0.8 px and settles on the sixth pass.
	 */
	float patternGroupSpeed = 0.4f;
	
	/**
	 * Minimum milliseconds between redraw notices while units are being grown, so canvases are not
	 * repainted for every unit.
	 */
	int growUpdateInterval = 400;
	/**
	 * Side in pixels of the square thumbnail that submit uploads.
	 */
	int uploadIconSize = 150;
	
	/**
	 * Physical size in millimetres of one unit's diameter; Fabricator divides it by twice
	 * Pattern.defaultRadius to get its export scale.
	 */
	float defultUnitSizeMilli = 180f;
	
	/**
	 * The DXF export buttons stay hidden unless these are set true.
	 */
	boolean showExport2D = false;
	boolean showExport3D = false;
	/**
	 * Created in setup in dependency order; panels and fabricators reach them through the outer
	 * instance.
	 */
	Navigator navigator;
	CodeParser codeParser;
	Fabricator fabricator;
	PanelManager panelManager;
	BoundaryEditor boundaryEditor;
	CanvasManager canvasManager;
	
	/**
	 * A closed polygon in 3D that can turn itself flat onto a plane of constant z. getArea and
	 * getCentroid rely on this to handle faces at any tilt. Unit uses it for the small quads that
	 * sample its surface, and Pattern.updateCentroid for the hull of the base.
	 */
	class Polygon{
		private ArrayList<PVector> points;
		public Polygon(){
			points = new ArrayList<PVector>();
		}
		/**
		 * Copies each point, so rotating this polygon never moves the caller's vectors.
		 */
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
		/**
		 * Out-of-range indexes print a message and return null instead of throwing.
		 */
		public PVector getPoint(int index){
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
			// The normal comes from the first two points relative to the average point. angleY is
			// the turn about Y that brings the normal into the YZ plane, and angleX its elevation
			// out of the XZ plane. The polygon needs two points not in line with its average.
			PVector p2 = points.get(1);
			PVector point = Util.getPointsCenter(points);
			PVector v1 = new PVector(p1.x-point.x, p1.y-point.y, p1.z-point.z);
			PVector v2 = new PVector(p2.x-point.x, p2.y-point.y, p2.z-point.z);
			PVector normal = v2.cross(v1); //Counter Clockwise
			float angleY = -atan2(normal.x, normal.z); //rotateY
			float angleX = atan( normal.y/sqrt((normal.x*normal.x + normal.z*normal.z)) ); //rotateX
			float[]  dest = {angleY, angleX};
			return dest;	
		}
		
		/**
		 * Undoes the two angles, Y first and then X, about the average point so the polygon lies
		 * in a plane of constant z, as getArea2D needs.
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
		 * Deep copy through the copying constructor, used so measurements can rotate freely.
		 */
		public Polygon clone(){
			return new Polygon(points);
		}
		
		/**
		 * Works on a clone so this polygon's points are not rotated; the flat copy has the same
		 * area because rotation keeps lengths.
		 */
		public float getArea(){ //3D position compability
			Polygon copiedP = clone();
			copiedP.rotateToXY();
			float area = copiedP.getArea2D();
			copiedP = null;
			return area;
		}

		/**
		 * Shoelace formula over x and y, wrapping the last point to the first; the absolute value
		 * makes winding order irrelevant. The square (0,0),(2,0),(2,2),(0,2) sums to 8 and gives
		 * 4.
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
		
		/**
		 * Flattens a copy and takes its 2D centroid. It puts that centroid at the average point's
		 * z and rotates it back by the saved angles in reverse order, X then Y, into the original
		 * plane.
		 */
		public PVector getCentroid(){
			PVector centroid = Util.getPointsCenter(points);
			float[] angles = getNormalVectorAngle();
			float angleY = angles[0];
			float angleX = angles[1];
			Polygon copiedP = clone();
			copiedP.rotateToXY();
			// the flat copy lies in the plane z = centroid.z, through the unmoved centroid
			PVector newCentroid = copiedP.getCentroid2D();
			newCentroid.z = centroid.z;
			newCentroid = Util.rotatePointAlignX(newCentroid, centroid, angleX);
			newCentroid = Util.rotatePointAlignY(newCentroid, centroid, angleY);
			copiedP = null;
			return newCentroid; 
		}

		/**
		 * Polygon centroid sum over edges weighted by each edge's cross term, divided by six times
		 * getArea2D.
		 */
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
			px /= 6f*getArea2D();
			py /= 6f*getArea2D();
			return new PVector(px,py);
		}	
		
		//false for outside, true for inside
		public boolean contains(PVector p){
			// Ray casting: counts edges that straddle p's y and meet the horizontal line through p
			// to its right; an odd count means inside. Horizontal edges never straddle, so their
			// infinite slope is never used.
			int cross = 0;
			int len = points.size();
			for(int i=0;i<len;i++){
				PVector p1 = points.get(i);
				PVector p2 = points.get((i+1)%len);
				// Inverse slope dx/dy of the edge, used to find where it meets the line y = p.y.
				double at = (p2.x-p1.x)/(p2.y-p1.y);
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
		
		/**
		 * Red outline without fill, closed back to the first point.
		 */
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
	/**
	 * Empties the point list so Unit.getArea can reuse one Polygon for every quad it measures.
	 */
	public void clear(){
		points.clear();
	}
	}
	
	/**
	 * Start-up panel that shows a single image on a fully transparent background, so only the
	 * image appears.
	 */
	public class SplashPanel extends Panel{
		public SplashPanel(PApplet p, int x, int y, int w, int h){
			super(p, x, y, w, h);
			backgroundColor = color(255,0);
		}
		public void drawContent(){
			image(loadImage("images/splash1.png"), x, y);
		}
	}
	
	
	/**
	 * Builds the objects in dependency order: Pattern, parser and fabricator first, then four
	 * canvases, the managers and the panels, and finally the initial code. Observer links decide
	 * who refreshes: Pattern notifies the Pattern canvas and the SURFACE and INFO panels, and the
	 * parser notifies the boundary editor and the TOOLS, CODE EDITER, UNIT EDITER and PERFORMANCE
	 * panels.
	 */
	public void setup() {
		// Many layouts below are computed from width and height, so they are read only after this
		// call fixes them at 1080 by 720.
		size(1080, 720);
		smooth(); // the line could make most of the visual result to look nicer.
		frame.setTitle("Parametric Patterns Designer (BETA)");
		
		//registry the library
		RG.init(this);
	
		pattern = new Pattern();
		codeParser = new CodeParser();
		codeParser.setPattern(pattern);
		
		// The carton fabricator is active at start; ExportPanel later swaps in one of its own
		// instances when another is picked.
		fabricator = new CartonFabricator(this);
		fabricator.setPattern(pattern);
		
		// All four canvases cover the whole window and only one shows at a time; the two 2D views
		// use JAVA2D and the two 3D views P3D.
		Canvas outline2D = new Canvas(this, 0, 0, width, height, JAVA2D);
		Canvas outline3D = new Canvas(this, 0, 0, width, height, P3D);
		Canvas men3D = new Canvas(this, 0, 0, width, height, P3D);
		Canvas pattern2D = new Canvas(this, 0, 0, width, height, JAVA2D);
		
		// The fabricator paints "Unfold parts" and "Instruction", and Pattern paints "Pattern" and
		// "Perspective". Each painter picks its drawing by the canvas names set below, so those
		// names must match the strings in the paint methods.
		outline2D.setPainter(fabricator);
		outline3D.setPainter(fabricator);
		men3D.setPainter(pattern);
		pattern2D.setPainter(pattern);
		
		// Only the 2D Pattern canvas follows Pattern's notifications; the other canvases redraw
		// when Navigator or mouse input asks them to.
		pattern.addObserver(pattern2D);
		
		pattern2D.name = "Pattern";
		pattern2D.display = false;
		
		men3D.name = "Perspective";
		men3D.display = false;
		// The perspective view starts turned -45 degrees about the vertical axis; translateView
		// converts these degree values to radians.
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
		
		// The tab bar is a 20 px strip along the top of the window, shown only in the fabricate
		// stage.
		canvasManager = new CanvasManager(this, 0, 0, width, 20);
		canvasManager.hide();
		canvasManager.addCanvas(pattern2D); 
		canvasManager.addCanvas(men3D);
		canvasManager.addCanvas(outline2D);
		canvasManager.addCanvas(outline3D);
		
		// Console registers its draw hook here; isVailedCode reports to it on every validation.
		Console.init(this);
		
		boundaryEditor =  new BoundaryEditor(this);
		boundaryEditor.setDisplay(false);
		codeParser.addObserver(boundaryEditor);
		
		navigator = new Navigator(this);

		// PanelManager adds to the front of its list, so getPanel searches the most recently added
		// panel first. The labels given to setLabel are the keys that Navigator and GuidePanel
		// look panels up by.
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
		
		// The UNIT EDITER gets a 50 px unit radius and a 40 px ring around it for adding and
		// dragging anchors, from the setRadius call below.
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
		
		// Converts the start-up code to radians as TextPanel would, then applies it.
		codeParser.setCode( codeParser.codeAngleTransform(initPattern, "radians") );
	}

	/**
	 * Only clears the window to grey; every visible element paints itself through the draw hooks
	 * registered with registerDraw, which Processing runs after this method.
	 */
	public void draw() {
		background(178);
	}
	/**
	 * Implemented by Pattern, the fabricators and SurfacePanel. Canvas calls paint between
	 * beginDraw and endDraw with its view transform already pushed and applied.
	 */
	interface Painter{
		public void paint(Canvas host, PGraphics pg);
	}
	
	/**
	 * On-screen editor for the working boundary, a rectangle with everything outside it shaded.
	 * Dragging its edge moves it and dragging the bottom-left handle resizes it about its centre.
	 * On release it writes bind{left,top,width,height} to the parser, whose notification then
	 * calls update, which reloads the rectangle from the accepted code.
	 */
	public class BoundaryEditor implements Observer{
		/**
		 * A local copy for drawing and dragging; Pattern keeps its own Boundary, set from the same
		 * bind block.
		 */
		private Boundary boundary;
		private boolean display = true;
		/**
		 * Side of the bottom-left resize square, and width of the band around the outline that
		 * counts as the edge.
		 */
		private int cornerSize = 20, edgeSize = 10;
		private boolean isCornerPressed = false, isEdgePressed = false; 
		/**
		 * Mouse offset captured on press, so the drag keeps the grab point under the cursor.
		 */
		private int diffx, diffy;
		
		public BoundaryEditor(PApplet applet){
			boundary = new Boundary();
			// After these calls, Processing runs draw every frame and mouseEvent for every mouse
			// event on this object.
			applet.registerDraw(this);
			applet.registerMouseEvent(this);
		}
		
		public void setDisplay(boolean b){
			display = b;
		}
		
		private boolean mouseOnCorner(){
			// True in the bottom-left square of cornerSize pixels, inside the rectangle.
			if( mouseX >= boundary.left && mouseX <= boundary.left + cornerSize &&
				mouseY >= boundary.bottom - cornerSize && mouseY <= boundary.bottom  )
				return true;
			else
				return false;
		}
		
		private boolean mouseOnEdge(){
			// True within edgeSize/2 pixels of any side, inside or outside the outline, except
			// over the corner handle. The outer test bounds the band and the inner one cuts out
			// the interior.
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
				// Four translucent rectangles mask everything outside the boundary: full-width
				// strips above and below it, and the left and right gaps between them.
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
				// Diagonal double arrow centred in the handle, hinting at resizing.
				drawArraw(boundary.left+cornerSize/2, boundary.bottom-cornerSize/2, cornerSize/2);
						
				if(mouseOnEdge())
					cursor(MOVE);
				else
					cursor(ARROW);
					
				noStroke();
				fill(255, 0, 0);
				textAlign(CENTER);
				// Width is printed under the rectangle and height rotated along its left side; the
				// translation and rotation are undone in reverse order afterwards.
				PVector center = boundary.getCenter();
				text(boundary.getWidth()+"", center.x, center.y+boundary.getHeight()/2+13);
				translate(center.x, center.y);
				rotate(-HALF_PI);
				text(boundary.getHeight()+"", 0, -boundary.getWidth()/2-3);
				textAlign(LEFT);
				rotate(HALF_PI);
				translate(-center.x, -center.y);
			}
		}
		
		/**
		 * Two strokes from the centre toward opposite corners, each ending in a 5 px arrowhead
		 * drawn as two short lines.
		 */
		public void drawArraw(int x, int y, int size){
			line(x, y, x-size/2, y+size/2);
			line(x-size/2, y+size/2, x-size/2, y+size/2-5);
			line(x-size/2, y+size/2, x-size/2+5, y+size/2);	
			line(x, y, x+size/2, y-size/2);
			line(x+size/2, y-size/2, x+size/2-5, y-size/2);
			line(x+size/2, y-size/2, x+size/2, y-size/2+5);
		
		}
		
		public void update(Observable obj, Object arg){
			String code = ((CodeParser)arg).getCode();
			// Without a non-empty bind block the rectangle resets to the default inset, so
			// removing bind{} snaps the editor back.
			boundary.reset();
			java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("bind\\{(.*?)\\}");
			Matcher matcher = pattern.matcher(code);
			if(matcher.find() && !matcher.group(1).equals("") )
			{
				// bind{left,top,width,height}
				String[] digits = matcher.group(1).split(",");
				int l = parseInt(parseFloat(digits[0]));
				int t = parseInt(parseFloat(digits[1]));
				int w = parseInt(parseFloat(digits[2]));
				int h = parseInt(parseFloat(digits[3]));
				// Boundary.set expects top, right, bottom, left, so the right is left plus width
				// and the bottom is top plus height.
				boundary.set(t, l+w, t+h, l);
			}
		}

		/**
		 * The new rectangle goes through the parser, which validates it and rebuilds the pattern;
		 * this editor's rectangle is then overwritten again when the parser notifies.
		 */
		private void codeGen(){
			String command ="bind{" + boundary.left + "," + boundary.top + "," 
								+ boundary.getWidth() + "," + boundary.getHeight() + "}";
			codeParser.setPartialCode(command);
		}

		public final void mouseEvent(MouseEvent event) {
			if(display){
				switch (event.getID()) {													      
				  case MouseEvent.MOUSE_PRESSED:
				  	// A corner grab keeps the distance to the left and bottom sides; an edge grab
				  	// keeps the offset from the top-left corner.
				  	if( mouseOnCorner() ){
						isCornerPressed = true;
						diffx = mouseX - boundary.left;
						diffy = boundary.bottom - mouseY;
					}
					else if( mouseOnEdge() ){
						isEdgePressed = true;
						diffx = mouseX - boundary.left;
						diffy = mouseY - boundary.top;						
					}
				    break;
				    
				   case MouseEvent.MOUSE_RELEASED:
				   	// Code is written once per drag, on release, because every code change
				   	// restarts the pattern's computation.
				   	if(isCornerPressed || isEdgePressed)
						codeGen();
					isCornerPressed = false;
					isEdgePressed = false;
					break;
					
				  case MouseEvent.MOUSE_DRAGGED:
				    if( isCornerPressed ){
					    // resize symmetrically around the center
					    PVector center = boundary.getCenter();
					    // l becomes the half-width from the centre to the dragged left side and t
					    // the half-height down to the bottom; r/rr and b/bb then mirror them on
					    // both sides. With the centre at x 500 and the left side dragged to 400, l
					    // is 100, left is 400 and right 600.
					    int l = (int) center.x - mouseX + diffx;
					    int t = mouseY - (int) center.y + diffy;
					    int r = (int) center.x - l;
					    int rr = (int) center.x + l;
					    int b = (int) center.y - t;
					    int bb = (int) center.y + t;
					    // Boundary.set takes (top, right, bottom, left), so b and bb become top
					    // and bottom and r and rr left and right.
					    boundary.set( b, rr, bb, r);
				    }
					else if( isEdgePressed )
					{
						// Moving keeps width and height and shifts the top-left corner with the
						// cursor.
						int l = mouseX - diffx;
						int t = mouseY - diffy;
						int r = l + boundary.getWidth();
						int b = t + boundary.getHeight();
						boundary.set( t, r, b,l);
					}
				    break;
				        
				}
			}
		}
	}

	/**
	 * A pixel rectangle stored as its four sides; both constructors and set take them in the order
	 * top, right, bottom, left, which every caller follows.
	 */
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
			// Integer division puts centres on whole pixels: left 10 and right 1071 give x 540.
			return new PVector( (left+right)/2, (top+bottom)/2);
		}
		/**
		 * Default inset from the window: 10 px at top, left and right, and 60 px at the bottom,
		 * clear of the 50 px navigation bar.
		 */
		public void reset(){
			top = 10;
		    right = width - 10;
		    bottom = height - 60;
		    left = 10;
		}
		/**
		 * Inclusive on all four sides, so a point exactly on an edge counts as inside.
		 */
		public boolean pointInBoundary(PVector pt){
			if( pt.x < left || pt.x > right || pt.y < top || pt.y > bottom)
				return false;
			else
				return true;
		}
	}

	/**
	 * An offscreen PGraphics that a Painter draws into, copied to an image that is drawn each
	 * frame while display is true. Repaints happen only through updateGraphics: on an observer
	 * notice, on drag and wheel, or when Navigator or a panel asks. Position, scale and, for 3D,
	 * angle and elevation are applied before painting.
	 */
	public class Canvas implements Observer{
	  private int x = 0, y = 0, w = width, h = height;
	  public String name = "";
	  private Painter painter = null;
	  /**
	   * What draw shows: a copy taken after each finished paint.
	   */
	  private PImage img;
	  private PGraphics pg;
	  private String mode;
	  public boolean display = true, rotatable = false, movable = false, scalable = false;
	  private float canvasAngle = 0;
	  private float canvasElevation = 0;
	  private float canvasScale = 1;
	  /**
	   * Origin of the view transform; P3D canvases start at the middle of the graphics, 2D ones at
	   * the top-left.
	   */
	  private PVector canvasPosition = null;
	  
	  public Canvas(PApplet applet, int _x, int _y, int _w, int _h, String _mode){
	    x = _x; y = _y; w = _w; h = _h;
	    pg = createGraphics(w, h, _mode);
	    img = createImage(w, h, ARGB);
	    mode = _mode;
	    applet.registerDraw(this);
	    applet.registerMouseEvent(this);
	    // The wheel is heard through AWT on the applet component, so every canvas receives every
	    // wheel event; mouseWheelAction filters by position and flags.
	    addMouseWheelListener(new MouseWheelListener() { 
	      public void mouseWheelMoved(MouseWheelEvent mwe) { 
	        mouseWheelAction(mwe.getWheelRotation());  
	      }
	    });
	    // 3D painters draw geometry around the origin, shifted by half the window, so these
	    // canvases start centred.
	    if( mode == P3D){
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
	  
	  /**
	   * Strict bounds on the image size, so the test follows setDimension.
	   */
	  public boolean mouseOnCanvas(){
	    if(mouseX > x && mouseX < x + img.width && mouseY > y && mouseY < y + img.height)
	      return true;
	    else
	      return false;
	  }
	  
	  public void setPosition(int _x, int _y){
	    x = _x; y = _y;
	  }
	  
	  /**
	   * Recreates both buffers at the new size. Position stays, and nothing shows until
	   * updateGraphics paints again.
	   */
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
	
	  /**
	   * Re-centres the view on the graphics; used by SurfacePanel's preset view buttons.
	   */
	  public void setCanvasPosition() {
	    canvasPosition.set(pg.width/2.0f, pg.height/2.0f, 0);
	  }
	  
	  /**
	   * Synchronized because Pattern's worker threads reach this through observer notifications
	   * while the UI thread may be painting too. The push and pop surround the painter, which may
	   * pop and re-push once so it can light the scene without the view transform.
	   */
	  public synchronized void updateGraphics(){
	    if(painter != null){
	      pg.beginDraw();
	      pg.pushMatrix();
	      translateView();
	      painter.paint(this, pg);
	      pg.popMatrix();
	      pg.endDraw();
	      // Copied into img only after endDraw, so draw never shows a half-finished paint.
	      img.copy(pg, 0, 0, pg.width, pg.height, 0, 0, img.width, img.height);
	    }
	  }
	
	  /**
	   * Translate, then scale, then for 3D turn about Y by canvasAngle and about X by
	   * canvasElevation, both stored in degrees.
	   */
	  public void translateView(){
	    pg.translate(canvasPosition.x, canvasPosition.y);
	    pg.scale(canvasScale);
	    if( mode == P3D){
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
	    // Left drag turns the view, one degree per pixel: horizontal motion changes the angle,
	    // vertical motion the elevation, and the canvas repaints at once.
	    if(mouseButton == LEFT && rotatable && mouseOnCanvas()){
	      float angleDelta = mouseX - pmouseX;
	      float elevationDelta = mouseY - pmouseY;
	      canvasAngle += angleDelta;
	      canvasElevation -= elevationDelta;
	      
	      updateGraphics();
	    }
	    else if(mouseButton == CENTER && movable && mouseOnCanvas()){
	      // Middle drag pans the view by the mouse delta.
	      float deltaX = mouseX - pmouseX;
	      float deltaY = mouseY - pmouseY;
	      canvasPosition.x += deltaX;
	      canvasPosition.y += deltaY;
	    
	      updateGraphics();
	    }  
	  }
	
	  /**
	   * Each wheel notch changes scale by 0.1, a notch toward the user shrinking the view: from
	   * 0.5 one notch gives 0.4. Scale never drops below 0.1.
	   */
	  public void mouseWheelAction(int delta){
	    if(display && scalable && mouseOnCanvas()){
	      canvasScale -= delta/10.0f;
	      if(canvasScale < 0.1f)
	    	  canvasScale = 0.1f;
	      updateGraphics();
	    }
	  }
	
	  /**
	   * Writes the current buffer, including the instruction view, as Instruction.png in the
	   * sketch folder.
	   */
	  public void save(){
	    pg.save("Instruction.png");
	  }
	  
	  public PGraphics getGraphics(){
		  return pg;
	  }
	  
	  /**
	   * Observer hook: any notification simply repaints.
	   */
	  public void update(Observable obs, Object o){
		  updateGraphics();
	  }
	}

	/**
	 * Tab bar with one button per canvas; pressing a button shows that canvas and hides the rest.
	 * It only toggles display flags and button colours and leaves painting to the canvases.
	 */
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
			// A ControlP5 of its own, so hiding and showing affects only these buttons.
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
		
		/**
		 * Unnamed canvases become Canvas_N. The button's value is the canvas's index in the list,
		 * which controlEvent uses, and buttons are placed left to right 1 px apart.
		 */
		public void addCanvas(Canvas canvas){
			if(canvas.name == "")
				canvas.name = "Canvas_" + (canvasList.size() + 1);
			Button button = controlP5.addButton(canvas.name, canvasList.size());
			button.setPosition(xpos, 0);
			button.setColorCaptionLabel(color(100));
			button.setColorActive(color(255));
			button.setColorBackground(color(210));
			button.setColorForeground(color(255));
			button.setGroup(group);
			xpos += button.getWidth() + 1;
			canvasList.add(canvas);
		}
		
		public void hideAllCanvas(){
			for(int i = 0; i < canvasList.size(); i++){
				Canvas canvas = canvasList.get(i);
				canvas.display = false;
				// Buttons are found by canvas name, so canvas names must be unique.
				controlP5.controller(canvas.name).setColorBackground(color(210));
			}
		}
		
		public Canvas getCanvas(String name){
			for(int i = 0; i < canvasList.size(); i++){
				Canvas canvas = canvasList.get(i);
				if(canvas.name.equals(name))
					return canvas;
			}
			return null;
		}
		
		public void showCanvas(String name){
			for(int i = 0; i < canvasList.size(); i++){
				if(canvasList.get(i).name.equals(name)){
					showCanvas(i);
					break;
				}
			}
		}
		
		/**
		 * The selected tab turns white and the others grey; only the canvas at index is displayed,
		 * and an index past the list hides them all.
		 */
		public void showCanvas(int index){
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

	/**
	 * Unfolds each unit into a face outline with tabs and one side strip, marked with rivet holes,
	 * tab slots, fold lines, neighbour ids and a closing flap. Field values are in millimetres and
	 * are divided by the export scale before use.
	 */
	class CardboardRivetFabricator extends Fabricator{
	  public CardboardRivetFabricator(PApplet app){
	    super(app);
	    name = "Cardboard with rivet";
	    // The order of these puts is the order ExportPanel lists the fields in, since the map is a
	    // LinkedHashMap.
	    field.put("front indent", 10.0f);
	    field.put("tenon width", 2.0f);
	    field.put("back indent", 10.0f);
	    field.put("hole width", 3.0f);
	    field.put("attachment width", 10.0f);
	  }
	  
	  @Override
	  public void unfold(PGraphics pdf, RawDXF dxf){
	    // Lays parts out on material sheets placed side by side across the window, starting a new
	    // row of sheets when the next sheet would pass the window's width. A dry run of unfoldUnit
	    // with no graphics measures each part before it is placed.
	    float exportScale = getExportScale();
	    // Sheet size in pattern units: with the default 180 mm unit size and radius 30 the scale
	    // is 3, so a 1050 x 1350 mm sheet becomes 350 x 450.
	    float pageWidth = material.width / exportScale;
	    float pageHeight = material.height / exportScale;
	    int n = pattern.getUnitNum();
	    // padding is the x of the next part, origin the y of the current row of sheets,
	    // horizontalOffset the width used on the current sheet and verticalOffset the tallest part
	    // in the row.
	    int padding = 10, offset = 5, origin = 10;
	    int horizontalOffset = 0, verticalOffset = 0;
	    // Unfolding works on flattened geometry: when the mode is 0, the units are flattened here,
	    // which sets their flatten offsets without changing the mode.
	    if(pattern.flatten == 0){
	      pattern.flatten();
	    }
	    for(int i = 0; i < n; i++){
	      Unit unit = pattern.getUnit(i);
	      // Units wholly outside the boundary produce no part.
	      if(unit.relatedToBoundary(pattern.boundary) != 2){
	        Boundary unfoldBoundary = getUnfoldBoundary(unit);
	        
	        // A part that would overflow the sheet moves padding to the start of the next sheet,
	        // one gap to the right of the current one.
	        if( horizontalOffset + (unfoldBoundary.right-unfoldBoundary.left) + offset > pageWidth ){
	          padding += pageWidth - horizontalOffset + offset;
	          horizontalOffset = 0;
	          // If that sheet would pass the window width, placement returns to the left edge and
	          // drops by the taller of a sheet or the row's tallest part, plus 15 px.
	          if( padding + pageWidth + offset > width ){
	            padding = 10;
	            origin += max(pageHeight, verticalOffset) + offset + 10;
	            verticalOffset = 0;
	          }
	        }
	        
	        pdf.pushMatrix();
	        // Translates so the part's own bounding box starts one gap inside the placement point.
	        pdf.translate(padding - unfoldBoundary.left + offset, origin - unfoldBoundary.top + offset);
	        unfoldUnit(unit, pdf, dxf);
	        pdf.popMatrix();
	        
	        // A sheet outline is drawn together with the first part placed on it, on DXF layer 1.
	        if(horizontalOffset == 0){
	          if(dxf != null) dxf.setLayer(1);
	          pdf.noFill(); pdf.stroke(0);
	          pdf.rect(padding, origin, pageWidth, pageHeight);
	        }
	        
	        // Both cursors advance by the part's width plus the gap; the row's height grows to the
	        // tallest part.
	        padding += unfoldBoundary.right-unfoldBoundary.left + offset;
	        horizontalOffset += unfoldBoundary.right-unfoldBoundary.left + offset;
	        verticalOffset = max(verticalOffset, unfoldBoundary.bottom-unfoldBoundary.top);

	      }
	    }
	  }

  /**
   * Lays out a unit's face with pushed-out tenon sections. It then unrolls each edge into a strip
   * with holes and a closing tab, and returns the bounding box of everything placed.
   */
    // draws the template and returns its boundary
    @Override
    public Boundary unfoldUnit(Unit unit, PGraphics pg, RawDXF dxf) {
      // Every field and the material thickness are converted from millimetres to pattern units by
      // the export scale.
      float scale = getExportScale();
      float thickness = material.thickness / scale;
      float frontIndent = (Float) field.get("front indent") / scale;
      float frontTenonWidth = (Float) field.get("tenon width") / scale;
      float backIndent = (Float) field.get("back indent") / scale;
      float holeWidth = (Float) field.get("hole width") / scale;
      float attachmentWidth = (Float) field.get("attachment width") / scale;

      // gather curve edge data
      ArrayList<CurveEdge> curve = unit.getCurve(true, true, true, pattern.boundary);
      // curve is the flattened outline clipped to the boundary with the tilt removed, so the face
      // can be drawn flat; clipped pieces and bridging edges count as edges like full ones.
      int numEdges = curve.size();
      PVector rp1 = unit.getPosition(true);
      ArrayList<PVector> points = new ArrayList<PVector>();
      // Only the first two slots are used: the curve parameters where the pushed-out section
      // starts and ends.
      float[] interval = new float[4];

      // how much of the face edge should the tenon occupy? ( 0.0 - 1.0 )
      float tenonCoverage = 0.3f;

      // The tab marker's diameter and the slot width both come from the tenon width field.
      float tenonWidth = frontTenonWidth;
      // Per edge, the lengths of the first, middle and last sections, reused when placing the
      // slots on the strip.
      float[][] lineLength = new float[numEdges][3];
      int textSize = 3;

      float angle;

      // draw the face outline with the middle section pushed out along the edge normal
      for (int h = 0; h < numEdges; h++) {
        CurveEdge curveEdge = curve.get(h);
        PVector p1 = curveEdge.p1;
        PVector p2 = curveEdge.p2;
        PVector c1 = curveEdge.c1;
        PVector A = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector B = new PVector(0, 0, 1);
        // Crossing the edge vector with +z gives its perpendicular in the XY plane: edge
        // (0,0)->(60,0) gives (0,-60,0), shortened to the material thickness, (0,-1) for 3 mm at
        // scale 3.
        PVector normal = A.cross(B);

        normal.limit(thickness);

        // Points at 30% and 70% of the straight chord, and the same points pushed out along the
        // normal; the lines between them cut the curve into three sections.
        PVector d1 = new PVector(p1.x + (p2.x - p1.x) * tenonCoverage, p1.y + (p2.y - p1.y) * tenonCoverage);
        PVector d2 = new PVector(p1.x + (p2.x - p1.x) * (1 - tenonCoverage), p1.y + (p2.y - p1.y) * (1 - tenonCoverage));
        PVector d3 = new PVector(d1.x + normal.x, d1.y + normal.y);
        PVector d4 = new PVector(d2.x + normal.x, d2.y + normal.y);

        // cubicBezierLineInterSection returns the curve parameter nearest to each cut line.
        interval[0] = Util.cubicBezierLineInterSection(p1, c1, c1, p2, d1, d3);
        interval[1] = Util.cubicBezierLineInterSection(p1, c1, c1, p2, d2, d4);

        // The middle point is passed as both handles, as everywhere for unit edges.
        PVector[] section1 = Util.subCubicBezier(p1, c1, c1, p2, 0, interval[0]);
        PVector[] section2 = Util.subCubicBezier(p1, c1, c1, p2, interval[0], interval[1]);
        PVector[] section3 = Util.subCubicBezier(p1, c1, c1, p2, interval[1], 1);

        lineLength[h][0] = Util.bezierLength(section1[0], section1[1], section1[2], section1[3]);
        lineLength[h][1] = Util.bezierLength(section2[0], section2[1], section2[2], section2[3]);
        lineLength[h][2] = Util.bezierLength(section3[0], section3[1], section3[2], section3[3]);

        // Only the middle section is pushed outwards, forming a tab as deep as the material is
        // thick.
        for (int i = 0; i < 4; i++) {
          section2[i].x += normal.x;
          section2[i].y += normal.y;
        }

        // rotate
        for (int i = 0; i < 4; i++) {
          // A half turn about the vertical axis through the unit centre mirrors x, so the face is
          // drawn as seen from its other side.
          section1[i] = Util.rotatePointAlignY(section1[i], rp1, PI);
          section2[i] = Util.rotatePointAlignY(section2[i], rp1, PI);
          section3[i] = Util.rotatePointAlignY(section3[i], rp1, PI);
        }

        if (pg != null) {
          if (dxf != null) {
            // Layer 0 holds cut lines, layer 1 marks and labels.
            dxf.setLayer(0);
          }

          pg.noFill();
          pg.stroke(0);
          pg.bezier(section1[0].x, section1[0].y, section1[1].x, section1[1].y, section1[2].x, section1[2].y, section1[3].x, section1[3].y);
          pg.bezier(section2[0].x, section2[0].y, section2[1].x, section2[1].y, section2[2].x, section2[2].y, section2[3].x, section2[3].y);
          pg.bezier(section3[0].x, section3[0].y, section3[1].x, section3[1].y, section3[2].x, section3[2].y, section3[3].x, section3[3].y);
          // Short lines close the steps between the end sections and the pushed-out middle.
          pg.line(section1[3].x, section1[3].y, section2[0].x, section2[0].y);
          pg.line(section2[3].x, section2[3].y, section3[0].x, section3[0].y);
        }

        if (pg != null && h == 0) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          // A circle marks the first edge's tab, placed 85% of the way from the centre to that
          // section's first handle.
          pg.ellipse(rp1.x + (section2[1].x - rp1.x) * 0.85f, rp1.y + (section2[1].y - rp1.y) * 0.85f, tenonWidth, tenonWidth);
        }

        // add section points to points list
        for (int i = 0; i < 4; i++) {
          // Every section point feeds the bounding box that places the strip below the face.
          points.add(section1[i]);
          points.add(section2[i]);
          points.add(section3[i]);
        }
      }

      // The boundary comes back as {minY, maxX, maxY, minX}.
      float[] pointsBoundary = Util.getPointsBoundary(points);

      // draw unit id
      if (pg != null) {
        // The label starts at the unit's shifted centre.
        PVector idPos = new PVector(rp1.x, rp1.y);

        // if unit is eroded -> place label point between the topmost edge point and the center
        if (unit.erosion > 0) {
          // Samples each edge at t = 0, 0.1 ... 0.9 and keeps the point with the smallest y.
          for (int h = 0; h < numEdges; h++) {
            CurveEdge curveEdge = curve.get(h);
            PVector p1 = curveEdge.p1;
            PVector p2 = curveEdge.p2;
            PVector c1 = curveEdge.c1;
            for (float t = 0; t < 1; t += 0.1f) {
              float x = bezierPoint(p1.x, c1.x, c1.x, p2.x, t);
              float y = bezierPoint(p1.y, c1.y, c1.y, p2.y, t);
              if (y < idPos.y) {
                idPos.y = y;
                idPos.x = x;
              }
            }
          }

          // Moves from that topmost point toward the centre by 80% of (1 - erosion): with erosion
          // 0.5 the label sits 40% of the way in.
          idPos.y += (rp1.y - idPos.y) * (1 - unit.erosion) * 0.8f;
          idPos.x += (rp1.x - idPos.x) * (1 - unit.erosion) * 0.8f;
          // Mirrored like the outline, so the label stays on the drawn face.
          idPos = Util.rotatePointAlignY(idPos, rp1, PI);
        }

        if (dxf != null) {
          dxf.setLayer(1);
          pg.noFill();
          pg.stroke(150);

          // For DXF output the id is traced as lines and curves by VectorFont; on screen it is
          // drawn with the current font.
          VectorFont font = new VectorFont(pg);
          font.textFont("arial", textSize);

          pg.textSize(textSize);
          font.text(unit.id, idPos.x - pg.textWidth(unit.id) / 2, idPos.y);
        } else {
          pg.fill(150);
          pg.noStroke();
          pg.textSize(textSize);

          pg.textAlign(CENTER);
          pg.text(unit.id, idPos.x, idPos.y);
          pg.textAlign(LEFT);
        }
      }

      // draw the eroded edges
      if (pg != null) {
        for (int h = 0; h < numEdges; h++) {
          CurveEdge curveEdge = curve.get(h);
          PVector p1 = curveEdge.p1;
          PVector p2 = curveEdge.p2;
          PVector c1 = curveEdge.c1;
          // Eroded inner outline: each point is pulled toward the centre by getErosionPoint, then
          // mirrored like the face.
          PVector p1Temp = unit.getErosionPoint(p1);
          PVector p2Temp = unit.getErosionPoint(p2);
          PVector c1Temp = unit.getErosionPoint(c1);
          p1 = Util.rotatePointAlignY(p1Temp, rp1, PI);
          p2 = Util.rotatePointAlignY(p2Temp, rp1, PI);
          c1 = Util.rotatePointAlignY(c1Temp, rp1, PI);

          pg.noFill();
          pg.stroke(0);
          pg.bezier(p1.x, p1.y, c1.x, c1.y, c1.x, c1.y, p2.x, p2.y);
        }
      }

      // tabDepth and tabOffset compensate for the angle between the first and the last edge
      float tabDepth = 0;
      float tabOffset = 0;

      // Uses the first edge and the reversed last edge, which meet where the strip closes.
      // tabDepth is thickness / sin(angle) and tabOffset thickness * tan(angle - 90 degrees); at a
      // right angle they are the thickness and 0.
      if (curve.size() > 0) {
        CurveEdge curveEdge1 = curve.get(0);
        CurveEdge curveEdge2 = curve.get(numEdges - 1);

        PVector a1 = new PVector(curveEdge1.p2.x - curveEdge1.p1.x, curveEdge1.p2.y - curveEdge1.p1.y);
        PVector a2 = new PVector(curveEdge2.p1.x - curveEdge2.p2.x, curveEdge2.p1.y - curveEdge2.p2.y);

        angle = PVector.angleBetween(a1, a2);

        tabDepth = thickness / cos(angle - HALF_PI);
        tabOffset = thickness * tan(angle - HALF_PI);
      }

      // Tilt of the unit: its direction in the XY plane and its elevation. The strip points are
      // turned back by both.
      float[] dirAndFlip = unit.getDirectionAndFlip();
      float directionRad = dirAndFlip[0];
      float directionSin = dirAndFlip[1];

      // Top edges with flatten offsets and bottom edges without, neither with the tilt removed;
      // the bottom is lowered by the thickness in the loop below.
      ArrayList<CurveEdge> topCurve = unit.getCurve(true, false, true, pattern.boundary);
      ArrayList<CurveEdge> botCurve = unit.getCurve(false, false, true, pattern.boundary);

      // x and y positions of the current edge
      float x1 = pointsBoundary[3];
      // (x1, y1) is where the strip's next front line starts and (x2, y2) its back line. They
      // begin 10 below the face's lowest point and at its left, 40 apart, so the first segment
      // runs along +x.
      float y1 = pointsBoundary[2] + 10;  // leave space for the unit id

      float x2 = x1 + 40;
      float y2 = y1;

      // gather information about the height of the tongue
      float tongueHeight = 0;
      // tongueHeight ends as the most negative top-minus-bottom z difference, or 0. Subtracting it
      // later lengthens the offset across the strip to reach the deepest point.
      for (int i = 0; i < numEdges; i++) {
        CurveEdge topEdge = topCurve.get(i);
        PVector t1 = topEdge.p1;
        PVector t2 = topEdge.p2;
        PVector c1 = topEdge.c1;

        CurveEdge botEdge = botCurve.get(i);
        PVector b1 = botEdge.p1;
        PVector b2 = botEdge.p2;
        PVector c2 = botEdge.c1;

        float d1 = t1.z - b1.z;
        float d2 = t2.z - b2.z;
        float d3 = c1.z - c2.z;

        if (d1 < tongueHeight) {
          tongueHeight = d1;
        }
        if (d2 < tongueHeight) {
          tongueHeight = d2;
        }
        if (d3 < tongueHeight) {
          tongueHeight = d3;
        }
      }

      // placeholders for point data
      PVector p1 = new PVector();
      // p1Start..p3Start keep the first segment's front points and p1..p3 its back points, so the
      // last segment can attach a closing flap shaped like the first.
      PVector p2 = new PVector();
      PVector p3 = new PVector();

      // the last edge in the template is created based on the first
      PVector p1Start = new PVector();
      PVector p2Start = new PVector();
      PVector p3Start = new PVector();

      for (int h = 0; h < numEdges; h++) {
        // get top and bottom edges
        CurveEdge topEdge = topCurve.get(h);
        PVector t1 = topEdge.p1;
        PVector t2 = topEdge.p2;
        PVector tc = topEdge.c1;

        CurveEdge botEdge = botCurve.get(h);
        PVector b1 = botEdge.p1;
        PVector b2 = botEdge.p2;
        PVector bc = botEdge.c1;

        // Lowers the bottom edge to the underside. These vectors come fresh from getCurve, so
        // changing them affects nothing else.
        b1.z -= unit.thickness;
        b2.z -= unit.thickness;
        bc.z -= unit.thickness;

        // restore original direction with -directionRad and -directionSin
        float x;
        float y;
        float s;

        // Removes the tilt: turns about Z by -direction, then about Y by -elevation, around the
        // unit centre.
        PVector tt1 = Util.rotatePointAlignY(Util.rotatePointAlignZ(t1, rp1, -directionRad), rp1, -directionSin);
        PVector tt2 = Util.rotatePointAlignY(Util.rotatePointAlignZ(t2, rp1, -directionRad), rp1, -directionSin);
        PVector ttc = Util.rotatePointAlignY(Util.rotatePointAlignZ(tc, rp1, -directionRad), rp1, -directionSin);
        PVector bt1 = Util.rotatePointAlignY(Util.rotatePointAlignZ(b1, rp1, -directionRad), rp1, -directionSin);
        PVector bt2 = Util.rotatePointAlignY(Util.rotatePointAlignZ(b2, rp1, -directionRad), rp1, -directionSin);
        PVector btc = Util.rotatePointAlignY(Util.rotatePointAlignZ(bc, rp1, -directionRad), rp1, -directionSin);

        // align t1, t2, b1, and b2 along y-axis
        PVector pl = Util.pointLineIntersection(tt1, tt2, rp1);
        // pl is the foot of the perpendicular from the centre to the edge chord. Turning by
        // -angleY puts it on the +x axis, so the edge runs parallel to y.
        float angleY = atan2(pl.y - rp1.y, pl.x - rp1.x);

        PVector ttt1 = Util.rotatePointAlignZ(tt1, rp1, -angleY);
        PVector ttt2 = Util.rotatePointAlignZ(tt2, rp1, -angleY);
        PVector tttc = Util.rotatePointAlignZ(ttc, rp1, -angleY);
        PVector btt1 = Util.rotatePointAlignZ(bt1, rp1, -angleY);
        PVector btt2 = Util.rotatePointAlignZ(bt2, rp1, -angleY);
        PVector bttc = Util.rotatePointAlignZ(btc, rp1, -angleY);

        // align bt1 and bt2 in the x-z-plane
        float angleX = atan2(btt1.z - ttt1.z, btt1.x - ttt1.x);

        // dir is the edge's y direction. For edges running toward -y, angleX is mirrored so the
        // bottom edge swings into the same plane in both cases.
        int dir = ttt2.y > ttt1.y ? 1 : -1;
        if (dir == -1) {
          angleX = PI - angleX;
        }

        // Swings the bottom edge about the top edge's points until it lies flat in the XY plane,
        // unfolding the side wall.
        PVector tttt1 = Util.rotatePointAlignY(btt1, ttt1, -angleX * dir);
        PVector tttt2 = Util.rotatePointAlignY(btt2, ttt2, -angleX * dir);
        PVector ttttc = Util.rotatePointAlignY(bttc, tttc, -angleX * dir);

        // enlarge/shrink edge lengths
        s = Util.bezierLength(ttt1, tttc, tttc, ttt2);
        if (h == 0 || h == numEdges - 1) {   // adjust width of the edge to match the tongue
          s += tenonWidth / 2;
        }

        // set height to the length of the curve
        ttt2.y = ttt1.y + s * dir;
        // Straightens the edge: its end is set at the curve's length along y from its start, on
        // both the front and the back line.
        tttt2.y = tttt1.y + s * dir;

        // compensate for rotational diffs between bezier sections
        float diffX = ttttc.x - tttc.x;
        // diffX and diffY keep the back handle's offset from the front handle before the front
        // handle moves to the midpoint of the straightened edge.
        float diffY = ttttc.y - tttc.y;

        tttc.x = (ttt1.x + ttt2.x) / 2;
        tttc.y = (ttt1.y + ttt2.y) / 2;

        ttttc.x = tttc.x + diffX;
        ttttc.y = tttc.y + diffY;

        // transpose and rotate
        angleX = atan2(tttt1.y - ttt1.y, tttt1.x - ttt1.x);
        // angleX is the segment's current front-to-back direction and angleY the wanted one, the
        // previous segment's; turning by their difference continues the strip.
        angleY = atan2(y2 - y1, x2 - x1);

        PVector ttttt1 = Util.rotatePointAlignZ(ttt1, ttt1, angleY - angleX);
        PVector ttttt2 = Util.rotatePointAlignZ(ttt2, ttttt1, angleY - angleX);
        PVector ttttt3 = Util.rotatePointAlignZ(tttc, ttttt1, angleY - angleX);

        PVector tttttt1 = Util.rotatePointAlignZ(tttt1, ttttt1, angleY - angleX);
        PVector tttttt2 = Util.rotatePointAlignZ(tttt2, ttttt1, angleY - angleX);
        PVector tttttt3 = Util.rotatePointAlignZ(ttttc, ttttt1, angleY - angleX);

        // Then the segment is translated so that it starts where the previous one ended.
        x = x1 - ttttt1.x;
        y = y1 - ttttt1.y;

        ttttt1 = Util.offsetPoint(ttttt1, x, y, 0);
        ttttt2 = Util.offsetPoint(ttttt2, x, y, 0);
        ttttt3 = Util.offsetPoint(ttttt3, x, y, 0);
        tttttt1 = Util.offsetPoint(tttttt1, x, y, 0);
        tttttt2 = Util.offsetPoint(tttttt2, x, y, 0);
        tttttt3 = Util.offsetPoint(tttttt3, x, y, 0);

        // This segment's end becomes the next one's start.
        x1 = ttttt2.x;
        y1 = ttttt2.y;
        x2 = tttttt2.x;
        y2 = tttttt2.y;

        // Copies of the back line shifted left by the unit thickness, drawn as a second line
        // parallel to it.
        PVector tttttt1b = new PVector(tttttt1.x - unit.thickness, tttttt1.y, tttttt1.z);
        PVector tttttt2b = new PVector(tttttt2.x - unit.thickness, tttttt2.y, tttttt2.z);
        PVector tttttt3b = new PVector(tttttt3.x - unit.thickness, tttttt3.y, tttttt3.z);

        // move hole a minimal distance from the upper face
        float frontHypothenuse = frontIndent / sin(HALF_PI);
        // upperFaceStart runs along the edge to just before the slot, and upperFaceEnd across the
        // strip by the front indent plus the tongue depth; their sum is the slot's corner.
        PVector upperFaceStart = new PVector(ttttt2.x - ttttt1.x, ttttt2.y - ttttt1.y, 0);
        PVector upperFaceEnd = new PVector(tttttt1.x - ttttt1.x, tttttt1.y - ttttt1.y, 0);

        upperFaceStart.limit(lineLength[h][0] - tenonWidth / 2);
        upperFaceEnd.limit(frontHypothenuse - tongueHeight);

        PVector tenonPos = new PVector(ttttt1.x + upperFaceEnd.x + upperFaceStart.x, ttttt1.y + upperFaceEnd.y + upperFaceStart.y);

        // calculate position of the sibling connection
        String siblingId = "";
        PVector ccf1 = new PVector();
        PVector ccf2 = new PVector();
        PVector ccf3 = new PVector();
        PVector ddf1 = new PVector();
        PVector ddf2 = new PVector();
        PVector eef1 = new PVector();
        PVector eef2 = new PVector();
        PVector ffc1 = new PVector();
        PVector ffc2 = new PVector();

        // Only whole edges carry an anchor index, so only they get the neighbour's id.
        if (topEdge.index != -1) {
          Unit sibling = unit.getSibling(topEdge.index);

          if (sibling != null) {
            siblingId = sibling.id;
          }
        }

        // The first segment's points are saved for the closing flap.
        if (h == 0) {
          p1Start = new PVector(ttttt1.x, ttttt1.y, ttttt1.z);
          p2Start = new PVector(ttttt2.x, ttttt2.y, ttttt2.z);
          p3Start = new PVector(ttttt3.x, ttttt3.y, ttttt3.z);
          p1 = new PVector(tttttt1.x, tttttt1.y, tttttt1.z);
          p2 = new PVector(tttttt2.x, tttttt2.y, tttttt2.z);
          p3 = new PVector(tttttt3.x, tttttt3.y, tttttt3.z);
        }
        else if (h == numEdges - 1) {
          // On the last segment, the saved first-segment points are moved to this segment's end
          // and across by the indent, building the flap from the first edge's shape.
          float x3 = x1 - p1Start.x;
          float y3 = y1 - p1Start.y;

          p1Start = Util.offsetPoint(p1Start, x3, y3, 0);
          p2Start = Util.offsetPoint(p2Start, x3, y3, 0);
          p3Start = Util.offsetPoint(p3Start, x3, y3, 0);
          p1 = Util.offsetPoint(p1, x3, y3, 0);
          p2 = Util.offsetPoint(p2, x3, y3, 0);
          p3 = Util.offsetPoint(p3, x3, y3, 0);

          p1Start.x += upperFaceEnd.x;
          p2Start.x += upperFaceEnd.x;
          p3Start.x += upperFaceEnd.x;

          float abLength = dist(p1Start.x, p1Start.y, p2Start.x, p2Start.y);
          // oh is the attachment width as a share of the first segment's y span, scaling the chord
          // to the flap's length; this assumes that span is nonzero.
          float oh = attachmentWidth / (p2Start.y - p1Start.y);

          abLength *= oh;
          PVector b = new PVector(p2Start.x - p1Start.x, p2Start.y - p1Start.y);
          b.limit(abLength);

          // ccf1..ccf3 and ddf1, ddf2 outline the flap; ccf3 and the ddf points come from the back
          // curve where a horizontal line through ccf2 cuts it.
          ccf1 = new PVector(p1Start.x, p1Start.y, p1Start.z);
          ccf2 = new PVector(p1Start.x + b.x, p1Start.y + b.y, p1Start.z);

          // split tenon section to get the correct depth
          PVector ffc2b = new PVector(ccf2.x + 10, ccf2.y, ccf2.z);

          float split3 = Util.cubicBezierLineInterSection(p1, p3, p3, p2, ccf2, ffc2b);

          PVector[] ttttt = Util.subCubicBezier(p1, p3, p3, p2, 0, split3);

          ccf3 = ttttt[3];
          ddf1 = ttttt[1];
          ddf2 = ttttt[0];

          // eef1 and eef2 are the flap's two rivet holes, halfway along it and backIndent in from
          // each line; ffc1 and ffc2 are the same holes moved back onto the first segment.
          float split1 = p1Start.x + b.x / 2 + backIndent;
          float split2 = p1Start.y + b.y / 2;

          eef1 = new PVector(split1, split2, p1Start.z);

          ffc2b = new PVector(eef1.x + 10, eef1.y, eef1.z);

          float split4 = Util.cubicBezierLineInterSection(p1, p3, p3, p2, eef1, ffc2b);

          PVector eef2b = Util.bezierPoint(p1, p3, p3, p2, split4);

          eef2 = new PVector(eef2b.x - backIndent, eef2b.y, eef2b.z);
          ffc1 = Util.offsetPoint(eef1, -x3, -y3, 0);
          ffc2 = Util.offsetPoint(eef2, -x3, -y3, 0);

          points.add(ccf2);
          points.add(ccf3);
        }

        // Attachment point at unit.offset along the edge, the same share used when neighbours were
        // grown.
        PVector attachment = new PVector((ttttt2.x - ttttt1.x) * unit.offset, (ttttt2.y - ttttt1.y) * unit.offset);

        // hh1 and hh2 are the segment's two rivet holes, on the front and back lines, each
        // backIndent inside; hh2 is where a horizontal line from hh1 meets the back curve.
        PVector hh1 = new PVector(ttttt1.x + attachment.x + upperFaceEnd.x + backIndent, ttttt1.y + attachment.y, 0);

        float split3 = Util.cubicBezierLineInterSection(tttttt1, tttttt3, tttttt3, tttttt2, hh1, new PVector(hh1.x + 10, hh1.y, hh1.z));
        PVector hh2 = Util.bezierPoint(tttttt1, tttttt3, tttttt3, tttttt2, split3);

        hh2.x -= backIndent;

        if (pg != null) {
          if (dxf != null) {
            dxf.setLayer(0);
          }

          pg.noFill();
          pg.stroke(0);

          if (h == 0) {
            // Only the first segment closes the strip's start with a line across.
            pg.line(tttttt1b.x, tttttt1b.y, tttttt1.x, tttttt1.y);
          }
          pg.bezier(tttttt1b.x, tttttt1b.y, tttttt3b.x, tttttt3b.y, tttttt3b.x, tttttt3b.y, tttttt2b.x, tttttt2b.y);
          pg.bezier(tttttt1.x, tttttt1.y, tttttt3.x, tttttt3.y, tttttt3.x, tttttt3.y, tttttt2.x, tttttt2.y);
          // draw connection element
          pg.pushMatrix();
          pg.translate(tenonPos.x, tenonPos.y);
          pg.rotate(atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));

          // Tab slot as long as the middle section plus one tab width, one tab width wide, turned
          // along the edge.
          pg.rect(0, 0, lineLength[h][1] + tenonWidth, tenonWidth);
          pg.popMatrix();

          pg.ellipse(hh1.x, hh1.y, holeWidth, holeWidth);

          pg.ellipse(hh2.x, hh2.y, holeWidth, holeWidth);

          // finish off template
          if (h == numEdges - 1) {
            // The last segment ends in the flap instead of an open end.
            pg.line(tttttt2b.x, tttttt2b.y, ccf1.x, ccf1.y);

            pg.line(ccf1.x, ccf1.y, ccf2.x, ccf2.y);
            pg.line(ccf2.x, ccf2.y, ccf3.x, ccf3.y);
            pg.bezier(ccf3.x, ccf3.y, ddf1.x, ddf1.y, ddf1.x, ddf1.y, ddf2.x, ddf2.y);

            pg.ellipse(eef1.x, eef1.y - tabOffset, holeWidth, holeWidth);
            pg.ellipse(eef2.x, eef2.y - tabOffset, holeWidth, holeWidth);
            pg.ellipse(ffc1.x, ffc1.y, holeWidth, holeWidth);
            pg.ellipse(ffc2.x, ffc2.y, holeWidth, holeWidth);

            pg.line(ccf1.x, ccf1.y, ccf1.x, ccf1.y - tabDepth);
            pg.line(ddf2.x, ddf2.y, ddf2.x, ddf2.y - tabDepth);
          }
        }

        if (pg != null) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          pg.noFill();
          pg.stroke(150);

          // Fold lines in grey on layer 1: across the strip at each segment end, and along the
          // flap's base on the last segment.
          if (h == numEdges - 1) {
            pg.line(ccf1.x, ccf1.y - tabDepth, ddf2.x, ddf2.y - tabDepth);
          }
          else {
            pg.line(tttttt2.x, tttttt2.y, tttttt2b.x, tttttt2b.y);
          }
        }

        if (pg != null && h == 0) {
          if (dxf != null) {
            dxf.setLayer(1);
          }

          // Marker circle beside the first segment, matching the one on the face's first tab.
          pg.ellipse((ttttt2.x + ttttt1.x) / 2 + upperFaceEnd.x * 1.2f, (ttttt2.y + ttttt1.y) / 2 + upperFaceEnd.y * 1.2f, tenonWidth, tenonWidth);
        }

        // sibling id
        if (pg != null && siblingId != "") {
          // Neighbour id written on the strip between the front and back handles, turned to read
          // along the edge.
          if (dxf != null) {
            dxf.setLayer(1);
            pg.noFill();
            pg.stroke(150);

            VectorFont font = new VectorFont(pg);
            font.textFont("arial", textSize);

            pg.textSize(textSize);
            pg.pushMatrix();
            pg.translate((ttttt3.x + tttttt3.x) / 2, (ttttt3.y + tttttt3.y) / 2);
            pg.rotate(PI + atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));
            font.text(siblingId, 0 - pg.textWidth(siblingId) / 2, 0);
            pg.popMatrix();
          }
          else {
            pg.fill(0);
            pg.noStroke();
            pg.pushMatrix();
            pg.translate((ttttt3.x + tttttt3.x) / 2, (ttttt3.y + tttttt3.y) / 2);
            pg.rotate(PI + atan2(ttttt2.y - ttttt1.y, ttttt2.x - ttttt1.x));
            pg.textSize(textSize);
            pg.textAlign(CENTER);
            pg.text(siblingId, 0, 0);
            pg.textAlign(LEFT);
            pg.popMatrix();
          }
        }

        // Back-line points feed the final bounding box, which then covers the face and the strip.
        points.add(tttttt1b);
        points.add(tttttt2b);
        points.add(tttttt3b);
        points.add(tttttt1);
        points.add(tttttt2);
        points.add(tttttt3);
      }

      pointsBoundary = Util.getPointsBoundary(points);

      // getPointsBoundary's order matches Boundary's (top, right, bottom, left).
      return new Boundary((int) pointsBoundary[0], (int) pointsBoundary[1], (int) pointsBoundary[2], (int) pointsBoundary[3]);
    }
	}

  /**
   * One cubic edge of a unit outline. For whole edges both handles are the same middle point;
   * pieces cut by subCubicBezier have two distinct handles.
   */
  class CurveEdge {
    public PVector p1, c1, c2, p2;
    /**
     * Anchor index of the unit edge this covers completely, set by getCurve; -1 for clipped pieces
     * and for edges added along the boundary.
     */
    public int index = -1;

    public CurveEdge(PVector p1, PVector c1, PVector c2, PVector p2) {
      this.p1 = p1;
      this.c1 = c1;
      this.c2 = c2;
      this.p2 = p2;
    }

    public void setCurveIndex(int index) {
      this.index = index;
    }
  }

 class CardboardTenonFabricator extends Fabricator {
    
    public CardboardTenonFabricator(PApplet _parent) {
      super(_parent);
      name = "Cardboard with Tenon";
      field.put("front tenon", 10.0f);
      field.put("back tenon", 10.0f);
      field.put("side tenon", 10.0f);
      field.put("tenon gap", 2.0f);
    }
    
    /**
     * Same sheet layout as the other fabricators; afterwards drawJoint adds a sheet of joint
     * pieces below the last row.
     */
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
            tabX += mWidth - rowWidth + margin;
            rowWidth = 0;
            if (tabX + mWidth + margin > GPD2_14.this.width) {
              tabX = 10;
              tabY += max(mHeight, rowHeight) + margin + 10;
              rowHeight = 0;  
            }
          }  
          canvas.pushMatrix();  
          canvas.translate(tabX - boundary.left + margin, tabY - boundary.top + margin);
          unfoldUnit(unit, canvas, dxf);
          canvas.popMatrix();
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

      // The joint sheet starts under the taller of the last row and a sheet, 10 px lower.
      drawJoint(canvas, dxf, 10, tabY + max(rowHeight, mHeight) + 10);
    }

		@Override
		public Boundary unfoldUnit(Unit parent, PGraphics g, RawDXF dxf) {

			// Material thickness and all tenon fields are converted from millimetres by the export
			// scale.
			float scale = getExportScale();
			float local_thickness = material.thickness/scale;
			float local_notch = (Float)field.get("tenon gap")/scale;
			float local_frontTenon = (Float)field.get("front tenon")/scale;
			float local_backTenon = (Float)field.get("back tenon")/scale;
			float local_sideTenon = (Float)field.get("side tenon")/scale;

			ArrayList<CurveEdge> curves = parent.getCurve( true, true, true, pattern.boundary );
			// Clipped, flattened outline with the tilt removed, as in the other fabricators.
			int count = curves.size();

			PVector centroid = parent.getPosition(true);

			ArrayList<PVector> allPts = new ArrayList<PVector>();

			// Half turn used to mirror all drawn points about the unit centre.
			float rotY = PI;
			// Cuts at 30% and 70% of each chord; notchL, the gap width, also sizes the marker and
			// extends the end segments.
			float notch = 0.3f;
			float notchB = 1.0f-notch;
			float notchL = local_notch;

			float[] notchLenghts   = new float[4];
			float[][] notchLenghts3= new float[count][3]; // lengths of the three spans of each edge

			int labelSize = 3;
			
			// tab outline, relative to the start of the outer edge
			PVector tab0 = new PVector();
			// tab0..tab3 outline the end tab relative to a strip end; they are filled on the first
			// edge and reused at both ends.
			PVector tab1 = new PVector();
			PVector tab2 = new PVector();
			PVector tab3 = new PVector();

			// unrestricted segment notches
			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = curves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;

				PVector plnv = new PVector( p2.x-p1.x, p2.y-p1.y, 0);
				PVector plnv2 = new PVector( 0,0,1 );
				// Perpendicular to the edge in the XY plane, shortened to the material thickness.
				PVector innerOffset = plnv.cross( plnv2 ); // perpendicular to the edge
				innerOffset.limit ( local_thickness ); // scale to the needed thickness

				// cut the bezier where lines through the notch positions cross it
				PVector ptA = new PVector( p1.x + (p2.x-p1.x)*notch,p1.y + (p2.y-p1.y)*notch);
				PVector ptB = new PVector( p1.x + (p2.x-p1.x)*notchB,p1.y + (p2.y-p1.y)*notchB);

				// Curve parameters where lines through the two chord points, along the
				// perpendicular, cross the edge.
				float t0 = Util.cubicBezierLineInterSection(p1,c1,c1,p2,ptA,new PVector(ptA.x+innerOffset.x,ptA.y+innerOffset.y));
				float t1 = Util.cubicBezierLineInterSection(p1,c1,c1,p2,ptB,new PVector(ptB.x+innerOffset.x,ptB.y+innerOffset.y));

				// bezier split into three spans
				PVector[] outter1 = Util.subCubicBezier(p1,c1,c1,p2,0,t0);
				PVector[] outter2 = Util.subCubicBezier(p1,c1,c1,p2,t0,t1);
				PVector[] outter3 = Util.subCubicBezier(p1,c1,c1,p2,t1,1);

				// collect all our spans lenghts as well
				notchLenghts3  [ i ] [ 0 ] = Util.bezierLength(outter1[0],outter1[1],outter1[2],outter1[3]);
				notchLenghts3  [ i ] [ 1 ] = Util.bezierLength(outter2[0],outter2[1],outter2[2],outter2[3]);
				notchLenghts3  [ i ] [ 2 ] = Util.bezierLength(outter3[0],outter3[1],outter3[2],outter3[3]);

				// apply the offsets
				for ( int j=0; j<4; j++ )
				{
					outter2[j].x += innerOffset.x;
					outter2[j].y += innerOffset.y;
				}

				for ( int j=0; j<4; j++ )
				{
					// Every section point is mirrored through the unit centre before drawing.
					outter1[j] = Util.rotatePointAlignY( outter1[j], centroid, PI );
					outter2[j] = Util.rotatePointAlignY( outter2[j], centroid, PI );
					outter3[j] = Util.rotatePointAlignY( outter3[j], centroid, PI );
				}

				if ( g != null )
				{
					if ( dxf != null )
						dxf.setLayer(0);
	
					g.noFill();
					g.stroke(0);
					g.bezier ( outter1[0].x,outter1[0].y,outter1[1].x,outter1[1].y,outter1[2].x,outter1[2].y,outter1[3].x,outter1[3].y );
					g.bezier ( outter2[0].x,outter2[0].y,outter2[1].x,outter2[1].y,outter2[2].x,outter2[2].y,outter2[3].x,outter2[3].y );
					g.bezier ( outter3[0].x,outter3[0].y,outter3[1].x,outter3[1].y,outter3[2].x,outter3[2].y,outter3[3].x,outter3[3].y );

					// draw the segment marks
					g.line ( outter1[3].x,outter1[3].y,outter2[0].x,outter2[0].y );
					g.line ( outter2[3].x,outter2[3].y,outter3[0].x,outter3[0].y );
				}

				// draw orientation marker
				if ( g != null && i==0 )
				{
					if ( dxf != null )
						dxf.setLayer(1);

					// Orientation marker beside the first edge's tab.
					g.ellipse(centroid.x+(outter2[1].x-centroid.x)*0.85f,centroid.y+(outter2[1].y-centroid.y)*0.85f,notchL,notchL);
				}

				for ( int j=0; j<4; j++ )
				{
					allPts.add(outter1[j]);
					allPts.add(outter2[j]);
					allPts.add(outter3[j]);
				}
			}

			// Bounding box of the face alone, used to start the strip below it.
			float[] boundOfUnrot = Util.getPointsBoundary ( allPts );


			// labels
			if ( g != null )
			{
				PVector txtOrigin = new PVector(centroid.x,centroid.y);

				// Same label placement as the rivet fabricator: toward the topmost outline point,
				// more so for larger erosion.
				if ( parent.erosion > 0 )
				{
					// step one : find the point we want to paint it
					for ( int i=0; i<count; i++ )
					{
						CurveEdge curve = curves.get(i);
	
						PVector p1 = curve.p1;
						PVector p2 = curve.p2;
						PVector c1 = curve.c1;
	
						for ( float t=0; t<1; t+= 0.1f )
						{
							float x = bezierPoint(p1.x,c1.x,c1.x,p2.x,t);
							float y = bezierPoint(p1.y,c1.y,c1.y,p2.y,t);
	
							if ( y < txtOrigin.y )
							{
								txtOrigin.y = y;
								txtOrigin.x = x;
							}
						}
					}

					// start from the top of our unit... push down by the erosion amount
					txtOrigin.y = txtOrigin.y+((centroid.y-txtOrigin.y)*(1-parent.erosion))*0.8f;
					txtOrigin.x = txtOrigin.x+((centroid.x-txtOrigin.x)*(1-parent.erosion))*0.8f;

					txtOrigin = Util.rotatePointAlignY( txtOrigin, centroid, PI );
				}

				if ( dxf != null )
				{
					dxf.setLayer(1);

					g.noFill();
					g.stroke(150);
					
					VectorFont font = new VectorFont ( g );
					font.textFont("arial", labelSize);
					
					g.textSize ( labelSize );
					font.text ( parent.id, txtOrigin.x-g.textWidth(parent.id )/2, txtOrigin.y );
				}
				else
				{
					g.fill(150);
					g.noStroke();

					g.textSize ( labelSize );
					g.textAlign(PApplet.CENTER);
					g.text ( parent.id, txtOrigin.x, txtOrigin.y );
					g.textAlign(PApplet.LEFT);
				}
			}

			// erosion outline
			if ( g != null )
			{
				// This fabricator draws the eroded outline on layer 1.
				if ( dxf != null )
					dxf.setLayer(1);
				for ( int i=0; i<count; i++ )
				{
					CurveEdge curve = curves.get(i);

					PVector p1 = curve.p1;
					PVector p2 = curve.p2;
					PVector c1 = curve.c1;

					// erosion path
					PVector o1 = parent.getErosionPoint ( p1 );
					PVector o2 = parent.getErosionPoint ( p2 );
					PVector o3 = parent.getErosionPoint ( c1 );

					PVector ro1 = Util.rotatePointAlignY( o1, centroid, rotY );
					PVector ro2 = Util.rotatePointAlignY( o2, centroid, rotY );
					PVector ro3 = Util.rotatePointAlignY( o3, centroid, rotY );
					g.noFill(); g.stroke(0);
					g.bezier(ro1.x,ro1.y,ro3.x,ro3.y,ro3.x,ro3.y,ro2.x,ro2.y);
				}
			}

			// Tilt direction and elevation, undone for every strip point below.
			float[] rotYawAndFlip = parent.getDirectionAndFlip();

			float rotZ = rotYawAndFlip[0];
			float rotMidY = rotYawAndFlip[1];

			ArrayList<CurveEdge> innerCurves = parent.getCurve( true, false, true, pattern.boundary );
			ArrayList<CurveEdge> outterCurves = parent.getCurve( false, false, true, pattern.boundary );

			// The strip starts 20 below the face at its left, with the back line's start 40 to the
			// right, so the first segment runs along +x.
			float lastPtY = boundOfUnrot[2]+20;
			float lastPtX = boundOfUnrot[3];

			float lastPtYB = lastPtY;
			float lastPtXB = lastPtX+40;

			// we also need to get the one with the most depth, so we can adjust on Z

			float deepestInZ = 0;

			// deepestInZ is the most negative top-minus-bottom z difference over all edges, or 0.
			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = innerCurves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;
				
				CurveEdge curveB = outterCurves.get(i);

				PVector p1B = curveB.p1;
				PVector p2B = curveB.p2;
				PVector c1B = curveB.c1;
				
				float deltaZ1 = p1.z-p1B.z;
				float deltaZ2 = p2.z-p2B.z;
				float deltaZC = c1.z-c1B.z;

				if ( deltaZ1 < deepestInZ )
					deepestInZ = deltaZ1;
				if ( deltaZ2 < deepestInZ )
					deepestInZ = deltaZ2;
				if ( deltaZC < deepestInZ )
					deepestInZ = deltaZC;
			}

			for ( int i=0; i<count; i++ )
			{

				CurveEdge curve = innerCurves.get(i);

				PVector p1 = curve.p1;
				PVector p2 = curve.p2;
				PVector c1 = curve.c1;

				// the offset compare
				CurveEdge curveB = outterCurves.get(i);

				PVector p1B = curveB.p1;
				PVector p2B = curveB.p2;
				PVector c1B = curveB.c1;

				// The bottom edge is lowered to the underside; then all six points lose the tilt,
				// and a turn about the centre makes the edge run along y.
				p1B.z -= parent.thickness;
				p2B.z -= parent.thickness;
				c1B.z -= parent.thickness;

				// rotate every point back to cancel out the unit rotation
				p1 = Util.rotatePointAlignY( Util.rotatePointAlignZ( p1, centroid, -rotZ), centroid, -rotMidY );
				p2 = Util.rotatePointAlignY( Util.rotatePointAlignZ( p2, centroid, -rotZ), centroid, -rotMidY );
				c1 = Util.rotatePointAlignY( Util.rotatePointAlignZ( c1, centroid, -rotZ), centroid, -rotMidY );

				p1B = Util.rotatePointAlignY( Util.rotatePointAlignZ( p1B, centroid, -rotZ), centroid, -rotMidY );
				p2B = Util.rotatePointAlignY( Util.rotatePointAlignZ( p2B, centroid, -rotZ), centroid, -rotMidY );
				c1B = Util.rotatePointAlignY( Util.rotatePointAlignZ( c1B, centroid, -rotZ), centroid, -rotMidY );

				// find where the centroid projects onto the line p1-p2
				PVector ints = Util.pointLineIntersection(p1,p2,centroid);

				// we can lock the coordinate system on centroid pointing to ints
				float rotSwing = atan2(ints.y-centroid.y,ints.x-centroid.x);

				// now rotate to align this line
				p1 = Util.rotatePointAlignZ(p1,centroid,-rotSwing);
				p2 = Util.rotatePointAlignZ(p2,centroid,-rotSwing);
				c1 = Util.rotatePointAlignZ(c1,centroid,-rotSwing);

				p1B = Util.rotatePointAlignZ(p1B,centroid,-rotSwing);
				p2B = Util.rotatePointAlignZ(p2B,centroid,-rotSwing);
				c1B = Util.rotatePointAlignZ(c1B,centroid,-rotSwing);

				// bent angle between the inner and the outer edge
				float angleInXY = atan2(p1B.z-p1.z,p1B.x-p1.x);
				// direction of the edge along Y
				int xySdLine = p2.y>p1.y ? 1 : -1;
				
 				// For edges running toward -y the swing angle is mirrored so both directions fold
 				// into the same plane.
 				if ( xySdLine == -1 )
					angleInXY = PI - angleInXY;
				
				// perform the rotation (negative because canceling out)
				p1B = Util.rotatePointAlignY(p1B,p1,-angleInXY*xySdLine);
				p2B = Util.rotatePointAlignY(p2B,p2,-angleInXY*xySdLine);
				c1B = Util.rotatePointAlignY(c1B,c1,-angleInXY*xySdLine); 

				// straighten the edge to the length of its bezier
				float segmentLength = Util.bezierLength(p1,c1,c1,p2);
				
				// The first and last segments are lengthened by half a gap, where the strip closes
				// on itself.
				if ( i==0 || i==count-1 )
					segmentLength += notchL/2;
				
				p2.y = p1.y + segmentLength*xySdLine;
				p2B.y = p1B.y + segmentLength*xySdLine;

				// keep the handle offset and move the handle to the middle
				PVector cHalfB = new PVector(c1B.x-c1.x,c1B.y-c1.y);
				// The front handle moves to the middle of the straightened edge; the back handle
				// keeps its offset from it.
				c1.x = (p1.x + p2.x)*0.5f;
				c1.y = (p1.y + p2.y)*0.5f;

				c1B.x = c1.x + cHalfB.x;
				c1B.y = c1.y + cHalfB.y;

				// rotate and translate the segment to continue from the previous one
				float angA = atan2(p1B.y-p1.y,p1B.x-p1.x);
				// angA is the segment's front-to-back direction and angD the previous segment's;
				// turning by angD - angA about the front start lines them up, and tX, tY join the
				// ends.
				float angD = atan2(lastPtYB-lastPtY,lastPtXB-lastPtX);
				// NOTE : these are for X and Y only
				PVector pivot = Util.rotatePointAlignZ( p1 , p1, angD-angA );
				PVector p2Z = Util.rotatePointAlignZ( p2 , pivot, angD-angA );
				PVector c1Z = Util.rotatePointAlignZ( c1 , pivot, angD-angA );
				PVector p1BZ = Util.rotatePointAlignZ( p1B , pivot, angD-angA );
				PVector p2BZ = Util.rotatePointAlignZ( p2B , pivot, angD-angA );
				PVector c1BZ = Util.rotatePointAlignZ( c1B , pivot, angD-angA );

				// now we can translate what we have to last
				float tX = lastPtX-pivot.x;
				float tY = lastPtY-pivot.y;
				p1 = Util.offsetPoint(pivot,tX,tY,0);
				p2 = Util.offsetPoint(p2Z,tX,tY,0);
				c1 = Util.offsetPoint(c1Z,tX,tY,0);
				p1B = Util.offsetPoint(p1BZ,tX,tY,0);
				p2B = Util.offsetPoint(p2BZ,tX,tY,0);
				c1B = Util.offsetPoint(c1BZ,tX,tY,0);

				// last points for the next segment
				lastPtX = p2.x;
				// This segment's ends become the next one's start.
				lastPtY = p2.y;
				lastPtXB = p2B.x;
				lastPtYB = p2B.y;
				
				// a, b and ch are the back line shifted left by the unit thickness, the strip's
				// outer line.
				PVector a = new PVector ( p1B.x-parent.thickness, p1B.y, p1B.z );
				PVector b = new PVector ( p2B.x-parent.thickness, p2B.y, p2B.z );
				PVector ch = new PVector ( c1B.x-parent.thickness, c1B.y, c1B.z );

				// including offset and scale

				PVector outtie;
				// frontTenon divided by sin(90 degrees), that is the front tenon length itself.
				float extra = local_frontTenon/sin(HALF_PI);

				PVector transOffset = new PVector(p2.x-p1.x,p2.y-p1.y,0);
				PVector offsetHelper = new PVector(p1B.x-p1.x,p1B.y-p1.y,0);
				// transOffset runs along the edge to the slot's start (first section minus half a
				// gap), and offsetHelper across the strip by the front tenon minus the deepest z
				// difference; their sum is the slot corner outtie.
				transOffset.limit( notchLenghts3[i][0]-(notchL/2) );
				offsetHelper.limit( extra-(deepestInZ) );
				
				outtie = new PVector ( p1.x+offsetHelper.x+transOffset.x, p1.y+offsetHelper.y+transOffset.y );

				// displace puts the back tenon at unit.offset along the edge, and ohw is half a
				// gap, so the back bezier is cut one gap wide around that point.
				PVector displace = new PVector ( (p2.x-p1.x)*parent.offset,
												(p2.y-p1.y)*parent.offset);

				PVector ohw = new PVector(0,local_notch/2,0);

				// start of the lines that cut the outer bezier
				float offsetXa = p1.x+displace.x-ohw.x;
				float offsetYa = p1.y+displace.y-ohw.y;
				float offsetXb = p1.x+displace.x+ohw.x;
				float offsetYb = p1.y+displace.y+ohw.y;

				// Curve parameters where the two cut lines, parallel to offsetHelper, cross the
				// back bezier.
				float ina = Util.cubicBezierLineInterSection(p1B,c1B,c1B,p2B,new PVector(offsetXa,offsetYa), new PVector(offsetXa+offsetHelper.x,offsetYa+offsetHelper.y ));
				float inb = Util.cubicBezierLineInterSection(p1B,c1B,c1B,p2B,new PVector(offsetXb,offsetYb), new PVector(offsetXb+offsetHelper.x,offsetYb+offsetHelper.y ));

				// trim out the bezier into two
				PVector[] trimmedA = Util.subCubicBezier(p1B,c1B,c1B,p2B,0,ina);
				PVector[] trimmedB = Util.subCubicBezier(p1B,c1B,c1B,p2B,inb,1);

				// move them back so we have space for the tenon
				PVector p1Bext = new PVector(trimmedA[3].x-local_backTenon,trimmedA[3].y);
				// The cut ends are joined through points moved back by the back tenon length,
				// forming a tenon notch in the back line.
				PVector p2Bext = new PVector(trimmedB[0].x-local_backTenon,trimmedB[0].y);

				// On the first edge the end tab is computed once: its base runs from 35% to 65% of
				// the strip end and its top from 30% to 70%, raised by the side tenon and slanted
				// by lenC to follow the end's angle.
				if ( i==0 )
				{
					float len = PVector.dist(a,p1B);
					float lenB = local_sideTenon;
					float lenC = local_sideTenon/tan(atan2(b.y-a.y,b.x-a.x));
					tab0.set(
								len*0.35f, 0,
								0
							);
	
					tab1.set(
								len*notch + lenC, lenB,
								0
							);
					tab2.set(
								len*(notchB) + lenC, lenB,
								0
							);
					tab3.set(
								len*0.65f, 0,
								0
							);
				}

				String note = "";
				
				// find if we have a note linked to the curve
				if ( curve.index != -1 )
				{
					// The neighbour's id is looked up only for whole edges.
					Unit unit = parent.getSibling ( curve.index );
					if ( unit != null )
						note = unit.id;
				}

				if ( g!= null)
				{
					if ( dxf != null )
						dxf.setLayer(0);

					g.noFill();
					g.stroke(0);
					
					// The strip's start and end get the tab; the outer line runs between them.
					if ( i==0 )
					{
						// cap start
						g.line( a.x, a.y, a.x+tab0.x, a.y+tab0.y );
						g.line( a.x+tab0.x, a.y+tab0.y, a.x+tab1.x, a.y+tab1.y );
						g.line( a.x+tab1.x, a.y+tab1.y, a.x+tab2.x, a.y+tab2.y );
						g.line( a.x+tab2.x, a.y+tab2.y, a.x+tab3.x, a.y+tab3.y );
						g.line( a.x+tab3.x, a.y+tab3.y, p1B.x, p1B.y );
					}
					
					g.bezier(a.x,a.y,ch.x,ch.y,ch.x,ch.y,b.x,b.y);
					
					if ( i==count-1 )
					{
						// cap end
						g.line( b.x, b.y, b.x+tab0.x, b.y+tab0.y );
						g.line( b.x+tab0.x, b.y+tab0.y, b.x+tab1.x, b.y+tab1.y );
						g.line( b.x+tab1.x, b.y+tab1.y, b.x+tab2.x, b.y+tab2.y );
						g.line( b.x+tab2.x, b.y+tab2.y, b.x+tab3.x, b.y+tab3.y );
						g.line( b.x+tab3.x, b.y+tab3.y, p2B.x, p2B.y );
					}
				}

				// paint the notch, p1 to p2

				if ( g!=null )
				{
					
					g.pushMatrix();
					g.translate(outtie.x, outtie.y);
					g.rotate( atan2(p2.y-p1.y,p2.x-p1.x) );
					g.rect ( 0,0, 
							notchLenghts3[i][1]+local_notch,
							local_notch );
					g.popMatrix();
					
					// outer edge with the tenon cut out, or the whole bezier when it is too short
					if ( dist(p1B.x,p1B.y,p2B.x,p2B.y) > local_notch )
					{
						g.bezier ( trimmedA[0].x,trimmedA[0].y,trimmedA[1].x,trimmedA[1].y,trimmedA[2].x,trimmedA[2].y,trimmedA[3].x,trimmedA[3].y);
						g.bezier ( trimmedB[0].x,trimmedB[0].y,trimmedB[1].x,trimmedB[1].y,trimmedB[2].x,trimmedB[2].y,trimmedB[3].x,trimmedB[3].y);
	
						g.line(trimmedA[3].x,trimmedA[3].y, p1Bext.x,p1Bext.y);
						
						g.line(p1Bext.x,p1Bext.y, p2Bext.x,p2Bext.y );

						g.line(p2Bext.x,p2Bext.y, trimmedB[0].x,trimmedB[0].y );
					}
					else
						g.bezier ( p1B.x,p1B.y,c1B.x,c1B.y,c1B.x,c1B.y,p2B.x,p2B.y);
				}

				if ( g!= null)
				{
					if ( dxf != null )
						dxf.setLayer(1);

					g.noFill();
					g.stroke(150);

					// Grey fold lines: across the strip between segments, and along the end tab's
					// base on the last segment.
					if ( i<count-1 )
						g.line ( p2B.x,p2B.y,b.x,b.y );
					else if ( i==count-1 )
						g.line ( b.x+tab0.x, b.y+tab0.y, b.x+tab3.x, b.y+tab3.y ); 
				}
				
				if ( g != null && i==0 )
				{
					if ( dxf != null )
						dxf.setLayer(1);

					// Marker beside the first segment, matching the face's first tab marker.
					g.ellipse((p2.x+p1.x)*0.5f + offsetHelper.x*1.2f, (p2.y+p1.y)*0.5f + offsetHelper.y*1.2f, notchL,notchL);
				}
				
				if ( g != null && note != "" )
				{
					if ( dxf != null )
					{
						dxf.setLayer(1);
						
						g.noFill();
						g.stroke(150);
						
						VectorFont font = new VectorFont ( g );
						font.textFont("arial", labelSize);
						g.textSize ( labelSize );
						
						g.pushMatrix();
						g.translate((c1.x + c1B.x)*0.5f,(c1.y + c1B.y)*0.5f);
						g.rotate( PI + atan2(p2.y-p1.y,p2.x-p1.x) );
						font.text(note,0-g.textWidth(note)/2,0);
						g.popMatrix();
					}
					else
					{
						g.fill(0);
						g.noStroke();
						g.pushMatrix();
						g.translate((c1.x + c1B.x)*0.5f,(c1.y + c1B.y)*0.5f);
						g.rotate( PI + atan2(p2.y-p1.y,p2.x-p1.x) );
						g.textSize ( labelSize );
						g.textAlign(PApplet.CENTER);
						g.text ( note,0,0 );
						g.textAlign(PApplet.LEFT);
						g.popMatrix();
					}
				}
				
				allPts.add ( a );
				allPts.add ( b );
				allPts.add ( ch );
				allPts.add ( p1B );
				allPts.add ( p2B );
				allPts.add ( c1B );
			}


			float[] bounds = Util.getPointsBoundary ( allPts );
			
			// Bounds over the face and strip points, in Boundary's order.
			return new Boundary ( (int)bounds[0],(int)bounds[1],(int)bounds[2],(int)bounds[3]);
		}

      /**
       * Draws one joint piece per edge of every unit inside the boundary, on a sheet of its own,
       * in rows that wrap at the sheet width and stop once the next row would pass the sheet's
       * height.
       */
      public void drawJoint(PGraphics pg, RawDXF dxf, float originPosX, float originPosY) {
        float scale = getExportScale();
        float fabricatorW = material.width / scale;
        float fabricatorH = material.height / scale;

        float tenonGap =  (Float)field.get("tenon gap") / scale;
        float tenonDepth = (Float)field.get("back tenon") / scale;
        
        // The count uses unit 0's anchor number for every unit; all units are copies of the same
        // template.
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
          // Joint size comes from the back tenon: with 10 mm at scale 3 it is about 6.7 wide, 1.7
          // high and 3.3 deep, with a 1.3 wide slot from the gap field.
          Joint jointSet = new Joint(tenonDepth * 2, tenonDepth / 2, tenonDepth, tenonGap * 2);
          
          // A 5 mm spacing converted to pattern units.
          float betweenJointDist = 5 / scale;

          for (int jointCtr = 0; jointCtr < jointNum; jointCtr++) {
            pg.pushMatrix();
            pg.translate(scaledPos.x, scaledPos.y);
            jointSet.draw(pg);
            pg.popMatrix();
          
            // locate working position and check if out of boundary
            scaledPos.x += jointSet.width + betweenJointDist;
            // When the next piece would pass the sheet's right margin, placement moves to the
            // start of the next row.
            if (scaledPos.x + jointSet.width + betweenJointDist > originPos.x + fabricatorW - 10) {
              scaledPos.x = originPos.x;
              scaledPos.y += jointSet.height + betweenJointDist;
            }
  
            // stop once the next row would leave the material
            if (scaledPos.y + jointSet.height + betweenJointDist > originPos.y + fabricatorH - 10) {
              break;
            }
          }
        }
      }
  } //< CardboardTenonFabricator{}
    
    
   
    /**
     * Outline of one joint piece: a slot cut into the left side, with the rest rounded by four
     * bezier curves.
     */
    class Joint {
      public float width, height, jointDepth, jointWidth;
      public Joint(float wid, float hei, float depth, float jointWidth) {
        width = wid;
        height = hei;
        jointDepth = depth;
        this.jointWidth = jointWidth;
      }

      /**
       * Goes from the slot's inner corner E to its mouth C, round the outline through T, R and B2
       * to D, then back along the slot to E. The slot is jointWidth tall and jointDepth deep,
       * centred on the height.
       */
      public void draw(PGraphics pg) {
        // height * 1/4 is evaluated left to right as (height*1)/4 in float, so it is a true
        // quarter.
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
        pg.vertex(posE.x, posE.y);
        pg. vertex(posC.x, posC.y);
        pg.bezierVertex(posA.x, posA.y, posA.x, posA.y, posT.x, posT.y);
        pg.bezierVertex(posTR.x, posTR.y, posTR.x, posTR.y, posR.x, posR.y);
        pg.bezierVertex(posBR.x, posBR.y, posBR.x, posBR.y, posB2.x, posB2.y);
        pg.bezierVertex(posB.x, posB.y, posB.x, posB.y, posD.x , posD.y);
        pg.vertex(posF.x, posF.y);
        pg.vertex(posE.x, posE.y);
        pg.endShape();
      }
    } //< class Joint{}


    /**
     * Unfolds units for carton: a face with pushed-out tabs, an alignment mark and the id, and one
     * strip per unit with a tenon slot and rivet holes for each edge and a closing flap. DXF
     * layers separate cuts (0), folds (1), marks and text (2) and sheet outlines (3).
     */
    class CartonFabricator extends Fabricator {

      public CartonFabricator(PApplet applet) {
        super(applet);
        name = "Carton";
        // Defaults in millimetres, larger than the rivet fabricator's, plus an align-mark size for
        // the small circles and the label offset.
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
        // Same sheet layout as the other fabricators, with sheet outlines on layer 3.
        float scale = getExportScale();   

        float fabricatorW = material.width / scale;
        float fabricatorH = material.height / scale;

        int unitNum = pattern.getUnitNum();
        long originPosX = 10, originPosY=10;
        long space = 5L, line_WID=0, line_HI = 0;
        
        if (0 == pattern.flatten) pattern.flatten(); //< else already flatten()

        for (int unitCtr = 0; unitCtr < unitNum; unitCtr ++) {
          Unit targetUnit = pattern.getUnit(unitCtr); 
          // Units with no point inside the boundary get no part.
          if (targetUnit.relatedToBoundary(pattern.boundary) == 2) continue; //< out of boundary
          
          Boundary unfoldeBoundary = this.getUnfoldBoundary(targetUnit);

          // move on to the next sheet when the unit doesn't fit into the current one
          if (line_WID + (unfoldeBoundary.right - unfoldeBoundary.left) + space >  fabricatorW) {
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
          line_HI = (long)max(line_HI, unfoldeBoundary.bottom - unfoldeBoundary.top);  
        } //< for{}
      }
    @Override
    public Boundary unfoldUnit (Unit unit, PGraphics graphics, RawDXF exporter) {

      // Every field and the material thickness are converted from millimetres by the export scale.
      float exportScale = getExportScale();
      float scaledThickness = material.thickness/exportScale;
      float frontIndent = (Float)field.get("front indent")/exportScale;
      float tenonWidth = (Float)field.get("tenon width")/exportScale;
      float backIndent = (Float)field.get("back indent")/exportScale;
      float holeWidth = (Float)field.get("hole width")/exportScale;
      float attachmentWidth = (Float)field.get("attachment width")/exportScale;
      float alignMarkSize = (Float)field.get("align-mark size")/exportScale;

      // Clipped, flattened outline with the tilt removed.
      ArrayList<CurveEdge> edges = unit.getCurve(true, true, true, pattern.boundary);

      int num = edges.size();
      PVector center = unit.getPosition(true);
      ArrayList<PVector> unfolded = new ArrayList<PVector>();

      float[] unfoldedBoundsPoints = new float[4];

      // Cut points at 30% and 70% of each chord, as in the other fabricators.
      float n = 0.3F;  // unfold pos

      float[][] lengths = new float[num][3];

      // Labels here are 2 units high, smaller than the other fabricators' 3.
      int textSizeTemp = 2;

      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = edges.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;
        PVector p3 = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector z = new PVector(0, 0, 1);
        PVector p4 = p3.cross(z);
        // Perpendicular to the edge, shortened to the material thickness, giving the depth of the
        // pushed-out tab.
        p4.limit(scaledThickness);

        PVector pu1 = new PVector(p1.x + (p2.x - p1.x)*n, p1.y + (p2.y - p1.y)*n);
        PVector pu1p = new PVector(p1.x + (p2.x - p1.x)*(1-n), p1.y + (p2.y - p1.y)*(1-n));

        float t_temp2 = Util.cubicBezierLineInterSection(p1, c1, c1, p2, pu1, new PVector(pu1.x + p4.x, pu1.y + p4.y));
        float t_temp3 = Util.cubicBezierLineInterSection(p1, c1, c1, p2, pu1p, new PVector(pu1p.x + p4.x, pu1p.y + p4.y));

        PVector[] subcurve1 = Util.subCubicBezier(p1, c1, c1, p2, 0, t_temp2);
        PVector[] subcurve2 = Util.subCubicBezier(p1, c1, c1, p2, t_temp2, t_temp3);
        PVector[] subcurve3 = Util.subCubicBezier(p1, c1, c1, p2, t_temp3, 1);

        lengths[edgeIndex][0] = Util.bezierLength(subcurve1[0], subcurve1[1], subcurve1[2], subcurve1[3]);
        lengths[edgeIndex][1] = Util.bezierLength(subcurve2[0], subcurve2[1], subcurve2[2], subcurve2[3]);
        lengths[edgeIndex][2] = Util.bezierLength(subcurve3[0], subcurve3[1], subcurve3[2], subcurve3[3]);

        for (int i=0; i<4; i++) {
          subcurve2[i].x += p4.x;
          subcurve2[i].y += p4.y;
        }

        for (int i=0; i<4; i++) {
          // Mirrored through the unit centre, as in the other fabricators.
          subcurve1[i] = Util.rotatePointAlignY(subcurve1[i], center, PI);
          subcurve2[i] = Util.rotatePointAlignY(subcurve2[i], center, PI);
          subcurve3[i] = Util.rotatePointAlignY(subcurve3[i], center, PI);
        }

        if (graphics != null) {
          graphics.noFill();
          graphics.stroke(0);
          if (exporter != null) exporter.setLayer(0);
          graphics.bezier( subcurve1[0].x, subcurve1[0].y, subcurve1[1].x, subcurve1[1].y, subcurve1[2].x, subcurve1[2].y, subcurve1[3].x, subcurve1[3].y);
          graphics.bezier( subcurve2[0].x, subcurve2[0].y, subcurve2[1].x, subcurve2[1].y, subcurve2[2].x, subcurve2[2].y, subcurve2[3].x, subcurve2[3].y);
          graphics.bezier( subcurve3[0].x, subcurve3[0].y, subcurve3[1].x, subcurve3[1].y, subcurve3[2].x, subcurve3[2].y, subcurve3[3].x, subcurve3[3].y);

          graphics.line( subcurve1[3].x, subcurve1[3].y, subcurve2[0].x, subcurve2[0].y);
          graphics.line( subcurve2[3].x, subcurve2[3].y, subcurve3[0].x, subcurve3[0].y);
        }

        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) exporter.setLayer(2);
          // Alignment mark on layer 2, 85% of the way from the centre to the first tab's handle.
          graphics.ellipse(center.x + (subcurve2[1].x - center.x) * 0.85F, center.y + (subcurve2[1].y - center.y) * 0.85F, alignMarkSize, alignMarkSize);
        }

        for (int i=0; i<4; i++) {
          unfolded.add(subcurve1[i]);
          unfolded.add(subcurve2[i]);
          unfolded.add(subcurve3[i]);
        }
      }

      // Face bounds, used to start the strip below it.
      unfoldedBoundsPoints = Util.getPointsBoundary(unfolded);

      if (graphics != null) {
        PVector centerTemp = new PVector(center.x, center.y);
        if (unit.erosion > 0) {

          // find the lowest point of the outline
          for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
            CurveEdge tempCEdge = edges.get(edgeIndex);
            PVector p1 = tempCEdge.p1;
            PVector p2 = tempCEdge.p2;
            PVector c1 = tempCEdge.c1;
            for (float t_temp = 0; t_temp < 1; t_temp+=0.1F) {
              float pt_xt = bezierPoint(p1.x, c1.x, c1.x, p2.x, t_temp);
              float pt_yt = bezierPoint(p1.y, c1.y, c1.y, p2.y, t_temp);
              if (pt_yt < centerTemp.y) {
                centerTemp.y = pt_yt;
                centerTemp.x = pt_xt;
              }
            }
          }

          centerTemp.y += (center.y - centerTemp.y) * (1 - unit.erosion) * 0.8F;
          centerTemp.x += (center.x - centerTemp.x) * (1 - unit.erosion) * 0.8F;

          centerTemp = Util.rotatePointAlignY(centerTemp, center, PI);
        }
        if (exporter != null) {
          exporter.setLayer(2);
          graphics.noFill();
          graphics.stroke(150);
          VectorFont text = new VectorFont(graphics);
          text.textFont("arial", textSizeTemp);
          graphics.textSize(textSizeTemp);
          text.text(unit.id, centerTemp.x - graphics.textWidth(unit.id)/2, centerTemp.y);
        } else {
          graphics.fill(150);
          graphics.noStroke();
          graphics.textSize(textSizeTemp);
          graphics.textAlign(CENTER); 
          graphics.text(unit.id, centerTemp.x, centerTemp.y); 
          graphics.textAlign(LEFT);
        }
      }

      // The eroded outline is cut only for units wholly inside the boundary; clipped units get
      // none.
      if (graphics != null && unit.relatedToBoundary(pattern.boundary) == 0) {
        for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
          CurveEdge tempEdge = edges.get(edgeIndex);
          PVector p1 = tempEdge.p1;
          PVector p2 = tempEdge.p2;
          PVector c1 = tempEdge.c1;

          p1 = unit.getErosionPoint(p1);
          p2 = unit.getErosionPoint(p2);
          c1 = unit.getErosionPoint(c1);

          p1 = Util.rotatePointAlignY(p1, center, PI);
          p2 = Util.rotatePointAlignY(p2, center, PI);
          c1 = Util.rotatePointAlignY(c1, center, PI);

          graphics.noFill();
          graphics.stroke(0);
          if (exporter != null) exporter.setLayer(0);
          graphics.bezier( p1.x, p1.y, c1.x, c1.y, c1.x, c1.y, p2.x, p2.y);
        }
      }

      /**
       * Fabricate
       */

      float[] dirAndFlip = unit.getDirectionAndFlip();
      float direction = dirAndFlip[0];
      float flip = dirAndFlip[1];

      ArrayList<CurveEdge> frontSide = unit.getCurve(true, false, true, pattern.boundary);
      ArrayList<CurveEdge> backSide = unit.getCurve(false, false, true, pattern.boundary);

      // The strip starts 10 below the face, at x = centre minus half the unit thickness. The
      // *VerticalPos variables hold x and the *HorizontalPos ones y, for the front line (no
      // suffix) and the back line (2).
      float unitHorizontalOffset = unfoldedBoundsPoints[2] + 10;
      float newEdgeVerticalPos = center.x- unit.thickness/2 + 0;
      float newEdgeVerticalPos2 = center.x- unit.thickness/2;
      float newEdgeHorizontalPos = unitHorizontalOffset;
      float newEdgeHorizontalPos2 = unitHorizontalOffset;
      float[] cornerAngles = new float[frontSide.size()];

      // Corner angle at each edge's end: between this edge reversed and the next edge forward, at
      // their shared point; a square's corners give 90 degrees.
      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = frontSide.get(edgeIndex);
        CurveEdge tempEdge2 = frontSide.get((edgeIndex + 1)%num);
        PVector p1 = tempEdge2.p2;
        PVector p2 = tempEdge2.p1;
        PVector p3 = tempEdge.p2;
        PVector p4 = tempEdge.p1;

        PVector p1pn = new PVector(p1.x - p2.x, p1.y - p2.y, 0);
        PVector p3pn = new PVector(p4.x - p3.x, p4.y - p3.y, 0);

        float cornerAngle = PVector.angleBetween(p1pn, p3pn);

        cornerAngles[edgeIndex] = cornerAngle;
      }

      // minDiff is the most negative top-minus-bottom z difference, or 0.
      float minDiff = 0;
      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {
        CurveEdge tempEdge = frontSide.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;

        CurveEdge tempEdge2 = backSide.get(edgeIndex);
        PVector p12 = tempEdge2.p1;
        PVector p2top = tempEdge2.p2;
        PVector c1top = tempEdge2.c1;

        float diff1z = p1.z - p12.z;
        float diff2z = p2.z - p2top.z;
        float diffc1z = c1.z - c1top.z;

        if (diff1z < minDiff) minDiff = diff1z;
        if (diff2z < minDiff) minDiff = diff2z;
        if (diffc1z < minDiff) minDiff = diffc1z;
      }

      // points of the first edge, reused to build the closing attachment on the last edge
      PVector pt1 = new PVector();
      PVector pt2 = new PVector();
      PVector pt3 = new PVector();

      PVector pt4 = new PVector();
      PVector pt5 = new PVector();
      PVector pt6 = new PVector();

      for (int edgeIndex = 0; edgeIndex < num; edgeIndex++) {

        CurveEdge tempEdge = frontSide.get(edgeIndex);
        PVector p1 = tempEdge.p1;
        PVector p2 = tempEdge.p2;
        PVector c1 = tempEdge.c1;

        CurveEdge tempEdge2 = backSide.get(edgeIndex);
        PVector p12 = tempEdge2.p1;
        PVector p2top = tempEdge2.p2;
        PVector c1top = tempEdge2.c1;

        // Lowers the bottom edge to the underside; these vectors are fresh copies from getCurve.
        p12.z  -= unit.thickness;
        p2top.z -= unit.thickness;
        c1top.z  -= unit.thickness;

        // Removes the tilt about the unit centre: direction about Z, then elevation about Y.
        p1 = Util.rotatePointAlignZ(p1, center, -direction);
        p1 = Util.rotatePointAlignY(p1, center, -flip);

        p2 = Util.rotatePointAlignZ(p2, center, -direction);
        p2 = Util.rotatePointAlignY(p2, center, -flip);

        c1 = Util.rotatePointAlignZ(c1, center, -direction);
        c1 = Util.rotatePointAlignY(c1, center, -flip);

        p12 = Util.rotatePointAlignZ(p12, center, -direction);
        p12 = Util.rotatePointAlignY(p12, center, -flip);

        p2top = Util.rotatePointAlignZ(p2top, center, -direction);
        p2top = Util.rotatePointAlignY(p2top, center, -flip);

        c1top = Util.rotatePointAlignZ(c1top, center, -direction);
        c1top = Util.rotatePointAlignY(c1top, center, -flip);

        PVector p5 = Util.pointLineIntersection(p1, p2, center);
        // Turning by -angle2 puts the perpendicular foot from the centre on +x, so the edge runs
        // along y.
        float angle2 = atan2(p5.y - center.y, p5.x - center.x);

        p1 = Util.rotatePointAlignZ(p1, center, -angle2);
        p2 = Util.rotatePointAlignZ(p2, center, -angle2);
        c1 = Util.rotatePointAlignZ(c1, center, -angle2);

        p12 = Util.rotatePointAlignZ(p12, center, -angle2);
        p2top = Util.rotatePointAlignZ(p2top, center, -angle2);
        c1top = Util.rotatePointAlignZ(c1top, center, -angle2);

        // The bottom edge is then swung about the top edge into the flat plane, mirrored for edges
        // running toward -y.
        float angle3 = atan2(p12.z - p1.z, p12.x - p1.x);

        float flip1 = 1;
        if (p2.y > p1.y) flip1 = 1;
        else flip1 = -1;

        if (flip1 ==-1) angle3 = PI - angle3;

        p12 = Util.rotatePointAlignY(p12, p1, -angle3 * flip1);
        p2top = Util.rotatePointAlignY(p2top, p2, -angle3 * flip1);
        c1top = Util.rotatePointAlignY(c1top, c1, -angle3 * flip1);

        float l = Util.bezierLength(p1, c1, c1, p2);

        // The first and last segments get half a tenon width extra where the strip closes.
        if (edgeIndex == 0 || edgeIndex == num-1) l += tenonWidth/2;

        p2.y = p1.y + l * flip1;
        p2top.y = p12.y + l * flip1;

        // The back handle keeps its offset while the front handle moves to the straightened edge's
        // middle.
        float c1yd = c1top.y - c1.y;
        float c1xd = c1top.x - c1.x;

        c1.x =  (p1.x + p2.x)/2; 
        c1.y = (p1.y + p2.y)/2;

        c1top.x = c1.x + c1xd;
        c1top.y = c1.y + c1yd;

        float stageAngle = atan2(p12.y - p1.y, p12.x - p1.x);
        // Direction from the previous segment's front end to its back end. For the first segment
        // both are equal, atan2(0,0) is 0, and the strip starts along +x.
        float targetAngle = atan2(newEdgeHorizontalPos2 - newEdgeHorizontalPos, newEdgeVerticalPos2 - newEdgeVerticalPos);

        float newAngle = (targetAngle - stageAngle);  // angle from p1-p12 to target angle

        p1 = Util.rotatePointAlignZ(p1, p1, newAngle);
        PVector center2 = p1;
        p2 = Util.rotatePointAlignZ(p2, center2, newAngle);
        c1 = Util.rotatePointAlignZ(c1, center2, newAngle);

        p12 = Util.rotatePointAlignZ(p12, center2, newAngle);
        p2top = Util.rotatePointAlignZ(p2top, center2, newAngle);
        c1top = Util.rotatePointAlignZ(c1top, center2, newAngle);

        // Translates so this segment starts where the previous one ended, plus any fold allowance.
        float offsetX = newEdgeVerticalPos - center2.x;
        float offsetY = newEdgeHorizontalPos - center2.y;
        float offsetZ = 0;

        p1 = Util.offsetPoint(p1, offsetX, offsetY, offsetZ);
        p2 = Util.offsetPoint(p2, offsetX, offsetY, offsetZ);
        c1 = Util.offsetPoint(c1, offsetX, offsetY, offsetZ);

        p12 = Util.offsetPoint(p12, offsetX, offsetY, offsetZ);
        p2top = Util.offsetPoint(p2top, offsetX, offsetY, offsetZ);
        c1top = Util.offsetPoint(c1top, offsetX, offsetY, offsetZ);

        newEdgeVerticalPos = p2.x;
        newEdgeHorizontalPos = p2.y;

        newEdgeVerticalPos2 = p2top.x;
        newEdgeHorizontalPos2 = p2top.y;

        // Extra length at each fold so the carton can bend round the corner: thickness /
        // tan(corner / 2). A 90 degree corner adds one thickness, a 120 degree corner about 0.58.
        float amountToAddForCurvedEdge = scaledThickness/tan(cornerAngles[edgeIndex] / 2);

        // Added after every segment except the last; the gaps are drawn as red marks below.
        if (edgeIndex < num - 1) {
          newEdgeHorizontalPos += amountToAddForCurvedEdge;
          newEdgeHorizontalPos2 += amountToAddForCurvedEdge;
        }

        // back side shifted by the material thickness
        PVector p12Inner = new PVector(p12.x - unit.thickness, p12.y, p12.z);
        // The back line shifted by the unit thickness gives the strip's outer line.
        PVector p2topInner = new PVector(p2top.x - unit.thickness, p2top.y, p2top.z);
        PVector c1topInner = new PVector(c1top.x - unit.thickness, c1top.y, c1top.z);

        // frontIndent divided by sin(90 degrees), i.e. frontIndent itself.
        float tenonBackDepth = frontIndent/sin(PI/2);

        PVector p2c = new PVector(p2.x - p1.x, p2.y - p1.y, 0);
        PVector p12c = new PVector(p12.x - p1.x, p12.y - p1.y, 0);
        // p2c runs along the edge to just before the slot, and p12c across the strip by the indent
        // minus minDiff. p4 is the slot's first corner, and p5, p6 and p3 complete a rectangle one
        // tenon width wide, turned to the edge.
        p2c.limit(lengths[edgeIndex][0] - tenonWidth/2);
        p12c.limit(tenonBackDepth - minDiff);

        PVector p4 = new PVector(p1.x + p12c.x +  p2c.x, p1.y + p12c.y +  p2c.y);
        p5 = new PVector(p4.x, p4.y + lengths[edgeIndex][1] + tenonWidth);
        PVector p6 = new PVector(p5.x - tenonWidth, p5.y);
        PVector p3 = new PVector(p6.x, p4.y);

        float tempAngle = atan2(p2.y - p1.y, p2.x - p1.x);  
        p5 = Util.rotatePointAlignZ(p5, p4, tempAngle - HALF_PI);
        p6 = Util.rotatePointAlignZ(p6, p4, tempAngle - HALF_PI);
        p3 = Util.rotatePointAlignZ(p3, p4, tempAngle - HALF_PI);

        // Marker and label positions: beside the edge middle, pushed across by 1.3 times the
        // indent, and between the front and back handles.
        PVector textLocation = new PVector((p2.x + p1.x)/2 + p12c.x * 1.3F, (p2.y + p1.y)/2 + p12c.y * 1.3F);
        PVector textLocation2 = new PVector(textLocation.x + alignMarkSize + textSizeTemp, textLocation.y);
        PVector textLocation3 = new PVector((c1.x + c1top.x)/2,(c1.y + c1top.y)/2); 

        String neighbor = "";
        if (tempEdge.index != -1) {
          Unit tempNeighborRef = unit.getSibling(tempEdge.index);
          if (tempNeighborRef != null) neighbor = tempNeighborRef.id;
        }

        PVector pt1v = new PVector();
        PVector pt2v = new PVector();
        PVector pt3v = new PVector();
        PVector pt3v1 = new PVector();
        PVector pt3v2 = new PVector();
        PVector pt2v4 = new PVector();
        PVector pt2v5 = new PVector();
        PVector pt2v1 = new PVector();
        PVector backHolePoint = new PVector();
        PVector pt2v3 = new PVector();
        PVector pt1v3 = new PVector();

        float piltOffset = 0;
        float piltOffset2 = 0;

        // The first segment's six points are saved to build the closing flap on the last segment.
        if (edgeIndex == 0) {
          pt1 = new PVector(p1.x, p1.y, p1.z);
          pt2 = new PVector(p2.x, p2.y, p2.z);
          pt3 = new PVector(c1.x, c1.y, c1.z);
          pt4 = new PVector(p12.x, p12.y, p12.z);
          pt5 = new PVector(p2top.x, p2top.y, p2top.z);
          pt6 = new PVector(c1top.x, c1top.y, c1top.z);
        } else if (edgeIndex == num-1) {
          // The saved points are moved to this segment's end and across by the indent.
          float deltaXTemp = newEdgeVerticalPos -pt1.x;
          float deltaY =newEdgeHorizontalPos -pt1.y;

          pt1 = Util.offsetPoint(pt1, deltaXTemp, deltaY, 0);
          pt2 = Util.offsetPoint(pt2, deltaXTemp, deltaY, 0);
          pt3 = Util.offsetPoint(pt3, deltaXTemp, deltaY, 0);

          pt4 = Util.offsetPoint(pt4, deltaXTemp, deltaY, 0);
          pt5 = Util.offsetPoint(pt5, deltaXTemp, deltaY, 0);
          pt6 = Util.offsetPoint(pt6, deltaXTemp, deltaY, 0);

          pt1.x += p12c.x;
          pt2.x += p12c.x;
          pt3.x += p12c.x;

          // elbowHypo and len_temp4 adjust the flap's fold line and upper holes for the last
          // corner's angle.
          float elbowHypo = scaledThickness/cos(cornerAngles[num-1] - PI/2);
          float len_temp4 = scaledThickness*tan(cornerAngles[num-1] - PI/2);

          // Attachment width along the edge: the unit.offset share of the first edge's y span,
          // minus one hole width, capped at attachmentWidth; under 10/exportScale the whole span is
          // used. newHyp below divides by that y span, so it must not be zero.
          float newmarch = (pt2.y - pt1.y) * unit.offset - holeWidth;
          if (newmarch > attachmentWidth) newmarch = attachmentWidth;
          if (newmarch < 10/exportScale) newmarch = abs(pt2.y - pt1.y);
          float hyptico = dist(pt1.x, pt1.y, pt2.x, pt2.y);
          float newHyp = hyptico * (newmarch/(pt2.y - pt1.y));

          PVector backSidePointTemp = new PVector(pt2.x - pt1.x, pt2.y - pt1.y);
          backSidePointTemp.limit(newHyp);

          pt1v = new PVector(pt1.x, pt1.y, pt1.z);
          pt2v = new PVector(pt1.x + backSidePointTemp.x, pt1.y + backSidePointTemp.y, pt1.z);

          // The flap's far side comes from the back curve where a horizontal line through pt2v
          // cuts it.
          PVector[] bcslices = Util.subCubicBezier(pt4, pt6, pt6, pt5, 0, Util.cubicBezierLineInterSection(pt4, pt6, pt6, pt5, pt2v, new PVector(pt2v.x + 10, pt2v.y, pt2v.z)));

          pt3v = bcslices[3];
          pt3v1 = bcslices[1];
          pt3v2 = bcslices[0];

          // The flap's two rivet holes sit halfway along it, backIndent in from each line; pt2v3
          // and pt1v3 are the same holes moved back onto the first segment.
          pt2v1 = new PVector(pt1.x + backSidePointTemp.x/2 + backIndent, pt1.y + backSidePointTemp.y/2, pt1.z);
          backHolePoint = Util.bezierPoint(pt4, pt6, pt6, pt5, Util.cubicBezierLineInterSection(pt4, pt6, pt6, pt5, pt2v1, new PVector(pt2v1.x + 10, pt2v1.y, pt2v1.z)));
          backHolePoint.x -= backIndent;

          pt2v3 = Util.offsetPoint(pt2v1, -deltaXTemp, -deltaY - len_temp4, 0);  //hole in upper back
          pt1v3 = Util.offsetPoint(backHolePoint, -deltaXTemp, -deltaY - len_temp4, 0);

          pt2v4 = new PVector(pt1v.x, pt1v.y - elbowHypo);
          pt2v5 = new PVector(pt3v2.x, pt3v2.y - elbowHypo);

          // The flap points move down by the last fold allowance.
          pt1v.y += amountToAddForCurvedEdge;
          pt2v.y += amountToAddForCurvedEdge;
          pt3v.y += amountToAddForCurvedEdge;
          pt3v1.y += amountToAddForCurvedEdge;
          pt3v2.y += amountToAddForCurvedEdge;
          pt2v1.y += amountToAddForCurvedEdge;
          backHolePoint.y += amountToAddForCurvedEdge;
        }

        // The segment's rivet pair: backTenonPoint at unit.offset along the front line plus the
        // indent, and backTenonHole where a horizontal line from it meets the back curve; both sit
        // backIndent inward.
        PVector offset = new PVector((p2.x - p1.x) * unit.offset, (p2.y - p1.y) * unit.offset);
        PVector backTenonPoint = new PVector(p1.x + offset.x + p12c.x + backIndent, p1.y + offset.y, 0);
        float tVal = Util.cubicBezierLineInterSection(p12, c1top, c1top, p2top, backTenonPoint, new PVector(backTenonPoint.x + 10, backTenonPoint.y, backTenonPoint.z));
        PVector backTenonHole = Util.bezierPoint(p12, c1top, c1top, p2top, tVal);
        backTenonHole.x -= backIndent;

        // Every point to be drawn is mirrored through the unit centre, like the face.
        PVector p1r = Util.rotatePointAlignY(p1, center, PI);
        PVector p2r = Util.rotatePointAlignY(p2, center, PI);
        Util.rotatePointAlignY(c1, center, PI);
        PVector p12InnerR = Util.rotatePointAlignY(p12Inner, center, PI);
        PVector p2topInnerR = Util.rotatePointAlignY(p2topInner, center, PI);
        PVector c1topInnerR = Util.rotatePointAlignY(c1topInner, center, PI);
        PVector p12r = Util.rotatePointAlignY(p12, center, PI);
        PVector p2topR = Util.rotatePointAlignY(p2top, center, PI);
        PVector c1topR = Util.rotatePointAlignY(c1top, center, PI);
        PVector pt4h2 = Util.rotatePointAlignY(p4, center, PI);
        PVector pt5h2 = Util.rotatePointAlignY(p5, center, PI);
        PVector pt6h2 = Util.rotatePointAlignY(p6, center, PI);
        PVector p3r = Util.rotatePointAlignY(p3, center, PI);
        PVector textLocationH = Util.rotatePointAlignY(textLocation, center, PI);
        PVector textLocationH2 = Util.rotatePointAlignY(textLocation2, center, PI);
        PVector textLocationH3 = Util.rotatePointAlignY(textLocation3, center, PI);
        PVector backTenonPoint2 = Util.rotatePointAlignY(backTenonPoint, center, PI);
        PVector backTenonHole2 = Util.rotatePointAlignY(backTenonHole, center, PI);
        PVector pt2v4R = Util.rotatePointAlignY(pt2v4, center, PI);
        PVector pt2v5R = Util.rotatePointAlignY(pt2v5, center, PI);
        PVector pt1vR = Util.rotatePointAlignY(pt1v, center, PI);
        PVector pt2vR = Util.rotatePointAlignY(pt2v, center, PI);
        PVector pt3vR = Util.rotatePointAlignY(pt3v, center, PI);
        PVector pt3v1R = Util.rotatePointAlignY(pt3v1, center, PI);
        PVector pt3v2R = Util.rotatePointAlignY(pt3v2, center, PI);
        PVector pt2v1R = Util.rotatePointAlignY(pt2v1, center, PI);
        PVector backHolePointR = Util.rotatePointAlignY(backHolePoint, center, PI);
        PVector pt2v3R = Util.rotatePointAlignY(pt2v3, center, PI);
        PVector pt1v3R = Util.rotatePointAlignY(pt1v3, center, PI);

        if (graphics != null) {
          if (exporter != null) exporter.setLayer(0);
          graphics.noFill();
          graphics.stroke(0);

          // Only the first segment closes the strip's start with a line across.
          if (edgeIndex == 0) graphics.line( p12InnerR.x, p12InnerR.y, p12r.x, p12r.y);

          graphics.bezier( p12InnerR.x, p12InnerR.y, c1topInnerR.x, c1topInnerR.y, c1topInnerR.x, c1topInnerR.y, p2topInnerR.x, p2topInnerR.y);
          graphics.bezier( p12r.x, p12r.y, c1topR.x, c1topR.y, c1topR.x, c1topR.y, p2topR.x, p2topR.y);

          if (edgeIndex < num - 1) {
            // Red marks show the fold allowance between segments on both lines.
            graphics.stroke( 255, 0, 0);
            graphics.line( p2topInnerR.x, p2topInnerR.y, p2topInnerR.x, p2topInnerR.y + amountToAddForCurvedEdge);
            graphics.line( p2topR.x, p2topR.y, p2topR.x, p2topR.y + amountToAddForCurvedEdge);
            graphics.stroke(0);
          }

          // tenon slot
          graphics.beginShape();
          // Tenon slot drawn as a closed quadrilateral.
          graphics.vertex( pt4h2.x, pt4h2.y);
          graphics.vertex( pt5h2.x, pt5h2.y);
          graphics.vertex( pt6h2.x, pt6h2.y);
          graphics.vertex( p3r.x, p3r.y);
          graphics.endShape(CLOSE);

          graphics.ellipse( backTenonPoint2.x, backTenonPoint2.y, holeWidth, holeWidth);
          graphics.ellipse( backTenonHole2.x, backTenonHole2.y, holeWidth, holeWidth);

          // The last segment ends in the closing flap with its four holes and the fold sides.
          if (edgeIndex == num - 1) {
            graphics.line( p2topInnerR.x, p2topInnerR.y, pt1vR.x, p2topInnerR.y);
            graphics.line( pt1vR.x, pt1vR.y, pt2vR.x, pt2vR.y);
            graphics.line( pt2vR.x, pt2vR.y, pt3vR.x, pt3vR.y);
            graphics.bezier( pt3vR.x, pt3vR.y, pt3v1R.x, pt3v1R.y, pt3v1R.x, pt3v1R.y, pt3v2R.x, pt3v2R.y);
            graphics.ellipse( pt2v1R.x, pt2v1R.y, holeWidth, holeWidth); 
            graphics.ellipse( backHolePointR.x, backHolePointR.y, holeWidth, holeWidth); 
            graphics.ellipse( pt2v3R.x, pt2v3R.y, holeWidth, holeWidth);  
            graphics.ellipse( pt1v3R.x, pt1v3R.y, holeWidth, holeWidth);  

            graphics.line( pt1vR.x, pt1vR.y, pt2v4R.x, pt2v4R.y); 
            graphics.line( pt3v2R.x, pt3v2R.y, pt2v5R.x, pt2v5R.y); 
          }
        }

        if (graphics != null) {
          if (exporter != null) exporter.setLayer(1);
          graphics.noFill();
          graphics.stroke(150);
          if (edgeIndex == num - 1) {
            // Fold line across the strip in the middle of the fold allowance.
            graphics.line( pt2v4R.x, pt2v4R.y + amountToAddForCurvedEdge/2, pt2v5R.x, pt2v5R.y + amountToAddForCurvedEdge/2);
          } else {
            graphics.line( p2topR.x, p2topR.y + amountToAddForCurvedEdge/2, p2topInnerR.x, p2topInnerR.y + amountToAddForCurvedEdge/2);
          }
        }

        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) exporter.setLayer(2);
          // Alignment mark beside the first segment, matching the face's mark.
          graphics.ellipse( textLocationH.x, textLocationH.y, alignMarkSize, alignMarkSize);
        }

        if (graphics != null&& neighbor != "") {
          if (exporter != null) {
            exporter.setLayer(2);
            graphics.noFill();
            graphics.stroke(150);
            VectorFont text = new VectorFont(graphics);
            text.textFont("arial", textSizeTemp);
            graphics.textSize(textSizeTemp);
            graphics.pushMatrix();
            graphics.translate(textLocationH3.x, textLocationH3.y);
            // PI + angle + PI comes back to the edge angle, so the neighbour id reads along the
            // edge.
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            text.text(neighbor, 0 - graphics.textWidth(neighbor)/2, 0);
            graphics.popMatrix();
          } else {
            graphics.fill(0);
            graphics.noStroke();
            graphics.pushMatrix();
            graphics.translate(textLocationH3.x, textLocationH3.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            graphics.textSize(textSizeTemp);
            graphics.textAlign(CENTER); 
            graphics.text(neighbor, 0, 0); 
            graphics.textAlign(LEFT);
            graphics.popMatrix();
          }
        }

        if (graphics != null&& edgeIndex == 0) {
          if (exporter != null) {
            exporter.setLayer(2);
            graphics.noFill();
            graphics.stroke(150);
            VectorFont text = new VectorFont(graphics);
            text.textFont("arial", textSizeTemp);
            graphics.textSize(textSizeTemp);
            graphics.pushMatrix();
            graphics.translate(textLocationH2.x, textLocationH2.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            text.text(unit.id, 0 - graphics.textWidth(unit.id)/2, 0);
            graphics.popMatrix();
          } else {
            graphics.fill(0);
            graphics.noStroke();
            graphics.pushMatrix();
            graphics.translate(textLocationH2.x, textLocationH2.y);
            graphics.rotate(PI + atan2(p2r.y - p1r.y, p2r.x - p1r.x) + PI);
            graphics.textSize(textSizeTemp);
            graphics.textAlign(CENTER); 
            graphics.text(unit.id, 0, 0); 
            graphics.textAlign(LEFT);
            graphics.popMatrix();
          }
        }

        // Strip points feed the final bounds; the flap's ends are added on the last segment.
        unfolded.add(p12InnerR);
        unfolded.add(p2topInnerR);
        unfolded.add(c1topInnerR);
        unfolded.add(p12r);
        unfolded.add(p2topR);
        unfolded.add(c1topR);

        if (edgeIndex == num - 1) {
          unfolded.add(pt2vR);
          unfolded.add(pt3vR);
        }
      }

      unfoldedBoundsPoints = Util.getPointsBoundary(unfolded);
      return new Boundary( (int)unfoldedBoundsPoints[0], (int)unfoldedBoundsPoints[1], (int)unfoldedBoundsPoints[2], (int)unfoldedBoundsPoints[3]);
    }
    }
	
	/**
	 * Sheet stock in millimetres (thickness, width, height) and a price per sheet used by
	 * InfoPanel's estimate.
	 */
	class Material
	{
		public float thickness = 3;
		public float width = 1050;
		public float height = 1350; 
		public float price = 150;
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
			PGraphics pg = createGraphics(width, height, P3D);
			RawDXF dxf = (RawDXF) createGraphics(width, height, DXF, "output2D.dxf");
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
			PGraphics pg = createGraphics(width, height, P3D);
			RawDXF dxf = (RawDXF) createGraphics(width, height, DXF, "output3D.dxf");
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
			PGraphics pg2 = createGraphics(s, s, JAVA2D);
			pg2.copy(pg, pg.width/2-s, pg.height/2-s, s*2, s*2, 0, 0, s, s);
			itw.post("images", server+"upload.php", id, false, itw.getBytes(pg2));
			
			int w2 = 640, h2 = 480;
			pg = canvasManager.getCanvas("Perspective").getGraphics();
			PGraphics pg3 = createGraphics(w2, h2, JAVA2D);
			pg3.copy(pg, pg.width/2-w2/2, pg.height/2-h2/2, w2, h2, 0, 0, w2, h2);
			itw.post("images", server+"upload.php", id+"_render", true, itw.getBytes(pg3));
		}
	}
	
	class Tuner {
		protected float x;
		protected float y;
		protected float intensity;

		protected float r;
		protected float min_r;
		protected int c;
		
		protected PImage icon;
		
		protected float minValue;
		protected float maxValue;
		
		Tuner() {
			x = width / 2;
			y = height / 2;
			
			intensity = 0.5f;
			r = 100;
			min_r = 40;
			c = color(255,0,0);
			
			minValue = 0;
			maxValue = 1;
		}
		
		public float getIntensity() {
			return intensity;
		}
		
		public PVector getPosition() {
			return new PVector(x,y);
		}
		
		public void setLimit(int min, int max) {
			minValue = min;
			maxValue = max;
		}

		public void setImage(PImage icon) {
			this.icon = icon;
		}
		
		public void setIntensity(float intensity) {
			if (intensity < minValue) intensity = minValue;
			if (intensity > maxValue) intensity = maxValue;
			this.intensity = intensity;
		}
		
		public void setPosition(float x, float y) {
			this.x = x;
			this.y = y;
		}
		
		public boolean isMouseOver() {
			if (mouseX >= x - icon.width / 2 && mouseX <= x + icon.width / 2
					&& mouseY >= y - icon.height / 2 && mouseY <= y + icon.height / 2)
				return true;
			else
				return false;
		}
		
		public void draw(boolean mouseOver) {
			noStroke();
			int alpha = mouseOver ? 70 : 40;
			fill(c, alpha);
			
			if (mouseOver) {
				ellipse(x, y, (min_r + abs(intensity) * r) * 2, (min_r + abs(intensity) * r) * 2);
				
				fill(255);
				textAlign(PApplet.CENTER);
				text(Util.cutFloatDigit(intensity, 2) + "", x, y - 20);
				textAlign(PApplet.LEFT);
			}
			
			image(icon, x - icon.width / 2, y - icon.height / 2);
		}
	}
	
	class Attractor extends Tuner {
		public Attractor (float i, float x, float y) {
			super();
			
			this.setLimit(-1, 1);
			this.setIntensity(i);
			this.setPosition(x, y);
		}
	}
	
	class Extrusion extends Tuner {
		public Extrusion (float i, float x, float y) {
			super();
			
			this.setLimit(-1, 1);
			this.setIntensity(i);
			this.setPosition(x, y);
		}
	}
	
	class Erosion extends Tuner {
		public Erosion (float i, float x, float y) {
			super();
			this.setIntensity(i);
			this.setPosition(x, y);
		}
	}

	public class GuidePanel extends Panel {
		private PFont font;
		
		public GuidePanel(PApplet pApplet, int x, int y, int w, int h) {
			super(pApplet, x, y, w, h);
			
			font = loadFont("Calibri-12.vlw");
			
			Button modeButton = controlP5.addButton("PRESET", 1, 20, 305, 180, 50);
			modeButton.setImages(loadImage("images/modeButton1.jpg"), loadImage("images/modeButtonDark1.jpg"), loadImage("images/modeButtonDark1.jpg") );
			modeButton.setGroup(group);
			modeButton = controlP5.addButton("RANDOM", 1, 210, 305, 180, 50);
			modeButton.setImages(loadImage("images/modeButton2.jpg"), loadImage("images/modeButtonDark2.jpg"), loadImage("images/modeButtonDark2.jpg") );
			modeButton.setGroup(group);
			modeButton = controlP5.addButton("CODE", 1, 400, 305, 180, 50);
			modeButton.setImages(loadImage("images/modeButton3.jpg"), loadImage("images/modeButtonDark3.jpg"), loadImage("images/modeButtonDark3.jpg") );
			modeButton.setGroup(group);
		}

		@Override
		public void drawContent() {
			noStroke();
			fill(255);
			rect(x, y, w, h);
			
			stroke(200);
			noFill();
			Util.roundRect(g, x + 20, y + 50, 180, 280, 12);
			Util.roundRect(g, x + 210, y + 50, 180, 280, 12);
			Util.roundRect(g, x + 400, y + 50, 180, 280, 12);
			
			image(loadImage("images/modeTitle.png"), x + 20, y + 15);
			image(loadImage("images/mode1.jpg"), x + 27, y + 57);
			image(loadImage("images/mode2.jpg"), x + 217, y + 57);
			image(loadImage("images/mode3.jpg"), x + 407, y + 57);
			
			noStroke();
			fill(0);
			textFont(font);
			text("Select from preset patterns to \nstart your design.", x + 27, y + 250);
			text("Start with a pattern randomly \ngenerated by system.", x + 217, y + 250);
			text("Directly edit your pattern code \nor paste pattern code grabed \nfrom online gallery.", x + 407, y + 250);
		}

		@Override
		public void controlEventAction(ControlEvent theEvent) {
			navigator.stage(2);
			
			// if user choose to select existing patterns
			if (theEvent.controller().name() == "PRESET") {
				panelManager.getPanel("PRESET").open();
				panelManager.getPanel("PRESET").show();
			} else if (theEvent.controller().name() == "RANDOM") {
				// if user choose to generate a random pattern
				((TextPanel)panelManager.getPanel("CODE EDITER")).randomPattern();
			} else if (theEvent.controller().name() == "CODE") {
				// user wants to write code
				panelManager.getPanel("REFERENCE").open();
				panelManager.getPanel("REFERENCE").show();
			}
		}
	}
	
	public class InfoPanel extends Panel {
		private float area = 0;
		private float edgeLength = 0;
		private int level = 0;
		private int unitNum = 0;
		private int stability = -1;
		private float apertureRatio = 0;
		private float price = 0;
		private float[] dimension = new float[3];
		private float thickness = 0;
		
		private PFont font;
		
		public InfoPanel(PApplet pApplet, int x, int y, int w, int h) {
			super(pApplet, x, y, w, h);
			font = loadFont("ArialMT-28.vlw");
		}
		
		@Override
		public void drawContent() {
			int offsetX = 10;
			int offsetY = 40;
			int lineSpacing = 18;
			
			noStroke();
			fill(0);
			textFont(font1);
			text("Size : " + Util.cutFloatDigit(dimension[0], 1) + " x " + Util.cutFloatDigit(dimension[1], 1) + " x " + Util.cutFloatDigit(dimension[2], 1) + "  cm", x + offsetX, y + offsetY);
			text("Thickness : " + Util.cutFloatDigit(thickness, 1) + "  cm", x + offsetX, y + (offsetY += lineSpacing));
			text("Area : " + area + "  cm2", x + offsetX, y + (offsetY += lineSpacing));
			text("Edge length : " + edgeLength + "  cm", x + offsetX, y + (offsetY += lineSpacing));
			text("Recursion level : " + level, x + offsetX, y + (offsetY += lineSpacing));
			text("Unit amount : " + unitNum , x + offsetX, y + (offsetY += lineSpacing));
			text("Aperture Ratio : " + apertureRatio , x + offsetX, y + (offsetY += lineSpacing));
			text("Centroid : " + (stability == 1 ? "stable" : "unstable") , x + offsetX, y + (offsetY += lineSpacing));
			
			textFont(font);
			DecimalFormat df = new DecimalFormat("###,###");
			String priceString = "$" + df.format(ceil(price));
			text(priceString, width - 10 - textWidth(priceString), height - 16);
		}

		@Override
		public void update(Observable observable, Object data) {
			update();
		}
		
		public void update() {
			float s = fabricator.getExportScale();

			area = pattern.getArea() * s * s / 100;
			edgeLength = pattern.getEdgeLength() * s / 10;
			
			level = pattern.getLevel();
			unitNum = pattern.getInBoundaryUnitNum();
			stability = pattern.getStability();
			apertureRatio = pattern.getApertureRatio();
			
			Material m = fabricator.getMaterial();
			float materialArea = m.width * m.height / 100;
			price = ceil(area / materialArea) * m.price * 2f;
			
			float[] d = pattern.getDimension();
			dimension[0] = d[0] * s / 10;
			dimension[1] = d[1] * s / 10;
			dimension[2] = d[2] * s / 10;
			
			if (pattern.getInBoundaryUnitNum() > 0) {
				thickness = pattern.getUnit(0).getThickness() * s / 10;
			}
		}
	}

	public class GroupPanel extends Panel {
		private ArrayList tuners = new ArrayList();
		private Tuner currTuner = null;
		private Button addingAttractor = null;
		private Button addingExtrusion = null;
		private Button addingErosion = null;
		
		private PImage icon1;
		private PImage icon2;
		private PImage icon3;
		
		private int diffx = -1;
		private int diffy = -1;
		
		private float wheelTime = 0;
		
		public GroupPanel(PApplet pApplet, int x, int y, int w, int h) {
			super(pApplet, x, y, w, h);
			icon1 = loadImage("images/iconAttract.png");
			icon2 = loadImage("images/iconExtrude.png");
			icon3 = loadImage("images/iconErode.png");
			
			Button attractorButton = controlP5.addButton("attract", 1, 5, -3, 60, 60); attractorButton.setImage(loadImage("images/buttonAttract.jpg")); attractorButton.setGroup(group);
			Button extrusionButton = controlP5.addButton("extrude", 2, 69, -3, 60, 60); extrusionButton.setImage(loadImage("images/buttonExtrude.jpg")); extrusionButton.setGroup(group);
			Button erodeButton = controlP5.addButton("erode", 3, 133, -3, 60, 60); erodeButton.setImage(loadImage("images/buttonErode.jpg")); erodeButton.setGroup(group);
		}
		
		public Attractor addAttractor(float i, float x, float y) {
			Attractor attr = new Attractor(i, x, y);
			attr.setImage(icon1);
			tuners.add(attr);
			return attr;
		}
		
		public Erosion addErosion(float i, float x, float y) {
			Erosion carve = new Erosion(i, x, y);
			carve.setImage(icon3);
			tuners.add(carve);
			return carve;
		}
		
		public Extrusion addExtrusion(float i, float x, float y) {
			Extrusion expand = new Extrusion(i, x, y);
			expand.setImage(icon2);
			tuners.add(expand);
			return expand;
		}
		
		public Tuner getTuner(int index) {
			return (Tuner) tuners.get(index);
		}
		
		public void removeTuner(int index) {
			tuners.remove(index);
		}

		@Override
		public void drawContent() {
			// loop through the tuners to check if there is a hovered tuner
			int size = tuners.size();
			boolean foundMouseOverTuner = false;
			
			for (int i = size - 1; i >= 0; i--) {
				Tuner tuner = this.getTuner(i);
				if (tuner.isMouseOver()) {
					currTuner = tuner;
					foundMouseOverTuner = true;
					break;
				}
			}
			
			if (!foundMouseOverTuner)
				currTuner = null;
			
			// draw all of the tuners
			for (int i = 0; i < size; i++) {
				boolean mouseOver = false;
				if (currTuner == this.getTuner(i)) {
					mouseOver = true;
				}
				
				this.getTuner(i).draw(mouseOver);
			}
			
			if (addingAttractor != null && !mouseOnPanel()) {
				image(icon1, mouseX - icon1.width / 2, mouseY - 10 - icon1.height / 2);
			}
			
			if (addingExtrusion != null && !mouseOnPanel()) {
				image(icon2, mouseX - icon1.width / 2, mouseY - 10 - icon1.height / 2);
			}
			
			if (addingErosion != null && !mouseOnPanel()) {
				image(icon3, mouseX - icon1.width / 2, mouseY - 10 - icon1.height / 2);
			}
			
			// regenerate the code once the wheel has rested for 200 ms
			if (wheelTime != 0 && millis() - wheelTime > 200) {
				codeGen();
				wheelTime = 0;
			}
		}
		
		public void codeGen() {
			int size = tuners.size();
			
			String attractCode = "attract{";
			for (int i = 0; i < size; i++) {
				Tuner t = this.getTuner(i);
				
				if (t instanceof Attractor) {
					PVector pos = t.getPosition();
					float i2 = t.getIntensity();
					
					attractCode += "(" + Util.cutFloatDigit(i2, 2) + "," + pos.x + "," + pos.y + ")" + ",";
				}
			}
			if (attractCode != "attract{")
				attractCode = attractCode.substring(0, attractCode.length() - 1);
			attractCode = attractCode + "}";
			
			String extrudeCode = "extrude{";
			for (int i = 0; i < size; i++) {
				Tuner t = this.getTuner(i);
				
				if (t instanceof Extrusion) {
					PVector pos = t.getPosition();
					float i2 = t.getIntensity();
					
					extrudeCode += "(" + Util.cutFloatDigit(i2, 2) + "," + pos.x + "," + pos.y + ")" + ",";
				}
			}
			if (extrudeCode != "extrude{")
				extrudeCode = extrudeCode.substring(0, extrudeCode.length() - 1);
			extrudeCode = extrudeCode + "}";
			
			
			String erodeCode = "erode{";
			for (int i = 0; i < size; i++) {
				Tuner t = this.getTuner(i);
				
				if (t instanceof Erosion) {
					PVector pos = t.getPosition();
					float i2 = t.getIntensity();
					
					erodeCode += "(" + Util.cutFloatDigit(i2, 2) + "," + pos.x + "," + pos.y + ")" + ",";
				}
			}
			if (erodeCode != "erode{")
				erodeCode = erodeCode.substring(0, erodeCode.length() - 1);
			erodeCode = erodeCode + "}";
			
			String partialCode = attractCode + extrudeCode + erodeCode;
			codeParser.setPartialCode(partialCode);
		}

		@Override
		public void update(Observable o, Object arg) {
			String code = ((CodeParser)arg).getCode();
			tuners.clear();
			
			// set tuners
			Matcher m;
			
			m = java.util.regex.Pattern.compile("erode\\{(.*?)\\}").matcher(code);
			if (m.find()) {
				String erodeBody = m.group(0);
				
				Matcher s = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(erodeBody);
				while (s.find()) {
					String str = s.group(1);
					String[] params = str.split(",");
					
					float i = Float.parseFloat(params[0]);
					float px = Float.parseFloat(params[1]);
					float py = Float.parseFloat(params[2]);
					
					this.addErosion(i, px, py);
				}
			}
			
			m = java.util.regex.Pattern.compile("attract\\{(.*?)\\}").matcher(code);
			if (m.find()) {
				String attractBody = m.group(0);
				
				Matcher s = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(attractBody);
				while (s.find()) {
					String str = s.group(1);
					String[] params = str.split(",");
					
					float i = Float.parseFloat(params[0]);
					float px = Float.parseFloat(params[1]);
					float py = Float.parseFloat(params[2]);
					
					this.addAttractor(i, px, py);
				}
			}
			
			m = java.util.regex.Pattern.compile("extrude\\{(.*?)\\}").matcher(code);
			if (m.find()) {
				String extrudeBody = m.group(0);
				
				Matcher s = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(extrudeBody);
				while (s.find()) {
					String str = s.group(1);
					String[] params = str.split(",");
					
					float i = Float.parseFloat(params[0]);
					float px = Float.parseFloat(params[1]);
					float py = Float.parseFloat(params[2]);
					
					this.addExtrusion(i, px, py);
				}
			}
		}

		@Override
		public void mousePressedAction() {
			if (currTuner != null) {
				PVector pos = currTuner.getPosition();
				
				diffx = mouseX - (int)pos.x;
				diffy = mouseY - (int)pos.y;
			}
		}

		@Override
		public void mouseReleasedAction() {
			if (currTuner != null && mouseButton == RIGHT) {
				// if current tuner is right clicked to delete
				int index = tuners.indexOf(currTuner);
				tuners.remove(index);
				currTuner = null;
				
				codeGen();
			}
			
			// add attractors
			if (addingAttractor != null && !mouseOnPanel()) {
				currTuner = addAttractor(0.5f, mouseX, mouseY - 10);
				
				addingAttractor.setImage(loadImage("images/buttonAttract.jpg"));
				addingAttractor = null;
			}
			
			// add extrusion
			if (addingExtrusion != null && !mouseOnPanel()) {
				currTuner = addExtrusion(0.5f, mouseX, mouseY - 10);
				
				addingExtrusion.setImage(loadImage("images/buttonExtrude.jpg"));
				addingExtrusion = null;
			}
			
			// add erosion
			if (addingErosion != null && !mouseOnPanel()) {
				currTuner = addErosion(0.5f, mouseX, mouseY - 10);
				
				addingErosion.setImage(loadImage("images/buttonErode.jpg"));
				addingErosion = null;
			}
			
			if (currTuner != null) {
				codeGen();
			}
			
			diffx = -1;
			diffy = -1;
		}

		@Override
		public void mouseDraggedAction() {
			if (diffx != -1 && diffy != -1) {
				currTuner.setPosition(mouseX - diffx, mouseY - diffy);
			}
		}

		@Override
		public void mouseWheelAction(int delta) {
			if (currTuner != null) {
				currTuner.setIntensity(currTuner.getIntensity() + 0.05f * delta);
				wheelTime = millis();
			}
		}

		@Override
		public void controlEventAction(ControlEvent theEvent) {
			if (theEvent.controller().name() == "attract") {
				if (addingAttractor != null) {
					addingAttractor.setImage(loadImage("images/buttonAttract.jpg"));
					addingAttractor = null;
				} else {
					addingAttractor = (Button) theEvent.controller();
					addingAttractor.setImage(loadImage("images/buttonAttractActive.jpg"));

					addingExtrusion = null;
					addingErosion = null;
				}
			} else if (theEvent.controller().name() == "extrude") {
				if (addingExtrusion != null) {
					addingExtrusion.setImage(loadImage("images/buttonExtrude.jpg"));
					addingExtrusion = null;
				} else {
					addingExtrusion = (Button) theEvent.controller();
					addingExtrusion.setImage(loadImage("images/buttonExtrudeActive.jpg"));
					
					addingAttractor = null;
					addingErosion = null;
				}
			} else if (theEvent.controller().name() == "erode") {
				if (addingErosion != null) {
					addingErosion.setImage(loadImage("images/buttonErode.jpg"));
					addingErosion = null;
				} else {
					addingErosion = (Button) theEvent.controller();
					addingErosion.setImage(loadImage("images/buttonErodeActive.jpg"));
					
					addingAttractor = null;
					addingExtrusion = null;
				}
			}
		}
	}

	public class Navigator implements ControlListener {
		private ControlP5 controlP5;
		private ControlGroup group;
		private ControlFont font;

		public Navigator(PApplet theApplet) {
			theApplet.registerDraw(this);
			controlP5 = new ControlP5(theApplet);
			controlP5.addListener(this);
			group = controlP5.addGroup("myGroup", 0, height - 50, width);
			group.hideBar();
			PFont cFont = createFont("Arial", 12, true);
			font = new ControlFont(cFont);
			Button bt = controlP5.addButton("START", 1, 0, 0, 100, 50);
			bt.captionLabel().setControlFont(font);
			bt.captionLabel().setControlFontSize(12);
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
			rect(0, height - 50, width, 50);
		}

		public void controlEvent(ControlEvent theEvent) {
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
			controlP5 = new ControlP5(theApplet);
			controlP5.addListener(this);
			group = controlP5.addGroup("myGroup", this.x, this.y, this.w);
			group.hideBar();
			theApplet.setLayout(null);
			jpanel = new JPanel();
			jpanel.setLayout(new BorderLayout());
			jpanel.setBounds(x + 5, y + 80, w - 10, 135);
			jpanel.setBackground(new Color(255, 255, 255, 0));
			jpanel.setOpaque(false);
			jpanel.setVisible(useJPanel);
			theApplet.add(jpanel);
			setPosition(x, y);
			setDimension(w, h);
		}

		public void show() {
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
			jpanel.setVisible(useJPanel);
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
				if (mouseX >= x && mouseX <= x + w && mouseY >= y && mouseY <= y + 20)
					return true;
				else
					return false;
			}
			return false;
		}

		protected boolean mouseOnPanel() {
			if (show && open) {
				if (mouseX >= x && mouseX <= x + w && mouseY >= y + 30 && mouseY <= y + h)
					return true;
				else
					return false;
			}
			return false;
		}

		protected boolean mouseOnCorner() {
			if (show && open) {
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
				if (showLabel)
					drawLabel();
				if (show && open) {
					drawPanel();
					drawContent();
				}
			}
		}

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
						diffx = mouseX - x;
						diffy = mouseY - y;
					}
					if (this.mouseOnCorner()) {
						mouseOnCorner = true;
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
					if (!isMouseMoved) {
						if (this.mouseOnLabel()) {
							if (open)
								this.close();
							else
								this.open();
						}
					}
					if (open)
						this.mouseReleasedAction();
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

		public void update(Observable o, Object arg) {
		}
	}

	class PanelManager {
		private LinkedList panels = new LinkedList();

		public void addPanel(Panel p) {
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

    private String code = "";

    private float depth = 200;
    private float defaultRadius = 30;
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
			templateUnit = new Unit();
			units = new ArrayList();
			centerX = width / 2;
			centerY = height / 2;
			margin = 0;
			flatten = 0;
			boundary = new Boundary();
			t1 = null;
			t2 = null;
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

		public float[] getDimension() {
			return dimension;
		}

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
      this.units = null;
      this.units = new ArrayList();

      this.templateUnit = u.copy();
      this.templateUnit.setPosition(this.centerX, this.centerY, 0);
      this.templateUnit.setRadius(this.defaultRadius);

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
      this.templateUnit.setThickness(d);
      int num = this.units.size();
      for (int i = 0; i < num; i++) {
        this.getUnit(i).setThickness(d);
      }
    }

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

    public void setErosion(float v1) {
      this.erosionList.clear();
      this.templateUnit.setErosion(v1);
    }

    public void setErosion(ArrayList list) {
      if (list != this.erosionList) this.erosionList.clear();
      this.erosionList = list;
    }

    private float[] getErosionData(int index) {
      ArrayList p = (ArrayList) erosionList.get(index);

      return new float[] {
        (Float) p.get(0), (Float) p.get(1), (Float) p.get(2)
      };
    }

    public void setAttraction(ArrayList list) {
      if (list != this.attractionList) this.attractionList.clear();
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
      if (list != this.extrusionList) this.extrusionList.clear();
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
        t2.setPriority(Thread.MAX_PRIORITY - 2);
        t2.start();
        println("Processing group...");
      }
    }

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

      if (Thread.currentThread().getName().equals("t1")) {
        grow();
        println("Done!");
        t1 = null;
      } else if (Thread.currentThread().getName().equals("t2")) {
        // grouping waits until growing has finished
        try {
          this.t1.join();
        } 
        catch (Exception e) {
        }

        group();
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

      // The state becomes "stop" only after both threads have cleared their fields, and not while
      // a rebuild waits for them ("break"): its own threads end in "stop".
      if (t1 == null && t2 == null && threadState != "break") {
        this.threadState = "stop";
      }
    }

    // Moves every point step by step towards its attraction, extrusion and erosion
    // targets until all of them have settled.
    private void group() {
      int erosionFinishedUnits = 0;
      int erosionNum = this.erosionList.size();
      float erosionDecayRate = 3;

      int pointNumPerUnit = this.templateUnit.getAnchorNum() * 2 + 1;
      int attractionFinishedPoints = 0;
      int attractionNum = this.attractionList.size();
      float attractionDecayRate = 3;

      int extrusionFinishedPoints = 0;
      int extrusionNum = this.extrusionList.size();

      float maxDist = sqrt(pow(width, 2) + pow(height, 2));
      float speedRate = patternGroupSpeed;

      while (erosionFinishedUnits < units.size() || this.t1 != null || attractionFinishedPoints < units.size() * pointNumPerUnit || this.t1 != null || extrusionFinishedPoints < units.size() * pointNumPerUnit || this.t1 != null) {
        if (attractionFinishedPoints < units.size() * pointNumPerUnit) {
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
            for (int k = 0; k < totalNum; k++) {
              PVector v = (PVector) a.get(k);
              float offsetSumX = 0;
              float offsetSumY = 0;
              for (int l = 0; l < attractionNum; l++) {
                float[] data = getAttractionData(l);
                float value = data[0];
                PVector vp = new PVector(data[1], data[2]);
                float dist = dist(vp.x, vp.y, v.x, v.y);
                float decayRate = pow(1 - dist / maxDist, attractionDecayRate);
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

                if (abs(newOffsetX - vv.x) > 1 || abs(newOffsetY - vv.y) > 1) {
                  u.setCenterOffsetXY(vv.x + (newOffsetX - vv.x) * speedRate, vv.y + (newOffsetY - vv.y) * speedRate);
                } else {
                  u.setCenterOffsetXY(newOffsetX, newOffsetY);
                  attractionFinishedPoints++;
                }
              } else if (k % 2 == 1) {
                UnitAnchor an = u.getAnchor((k - 1) / 2);
                PVector vv = an.getAnchorOffset();
                if (abs(newOffsetX - vv.x) > 1 || abs(newOffsetY - vv.y) > 1) {
                  an.setAnchorOffsetXY(vv.x + (newOffsetX - vv.x) * speedRate, vv.y + (newOffsetY - vv.y) * speedRate);
                } else {
                  an.setAnchorOffsetXY(newOffsetX, newOffsetY);
                  attractionFinishedPoints++;
                }
              } else {
                UnitAnchor an = u.getAnchor((k - 2) / 2);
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
                  float maxRadius = abs(maxDist * value);
                  float maxHeight = depth * value;
                  float dist = dist(vp.x, vp.y, v.x, v.y);

                  float normalizedDist = dist / maxRadius;
                  normalizedDist = min(normalizedDist, 1);
                  offsetSum += (0.5f * (cos(normalizedDist * PI) + 1)) * maxHeight;
                }
              }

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
                UnitAnchor an = u.getAnchor((k - 1) / 2);
                PVector vv = an.getAnchorOffset();

                if (abs(newOffsetZ - vv.z) > 1)
                  an.setAnchorOffsetZ(vv.z + (newOffsetZ - vv.z) * speedRate);
                else {
                  an.setAnchorOffsetZ(newOffsetZ);
                  extrusionFinishedPoints++;
                }
              } else {
                UnitAnchor an = u.getAnchor((k - 2) / 2);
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
            float oringinalVal = u.getErosion();
            float totalVal = this.templateUnit.getErosion();

            for (int j = 0; j < erosionNum; j++) {
              float[] data = getErosionData(j);
              float value = data[0];
              PVector vp = new PVector(data[1], data[2]);

              float dist = dist(vp.x, vp.y, v.x, v.y); 

              float decayRate = pow(1 - dist / maxDist, erosionDecayRate);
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
        if (r != 2) {
          PVector p = u.getPosition(true);
          float dist = dist(p.x, p.y, this.boundary.left, this.boundary.bottom);
          map.put(i, dist);
        }
      }

      ArrayList<Map.Entry<Integer, Float>> list = new ArrayList(map.entrySet());

      int listNum = list.size();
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
        Unit u = this.getUnit(list.get(i).getKey());
        u.id = "part_" + (i + 1);
      }
    }

    // Grows the pattern level by level, placing a copy of the template unit
    // across every edge where it does not overlap a nearby unit.
    private void grow() {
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

            if (up.x < 0 - margin || up.x > width + margin || up.y < 0 - margin || up.y > height + margin) {
              continue;
            }

            for (int j2 = 0; j2 < anchorNum; j2++) {

              if (threadState == "break")
                return;

              PVector anchor = u.getAnchorPosition(j2);
              PVector anchor2 = u.getAnchorPosition((j2 + 1) % anchorNum);
              PVector middle = u.getMiddlePosition(j2);
              float x = anchor.x + (anchor2.x - anchor.x) * u.getOffset();
              float y = anchor.y + (anchor2.y - anchor.y) * u.getOffset();

              if (u.getAnchor(j2).getMiddle() < 0) {           
                x = bezierPoint(anchor.x, middle.x, middle.x, anchor2.x, u.getOffset());
                y = bezierPoint(anchor.y, middle.y, middle.y, anchor2.y, u.getOffset());
              }

              PVector edgePoint = new PVector(x, y);

              PVector diff = new PVector(edgePoint.x - up.x, edgePoint.y - up.y); 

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
                newUnit.setSibling(j2, u);
                u.setSibling(j2, newUnit);

                if (millis() - this.timer > growUpdateInterval) {
                  updateGraphics();
                  this.timer = millis();
                }
              }

              newUnit = null;
            }
          }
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

        float minZ = 99999;
        float maxZ = -99999;
        Unit u;
        int num = units.size();
        for (int i = 0; i < num; i++) {
          u = this.getUnit(i);
          PVector v = u.getPosition(true);
          if (v.z < minZ) {
            minZ = v.z;
          }
          if (v.z > maxZ) {
            maxZ = v.z;
          }
        }
        dimension[2] = maxZ - minZ + this.getUnit(0).getThickness();
      }
    }

    private void updateEdgeLength() {
      Unit u;
      float total = 0;
      int num = units.size();
      for (int i = 0; i < num; i++) {
        u = this.getUnit(i);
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
        u = this.getUnit(i);
        total += u.getArea(this.boundary, true, false);
      }
      this.area = total;
      return;
    }
	
	private void updateApertureRatio(){
		float totalUnitArea = 0;
		for(int i=0, iend=units.size(); i<iend; i++){
			Unit unit = getUnit(i);			
			float unitArea = unit.getArea(boundary, false, true);
			totalUnitArea += unitArea;
		}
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
		basalArea = Util.quickHull(candidates);
		Polygon p = new Polygon(basalArea);
		
		if(p.contains(new PVector(centroid.x, centroid.z))){
			stability = 1;
		}else{
			stability = 0;
		}
		
		// swap y to bottom
		for(int i=0, iend=basalArea.size(); i<iend; i++){
			PVector p1 = (PVector)basalArea.get(i);
			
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
			g.popMatrix();
			g.background(255);
			
			g.directionalLight(255, 255, 255, -0.6f, 0.4f, -1.0f);
			g.spotLight(
					190, 225, 245, -120, 50, 2000, 
					0.1f, 0.15f, -1, 
					PI/3, 300
				);
			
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
		text("unit{(angle, radius, controller)}", x + posX, y + (posY += margin));
		
		textFont(font1);
		fill(150);
		text("    Each defination must start with an unit\n" +
			"    directive. Anchor is defined by angle,\n" +
			"    radius andcontoller,use comma to saperate\n" +
			"    multiple anchors." ,x + posX, y + (posY += margin * 1.2));
		
		text("    angle : from -180 to 180." ,x + posX, y + (posY += margin * 3.4));
		text("    radius : from 0 to 1." ,x + posX, y + (posY += margin));
		text("    controller : from -1 to 1." ,x + posX, y + (posY += margin));

		
		fill(0);
		
		fill(0);

		textFont(font2);		
		text("scale{value}", x + posX, y + (posY += margin * 1.5));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, y + (posY += margin * 1.2));
		
		fill(0);
		textFont(font2);		
		text("rotate{angle}", x + posX, y + (posY += margin * 1.5));
		
		textFont(font1);
		fill(150);
		text("    angle : from -180 to 180." ,x + posX, y + (posY += margin * 1.2));

		
		fill(0);
		textFont(font2);		
		text("offset{value}", x + posX, y + (posY += margin * 1.5));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, y + (posY += margin * 1.2));
		
		fill(0);
		textFont(font2);		
		text("erode{value} | erode{(value, x, y)}", x + posX, y + (posY += margin * 1.5));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, y + (posY += margin * 1.2));
		text("    x : position of erode point." ,x + posX, y + (posY += margin));
		text("    y : position of erode point." ,x + posX, y + (posY += margin));
	
		fill(0);
		textFont(font2);		
		text("attract{(value, x, y)}", x + posX, y + (posY += margin * 1.5));
		
		textFont(font1);
		fill(150);
		text("    value : from 0 to 1." ,x + posX, y + (posY += margin * 1.2));
		text("    x : position of attract point." ,x + posX, y + (posY += margin));
		text("    y : position of attract point." ,x + posX, y + (posY += margin));
	
	}
}

public class PresetPanel extends Panel{
	
	public PresetPanel(PApplet p, int x, int y, int w, int h){
		super(p, x, y, w, h);
		
		Button buttonStructural;		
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
		int margin = 64;
		
		noStroke();
		fill(0);
		textFont(font1);
			
		text("Structural", x + posX, y + posY);
		text("Less material", x + posX, y + (posY += margin));
		text("Weightless", x + posX, y + (posY += margin));
		text("Penetrate", x + posX, y + (posY += margin));
		text("Flexibility", x + posX, y + (posY += margin));
		
		
	}
	
	public void controlEventAction(ControlEvent e){
		
		if(e.controller().name() == "Structural"){
			codeParser.setCode("unit{"
				+ "(" + radians(-90) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(29.8f) + "," + 1.0 + "," + 0.0 + ")," 
				+ "(" + radians(150.1f) + "," + 1.0 + "," + 0.0 + ")"
				+"}"
				+ "rotate{0.0}" 
				+ "scale{1.0}" 
				+ "erode{(0.5,500.0,320.0)}" 
				);
		}else if(e.controller().name() == "LessMaterial"){
			codeParser.setCode("unit{}");
		}else if(e.controller().name() == "Weightless"){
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
		}else if(e.controller().name() == "Penetrant"){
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
		}else if(e.controller().name() == "Flexibility"){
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
	
		p.remove(A);
		p.remove(B);
		
		// now partition the list into S1 and S2 sets
		// S1 will contain those points from [A..B]
		// S2 contains those points from [B..A]
		// Note that S1 and S2 do not consider the extremes points A and B
		ArrayList leftSet = new ArrayList();
		ArrayList rightSet = new ArrayList();
		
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
	
	
	public static float distance( PVector A, PVector B, PVector C){
		float ABx = B.x - A.x;
		float ABy = B.y - A.y;
		float num = ABx * (A.y - C.y) - ABy * (A.x - C.x);
		if (num < 0) num = - num;
		return num;
	}
	
	public static void hullSet( PVector A, PVector B, ArrayList<PVector> set, ArrayList<PVector> hull){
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

	public static float pointLocation(PVector A, PVector B, PVector P){
		float cp1 = (B.x - A.x) * (P.y - A.y) - (B.y - A.y) * (P.x - A.x);
		return (cp1 > 0) ? 1 : -1;
	}
}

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
			float a = anchor.getAngle();
			float f = anchor.getFactor();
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
			PVector p1 = getAnchorPosition(i);
			PVector p2 = getAnchorPosition((i + 1) % anchors.size());
			float x = (p2.x + p1.x) / 2;
			float y = (p2.y + p1.y) / 2;
			float middle = getAnchor(i).getMiddle();
			float z = (p1.z+p2.z) /2;

			if (middle >= 0) {
				x += (cx - x) * middle;
				y += (cy - y) * middle;
			} else {
				// negative middle pushes the point outwards, away from the circle point in the same direction
				float angle = atan2(y - cy, x - cx);
				PVector mirror = Util.polarToCartesian(angle,
						r * scale, cx, cy);
				x += (x - mirror.x) * middle;
				y += (y - mirror.y) * middle;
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

    public void setOffset(float offset) {
      this.offset = offset;
    }

    public float getOffset() {
      return this.offset;
    }

    public void sortAnchors() {
      for (int i = this.anchors.size() - 1; i > 0; --i)
        for (int j = 0; j < i; ++j) {
          UnitAnchor p1 = this.getAnchor(j);
          UnitAnchor p2 = this.getAnchor(j + 1);
          if (p1.getAngle() > p2.getAngle()) {
            this.anchors.set(j, p2);
            this.anchors.set(j + 1, p1);
          }
        }
    }

    public int relatedToBoundary(Boundary boundary) {
      return this.relatedToBoundary(boundary.top, boundary.right, boundary.bottom, boundary.left);
    }

    public int relatedToBoundary(int top, int right, int bottom, int left) {
      int countOfIn = 0, countOfOut = 0, countOfAnchors = this.anchors.size();
      PVector pos;
      
      for (int i = 0; i < countOfAnchors; ++i) {
        pos = this.getAnchorPosition(i, true, false);
        if (pos.x >= left && pos.x <= right && pos.y >= top && pos.y <= bottom) {
          ++countOfIn;
        } else {
          ++countOfOut;
        }
        pos = this.getMiddlePosition(i, true, false);
        if (pos.x >= left && pos.x <= right && pos.y >= top && pos.y <= bottom) {
          ++countOfIn;
        } else {
          ++countOfOut;
        }
      }
      
      int result = 1;
      if (countOfOut == 0) {
        // all points are in boundary
        result = 0;
      } else if (countOfIn == 0) {
        // all points are outside boundary
        result = 2;
      }
      
      return result;
    }

    public void draw2D(PGraphics g, boolean drawFill, boolean drawStroke, boolean drawCircumscribeLine, boolean drawCoordinate) {
      if(this.relatedToBoundary(0, width, height, 0) == 2)
        return;
        
      // begin draw bezier lines
      int countOfAnchors = this.anchors.size();
      if (drawFill) {
        g.beginShape();
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, false);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, false);
          PVector middlePos = this.getMiddlePosition(i, true, false);
          g.fill(GPD2_14.this.patternFillColor);
          g.noStroke();
          if (drawStroke)
            g.stroke(GPD2_14.this.patternStrokeColor);
          if (i == 0)
            g.vertex(pos.x, pos.y);
          g.bezierVertex(middlePos.x, middlePos.y, middlePos.x, middlePos.y, nextPos.x, nextPos.y);
        }
        g.endShape();
        
        // draw erode
        if (this.erosion > 0 && this.erosion < 1) {
          this.getPosition(true);

          g.beginShape();
          for (int i = 0; i < countOfAnchors; ++i) {
            PVector pos1 =
              this.getErosionPoint(this.getAnchorPosition(i, true, false));
            PVector pos2 =
              this.getErosionPoint(this.getAnchorPosition((i + 1) % countOfAnchors, true, false));
            PVector middlePos =
              this.getErosionPoint(this.getMiddlePosition(i, true, false));
            g.fill(GPD2_14.this.backgroundColor);
            g.noStroke();
            if (drawStroke)
              g.stroke(GPD2_14.this.patternStrokeColor);
            if (i == 0)
              g.vertex(pos1.x, pos1.y);
            g.bezierVertex(middlePos.x, middlePos.y, middlePos.x, middlePos.y, pos2.x, pos2.y);
          }
          g.endShape();
        }
      }
      // end draw bezier lines
      
      // begin draw circumscribe
      if (drawCircumscribeLine) {
        PVector pos = this.getPosition(true);
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector anchorPos = this.getAnchorPosition(i, true, false);
          g.noFill();
          g.stroke(GPD2_14.this.patternDashColor);
          float dash[] = {4.0f, 4.0f};
          Util.dashline(
            g,
            pos.x,
            pos.y,
            anchorPos.x,
            anchorPos.y,
            dash
          );
        }
      }
      // end draw circumscribe
    }
    
    public void draw3D(PGraphics g, boolean drawFill, boolean drawStroke, int drawCoordinate, Boundary boundary, boolean square, boolean noBorder) {
      int bezierSegment = 5;
      ArrayList topCurve = this.getCurve(square, false, noBorder, boundary);
      ArrayList bottomCurve = this.getCurve(false, false, noBorder, boundary);
      int countOfCurve = topCurve.size();
      PVector pos = this.getPosition(true);
      int color = drawCoordinate > 0 ? 250 : 210;
      
      // draw top face
      if (!noBorder) {
        if (drawFill) {
          g.beginShape(QUAD_STRIP);
          g.noStroke();
          g.fill(color);
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge edge = (CurveEdge)topCurve.get(i);
            PVector e1 = edge.p1, e2 = edge.p2, c = edge.c1;
            PVector f1 = this.getErosionPoint(e1);
            PVector f2 = this.getErosionPoint(e2);
            PVector fc = this.getErosionPoint(c);
            for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t),
                bx2 = GPD2_14.this.bezierPoint(f1.x, fc.x, fc.x, f2.x, t),
                by2 = GPD2_14.this.bezierPoint(f1.y, fc.y, fc.y, f2.y, t),
                bz2 = GPD2_14.this.bezierPoint(f1.z, fc.z, fc.z, f2.z, t);
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
              g.vertex(bx2 - GPD2_14.this.width/2, by2 - GPD2_14.this.height/2, bz2);
            }
          }
          g.endShape();
        }
        
        if (drawStroke) {
          g.beginShape();
          g.stroke(0);
          g.noFill();
        
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge edge =(CurveEdge)topCurve.get(i);
            PVector e1 = edge.p1, e2 = edge.p2, c =edge.c1;
            PVector f1 = this.getErosionPoint(e1);
            PVector f2 = this.getErosionPoint(e2);
            PVector fc = this.getErosionPoint(c);
            
            g.bezier(
              e1.x - GPD2_14.this.width/2, e1.y - GPD2_14.this.height/2, e1.z,
              c.x  - GPD2_14.this.width/2, c.y  - GPD2_14.this.height/2, c.z,
              c.x  - GPD2_14.this.width/2, c.y  - GPD2_14.this.height/2, c.z,
              e2.x - GPD2_14.this.width/2, e2.y - GPD2_14.this.height/2, e2.z
            );
            
            g.bezier(
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z,
              fc.x - GPD2_14.this.width/2, fc.y - GPD2_14.this.height/2, fc.z,
              fc.x - GPD2_14.this.width/2, fc.y - GPD2_14.this.height/2, fc.z,
              f2.x - GPD2_14.this.width/2, f2.y - GPD2_14.this.height/2, f2.z
            );
          }
    
          g.endShape();
        }
      } else if (drawFill || drawStroke) {
        g.beginShape();
        
        if (drawFill)
          g.fill(color);
        else
          g.noFill();
          
        if (drawStroke)
          g.stroke(0);
        else
          g.noStroke();
        
        for (int i = 0; i < countOfCurve; ++i) {
          CurveEdge edge = (CurveEdge)topCurve.get(i);
          PVector e1 = edge.p1, e2 = edge.p2, c = edge.c1;
          for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t);
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
            }
        }
        g.endShape();
      }

      // draw side face
      if (this.thickness > 0) {
        if (drawFill) {
          g.beginShape(QUAD_STRIP);
          g.fill(color);
          g.noStroke();
          
          for (int i = 0; i < countOfCurve; ++i) {
            CurveEdge e = (CurveEdge) topCurve.get(i);
            PVector e1 = e.p1, e2 = e.p2, c = e.c1;
            e = (CurveEdge) bottomCurve.get(i);
            PVector f1 = e.p1, f2 = e.p2, f = e.c1;
            for (int j = 0; j <= bezierSegment; ++j) {
              float t = (float)j/bezierSegment,
                bx = GPD2_14.this.bezierPoint(e1.x, c.x, c.x, e2.x, t),
                by = GPD2_14.this.bezierPoint(e1.y, c.y, c.y, e2.y, t),
                bz = GPD2_14.this.bezierPoint(e1.z, c.z, c.z, e2.z, t),
                bx2 = GPD2_14.this.bezierPoint(f1.x, f.x, f.x, f2.x, t),
                by2 = GPD2_14.this.bezierPoint(f1.y, f.y, f.y, f2.y, t),
                bz2 = GPD2_14.this.bezierPoint(f1.z, f.z, f.z, f2.z, t);
              g.vertex(bx - GPD2_14.this.width/2, by - GPD2_14.this.height/2, bz);
              g.vertex(bx2 - GPD2_14.this.width/2, by2 - GPD2_14.this.height/2, bz2 - this.thickness);
            }
          }
          g.endShape();
        }
        
        if (drawStroke) {
          g.beginShape();
          g.noFill();
          g.stroke(0);
          
          for (int i = 0; i < countOfCurve; ++i) {
            PVector e1 = ((CurveEdge) topCurve.get(i)).p1;
            CurveEdge e = (CurveEdge) bottomCurve.get(i);
            PVector f1 = e.p1, f2 = e.p2, f = e.c1;
            
            g.line(
              e1.x - GPD2_14.this.width/2, e1.y - GPD2_14.this.height/2, e1.z,
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z - this.thickness
            );
            
            g.bezier(
              f1.x - GPD2_14.this.width/2, f1.y - GPD2_14.this.height/2, f1.z - this.thickness,
              f.x  - GPD2_14.this.width/2, f.y  - GPD2_14.this.height/2, f.z  - this.thickness,
              f.x  - GPD2_14.this.width/2, f.y  - GPD2_14.this.height/2, f.z  - this.thickness,
              f2.x - GPD2_14.this.width/2, f2.y - GPD2_14.this.height/2, f2.z - this.thickness
            );
          }
          
          g.endShape();
        }
      }
      
      // draw the id label at the unit's screen position
      if (drawCoordinate > 0) {
        g.textAlign(CENTER);
        g.textMode(SCREEN);
        float x = g.screenX(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        float y = g.screenY(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        g.screenY(pos.x - GPD2_14.this.width/2, pos.y - GPD2_14.this.height/2, pos.z);
        g.fill(0);
        g.textSize(drawCoordinate);
        g.text(this.id, x, y, 0);
        g.textMode(MODEL);
        g.textAlign(LEFT);
      }
    }

    public ArrayList getCurve(boolean square, boolean rotation, boolean noBorder, Boundary boundary) {
      ArrayList curve = new ArrayList();

      if (!noBorder) {
        int countOfAnchors = this.anchors.size();
        for (int i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, square);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, square);
          PVector middlePos = this.getMiddlePosition(i, true, square);
          
          curve.add(
            new CurveEdge(
              pos,
              middlePos,
              middlePos,
              nextPos
            )
          );
        }
      } else {
        int countOfAnchors = this.anchors.size();
        for (int j, i = 0; i < countOfAnchors; ++i) {
          PVector pos = this.getAnchorPosition(i, true, square);
          PVector nextPos = this.getAnchorPosition((i + 1) % countOfAnchors, true, square);
          PVector middlePos = this.getMiddlePosition(i, true, square);
          
          int edgeSegment = (int)Util.bezierLength(pos, middlePos, middlePos, nextPos);
          // find the part of the bezier that lies inside the boundary
          float st = -1, et = 1;
          if (edgeSegment > 0) {
            for (j = 0; j <= edgeSegment; ++j) {
              float t = (float)j/edgeSegment,
                bx = GPD2_14.this.bezierPoint(pos.x, middlePos.x, middlePos.x, nextPos.x, t),
                by = GPD2_14.this.bezierPoint(pos.y, middlePos.y, middlePos.y, nextPos.y, t),
                bz = GPD2_14.this.bezierPoint(pos.z, middlePos.z, middlePos.z, nextPos.z, t);
              PVector p = new PVector(bx, by, bz);
              if (boundary.pointInBoundary(p)) {
                // p is in boundary region
                if (st == -1) {
                  // find first point in boundary
                  st = t;
                  if (curve.size() > 0) {
                    insertAnchor(curve, ((CurveEdge) curve.get(curve.size() - 1)).p2, p, boundary);
                  }
                }
                et = t;
                if (t == 1 && st < et) {
                  PVector[] returnPoint = Util.subCubicBezier(
                    pos, middlePos, middlePos, nextPos,
                    st, et
                  );
                  CurveEdge edge = new CurveEdge(
                    returnPoint[0], returnPoint[1], returnPoint[2], returnPoint[3]
                  );
                  if (st == 0 && et == 1)
                    edge.setCurveIndex(i);
                  curve.add(edge);
                  st = -1;
                }
              } else {
                // bezier exceed. cut off the segment
                if (st != -1 && st < et) {
                  PVector[] returnPoint = Util.subCubicBezier(
                    pos, middlePos, middlePos, nextPos,
                    st, et
                  );
                  curve.add(
                    new CurveEdge(returnPoint[0], returnPoint[1], returnPoint[2], returnPoint[3])
                  );
                }
                st = -1;
              }
            }
          }
        }
        
        if (curve.size() > 0) {
          insertAnchor(
            curve,
            ((CurveEdge) curve.get(curve.size() - 1)).p2, ((CurveEdge) curve.get(0)).p1,
            boundary
          );
        }
      }
      
      // fix the rotation
      if(rotation) {
        float[] dir = getDirectionAndFlip();
        float rand = dir[0], randY = dir[1];
        PVector pos = this.getPosition(true);
        int countOfCurve = curve.size();
        for (int i = 0; i < countOfCurve; ++i) {
          CurveEdge c = (CurveEdge)curve.get(i);
          c.p1 = Util.rotatePointAlignZ(c.p1, pos, -rand);
          c.p1 = Util.rotatePointAlignY(c.p1, pos, -randY);
          c.p1 = Util.rotatePointAlignZ(c.p1, pos, rand);
          c.c1 = Util.rotatePointAlignZ(c.c1, pos, -rand);
          c.c1 = Util.rotatePointAlignY(c.c1, pos, -randY);
          c.c1 = Util.rotatePointAlignZ(c.c1, pos, rand);
          c.c2 = Util.rotatePointAlignZ(c.c2, pos, -rand);
          c.c2 = Util.rotatePointAlignY(c.c2, pos, -randY);
          c.c2 = Util.rotatePointAlignZ(c.c2, pos, rand);
          c.p2 = Util.rotatePointAlignZ(c.p2, pos, -rand);
          c.p2 = Util.rotatePointAlignY(c.p2, pos, -randY);
          c.p2 = Util.rotatePointAlignZ(c.p2, pos, rand);
        }
        return curve;
      }
      
      return curve;
    }

    private void insertAnchor(ArrayList curve, PVector from, PVector to, Boundary boundary) {
      PVector center = boundary.getCenter();
      float gapOfX = GPD2_14.abs(to.x - from.x);
      float gapOfY = GPD2_14.abs(to.y - from.y);
      float tolerance = 5;
      
      if (
        (
          gapOfX >= tolerance && gapOfY <= tolerance
        ) || (
          gapOfX <= tolerance && gapOfY >= tolerance
        )
      ) {
        // ends roughly aligned on one axis:
        // add one straight edge
        PVector p1 = new PVector(from.x, from.y, from.z);
        PVector p2 = new PVector(
          (from.x + to.x) / 2,
          (from.y + to.y) / 2,
          (from.z + to.z) / 2
        );
        PVector p3 = new PVector(to.x, to.y, to.z);
        curve.add(new CurveEdge(p1, p2, p2, p3));
      } else if (
          gapOfX >= tolerance && gapOfY >= tolerance
        ) {
        float x=0.0f, y=0.0f, z=0.0f;
        if (to.x > center.x && from.x > center.x) {
          x = boundary.right;
        } else if (to.x < center.x && from.x < center.x) {
          x = boundary.left;
        }
        if (to.y > center.y && from.y > center.y) {
          y = boundary.bottom;
        } else if (to.y < center.y && from.y < center.y) {
          y = boundary.top;
        }
        float[] dir = getDirectionAndFlip();
        float rand = dir[0], randY = dir[1];
        if (rand != 0.0f || randY != 0.0f) {
          PVector pos = this.getPosition(true);
          PVector rotatePoint = Util.rotatePointAlignZ(new PVector(x, y), pos, -rand);
          z = pos.z + (rotatePoint.x - pos.x) * GPD2_14.tan(randY);
        }
        
        // add two straight edges through the boundary corner.
        PVector p1 = new PVector(from.x, from.y, from.z);
        PVector p2 = new PVector(x, y, z);
        PVector p3 = new PVector((from.x + x)/2, (from.y + y)/2, (from.z + z)/2);
        curve.add(new CurveEdge(p1, p3, p3, p2));
        
        PVector p4 = new PVector(x, y, z);
        PVector p5 = new PVector(to.x, to.y, to.z);
        PVector p6 = new PVector((x + to.x)/2, (y + to.y)/2, (z + to.z)/2);
        curve.add(new CurveEdge(p4, p6, p6, p5));
      }
    }
    // Lowest and highest points (by z) along the outline curves
    private PVector[] getCriticalPoint() {
      PVector points[] = new PVector[] { new PVector(0, 0, 999999), new PVector(0, 0, -999999) };
      int anchorNum = getAnchorNum();
      for (int i = 0; i < anchorNum; i++) {
        PVector p1 = getAnchorPosition(i, true, false);
        PVector p2 = getAnchorPosition((i + 1) % anchorNum, true, false);
        PVector m2 = getMiddlePosition(i, true, false);
        int count = (int)(Util.bezierLength(p1, m2, m2, p2));
        for (int j = 0; j <= count; j++) {
          float x0 = bezierPoint(p1.x, m2.x, m2.x, p2.x, (float)j / count);
          float y0 = bezierPoint(p1.y, m2.y, m2.y, p2.y, (float)j / count);
          float z0 = bezierPoint(p1.z, m2.z, m2.z, p2.z, (float)j / count);
          if (z0 < points[0].z) { points[0].x = x0; points[0].y = y0; points[0].z = z0; }
          if (z0 > points[1].z) { points[1].x = x0; points[1].y = y0; points[1].z = z0; }
        }
      }
      return points;
    }
    private float[] getDirectionAndFlip() {
      float direction = 0, flip = 0;
      PVector[] points = getCriticalPoint();
      PVector mp = points[0], xp = points[1];
      if (mp.z != xp.z || mp.x != xp.x || mp.y != xp.y) {
        direction = atan2(xp.y - mp.y, xp.x - mp.x);
        flip = atan((xp.z - mp.z) / dist(xp.x, xp.y, mp.x, mp.y));
      }
      return new float[] { direction, flip };
    }
    // Sets per-anchor z offsets so that the unit lies on the plane through its tilt
    public void flatten() {
      float[] dirAndFlip = getDirectionAndFlip();
      float dir = dirAndFlip[0];
      float fp = dirAndFlip[1];
      if (dir == 0 && fp == 0) return;
      PVector position = getPosition(true);
      int anchorNum = getAnchorNum();
      for (int i = 0; i < anchorNum; i ++) {
        PVector anchor = getAnchorPosition(i, true, false);
        PVector rotated = Util.rotatePointAlignZ(anchor, position, -dir);
        float a = (rotated.x - position.x) * tan(fp);
        getAnchor(i).setAnchorFlattenOffset(position.z + a - anchor.z);
        
        PVector middle = getMiddlePosition(i, true, false);
        rotated = Util.rotatePointAlignZ(middle, position, -dir);
        a = (rotated.x - position.x) * tan(fp);
        getAnchor(i).setMiddleFlattenOffset(position.z + a - middle.z);
      }
    }
    // Point moved towards the unit's center according to the erosion amount
    private PVector getErosionPoint(PVector p) {
      PVector cp = getPosition(true);
      float x = p.x + (cp.x - p.x) * (1.0f - erosion);
      float y = p.y + (cp.y - p.y) * (1.0f - erosion);
      float z = p.z + (cp.z - p.z) * (1.0f - erosion);
      return new PVector(x, y, z);
    }
    private float getEdgeLength(Boundary b) {
      float length = 0;
      if (relatedToBoundary(b) == 2) return length;
      ArrayList edges = getCurve(false, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        length += Util.bezierLength(p1, m1, m1, p2) * 2.0f + thickness;
        p1 = getErosionPoint(p1);
        p2 = getErosionPoint(p2);
        m1 = getErosionPoint(m1);
        length += Util.bezierLength(p1, m1, m1, p2);
      }
      return length;
    }

    public float getArea(Boundary b, boolean bothSides, boolean ignoreZ) {
      float area = 0, factor = 10.0f;
      Polygon p = new Polygon();
      if (relatedToBoundary(b) == 2) return area;
      ArrayList edges = getCurve(true, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        PVector ep1 = getErosionPoint(p1);
        PVector ep2 = getErosionPoint(p2);
        PVector em1 = getErosionPoint(m1);
        for (int j = 0; j < factor; j++) {
          float x1 = bezierPoint(p1.x, m1.x, m1.x, p2.x, j / factor);
          float y1 = bezierPoint(p1.y, m1.y, m1.y, p2.y, j / factor);
          float z1 = ignoreZ ? 0 : bezierPoint(p1.z, m1.z, m1.z, p2.z, j / factor);
          
          float x2 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, j / factor);
          float y2 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, j / factor);
          float z2 = ignoreZ ? 0 : bezierPoint(ep1.z, em1.z, em1.z, ep2.z, j / factor);
          
          float x3 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (j + 1) / factor);
          float y3 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (j + 1) / factor);
          float z3 = ignoreZ ? 0 : bezierPoint(p1.z, m1.z, m1.z, p2.z, (j + 1) / factor);
          
          float x4 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (j + 1) / factor);
          float y4 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (j + 1) / factor);
          float z4 = ignoreZ ? 0 : bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (j + 1) / factor);
          
          PVector a = new PVector(x1, y1, z1);
          PVector b1 = new PVector(x2, y2, z2);
          PVector c = new PVector(x3, y3, z3);
          PVector d = new PVector(x4, y4, z4);
          PVector e = new PVector(x1, y1, z1 - thickness);
          PVector f = new PVector(x3, y3, z3 - thickness);
          
          p.clear();        p.addPoint(a);        p.addPoint(c);        p.addPoint(d);        p.addPoint(b1);
          area += p.getArea();
          
          if (bothSides) {
            p.clear();        p.addPoint(a);        p.addPoint(e);        p.addPoint(f);        p.addPoint(c);
            area += p.getArea();
          }
        }
      }
      return area;
    }
    public PVector getCentroid(Boundary b) {
      float factor = 10.0f;
      Polygon p = new Polygon();
      float xSum = 0, ySum = 0, zSum = 0, den = 0;
      ArrayList edges = getCurve(true, false, true, b);
      int count = edges.size();
      for (int i = 0; i < count; i++) {
        CurveEdge edge = (CurveEdge)edges.get(i);
        PVector p1 = edge.p1;
        PVector p2 = edge.p2;
        PVector m1 = edge.c1;
        PVector ep1 = getErosionPoint(p1);
        PVector ep2 = getErosionPoint(p2);
        PVector em1 = getErosionPoint(m1);
        for (int j = 0; j < factor; j++) {
          float x1 = bezierPoint(p1.x, m1.x, m1.x, p2.x, j / factor);
          float y1 = bezierPoint(p1.y, m1.y, m1.y, p2.y, j / factor);
          float z1 = bezierPoint(p1.z, m1.z, m1.z, p2.z, j / factor);
          
          float x2 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, j / factor);
          float y2 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, j / factor);
          float z2 = bezierPoint(ep1.z, em1.z, em1.z, ep2.z, j / factor);
          
          float x3 = bezierPoint(p1.x, m1.x, m1.x, p2.x, (j + 1) / factor);
          float y3 = bezierPoint(p1.y, m1.y, m1.y, p2.y, (j + 1) / factor);
          float z3 = bezierPoint(p1.z, m1.z, m1.z, p2.z, (j + 1) / factor);
          
          float x4 = bezierPoint(ep1.x, em1.x, em1.x, ep2.x, (j + 1) / factor);
          float y4 = bezierPoint(ep1.y, em1.y, em1.y, ep2.y, (j + 1) / factor);
          float z4 = bezierPoint(ep1.z, em1.z, em1.z, ep2.z, (j + 1) / factor);
          
          PVector a = new PVector(x1, y1, z1);
          PVector b1 = new PVector(x2, y2, z2);
          PVector c = new PVector(x3, y3, z3);
          PVector d = new PVector(x4, y4, z4);
          PVector e = new PVector(x1, y1, z1 - thickness);
          PVector f = new PVector(x3, y3, z3 - thickness);
          
          p.clear();        p.addPoint(a);        p.addPoint(c);        p.addPoint(d);        p.addPoint(b1);
          float area0 = p.getArea();
          PVector pvCenter0 = p.getCentroid();
          
          p.clear();        p.addPoint(a);        p.addPoint(e);        p.addPoint(f);        p.addPoint(c);
          float area1 = p.getArea();
          PVector pvCenter1 = p.getCentroid();
          
          xSum += pvCenter0.x * area0 + pvCenter1.x * area1;
          ySum += pvCenter0.y * area0 + pvCenter1.y * area1;
          zSum += pvCenter0.z * area0 + pvCenter1.z * area1;
          den += area0 + area1;
        }
      }
      return new PVector(xSum / den, ySum / den, zSum / den);
    }
    public void setSibling(int anchorIdx, Unit unit) {
      getAnchor(anchorIdx).sibling = unit;
    }
    public Unit getSibling(int anchorIdx) {
      return getAnchor(anchorIdx).sibling;
    }
	}

	public class SurfacePanel extends Panel implements Painter {
		private Canvas canvas = null;
		private boolean wireframe = false;
		private boolean light1 = true, light2 = true;
		private boolean centroid = false;
		public SurfacePanel (PApplet parent, int tempX, int tempY, int tempW, int tempH) {
			super(parent, tempX, tempY, tempW, tempH);
			
			canvas = new Canvas(parent, tempX, tempY+20, tempW, tempH-20, P3D);
			canvas.setPainter(this);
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
			pg.popMatrix();
			
			pg.background(255, 0);
			if (wireframe) {
				pg.smooth();
			} else {
				pg.noSmooth();
			}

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
			canvas.setPosition(x, y+20);
			canvas.updateGraphics();
			canvas.display = true;
		}
		
		public void doAfterClose(){
			canvas.display = false;
		}

		public void mouseDraggedAction(){
			if(mouseOnCorner){
				canvas.setDimension(w,h-20);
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
					group0 = group0.substring(0,
							group0.length() - 7);
					group0+="}";
				}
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

			String code = textarea.getText().replaceAll("\\s", "");
			codeParser.setCode(code, "radians");
			
		}

		
		public String randomCodeGen() {
			String codeStr = "";
			float tmp1,tmp2,tmp3;
			// Unit
			String operationCode = "unit{";
			int k = (int) random(4,7);
			float step = 360/k;
			for (int i = 0; i < k; i++) {				
				tmp1 = Util.cutFloatDigit(random(-180+i * step, -180 + (i+1) * step),2);
				tmp2 = Util.cutFloatDigit(random(0.8f, 2),2);
				tmp2 = (tmp2>1)?1:tmp2;
				
				tmp3 = random(-0.5f, 2.5f);
				tmp3 = (tmp3>0&&tmp3<2)?0:tmp3;
				tmp3 = Util.cutFloatDigit((tmp3>=2)?(tmp3-2):tmp3,2);				
				operationCode += ("(" + tmp1 + "," + tmp2 + "," + tmp3 + "),");
			}
			operationCode = operationCode.substring(0, operationCode.length() - 1);
			operationCode += "}";
			codeStr += (operationCode);
			
			// Erode
			tmp1 = random(-1,1);
			if(tmp1>0){
				if(tmp1>0.5f){
					operationCode="erode{"+Util.cutFloatDigit(random(0.5f, 0.8f),2)+"}";
				}else{
					operationCode = "erode{";
					k = (int) random(1, 3);
					for (int i = 0; i < k; i++) {
						tmp1 = Util.cutFloatDigit(random(0.5f, 0.8f),2);
						tmp2 = (int) random(100, 600);
						tmp3 = (int) random(200, 600);
						operationCode += ("("+tmp1+","+(int) tmp2+","+(int) tmp3+"),");
					}
					operationCode = operationCode.substring(0, operationCode.length() - 1);
					operationCode += "}";
				}
				codeStr += (operationCode);
			}
			
			// Attract
			if(random(-1,1)>0){
				operationCode = "attract{";
				k = (int) random(1, 3);
				for (int i = 0; i < k; i++) {
					tmp1 = Util.cutFloatDigit(random(-0.9f, 0.9f),2);
					tmp2 = (int) random(100, 600);
					tmp3 = (int) random(200, 600);
					operationCode += ("("+tmp1+","+(int) tmp2+","+(int) tmp3+"),");
				}
				operationCode = operationCode.substring(0, operationCode.length() - 1);
				operationCode += "}";
				codeStr += (operationCode);
			}
			
			codeStr = this.formatCode(codeStr);
			return codeStr;
		}
		
		public void randomPattern(){			
			textarea.setText(randomCodeGen());
			codeGen();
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

  class UnitAnchor {
    private float angle = 0.0f;
    private float factor = 1.0f;
    private float middle = 0.0f;
    private PVector anchorOffset = new PVector(0.0f, 0.0f, 0.0f);
    private PVector middleOffset = new PVector(0.0f, 0.0f, 0.0f);
    private float anchorFlattenOffset = 0.0f;
    private float middleFlattenOffset = 0.0f;
    public Unit sibling;
    
    public UnitAnchor(float a, float f, float m) {
      sibling = null;
      angle = a;
      factor = f;
      middle = m;
    }
    public float getAngle() { return angle; }
    public float getFactor() { return factor; }
    public float getMiddle() { return middle; }
    public PVector getAnchorOffset() { return anchorOffset; }
    public PVector getMiddleOffset() { return middleOffset; }
    public float getAnchorFlattenOffset() { return anchorFlattenOffset; }
    public float getMiddleFlattenOffset() { return middleFlattenOffset; }
    public void setAngle(float value) { angle = value; }
    public void setFactor(float value) { factor = value; }
    public void setMiddle(float value) { middle = value; }
    public void setAnchorOffsetXY(float x, float y) { anchorOffset.x = x; anchorOffset.y = y; }
    public void setAnchorOffsetZ(float z) { anchorOffset.z = z; }
    public void setMiddleOffsetXY(float x, float y) { middleOffset.x = x; middleOffset.y = y; }
    public void setMiddleOffsetZ(float z) { middleOffset.z = z; }
    public void setAnchorFlattenOffset(float value) { anchorFlattenOffset = value; }
    public void setMiddleFlattenOffset(float value) { middleFlattenOffset = value; }
  }


  public class UnitPanel extends Panel {
    private Unit unit = new Unit();
    private int currAnchor = -1, currMiddle = -1, currErode = -1;
    private boolean displayInfo = false;
    private boolean realTimeUpdate = false;
    private float cx = 0.0f, cy = 0.0f;
    private float r = 30.0f, r1 = 30.0f, scale = 1.0f;
    private float iconSize = 10.0f;
    private float erodeIconAngle = 0.0f;
    private float previousOffsetValue = 0.5f, previousThicknessValue = 40.0f, previousDepthValue = 200.0f;
    private float depth = 200.0f;

    public UnitPanel(PApplet applet, int _x, int _y, int _w, int _h) {
      super(applet, _x, _y, _w, _h);
      setPosition(_x, _y);
      
      Button button = controlP5.addButton("circle", 1, 5, 190, 18, 18);
      button.setImage(loadImage("images/buttonCircle.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("triangle", 2, 27, 190, 18, 18);
      button.setImage(loadImage("images/buttonTriangle.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("rectangle", 3, 49, 190, 18, 18);
      button.setImage(loadImage("images/buttonRect.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("diamond", 4, 71, 190, 18, 18);
      button.setImage(loadImage("images/buttonDiamond.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("pentagon", 5, 93, 190, 18, 18);
      button.setImage(loadImage("images/buttonPen.jpg"));
      button.setGroup(group);
      button = controlP5.addButton("hexagon", 6, 115, 190, 18, 18);
      button.setImage(loadImage("images/buttonHex.jpg"));
      button.setGroup(group);
      Slider slider = controlP5.addSlider("offset", 0.0f, 1.0f, 0.5f, 5, 220, 150, 10);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
      slider = controlP5.addSlider("thickness", 20.0f, 90.0f, 60.0f, 5, 235, 140, 10);
      slider.setDecimalPrecision(0);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
      slider = controlP5.addSlider("depth", 0.0f, 400.0f, 200.0f, 5, 250, 155, 10);
      slider.setDecimalPrecision(0);
      slider.setColorCaptionLabel(0);
      slider.setColorActive(color(255, 0, 0));
      slider.setColorForeground(color(255, 0, 0));
      slider.setColorBackground(color(200));
      slider.setGroup(group);
    }
    
    private float getMouseAngle() {
      return atan2(mouseY - cy, mouseX - cx);
    }
    
    public void setPosition(int _x, int _y) {
      cx = _x + w / 2;
      cy = _y + 120;
      unit.setPosition(cx, cy, 0.0f);
    }
    
    public void setRadius(float _r, float _r1) {
      r = _r;
      r1 = _r1;
      unit.setRadius(r);
    }
    
    // 0: over the unit, 1: over the ring around it, 2: elsewhere
    public int mouseOverArea() {
      int state = -1;
      float d = dist(mouseX, mouseY, cx, cy);
      
      if (d <= r * scale + 10.0f) state = 0;
      else if (d > r * scale + 10.0f && d <= r * scale + r1) state = 1;
      else state = 2;
      return state;
    }
		
		@Override
		public void mouseDraggedAction() {
			
			// dragged an anchor
			if (currAnchor != -1) {
				if (mouseOverArea() == 0) {
					PVector pv = Util.polarToCartesian(unit.getAnchor(currAnchor).getAngle() + unit.getRotation(), r, cx, cy);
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
				PVector pv2 = unit.getAnchorPosition((currMiddle + 1) % unit.getAnchorNum());
				float pmx = (pv1.x + pv2.x)/2;
				float angle = atan2((pv1.y + pv2.y)/2 - cy, pmx - cx);
				PVector pv = Util.polarToCartesian(angle, r, cx, cy);
				float fac = max((mouseX - cx)/(pv.x - cx), (mouseY - cy)/(pv.y - cy));
				if (fac < 0) fac = 0;
				if (fac > 1) fac = 1;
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
						float angle_p = atan2(pmouseY - cy, pmouseX - cx);
						float angle = getMouseAngle();
						float theta = angle - angle_p;
						unit.setRotation(unit.getRotation() + theta);
						if (realTimeUpdate) codeGen();
					} else {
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
				unit.addAnchor(getMouseAngle() - unit.getRotation(), 1, 0);
			}
			// delete an anchor
			// when anchor number isn't equal or less than 3
			boolean removed = currAnchor != -1 && mouseOverArea() == 2 && unit.getAnchorNum() > 3;
			if (removed) {
				unit.removeAnchor(currAnchor);
			}
			// sorting
			if (currAnchor != -1 && mouseOverArea() != 2) {
				unit.sortAnchors();
			}
			
			if (mouseOverArea() == 0 || mouseOverArea() == 1 || removed) codeGen();
			
			if (currAnchor != -1) currAnchor = -1;
			if (currMiddle != -1) currMiddle = -1;
			if (currErode != -1) currErode = -1;
			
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
		
		
		public void codeGen() {
			String code = "";
			int num = unit.getAnchorNum();
			for (int i = 0; i < num; i ++) {
				UnitAnchor uanchor = unit.getAnchor(i);
				code += "(" + Util.cutFloatDigit(uanchor.getAngle(), 2) + "," + Util.cutFloatDigit(uanchor.getFactor(), 2) + "," + Util.cutFloatDigit(uanchor.getMiddle(), 2) + "),";
			}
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
					reg = "\\((.*?)\\)"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(matcher.group(0));
					while(matcher.find()) {
						String[] sl = matcher.group(1).split(",");
						unit.addAnchor(Float.parseFloat(sl[0]), Float.parseFloat(sl[1]), Float.parseFloat(sl[2]));
					}
				} else {
					unit.reset();
				}
				// Uses the current scale; the scale below, parsed or its default 1, overrides it.
				unit.setRadius(r*scale);
				unit.setPosition(cx, cy, 0);
				this.unit = unit;
			}
			
			this.unit.setRotation(0.0f);
			reg = "rotate\\{(.*?)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if (matcher.find()) {
				this.unit.setRotation(Float.parseFloat(matcher.group(1)));
			}
			
			scale = 1.0f;
			this.unit.setRadius(r*scale);
			reg = "scale\\{(.*?)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if (matcher.find()) {
				scale = Float.parseFloat(matcher.group(1));
				this.unit.setRadius(r*scale);
			}
			
			this.unit.setErosion(0.0f);
			reg = "erode\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				this.unit.setErosion(Float.parseFloat(matcher.group(1)));
			}
			
			this.unit.setOffset(0.5f);
			controlP5.controller("offset").setValue(0.5f);
			reg = "offset\\{([-+]?[0-9]*\\.?[0-9]+)\\}"; pattern = java.util.regex.Pattern.compile(reg); matcher = pattern.matcher(whole_code);
			if(matcher.find()) {
				this.unit.setOffset(Float.parseFloat(matcher.group(1)));
				controlP5.controller("offset").setValue(Float.parseFloat(matcher.group(1)));
			}
			
			this.unit.setThickness(40);
			controlP5.controller("thickness").setValue(40);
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
		
		
		@Override
		public void controlEventAction(ControlEvent event) {
			if (event.controller().name() == "circle") {
				setCircle();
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
			unit.addAnchor(radians(0), 0.5f, 0);
			unit.addAnchor(radians(90), 1, 0);
			unit.addAnchor(radians(180), 0.5f, 0);
		}
		
		
		public void setPentagon() {
			unit.setRotation(0);
			unit.clearAnchor();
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

	public class UploadPanel extends Panel
	{
		// Font
		private PFont myFont;

		public UploadPanel(PApplet parent, int originX, int originY, int panelWidth, int panelHeight)
		{
			super (parent, originX, originY, panelWidth, panelHeight);
			myFont = loadFont ("Calibri-16.vlw");

			Textfield userNameInput = controlP5.addTextfield("input1", 20, 50, 280, 22);
			userNameInput.setAutoClear(false);
			userNameInput.setValue("User_" + random(100,999));
			userNameInput.setColorCaptionLabel(color(255));
			userNameInput.setColorActive(color(255,0,0));
			userNameInput.setColorForeground(color(0));
			userNameInput.setColorBackground(color(255));
			userNameInput.setColorValueLabel(color(0));
			userNameInput.setGroup(group);

			Textfield addressInput = controlP5.addTextfield("input2", 20, 105, 435, 22);
			addressInput.setAutoClear(false);
			addressInput.setValue("");
			addressInput.setColorCaptionLabel(color(255));
			addressInput.setColorActive(color(255,0,0));
			addressInput.setColorForeground(color(0));
			addressInput.setColorBackground(color(255));
			addressInput.setColorValueLabel(color(0));
			addressInput.setGroup(group);


			Button addButton = controlP5.addButton("Submit", 1, 148, 145, 180, 50);
			addButton.setImages(loadImage("images/uploadButton.jpg"),loadImage("images/uploadButtonDark.jpg"),loadImage("images/uploadButtonDark.jpg"));
			addButton.setGroup(group);

		}


		@Override
		public void drawContent()
		{
			//Draw the title
			image(loadImage("images/uploadTitle.png"), x + 20, y + 30);

			// draw the Text fields labels
			noStroke();
			fill(0);
			textFont(myFont);
			text("Your name", x + 21, y + 75);
			text("Your address", x + 21, y + 130);
		}

		@Override
		public void controlEventAction(ControlEvent theEvent)
		{
			if (theEvent.controller().name() == "Submit")
			{
				controlP5.controller("input1").update();
				controlP5.controller("input2").update();
				String userName = controlP5.controller("input1").stringValue();
				String address = controlP5.controller("input2").stringValue();
				fabricator.submit(userName,address);
			}
		}
	}

	static class Util {

		public static PVector polarToCartesian(float angleXY, float radius, float centerX, float centerY)
		{
			float x = centerX + radius * cos(angleXY);
			float y = centerY + radius * sin(angleXY);
			return new PVector(x,y);
		}

		// spherical to Cartesian coordinates
		public static PVector polarToCartesian(float angleXY, float angleXZ, float radius, float centerX, float centerY, float centerZ)
		{
			float r2D = radius * cos(angleXZ);
			float x = centerX + r2D * cos(angleXY);
			float y = centerY + r2D * sin(angleXY);
			float z = centerZ + radius * sin(angleXZ);
			return new PVector(x,y,z);
		}

		// rotate p around center in the XY plane
		public static PVector rotatePointAlignZ(PVector p, PVector center, float angle)
		{
			float refX = p.x - center.x;
			float refY = p.y - center.y;

			float theta = atan2(refY, refX);
			float radius = sqrt(refX * refX + refY * refY);

			theta += angle;

			refX = center.x + radius * cos(theta);
			refY = center.y + radius * sin(theta);

			float refZ = p.z;
			return new PVector(cutFloatDigit(refX, 3), cutFloatDigit(refY, 3), cutFloatDigit(refZ, 3));
		}

		/*
		cosx  0  -sinx
		0   1   0 
		sinx  0   cosx
		*/

		// align to y as up
		public static PVector rotatePointAlignY(PVector p, PVector center, float angle)
		{
			float refX = p.x - center.x;
			float refZ = p.z - center.z;
			float theta = atan2(refZ, refX);
			float radius = sqrt(refX * refX + refZ * refZ);
			theta += angle;
			refX = center.x + radius * cos(theta);
			refZ = center.z + radius * sin(theta);
			float refY = p.y;
			return new PVector(cutFloatDigit(refX, 3), cutFloatDigit(refY, 3), cutFloatDigit(refZ, 3));
		}

		/*
		1   0      0    
		0   cosx  -sinx 
		0   sinx   cosx
		*/
		// align to x as up
		public static PVector rotatePointAlignX(PVector p, PVector center, float angle)
		{
			float refY = p.y - center.y;
			float refZ = p.z - center.z;
			float theta = atan2(refY, refZ);
			float radius = sqrt(refY * refY + refZ * refZ);
			theta += angle;
			refY = center.y + radius * sin(theta);
			refZ = center.z + radius * cos(theta);
			float refX = p.x;
			return new PVector(refX, refY, refZ);
		}

		///////
		// Draw a dashed line with given set of dashes and gap lengths.  
		public static void dashline(PGraphics g, float x0, float y0, float x1, float y1, float[] spacing) 
		{
			float distance = dist(x0, y0, x1, y1);
			float[] xSpacing = new float[spacing.length];
			float[] ySpacing = new float[spacing.length];
			float drawn = 0.0f;  // amount of distance drawn

			if (distance > 0) {
				boolean drawLine = true; // alternate between dashes and gaps
				int i = 0;
				for (int j = 0; j < spacing.length; j++) {
					xSpacing[j] = lerp(0, x1 - x0, spacing[j] / distance);
					ySpacing[j] = lerp(0, y1 - y0, spacing[j] / distance);
				}

				while (drawn < distance) {
					if (drawLine)
						g.line(x0, y0, x0 + xSpacing[i], y0 + ySpacing[i]);
					x0 += xSpacing[i];
					y0 += ySpacing[i];
					drawn += mag(xSpacing[i], ySpacing[i]);
					i = (i + 1) % spacing.length;  // cycle through array
					drawLine = !drawLine;  // switch between dash and gap
				}
			}
		}
		//////////////////
		public static void roundRect(PGraphics g, float x, float y, float w, float h, float r) 
		{
			float top = y;
			float left = x;
			float right = x + w;
			float bot = y + h;
			g.beginShape();

			g.vertex(right-r, top);        
			g.bezierVertex(right, top, right, top, right, top+r);  

			g.vertex(right, bot-r);  
			g.bezierVertex(right, bot, right, bot, right-r, bot);

			g.vertex(left+r, bot);
			g.bezierVertex(left, bot, left, bot, left, bot-r);

			g.vertex(left, top+r);
			g.bezierVertex(left, top, left, top, left+r, top);

			g.vertex(right-r, top);

			g.endShape();
		}

		public static float cutFloatDigit(float f, int n) 
		{
			float scale = pow(10, n);
			return round(f * scale) / scale;
		}
		// return a value limited to the given range
		public static float limit(float value, float min, float max)
		{
			return min(max, max(min, value));
		}



		public static PVector pointLineIntersection(PVector p1, PVector p2, PVector p){
			float xDelta = p2.x - p1.x;
			float yDelta = p2.y - p1.y;

			if ((xDelta == 0) && (yDelta == 0))
			{
				throw new IllegalArgumentException("p1 and p2 cannot be the same point");
			}

			float u = ((p.x - p1.x) * xDelta + (p.y - p1.y) * yDelta) / (xDelta * xDelta + yDelta * yDelta);

			return new PVector(p1.x + u * xDelta, p1.y + u * yDelta);
		}

		public static boolean in_array(String[] ar, String s)
		{
			int len = ar.length;
			for(int i = 0; i < len; i++)
			{
				if (ar[i].equals(s))
					return true;
			}
			return false;
		}

		//calculate the length of cubic-bezier
		public static float bezierLength(PVector anchor1, PVector control1, PVector control2, PVector anchor2)
		{
			float accurency = 0.05f;
			float length = 0.0f;

			for (float i = 0.0f; i < 1f; i += accurency)
			{
				length += dist(Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, i), 
				Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, i),
				Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, i),

				Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, i + accurency), 
				Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, i + accurency),
				Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, i + accurency));
			}

			return length;
		}

		public static PVector bezierPoint(PVector anchor1, PVector control1, PVector control2, PVector anchor2, float p)
		{
			return new PVector(Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, p),
						Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, p),
						Util.bezierPoint(anchor1.z, control1.z, control2.z, anchor2.z, p));
		}

		public static float bezierPoint(float x, float control1, float control2, float y, float p)
		{
			return pow((1 - p), 3) * x + 3 * pow((1 - p), 2) * p * control1 + 3 * (1 - p) * pow(p, 2) * control2 + pow(p, 3) * y;
		}

		//Find the delta from a cubic-bezier curve and a straight line
		public static float cubicBezierLineInterSection(PVector anchor1, PVector control1, PVector control2, PVector anchor2, PVector objStart, PVector objEnd)
		{
			float precision = 0.1f;
			float maxAcceptableDistance = 99999.0f;
			float finalDelta = 0.0f;
			float deltaStep = 0.0f;

			float length = bezierLength(anchor1, control1, control2, anchor2);

			for (float i = 0; i <= length; i += precision)
			{
				deltaStep = i / length;
				float px = Util.bezierPoint(anchor1.x, control1.x, control2.x, anchor2.x, deltaStep);
				float py = Util.bezierPoint(anchor1.y, control1.y, control2.y, anchor2.y, deltaStep);

				PVector p = new PVector(px, py);
				PVector pointObject = Util.pointLineIntersection(objStart, objEnd, p);

				float d = dist(px, py, pointObject.x, pointObject.y);

				if (d < maxAcceptableDistance)
				{
					maxAcceptableDistance = d;
					finalDelta = deltaStep;
				}
			}
			return finalDelta;
		}

		public static PVector offsetPoint(PVector pv, float x, float y, float z)
		{
			return new PVector(pv.x + x, pv.y + y, pv.z + z);
		}

		// appends copies of the first two points to the list for wrap-around
		public static float polygonArea3D(ArrayList polygon)
		{
			float area = 0;
			int polylength = polygon.size();
			int i, j, k;

			PVector first = (PVector)polygon.get(0);
			PVector second = (PVector)polygon.get(1);
			polygon.add(new PVector(first.x, first.y, first.z));
			polygon.add(new PVector(second.x, second.y, second.z));

			PVector aux = new PVector(((PVector)polygon.get (0)).x - ((PVector)polygon.get (1)).x, ((PVector)polygon.get (0)).y - ((PVector)polygon.get (1)).y, ((PVector)polygon.get (0)).z - ((PVector)polygon.get (1)).z);
			PVector aux2 = new PVector(((PVector)polygon.get (2)).x - ((PVector)polygon.get (1)).x, ((PVector)polygon.get (2)).y - ((PVector)polygon.get (1)).y, ((PVector)polygon.get (2)).z - ((PVector)polygon.get (1)).z);
			PVector normalVector1 = aux.cross (aux2);

			float absu = (normalVector1.x > 0) ? normalVector1.x : -normalVector1.x;
			float absv = (normalVector1.y > 0) ? normalVector1.y : -normalVector1.y;
			float absw = (normalVector1.z > 0) ? normalVector1.z : -normalVector1.z;

			//determine what is the orientation of the surface plan (x, y or z)
			int indice = 3;

			if(absu > absv)
			{
				if (absu > absw)
					indice = 1;
			}
			else if (absv > absw)
				indice = 2;

			for(i = 1, j = 2, k = 0; i <= polylength; i++, j++, k++)
			{
				PVector pointI = (PVector)polygon.get(i);
				PVector pointJ = (PVector)polygon.get(j);
				PVector pointK = (PVector)polygon.get(k);
				switch (indice) 
				{
					case 1:
						area += (pointI.y * (pointJ.z - pointK.z));
						break;
					case 2:
						area += (pointI.x * (pointJ.z - pointK.z));
						break;
					case 3:
						area += (pointI.x * (pointJ.y - pointK.y));
						break;
				}
			}

			float length = sqrt(absu * absu + absv * absv + absw * absw);

			switch (indice) 
			{
				case 1:
					area *= (length / (2.0f * absu));
					break;
				case 2:
					area *= (length / (2.0f * absv));
					break;
				case 3:
					area *= (length / (2.0f * absw));
					break;
			}
			return area;
		}

		// returns { minY, maxX, maxY, minX }
		public static float[] getPointsBoundary(ArrayList points)
		{
			float boundaries[] = new float[4];

			float minX, maxX, minY, maxY;
			minX = minY = 99999;
			maxX = maxY = -99999;

			int len = points.size();
			for(int i = 0; i < len; i++)
			{
				PVector p = (PVector)points.get(i);

				if (p.x < minX)
				{
					minX = p.x;
				}
				if (p.x > maxX)
				{
					maxX = p.x;
				}

				if (p.y < minY)
				{
					minY = p.y;
				}
				if (p.y > maxY)
				{
					maxY = p.y;
				}

			}

			boundaries[0] = minY;
			boundaries[1] = maxX;
			boundaries[2] = maxY;
			boundaries[3] = minX;

			return boundaries;
		}

		  static float E = 2.71828182845904523536028747135266250f;
		public static float GaussianDistribution(float x, float sigma, float miu) {
			return pow(E, -sq((x - miu))/(2*sq(sigma)))/(sigma*sqrt(TWO_PI));
		}

		public static PVector[] subCubicBezier(PVector p0, PVector p1, PVector p2, PVector p3, float startT, float endT)
		{
			float s = Math.min(startT, endT);
			float e = Math.max(startT, endT);

			if (s < 0)
				s = 0;

			if (e > 1)
				e = 1;

			PVector[] result = new PVector[4];

			PVector A = new PVector(p0.x, p0.y, p0.z);
			PVector B = new PVector(p1.x, p1.y, p1.z);
			PVector C = new PVector(p2.x, p2.y, p2.z);
			PVector D = new PVector(p3.x, p3.y, p3.z);

			PVector E = new PVector(A.x + (B.x - A.x) * e, A.y + (B.y - A.y) * e, A.z + (B.z - A.z) * e);
			PVector F = new PVector(B.x + (C.x - B.x) * e, B.y + (C.y - B.y) * e, B.z + (C.z - B.z) * e);
			PVector G = new PVector(C.x + (D.x - C.x) * e, C.y + (D.y - C.y) * e, C.z + (D.z - C.z) * e);

			PVector H = new PVector(E.x + (F.x - E.x) * e, E.y + (F.y - E.y) * e, E.z + (F.z - E.z) * e);
			PVector J = new PVector(F.x + (G.x - F.x) * e, F.y + (G.y - F.y) * e, F.z + (G.z - F.z) * e);

			PVector K = new PVector(H.x + (J.x - H.x) * e, H.y + (J.y - H.y) * e, H.z + (J.z - H.z) * e);

			result[0] = A; 
			result[1] = E;
			result[2] = H;
			result[3] = K;

			A = new PVector(result[0].x, result[0].y, result[0].z);
			B = new PVector(result[1].x, result[1].y, result[1].z);
			C = new PVector(result[2].x, result[2].y, result[2].z);
			D = new PVector(result[3].x, result[3].y, result[3].z);

			float relativeEndT = (s / e);
			E = new PVector(A.x + (B.x - A.x) * relativeEndT, A.y + (B.y - A.y) * relativeEndT, A.z + (B.z - A.z) * relativeEndT);
			F = new PVector(B.x + (C.x - B.x) * relativeEndT, B.y + (C.y - B.y) * relativeEndT, B.z + (C.z - B.z) * relativeEndT);
			G = new PVector(C.x + (D.x - C.x) * relativeEndT, C.y + (D.y - C.y) * relativeEndT, C.z + (D.z - C.z) * relativeEndT);

			H = new PVector(E.x + (F.x - E.x) * relativeEndT, E.y + (F.y - E.y) * relativeEndT, E.z + (F.z - E.z) * relativeEndT);
			J = new PVector(F.x + (G.x - F.x) * relativeEndT, F.y + (G.y - F.y) * relativeEndT, F.z + (G.z - F.z) * relativeEndT);

			K = new PVector(H.x + (J.x - H.x) * relativeEndT, H.y + (J.y - H.y) * relativeEndT, H.z + (J.z - H.z) * relativeEndT);

			// keep the part of the curve after the relative split point
			result[0] = K; 
			result[1] = J;
			result[2] = G;
			result[3] = D;

			return result;
		}

		public static ArrayList<PVector> quickHull(ArrayList<PVector> points)
		{
			return QuickHull.quickHull(points);
		}

		public static PVector getPointsCenter(ArrayList<PVector> points)
		{
			float x = 0, y = 0, z = 0;

			int len = points.size();
			for(int i = 0; i < len; i++)
			{
				x += points.get(i).x;
				y += points.get(i).y;
				z += points.get(i).z;
			}

			return new PVector(x / len, y / len, z / len);
		}
	}

	class VectorFont 
	{
		PGraphics g;

		java.awt.Font font = new java.awt.Font("times roman", java.awt.Font.PLAIN, 100);
		java.awt.geom.AffineTransform affinetransform = font.getTransform();
		java.awt.font.FontRenderContext frc = new java.awt.font.FontRenderContext(affinetransform, false, false);

		float xpos, ypos, startX, startY, prevX, prevY;

		public VectorFont(PGraphics g)  
		{
			this.g = g;
		}

		// adjust the font so it returns the point list for the specified font
		public void textFont(String fontFace, int ptSize)         
		{
			font = new java.awt.Font(fontFace, java.awt.Font.PLAIN, ptSize);

			affinetransform = font.getTransform();
			frc = new java.awt.font.FontRenderContext(affinetransform, false, false);
		}


		// convenience method that converts parameters to integer.  
		public void text(String text, float x, float y)       
		{
			text(text, (int)x, (int)y);
		}

		public void text(String text, int x, int y)        
		{
			xpos = x; 
			ypos = y;    
			String newstring = String.valueOf(text);
			java.awt.Shape gp = font.createGlyphVector(frc, newstring).getOutline();

			PathIterator pit = gp.getPathIterator(null);
			processPathIterator(pit);
		}

		private void draw_MOVETO(float[] point)      
		{
			g.beginShape();
			prevX = point[0]; 
			prevY = point[1];
			startX = point[0]; 
			startY = point[1];
		}

		private void draw_CUBICTO(float[] point) 
		{
			g.bezier(prevX + xpos, prevY + ypos, 
			point[0] + xpos, point[1] + ypos, 
			point[2] + xpos, point[3] + ypos, 
			point[4] + xpos,  point[5] + ypos );

			prevX = point[4]; 
			prevY = point[5];
		}

		private void draw_LINETO(float[] point)  
		{
			g.line(prevX + xpos, prevY + ypos, point[0] + xpos, point[1] + ypos);
			prevX = point[0]; 
			prevY = point[1];
		}

		private void draw_QUADTO(float[] point) 
		{
			float x1 = ( prevX+( 2*point[0] ) )/3;
			float y1 = ( prevY+( 2*point[1] ) )/3;	
			float x2 = ( ( 2*point[0] )+point[2] )/3;
			float y2 = ( ( 2*point[1] )+point[3] )/3;

			g.bezier(prevX + xpos, prevY + ypos, 
			x1 + xpos, y1 + ypos, 
			x2 + xpos, y2 + ypos, 
			point[2] + xpos, point[3] + ypos);

			prevX = point[2]; 
			prevY = point[3]; 
		}

		private void draw_CLOSE(float[] point) 
		{
			g.line(prevX + xpos, prevY + ypos, startX + xpos, startY + ypos);
			g.endShape();
		}

		private void processPathIterator(PathIterator pit)  
		{
			int segment;
			float[] segmentData = new float[6]; 

			while( !(pit.isDone()) )    
			{
				segment = pit.currentSegment(segmentData);

				switch (segment) 
				{
					case PathIterator.SEG_MOVETO:
					draw_MOVETO(segmentData);
					break;
					case PathIterator.SEG_LINETO:
					draw_LINETO(segmentData);
					break;
					case PathIterator.SEG_QUADTO:
					draw_QUADTO(segmentData);
					break;
					case PathIterator.SEG_CUBICTO:
					draw_CUBICTO(segmentData);
					break;
					case PathIterator.SEG_CLOSE:
					draw_CLOSE(segmentData);
					break;      
				}// end switch  

				pit.next();
			} // end while
		}

		private String arrayToString(float[] a)      
		{
			String output = "------------------";
			for (int i = 0; i < a.length; i++) 
			{
				output += "\n\t" + a[i];
			}
			return output;
		}
	}


	public static void main(String[] args) {
		PApplet.main(new String[] { "--bgcolor=#EBE9ED", "GPD2_14" });
	}
}

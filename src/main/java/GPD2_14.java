import java.util.ArrayList;
import java.util.Observable;
import java.util.regex.Matcher;

import processing.core.PApplet;

/**
 * The sketch's own width and height are used as the full area when scoring bind{}.
 */
public class GPD2_14 extends PApplet {

	Pattern pattern;
	
	// Turns an operation code string into pattern settings and then evaluates the five scores.
	class CodeParser extends Observable{
	    private Pattern pattern = null;
	    private CodeParser self = this;
	    private String currCode = "";
	    private String msg = "";
	    private boolean updateGroupOnly = false;
	    
	    public void setPattern(Pattern pattern){
	      this.pattern = pattern;
	    }
	    
	    private void updatePattern(String code){
	      // Compared against the code from the previous call. When only the group-level operations
	      // differ, the unit is not rebuilt.
	      this.updateGroupOnly = isGroupChangedOnly(currCode, code);
	      currCode = code;
	      if(pattern.threadState == "stop"){
	        // Order matters: parseCode fills the pattern settings, evaluate writes the scores, and
	        // updateUnit and updateGroup then rebuild from those settings. Observers are notified
	        // last and receive this parser as the argument.
	        parseCode(currCode,updateGroupOnly);
	        evaluate(currCode);
	        pattern.setCode(currCode);
	        if(!updateGroupOnly) pattern.updateUnit();
	        pattern.updateGroup();
	        
	        setChanged();
	        notifyObservers(self);
	        return;
	      }
	      
	      // While a rebuild is already waiting ("break"), nothing more starts; the waiting thread
	      // reads currCode and updateGroupOnly only when it runs, so the code from the latest call
	      // is the one applied.
	      if(pattern.threadState != "break"){
	        pattern.threadState = "break";
	        
	        // Applying the new code has to wait until t1 and t2 finish, so the join runs on its
	        // own thread to keep this call from blocking.
	        Thread t = new Thread(){
	          public void run(){
	            try{
	              if(pattern.t1 != null) pattern.t1.join();
	              if(pattern.t2 != null) pattern.t2.join();
	            }catch (InterruptedException e){
	              println(e);
	            }
	            // The threads are cleared so the next rebuild does not join threads that have
	            // already finished.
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
	    
	    private boolean isVailedCode(String code){
	      String[] operations = {"unit", "level", "rotate", "scale", "offset",
	                             "erode", "attract","extrude","thickness", 
	                             "depth", "bind","flatten"};
	      
	      boolean isVailed = true;
	      // msg is reset here because each rule writes into it and the checks at the end read it.
	      msg = "";
	      
	      if(code == "") return false;
	      // ################# rule 1 ################
        // the code must be a sequence of complete name{...} operations
        if(!code.matches("([a-z]+\\{[^{}]*?\\})+")){
          isVailed = false;
          msg = "Parse error: Operation is not complete.";
        }
        
        // ################# rule 2 ################
        // The operation is vailed or not.
        if(isVailed){
          // Only runs once rule 1 has confirmed that every operation has the name{...} form, so
          // each match here is a complete operation.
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
          for(String operation : operations){
            // Counts occurrences by splitting on the name. The code always starts with a name and
            // ends with "}", so n occurrences give n + 1 pieces. For example,
            // "unit{}erode{1}erode{(1,2,3)}" split on "erode" gives 3 pieces, which is still
            // allowed.
            String[] result = code.split(operation);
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
          isVailed = false;
          msg = "Parse error: Must start with unit{} operation.";
        }
        
        // ################# rule 5 ################
        // values are vailed or not.
        if(isVailed){
          String number = "[-+]?[0-9]*\\.?[0-9]+";
          String point = "\\("+number+","+number+","+number+"\\)";
          // A point is three numbers in parentheses. The number pattern accepts ".5" and "-2" but
          // not "1.", because at least one digit must follow the dot.
          String path = "("+point+")+(,"+point+")*";
          // Needs at least three points: one or more leading points, then two or more more, each
          // after a comma. For unit, an empty value is the only other accepted form.
          String path3 = "("+point+")+(,"+point+"){2,}";
          Matcher operationMatcher = java.util.regex.Pattern.compile("([a-z]+)\\{(.*?)\\}").matcher(code);
          while(operationMatcher.find()){
            String operation = operationMatcher.group(1);
            String value = operationMatcher.group(2);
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
              // Exactly four comma-separated numbers. parseCode reads them as padding, offsetX,
              // width, height.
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
        
        if(msg != ""){
          println(msg);
          println("Code: "+code);
        }
        // Called on every check, so when all rules pass the empty message replaces any earlier
        // error.
        Console.setMessege(msg);
        
	      return isVailed;
	    }
	    
	    // true when unit, scale, rotate and offset are the same in both codes.
	    private boolean isGroupChangedOnly(String currCode,String code){
	      boolean isGroupChangedOnly = true;
	      Matcher operationMatcher = java.util.regex.Pattern.compile("([a-zA-Z]*)\\{(.*?)\\}").matcher(code);
          while(operationMatcher.find()){
            String operation = operationMatcher.group(1);
            if(operation.equals("unit")||
               operation.equals("scale")||
               operation.equals("rotate")||
               operation.equals("offset")){
                 // The whole "name{value}" text must appear in the other code, so "scale{1}"
                 // against "scale{1.5}" counts as a change.
                 isGroupChangedOnly = currCode.contains(operationMatcher.group(0));
                 if(!isGroupChangedOnly) break;
            }
          }
          
          // Checked in both directions so that adding or removing one of these operations also
          // counts as a change.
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
	    
		private void parseCode(String code, boolean flag){
			// ########### base operations ###########
			if(flag!=true){
              	Matcher operationMatcher = java.util.regex.Pattern.compile("unit\\{(.*?)\\}").matcher(code);
              	if(operationMatcher.find()){
                    Unit unit = new Unit();
                    if(!operationMatcher.group(1).equals("")){
						// Rule 5 guarantees that each parenthesised group holds three numbers, so
						// values[0..2] exist.
						Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
                        while(pointMatcher.find()){
                        String value =pointMatcher.group(1);
                        String[] values = value.split(",");
                        unit.addAnchor(Float.parseFloat(values[0]),
                                       Float.parseFloat(values[1]),
                                       Float.parseFloat(values[2]));
                        }  
                    }
                    pattern.setUnit(unit);
              	}
            
              	operationMatcher = java.util.regex.Pattern.compile("level\\{(.*?)\\}").matcher(code);
              	// Each default is set before the search, so removing an operation from the code
              	// resets its value instead of keeping the old one. Defaults: level 30, scale 1,
              	// rotate 0, offset 0.5, erosion 0, thickness 40, depth 200, flatten 0.
              	pattern.setMaxLevel(30);
		      	if(operationMatcher.find()){
		        	String value =operationMatcher.group(1);	  
		        	pattern.setMaxLevel(Integer.parseInt(value));
              	}
            
		      	operationMatcher = java.util.regex.Pattern.compile("scale\\{(.*?)\\}").matcher(code);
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
          	pattern.setErosion(0);
          	// Up to two erode operations are allowed. Each passes either a single number or a
          	// point list to setErosion, in the order they appear.
          	while(operationMatcher.find()){
            String value =operationMatcher.group(1);	 
            if(value.matches("[-+]?[0-9]*\\.?[0-9]+")){
              pattern.setErosion(Float.parseFloat(value));
              continue;
            }
            
            Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
            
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
            
          	// Cleared first so that dropping attract{} from the code removes the old attraction.
          	// setAttraction is called only when at least one point was read.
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
            
          	// Same rule as attract: cleared first, and set only when the list has points.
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
          	pattern.resetBoundary();
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	 
            	String[] values = value.split(",");

            	int padding =Integer.parseInt(values[0]);
            	int offsetX =Integer.parseInt(values[1]);
            	int width = Integer.parseInt(values[2]);
            	int height = Integer.parseInt(values[3]);


            	// For example, bind{10,20,300,200} gives setBoundary(20, 310, 220, 10).
            	pattern.setBoundary(offsetX,padding+width,offsetX+height,padding);    

          	}
     
          	operationMatcher = java.util.regex.Pattern.compile("flatten\\{(.*?)\\}").matcher(code);
          	pattern.setFlatten(0);
          	if(operationMatcher.find()){
            	String value =operationMatcher.group(1);	  
            	pattern.setFlatten(Integer.parseInt(value));
          	}
	    }
	    
	    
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
              	// c is 0 for 3 anchors, 1/3 for 4 and 1 for 6. c1 is the share of anchors with a
              	// nonzero z, so 2 of 4 gives 0.5.
              	c = (p-3)/parseFloat(3);
              	float c1 = h/(float)p;
              	scoreConsumption += -20*c+0*c1;
	          	scoreConstruction += 20*c+30*c1;
	          	scoreStructure += -50*c+-50*c1;
	          	// The c term adds only when c is above 0.6 and not exactly 1. That means 5 anchors
	          	// (c = 0.667) or 7 and more; 6 anchors get no bonus.
	          	scorePenetrate += (c>0.6f && c!=1.0f? c*50 : 0) + 50*c1;
	          	scoreFlexibility += 20*c+30*c1;
            
          	}
	      	// ################ level ##########################
	      	float percent = 1;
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
	        	// Scale is halved, so the default 0.5 matches scale 1 and scale{2} gives 1, which
	        	// takes 50 from consumption.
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
	          // Distance from the default offset 0.5, scaled to 0..1. 0.5 gives 0, 0.75 gives 0.5,
	          // and 0 or 1 gives 1.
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
              // 20 maps to 0 and 90 maps to 1. Values outside that range go below 0 or above 1
              // before the final limits.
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
	          // Depth 200, the parse default, gives the same 0.5 used when depth{} is absent.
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

	          // Area of the bound as a fraction of the sketch window. Without bind{}, the full
	          // window (1) is used.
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
	        // Only the first erode{} is scored. A plain number is used as is. A point list sums
	        // the first coordinates and divides by 3, capped at 1 but with no lower bound, so
	        // (3,0,0) gives 1 and (1,0,0),(0.5,0,0) gives 0.5.
	        if(operationMatcher.find()){
	          String value =operationMatcher.group(1);
	          if(value.matches("[-+]?[0-9]*\\.?[0-9]+"))
	            percent+=Float.parseFloat(value);
	          else{
	            Matcher pointMatcher = java.util.regex.Pattern.compile("\\((.*?)\\)").matcher(operationMatcher.group(1));
	            ArrayList pointList = new ArrayList();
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
	          // Unlike erode, this is limited to 0..1, so negative first coordinates cannot lower
	          // the scores.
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
              // The absolute value is used, so extrusions in either direction add to the score.
              percent += abs(Float.parseFloat(values[0]));
            }
            percent = max(min(percent/3,1),0);
	        }
	        scoreConsumption += 0*percent;
	        // Extrude takes 90 from structure and adds 90 to flexibility, the same flexibility
	        // weight as attract.
	        scoreConstruction += 20*percent;
	        scoreStructure += -90*percent;
	        scorePenetrate += 0*percent;
	        scoreFlexibility += 90*percent;
	        // ********************** feedback ************************
	        pattern.scoreConsumption = Util.limit(scoreConsumption,10,100)/100.0f;
	        pattern.scoreConstruction = Util.limit(scoreConstruction,10,100)/100.0f;
	        // Structure gets +100 first because its weights are mostly negative. A raw sum of 0
	        // lands on the upper bound, and each score ends up divided by 100.
	        pattern.scoreStructure = Util.limit(scoreStructure+100,10,100)/100.0f;
	        pattern.scorePenetrate = Util.limit(scorePenetrate,0,100)/100.0f;
	        pattern.scoreFlexibility = Util.limit(scoreFlexibility,0,100)/100.0f;

		}
	}
}

import controlP5.Button;
import controlP5.CheckBox;
import controlP5.ControlP5;
import controlP5.Label;
import controlP5.Slider;
import controlP5.TickMark;

import java.text.DateFormatSymbols;
import java.util.ArrayList;

import peasy.PeasyCam;
import peasy.PeasyDragHandler;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.opengl.PGraphics3D;

/**
 * Sketch that drops one shape per library checkout onto a grid of stacks: columns are Dewey
 * classes 0-9 plus 10 for non-Dewey, rows are item types 0-3 as in typeNames. Every [11][4] array
 * below uses that indexing.
 */
public class Viz3D extends PApplet
{
	public class Font {
		PFont font;
		float size;
		
		Font(PFont font, float size) {
			this.font = font;
			this.size = size;
		}
	}
	
	/**
	 * checkout is seconds since midnight, derived from ckoutDateTime in loadTransactions.
	 */
	public class Transaction {
		String ckoutDateTime;
		String ckinDateTime;
		String barcode;
		String collcode;
		String itemtype;
		String title;
		String callNumber;
		String deweyClass;
		int checkout;
	}
	
	/**
	 * position is the height above the ground plane; age counts frames since creation and drives
	 * the title fade-in.
	 */
	public class FallingTransaction {
		FallingTransaction(Transaction transaction, float position) {
			this.transaction = transaction;
			this.position = position;
			this.age = 0;
		}
		
		Transaction transaction;
		float position;
		int age;
	}
	
	String[] typeNames = {"other", "books", "audio", "video"};
	
	// Labels for Dewey classes
	String[] deweyClasses = {"Computer science, information and general works",
							 "Philosophy and psychology",
							 "Religion",
							 "Social sciences",
							 "Language",
							 "Science",
							 "Technology and applied Science",
							 "Arts and recreation",
							 "Literature",
							 "History, geography, and biography",
							 "Non-Dewey"};					// last one is for non call number
	
	// Colors for ten Dewey classes + one for the non call number case
	// defined as hue-sat-bri (HSB)
	int[] dcHue = {0, 30, 60, 90, 120, 180, 200, 240, 280, 320, 0};
	
	// RGB values corresponding to the Dewey colors
	int[] dcRGB = {0xffff0000, 0xffff8000, 0xffffff00, 0xff80ff00, 0xff00ff00, 0xff00ffff,
				   0xff00aaff, 0xff0000ff, 0xffaa00ff, 0xffff00aa, 0xffaaaaaa	// last one is gray for non call number
	};
	
	String[] monthNames = new DateFormatSymbols().getMonths();
	String[] numStrings = {"None", "One", "Two", "Three", "Four", "Five", "Six", "Seven", "Eight", "Nine", "Ten"};
	
	int windowWidth = 1024;
	int windowHeight = 768;
	int controlHeight = 85;
	int controlLeft = 155;
	int infoHeight = 60;
	
	ControlP5 controlP5;
	CheckBox checkbox;
	Slider timeSlider;
	Slider speedSlider;
	Button forwardButton;
	Button backButton;
	Button playButton;
	
	// Settings that control program functions.
	boolean showLabels = true;
	boolean showTitles = true;
	boolean showCounters = false;
	boolean showBars = false;
	
	int sky = 200;			// Height above which books begin to fall.
	int gridGap = 40;		// Horizontal distance between the different stacks
	
	float dropGap = 10;		// Vertical distance between one falling book and the next.
	float ringGap = 10;		// Ring separation (for books in the same stack)
	float ringStart = 5;	// Minimum elevation of the rings
	float ringHeight = 2;	// Vertical height of an individual ring
	float ringInner = 0.66f;	// Radius of the inner circle for rings (relative to outer radius)
	
	Font fontLabels;
	Font fontStackCounters;
	Font fontBarCounters;
	Font fontTitles;
	Font fontClock;
	Font fontDate;
	
	// Bookkeeping.
	double clock = 27000;				// clock time in seconds (0 and 86400 are good boundary cases)
	int framerate = 60;					// set framerate
	boolean paused = false;
	int speed = 1; 						// speed multiplier
	/**
	 * Units per frame. At speed 1 and 60 fps this is 10/60, about 0.167, so a drop from sky (200)
	 * takes 20 seconds.
	 */
	float rate = (float)(speed * 10)/framerate;	// rate of falling books expressed in units per frame
	
	PeasyCam cam;
	float[] camRotation;

	// Library data.
	int dataYear = 2008;
	int dataMonth = 7;
	int dataDay = 18;
	Transaction[][][] transactions = new Transaction[11][4][];	// Ordered list of incoming checkout transactions (for all Dewey classes, including non-Dewey)
	ArrayList<FallingTransaction> fallingTransactions[][] = new ArrayList[11][4];	 // Uses ArrayList because we add and remove books dynamically.
	/**
	 * Items that have landed per stack. drawFalling increments it on landing; setTime rebuilds it.
	 */
	int[][] count = new int[11][4];				// Counts the checkouts recorded.
	/**
	 * Index of the first transaction not yet counted or queued. addDrops resumes from here.
	 */
	int[][] nextdrop = new int[11][4];			// used to track the id of the next transaction to drop (by Dewey and type)
	
	// Needed to handle the selection buffer (used for picking and tracking objects)
	int selectedDewey = -1;
	int selectedType = 0;
	PGraphics selectionBuffer;
	int pressY;		// mouseY where the last press began, for the drag handlers
	
	public static void main(String[] args)
	{
		PApplet.main("Viz3D");
	}
	
	// Processing 4 takes size() only here when the sketch runs outside its editor.
	public void settings()
	{
		size(windowWidth, windowHeight, OPENGL);
	}
	
	public void setup()
	{
		size(windowWidth, windowHeight, OPENGL);
		
		// Renderer hints.
		hint(ENABLE_NATIVE_FONTS);
		hint(ENABLE_DEPTH_TEST);

  		smooth();				// I believe this enables anti-aliasing. Check for performance impact?
  		frameRate(framerate);
  		selectionBuffer = createGraphics(windowWidth, windowHeight, P3D);
  		selectionBuffer.noSmooth();	// picking reads exact colour IDs, so no blended edges
  		
  		// Looks at x = 5*gridGap = 200, the middle of the 11 columns (0 to 400).
  		cam = new PeasyCam(this, 5*gridGap, -25, 95, 460);
  		// -3π/8 radians is 67.5 degrees of tilt.
  		cam.rotateX(-3*PI/8);
  		cam.setMinimumDistance(0.1f);
  		cam.setMaximumDistance(50000);
  		cam.setResetOnDoubleClick(false);
  		
  		cam.setLeftDragHandler(new LeftDragHandler());
  		cam.setRightDragHandler(new RightDragHandler());
  		cam.setCenterDragHandler(new MiddleDragHandler());
  		
  		// Near and far planes match the camera's minimum and maximum distance.
  		perspective(PI/3.0f, (float) windowWidth/windowHeight, 0.1f, 50000);
  		
		// Load fonts.
		PFont dateFont = loadFont("fonts/DejaVuSans-12.vlw");
  		PFont titleFont = loadFont("fonts/DejaVuSans-100.vlw");
  		PFont clockFont = loadFont("fonts/ArialMT-30.vlw");
  		PFont labelFont = loadFont("fonts/ArialMT-100.vlw");
  		PFont counterFont = loadFont("fonts/Arial-BoldMT-100.vlw");
  		
  		fontLabels = new Font(labelFont, 7f);
  		fontStackCounters = new Font(counterFont, 6f);
  		fontBarCounters = new Font(labelFont, 7f);
  		fontTitles = new Font(titleFont, 5f);
  		fontDate = new Font(dateFont, 12f);
  		fontClock = new Font(clockFont, 30f);
  		
  		// Load and organize checkout transactions for the selected date.
  		loadTransactions(dataYear, dataMonth, dataDay);
  		
  		// Set up GUI elements (checkboxes, etc.)
  		controlP5 = new ControlP5(this);
  		controlP5.setAutoDraw(false);	// we disable auto drawing so we can manually call them
  		controlP5.setColorLabel(0);		// sets default label color to black
  		
		checkbox = controlP5.addCheckBox("checkbox", controlLeft + 500 + 80, 10);
		checkbox.setItemsPerRow(4);
		checkbox.setSpacingColumn(65);
  		checkbox.addItem("labels", 0).setValue(showLabels);
  		checkbox.addItem("titles", 0).setValue(showTitles);
  		checkbox.addItem("counters", 0).setValue(showCounters);
  		checkbox.addItem("bars", 0).setValue(showBars);
  		
  		// Range is 0 to 86400 seconds, one day. The 25 tick marks below are labelled 00 to 24, one
  		// per hour.
  		timeSlider = controlP5.addSlider("sliderTime", 0, 60*60*24, 0, controlLeft + 95, 31, 754, 25);
  		timeSlider.setSliderMode(Slider.FLEXIBLE);	//gives a finer precision
  		timeSlider.setLabelVisible(false);
  		timeSlider.setNumberOfTickMarks(25);
  		timeSlider.showTickMarks(true);
  		timeSlider.snapToTickMarks(false);
  		
  		ArrayList<TickMark> tickMarks = timeSlider.getTickMarks();
  		for (int i = 0; i < 25; i++) {
  			TickMark tm = tickMarks.get(i);
  			Label lb = tm.setLabel(String.format("%02d", i));
  			lb.setVisible(true);
  			lb.setColor(0);
  		}
  		
  		// Slider value is an exponent. sliderSpeed turns 0..4 into 1x..10000x.
  		speedSlider = controlP5.addSlider("sliderSpeed",0,4,0,controlLeft,10,500,11);
  		speedSlider.setLabel("SPEED");
  		speedSlider.setColorCaptionLabel(0);
  		speedSlider.setSliderMode(Slider.FIX);
  		speedSlider.showTickMarks(false);
  		
  		backButton = controlP5.addButton("btnBack", 0, controlLeft, 31, 25, 25);
  		backButton.setCaptionLabel(" |<");
  		backButton.setColorCaptionLabel(0xffffffff);
  		backButton.captionLabel().setFont(3);
  		
  		playButton = controlP5.addButton("btnPlay", 0, controlLeft + 30, 31, 25, 25);
  		playButton.setCaptionLabel(" ||");
  		playButton.setColorCaptionLabel(0xffffffff);
  		playButton.captionLabel().setFont(3);
  		
  		forwardButton = controlP5.addButton("btnForward", 0, controlLeft + 60, 31, 25, 25);
  		forwardButton.setCaptionLabel(" >|");
  		forwardButton.setColorCaptionLabel(0xffffffff);
  		forwardButton.captionLabel().setFont(3);
  		
  		// Overrides the initial clock value, so the sketch always starts at noon.
  		setTime(12*60*60);
	}
	
	// Set clock time. This function is pretty messy, but the bookkeeping has to done somewhere.
	public void setTime(int time)
	{
		clock = time;
		float position = sky;
		
		for(int i=0; i<11; i++) {
			for(int j=0; j<4; j++) {
				count[i][j] = 0;
				nextdrop[i][j] = 0;
				fallingTransactions[i][j].clear();		// clear previous falling books list
				
				for(int k=0; k < transactions[i][j].length; k++) {
					Transaction t = transactions[i][j][k];
					if(t.checkout <= clock-60) {
						count[i][j]++;
					}
					else if(t.checkout <= clock) {
						fallingTransactions[i][j].add(new FallingTransaction(t, position));
						position += dropGap;
					}
					else break;
					
					// Also advanced for counted items, so addDrops never replays them.
					nextdrop[i][j] = k+1;
				}
			}
		}
	}
	
	// Loads and sorts transaction records from a text file into arrays
	public void loadTransactions(int year, int month, int day)
	{
		// Month and day are not zero-padded, e.g. "list-2008-7-18.txt".
		String[] rawLines = loadStrings("list-" + year + "-" + month + "-" + day + ".txt");

		ArrayList<Transaction> inputLists[][] = new ArrayList[11][4];
		
		for(int i=0; i<11; i++) {
			for(int j=0; j<4; j++) {
				inputLists[i][j] = new ArrayList<Transaction>();
				fallingTransactions[i][j] = new ArrayList<FallingTransaction>();
			}
		}
		
		for(int i=0; i<rawLines.length; i++) {
			// Fields are separated by " , ". Fields 3-5 are not read.
			String[] fields = rawLines[i].split(" , ");
			Transaction transaction = new Transaction();
			
			transaction.ckoutDateTime = fields[0];
			transaction.ckinDateTime = fields[1];
			transaction.barcode = fields[2];
			transaction.collcode = fields[6];
			transaction.itemtype = fields[7];
			transaction.title = fields[8];
			transaction.callNumber = fields[9];
			transaction.deweyClass = fields[10];
			
			// Precompute the 'checkout' field, which indicates the time in seconds
			// elapsed since midnight when this book was checked out.
			String[] chunks = transaction.ckoutDateTime.split(" ");
			// Uses HH:MM from the time part, so seconds are dropped and checkout is always whole
			// minutes. "14:35" gives 14*3600 + 35*60 = 52500.
			transaction.checkout = Integer.parseInt(chunks[1].substring(0,2))*60*60 + Integer.parseInt(chunks[1].substring(3,5))*60;
			
			// Only keep items whose collection code starts with "c".
			if(transaction.collcode.startsWith("c")) {
				int deweyCat = getClass(transaction.deweyClass);
				int itemtype = getType(transaction.itemtype);
				inputLists[deweyCat][itemtype].add(transaction);
			}
		}
		
		for(int i=0; i<11; i++) {
			for(int j=0; j<4; j++) {
				int size = inputLists[i][j].size();
				transactions[i][j] = inputLists[i][j].toArray(new Transaction[size]);
			}
		}
	}
	
	// translates item type strings into item type id's
	public int getType(String itemtype)
	{
		if(itemtype.endsWith("bk")) return 1;
		if(itemtype.endsWith("cd") || itemtype.endsWith("cas")) return 2;
		if(itemtype.endsWith("dvd") || itemtype.endsWith("vhs")) return 3;
		return 0;
	}
	
	/**
	 * "None" maps to column 10. Otherwise the first character must be a digit 0-9, or parseInt
	 * throws.
	 */
	public int getClass(String dewey) {
		if(dewey.equals("None")) return 10;
		return Integer.parseInt(dewey.substring(0,1));
	}
	
	// Converts seconds since midnight time to H:M:S format
	public String timeToString(int time)
	{
		// 52500 gives "14:35:00". 86400 gives "24:00:00".
		int hrs = time/3600;
		int mins = (time%3600)/60;
		int seconds = (time%3600)%60;
		return String.format("%02d:%02d:%02d", hrs, mins, seconds);
	}
	
	// Main concern here is to advance the clock of the program, and handle book insertions in each stack.
	public void draw()
	{
		colorMode(HSB, 360, 100, 100);		// switch to HSB color mode.
		
		background(0xffffffff);
		ambientLight(0,0,50);
		lightFalloff(1, 0, 0);
		lightSpecular(0, 0, 0);
		directionalLight( 0, 0, 50, 0, 0, -1);
		directionalLight( 0, 0, 50, -1, -1, 0);
		directionalLight( 0, 0, 50, 1, -1, 1);
		
		camRotation = cam.getRotations();
		
		// Do all date and time stuff.
		if(clock > 86400) {
			clock = 86400;
			paused = true;
		}
		
		// Adds speed/framerate seconds per frame, so speed 1 is real time at 60 fps. At speed 100
		// the clock gains about 1.67 s per frame.
		if(!paused) clock += (float)speed/framerate;
		
		timeSlider.changeValue((float) clock);
		
		// Add more books, if necessary
		addDrops();
		
		showLabels = checkbox.getState(0);
		showTitles = checkbox.getState(1);
		showCounters = checkbox.getState(2);
		showBars = checkbox.getState(3);
		
		// Draw each element of the scene
		if(showBars) drawBars(showCounters);
		drawStacks(showLabels, showCounters, g);
		drawFalling(showTitles);
		drawHud();
	}
	
	public void addDrops()
	{
		// Find the highest falling book over all stacks (to make sure we don't accidentally drop on top of it)
		float nextPosition = sky;
		for(int i=0; i<11; i++) {
			for(int j=0; j<4; j++) {
				int size = fallingTransactions[i][j].size();
				if(size > 0) {
					FallingTransaction lastInQueue = fallingTransactions[i][j].get(size-1);
					if(lastInQueue.position + dropGap > nextPosition) nextPosition = lastInQueue.position + dropGap;
				}
			}
		}
		
		for(int i=0; i<11; i++) {
			for(int j=0; j<4; j++) {
				for(int k=nextdrop[i][j]; k < transactions[i][j].length; k++) {
					Transaction t = transactions[i][j][k];
					
					if(t.checkout <= clock) {
						fallingTransactions[i][j].add(new FallingTransaction(t, nextPosition));
						nextPosition += dropGap;
						nextdrop[i][j] = k+1;
					}
					else break;
				}
			}
		}
	}
	
	public void drawBars(boolean showCounters)
	{
		int dcCount[] = new int[11];
		int typeCount[] = new int[4];
		
		// Column totals feed the Dewey bar counters and row totals feed the item-type counters.
		for (int j = 0; j < 11; j++) {
			for(int k = 0; k < 4; k++) {
				dcCount[j] += count[j][k];
				typeCount[k] += count[j][k];
			}
		}
		
		// Draw bar chart for Dewey numbers.
		for (int j = 0; j < 11; j++) {
			beginShape(QUADS);
			
			float offset = 0;

			// Segments for types 3 down to 0 are stacked along -y from -gridGap. Each unit of
			// length is 10 checkouts, so 250 checkouts give 25 units.
			for(int k = 3; k >= 0; k--) {
				if(j == 10) fill(0,0, 80-(k*5));	// colorize Non-Dewey gray
				else fill(dcHue[j], 60 + (k*10), 90);
				
				float size = count[j][k];
				
				// One quad per item type, stacked on top of the previous ones.
				vertex(j*gridGap - 5, -gridGap - offset/10);
				vertex(j*gridGap + 5, -gridGap - offset/10);
				vertex(j*gridGap + 5, -gridGap - offset/10 - size/10);
				vertex(j*gridGap - 5, -gridGap - offset/10 - size/10);

				offset += size;
			}
			endShape();
			
			if(showCounters) {
				float total = dcCount[j];
				
				// Add counters of daily totals for each bar.
				textAlign(CENTER, CENTER);
				textFont(fontBarCounters.font, fontBarCounters.size);
				fill(0);
				pushMatrix();
				translate(j*gridGap, -total/10 - gridGap - 10, 0);
				fixRotation();
				text(Integer.toString((int)total), 0, 0);
				popMatrix();
			}
		}
		
		// Draw bar chart for item types.
		for (int j = 0; j < 4; j++) {		
			noStroke();
			
			beginShape(QUADS);
			
			float offset=0;

			for(int k = 0; k < 11; k++) {
				if(k==10) fill(0, 0, 80);	// colorize Non-Dewey gray
				else fill(dcHue[k],90,90);
				
				float size = count[k][j];
				
				// Item-type bars grow along +x from just past the last column (x = gridGap*11),
				// one segment per Dewey class.
				vertex(gridGap*11 + offset/10, j * gridGap - 5);
				vertex(gridGap*11 + offset/10, j * gridGap + 5);
				vertex(gridGap*11 + offset/10 + size/10, j * gridGap + 5);
				vertex(gridGap*11 + offset/10 + size/10, j * gridGap - 5);
				
				offset += size;
			}
			endShape();
			
			if(showCounters) {
				// Add counters of daily totals for each bar.
				textAlign(LEFT, CENTER);
				if(abs(camRotation[2]) > HALF_PI) textAlign(RIGHT,CENTER);
				float total = typeCount[j];
				textFont(fontBarCounters.font, fontBarCounters.size);
				fill(0);
				pushMatrix();
				translate(total/10 + gridGap*11 + 10, j*gridGap, 0);
				fixRotation();
				text(Integer.toString((int)total), 0, 0);
				popMatrix();
			}
		}
	}
	
	public void drawHud()
	{
		cam.beginHUD();
		noLights();
		
		fill(0xaaffffff);
		rect(0, 0, windowWidth, controlHeight);
		
		fill(0);
		textAlign(CENTER);
		
		textFont(fontDate.font);
		// getMonths() is zero-based, hence dataMonth-1. Month 7 gives JULY.
		text(dataDay + " " + monthNames[dataMonth-1].toUpperCase() + " " + dataYear, controlLeft/2.0f, 20);
		textFont(fontClock.font, fontClock.size);
		text(timeToString((int) clock), controlLeft/2, 55);
		
		if(selectedDewey >= 0) {
			fill(0xaaffffff);
			rect(0, windowHeight-infoHeight, windowWidth, infoHeight);
			
			if(selectedDewey == 10) fill(0, 0, 50);	//gray
			else fill(dcHue[selectedDewey], 100, 100);
			noStroke();
			
			pushMatrix();
			translate(30, 739);
			switch(selectedType) {
				case 0: translate(0, -8); scale(24, 24, 1); drawPrism(3, false, g); break;
				case 1: scale(32, 32, 1); box(1); break;
				case 2: scale(18, 18, 1); drawPrism(24, true, g); break;
				case 3: scale(20, 20, 1); drawPrism(6, false, g); break;
			}				
			popMatrix();
			
			textAlign(LEFT);
			textFont(fontClock.font);
			
			String deweyName = deweyClasses[selectedDewey];
			String typeName = typeNames[selectedType];
			
			fill(0);
			text(deweyName + " ("+typeName+"): " + count[selectedDewey][selectedType], 60, windowHeight-18);
		}
		
		controlP5.draw();
		
		cam.endHUD();
	}
	
	public void drawFalling(boolean showTitles)
	{
		for (int i = 0; i < 11; i++) {
			for(int j = 0; j < 4; j++) {				
				ArrayList<Integer> removeQueue = new ArrayList<Integer>();
				for(int k=0; k<fallingTransactions[i][j].size(); k++) {
					FallingTransaction ft = fallingTransactions[i][j].get(k);
					
					// Decide if this book has landed on its stack (maybe there's a better way to handle this...)
					int intHeight = count[i][j] % 100;
					if(ft.position < intHeight+1 || (!paused && ft.position - rate < 0)) {
						removeQueue.add(k);
						count[i][j]++;
					}
					else if(!paused) ft.position -= rate;
					
					ft.age++;

					if(i==10) fill(0, 0, 75);
					else fill(dcHue[i], 90, 90);
					
					noStroke();
					
					pushMatrix();
					
					translate(i*gridGap, j*gridGap, ft.position);
					switch(j) {
						case 0: scale(12, 12, 1); drawPrism(3, false, g); break;
						case 1: scale(16, 16, 1); box(1); break;
						case 2: scale(9, 9, 1); drawPrism(24, true, g); break;
						case 3: scale(10, 10, 1); drawPrism(6, false, g); break;
					}
					
					popMatrix();
					
					if(showTitles) {
						textFont(fontTitles.font, fontTitles.size);
						String text = ft.transaction.title;

						// Truncate the text on the size with which it would come out.
						// Better to use a text box or something, but Processing is lame.
						while(textWidth(text) > 100.0) {
							text = text.substring(0, text.length()-4);
							text += "...";
						}
						
						colorMode(RGB, 255, 255, 255);
						// Opacity steps up every 4 frames: alpha 0x01, 0x12, … 0x78 for ages 0-31,
						// then fully opaque black.
						if(ft.age < 32) fill(0x01000000 + ft.age/4 * 0x11000000);
						else fill(0);
						textAlign(CENTER);
						
						pushMatrix();
						translate(i*gridGap, j*gridGap, ft.position + 2);
						if(camRotation[0] > 0) rotateZ(PI);
						rotateX(-PI/2.0f);
						text(text, 0, 0);
						popMatrix();
						
						// The rest of the frame assumes HSB mode.
						colorMode(HSB, 360, 100, 100);
					}
				}
				
				// Indices were queued in ascending order, and each removal shifts later elements
				// left by one. Removing [2, 5] therefore removes 2, then 4. The subtraction yields
				// an int, so remove() is called by index, not by object.
				int shift = 0;
				for(int q = 0; q < removeQueue.size(); q++) {
					fallingTransactions[i][j].remove(removeQueue.get(q)-shift);
					shift++;
				}
			}
		}
	}
	
	// Makes sure the text doesn't show up upside down, whatever the camera orientation.
	public void fixRotation()
	{
		if(abs(camRotation[0]) > HALF_PI)
		{ // Flip labels/text when looking at them from the other side.
			rotateY(PI);
			if(abs(camRotation[2]) < HALF_PI) rotateZ(PI);
		}
		else {
			if(abs(camRotation[2]) > HALF_PI) rotateZ(PI);
		}
	}
	
	/**
	 * Unit ring of outer radius 1 spanning z -0.5 to 0.5: bottom face, outer wall, inner wall, top
	 * face. Callers scale it. Looping to i == sides repeats the first vertex, which closes each
	 * strip.
	 */
	public void drawRing(int sides, float inner, boolean useNormals, PGraphics buffer)
	{
		buffer.beginShape(QUAD_STRIP);
		
		for (int i = 0; i <= sides; i++)
		{
			float angle = (float) i / sides * TWO_PI;
			// Turns the square by 45 degrees so its sides line up with the axes like box().
			if(sides == 4) angle += PI/4;
			float px = sin(angle);
			float py = cos(angle);
			buffer.vertex(px, py, -0.5f);
			buffer.vertex(px*inner, py*inner, -0.5f);
		}
		buffer.endShape();
		
		buffer.beginShape(QUAD_STRIP);

		for (int i = 0; i <= sides; i++)
		{	
			float angle = (float) i / sides * TWO_PI;
			if(sides == 4) angle += PI/4;
			float px = sin(angle);
			float py = cos(angle);

			if(useNormals) normal(px, py, 0.0f);
			buffer.vertex(px, py, -0.5f);
			if(useNormals) normal(px, py, 0.0f);
			buffer.vertex(px, py, 0.5f); 
		}
		buffer.endShape();
		
		buffer.beginShape(QUAD_STRIP);

		for (int i = 0; i <= sides; i++)
		{	
			float angle = (float) i / sides * TWO_PI;
			if(sides == 4) angle += PI/4;
			float px = inner*sin(angle);
			float py = inner*cos(angle);

			if(useNormals) normal(px, py, 0.0f);
			buffer.vertex(px, py, -0.5f);
			if(useNormals) normal(px, py, 0.0f);
			buffer.vertex(px, py, 0.5f); 
		}
		buffer.endShape();
		
		buffer.beginShape(QUAD_STRIP);
		for (int i = 0; i <= sides; i++)
		{
			float angle = (float) i / sides * TWO_PI;
			if(sides == 4) angle += PI/4;
			float px = sin(angle);
			float py = cos(angle);
			buffer.vertex(px, py, 0.5f);
			buffer.vertex(px*inner, py*inner, 0.5f);
		}
		buffer.endShape();
	}
	
	/**
	 * Unit prism of radius 1 spanning z -0.5 to 0.5, with bottom fan, side wall and top fan.
	 * Callers scale it, and the scale sets the stack height.
	 */
	public void drawPrism(int sides, boolean useNormals, PGraphics buffer)
	{
		buffer.beginShape(TRIANGLE_FAN);
		buffer.vertex(0.0f, 0.0f, -0.5f);
		for (int i = 0; i <= sides; i++)
		{
			float angle = (float) i / sides * TWO_PI;
			float px = sin(angle);
			float py = cos(angle);
			buffer.vertex(px, py, -0.5f);
		}
		buffer.endShape();
		
		buffer.beginShape(QUAD_STRIP);
		for (int i = 0; i <= sides; i++)
		{	
			float angle = (float) i / sides * TWO_PI;
			float px = sin(angle);
			float py = cos(angle);
			if(useNormals) buffer.normal(px, py, 0.0f);
			buffer.vertex(px, py, -0.5f);
			if(useNormals) buffer.normal(px, py, 0.0f);
			buffer.vertex(px, py, 0.5f); 
		}
		buffer.endShape();
		
		buffer.beginShape(TRIANGLE_FAN);
		buffer.vertex(0.0f, 0.0f, 0.5f);
		for (int i = 0; i <= sides; i++)
		{
			float angle = (float) i / sides * TWO_PI;
			float px = sin(angle);
			float py = cos(angle);
			buffer.vertex(px, py, 0.5f);
		}
		buffer.endShape();
	}
	
	public void drawStacks(boolean showLabels, boolean showCounters, PGraphics buffer)
	{
		buffer.fill(0);
		buffer.textFont(fontLabels.font, fontLabels.size);
		
		if(showLabels) {
			buffer.textAlign(RIGHT, CENTER);
			if(abs(camRotation[2]) > HALF_PI) buffer.textAlign(LEFT,CENTER);
			buffer.pushMatrix();
			buffer.translate(-gridGap,0,0);
			fixRotation();
			buffer.text("OTHER",0,0);
			buffer.popMatrix();
			
			buffer.pushMatrix();
			buffer.translate(-gridGap,1*gridGap,0);
			fixRotation();
			buffer.text("BOOKS",0,0);
			buffer.popMatrix();
			
			buffer.pushMatrix();
			buffer.translate(-gridGap,2*gridGap,0);
			fixRotation();
			buffer.text("AUDIO",0,0);
			buffer.popMatrix();
			
			buffer.pushMatrix();
			buffer.translate(-gridGap,3*gridGap,0);
			fixRotation();
			buffer.text("VIDEO",0,0);
			buffer.popMatrix();
		}
		
		for(int i = 0; i < 11; i++) {
			if(showLabels) {
				String deweyStr = Integer.toString(i) + "00";
				if(deweyStr.equals("1000")) deweyStr = "NON";
				
				buffer.textFont(fontLabels.font, fontLabels.size);
				buffer.textAlign(CENTER, CENTER);
				buffer.fill(0);
				buffer.pushMatrix();
				buffer.translate(i*gridGap,4*gridGap,0);
				fixRotation();
				buffer.text(deweyStr,0,0);
				buffer.popMatrix();
			}
			
			for(int j = 0; j < 4; j++) {
				if(i==10) buffer.fill(0,0, 75);
				else buffer.fill(dcHue[i], 90,90);
				
				noStroke();
				int total = count[i][j];
				
				// Each full hundred checkouts becomes a ring and the remainder a solid. 237 gives
				// 2 rings and a solid 37 units tall.
				int intRings = total/100;
				int intHeight = total%100;
				
				if(intRings > 0) {
					for(int k=0; k< intRings; k++) {
							    buffer.pushMatrix();
								// Ring k is centred at ringStart + k*ringGap + ringHeight/2, so
								// ring 0 spans z 5 to 7.
								buffer.translate(i*gridGap, j*gridGap, ringStart+k*ringGap+ringHeight/2.0f);
								
								switch(j) {
									case 0: buffer.scale(24, 24, ringHeight); drawRing(3, ringInner, false, buffer); break;
									case 1: buffer.scale(24, 24, ringHeight); drawRing(4, ringInner, false, buffer); break;
									case 2: buffer.scale(18, 18, ringHeight); drawRing(24, ringInner, true, buffer); break;
									case 3: buffer.scale(20, 20, ringHeight); drawRing(6, ringInner, false, buffer); break;
								}
								buffer.popMatrix();
					}
				}
				
				float height = intHeight;
				// Keeps an empty stack as a thin disk instead of scaling it to zero thickness.
				if(height == 0) height = 0.1f;
				
				buffer.pushMatrix();
				buffer.translate(i*gridGap, j*gridGap, height/2.0f);
	
				switch(j) {
					case 0: buffer.scale(12, 12, height); drawPrism(3, false, buffer); break;
					case 1: buffer.scale(16, 16, height); buffer.box(1); break;
					case 2: buffer.scale(9, 9, height); drawPrism(24, true, buffer); break;
					case 3: buffer.scale(10, 10, height); drawPrism(6, false, buffer); break;
				}
				
				buffer.popMatrix();
				
				if(showCounters) {
					buffer.textAlign(CENTER,CENTER);
					buffer.textFont(fontStackCounters.font, fontStackCounters.size);
					// White (HSB 0,0,100) text. The translate below places it just under the base
					// when the camera looks from below, otherwise just above the top.
					buffer.fill(0.0f, 0.0f, 100.0f);
					
					buffer.pushMatrix();
					
					// Flip labels when looking at them from the other side.
					if(abs(camRotation[0]) > HALF_PI) {
						buffer.translate(i*gridGap, j*gridGap, -0.1f);
					}
					else {
						buffer.translate(i*gridGap, j*gridGap, height+0.1f);
					}
					fixRotation();
					
					buffer.text(Integer.toString(total), 0, 0);
					
					buffer.text(Integer.toString(total),0,0);
					buffer.popMatrix();
				}
			}
		}
	}
	
	/**
	 * Must draw the same geometry as drawStacks, or clicks will not match what is on screen. Each
	 * stack is filled with the gray level 10 + i*10 + j (10 to 113), which fits one channel.
	 */
	public void drawStacksSelection(PGraphics buffer)
	{
		for(int i = 0; i < 11; i++) {
			for(int j = 0; j < 4; j++) {
				int colorID = 10 + i*10 + j;
				int total = count[i][j];
				
				int intRings = total/100;
				int intHeight = total%100;
				
				buffer.fill(colorID);
				if(intRings > 0) {
					for(int k=0; k< intRings; k++) {
							    buffer.pushMatrix();
								buffer.translate(i*gridGap, j*gridGap, ringStart+k*ringGap+ringHeight/2.0f);
								
								switch(j) {
									case 0: buffer.scale(24, 24, ringHeight); drawRing(3, ringInner, false, buffer); break;
									case 1: buffer.scale(24, 24, ringHeight); drawRing(4, ringInner, false, buffer); break;
									case 2: buffer.scale(18, 18, ringHeight); drawRing(24, ringInner, true, buffer); break;
									case 3: buffer.scale(20, 20, ringHeight); drawRing(6, ringInner, false, buffer); break;
								}
								buffer.popMatrix();
					}
				}
				
				float height = intHeight;
				if(height == 0) height = 0.1f;
				
				buffer.pushMatrix();
				buffer.translate(i*gridGap, j*gridGap, height/2.0f);
	
				switch(j) {
					case 0: buffer.scale(12, 12, height); drawPrism(3, false, buffer); break;
					case 1: buffer.scale(16, 16, height); buffer.box(1); break;
					case 2: buffer.scale(9, 9, height); drawPrism(24, true, buffer); break;
					case 3: buffer.scale(10, 10, height); drawPrism(6, false, buffer); break;
				}
				
				buffer.popMatrix();
			}
		}
	}
	
	public void mouseClicked()
	{
		// Clicks on the control strip belong to the GUI.
		if(mouseY < controlHeight) return;
		
		selectionBuffer.beginDraw();
		selectionBuffer.background(0);
		selectionBuffer.noStroke();
		// Uses the on-screen camera matrix so selection pixels line up with screen pixels.
		selectionBuffer.setMatrix(((PGraphics3D)g).camera);
		drawStacksSelection(selectionBuffer);
		selectionBuffer.endDraw();
		
		// The blue channel of the picked pixel holds the stack's color ID.
		int colorID = (selectionBuffer.get(mouseX,mouseY) - 0xff000000) % 256;
		
		selectedType = (colorID - 10) % 10;
		selectedDewey = (colorID - 10 - selectedType)/10;
	}
	
	public void mousePressed()
	{
		// This function is quite buggy and limited, and still causes event leakage to the GUI components,
		// but I can't find a better way to do it while cam is being used.
		pressY = mouseY;
		if(mouseEvent.getCount() == 2 && selectedDewey >= 0) {
			// Centres on the top of the solid part of the selected stack.
			cam.lookAt(selectedDewey*gridGap, selectedType*gridGap, count[selectedDewey][selectedType] % 100);
			cam.setDistance(30);
		}
	}
	
	public void keyPressed()
	{
		switch(key){
			case(' '):
				if(selectedDewey >= 0) {
					cam.lookAt(selectedDewey*gridGap, selectedType*gridGap, count[selectedDewey][selectedType] % 100);
					cam.setDistance(30);
				}
				break;
		}
	}
	
	/**
	 * The three drag handlers ignore drags that start over the control strip, so sliders and
	 * buttons do not also move the camera.
	 */
	public class LeftDragHandler implements PeasyDragHandler
	{
		public void handleDrag(double deltaAngleX, double deltaAngleY)
		{
			if(pressY < controlHeight) return;
			cam.getRotateDragHandler().handleDrag(deltaAngleX, deltaAngleY);
		}
	}
	
	public class RightDragHandler implements PeasyDragHandler
	{
		public void handleDrag(double deltaMouseX, double deltaMouseY)
		{
			if(pressY < controlHeight) return;
			cam.getZoomDragHandler().handleDrag(deltaMouseX, deltaMouseY);
		}
	}
	
	public class MiddleDragHandler implements PeasyDragHandler
	{
		public void handleDrag(double deltaMouseX, double deltaMouseY)
		{
			if(pressY < controlHeight) return;
			cam.getPanDragHandler().handleDrag(deltaMouseX, deltaMouseY);
		}
	}

	public void sliderTime(int value) {
		setTime(value);
	}
	
	public void sliderSpeed(float value) {
		// Truncated power of ten: 0 gives 1, 2.5 gives 316, 4 gives 10000. rate must be recomputed
		// with it.
		speed = (int) pow(10, value);
		if(speed == 1) speedSlider.setValueLabel("real time");
		else speedSlider.setValueLabel(speed + " x");
		rate = (float)(speed * 10)/framerate;
	}
	
	public void btnBack(float value)
	{
		// Steps back by speed seconds, rebuilding all stacks through setTime.
		setTime((int)clock - speed);
	}
	
	public void btnPlay(float value)
	{
		paused = !paused;
		if(paused) playButton.captionLabel().set(" >");
		else playButton.captionLabel().set(" ||");
	}
	
	public void btnForward(float value)
	{
		setTime((int)clock + speed);
	}
}

/*
 * Stand-in for the controlP5 GUI library, which no registry here serves: only the members that
 * Viz3D calls, written from those calls. It draws its controllers with Processing and takes the
 * sketch's mouse events.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5
{
	PApplet applet;
	PFont font;
	int colorLabel = 0xffffffff;
	ArrayList<Controller> controllers = new ArrayList<Controller>();
	Controller active;	// the controller that the mouse went down on
	
	public ControlP5(PApplet applet)
	{
		this.applet = applet;
		font = applet.createFont("SansSerif", 16);
		applet.registerMethod("mouseEvent", this);
	}
	
	// This replacement draws only when draw() is called.
	public void setAutoDraw(boolean autoDraw) {}
	
	public void setColorLabel(int color)
	{
		colorLabel = color;
	}
	
	public CheckBox addCheckBox(String name, int x, int y)
	{
		return add(new CheckBox(this, name, x, y));
	}
	
	public Slider addSlider(String name, float min, float max, float value, int x, int y, int w, int h)
	{
		return add(new Slider(this, name, min, max, value, x, y, w, h));
	}
	
	public Button addButton(String name, float value, int x, int y, int w, int h)
	{
		return add(new Button(this, name, value, x, y, w, h));
	}
	
	<T extends Controller> T add(T controller)
	{
		controllers.add(controller);
		return controller;
	}
	
	// Draws in screen pixels, in its own colours whatever the sketch's colour mode and style.
	public void draw()
	{
		applet.pushStyle();
		applet.colorMode(PApplet.RGB, 255);
		applet.textFont(font);
		applet.noStroke();
		for (Controller controller : controllers) controller.draw(applet);
		applet.popStyle();
	}
	
	public void mouseEvent(MouseEvent event)
	{
		int x = event.getX(), y = event.getY();
		switch (event.getAction()) {
			case MouseEvent.PRESS:
				for (Controller controller : controllers) {
					if (controller.press(x, y)) active = controller;
				}
				break;
			case MouseEvent.DRAG:
				if (active != null) active.drag(x, y);
				break;
			case MouseEvent.RELEASE:
				active = null;
				break;
		}
	}
}

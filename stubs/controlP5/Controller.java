/*
 * Part of the controlP5 stand-in: what its slider, button and checkbox share. A controller calls
 * the sketch's method of its own name, if there is one, when the user changes it.
 */
package controlP5;

import java.lang.reflect.Method;

import processing.core.PApplet;

public abstract class Controller
{
	static final int FACE = 0xff003652;		// a controller's face and ticks
	static final int FILL = 0xff00b4ea;		// a value, handle or checked box
	
	ControlP5 controlP5;
	String name;
	int x, y, w, h;
	float value;
	Label caption;
	
	Controller(ControlP5 controlP5, String name, int x, int y, int w, int h)
	{
		this.controlP5 = controlP5;
		this.name = name;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		caption = new Label(name, controlP5.colorLabel);
	}
	
	// Whether (mx, my) is inside a w by h box at (left, top).
	boolean inside(int mx, int my, int left, int top)
	{
		return mx >= left && mx < left + w && my >= top && my < top + h;
	}
	
	// Takes a press at (mx, my) and tells whether it hit this controller.
	abstract boolean press(int mx, int my);
	
	void drag(int mx, int my) {}
	
	abstract void draw(PApplet p);
	
	void broadcast()
	{
		for (Method method : controlP5.applet.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != 1) continue;
			Object argument = method.getParameterTypes()[0] == int.class ? (Object) (int) value : (Object) value;
			try {
				method.invoke(controlP5.applet, argument);
			} catch (ReflectiveOperationException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public Label captionLabel()
	{
		return caption;
	}
	
	public void setColorCaptionLabel(int color)
	{
		caption.setColor(color);
	}
}

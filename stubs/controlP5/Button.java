/*
 * Part of the controlP5 stand-in: a button that calls the sketch's method with its value when
 * pressed.
 */
package controlP5;

import processing.core.PApplet;

public class Button extends Controller
{
	Button(ControlP5 controlP5, String name, float value, int x, int y, int w, int h)
	{
		super(controlP5, name, x, y, w, h);
		this.value = value;
	}
	
	public void setCaptionLabel(String text)
	{
		caption.set(text);
	}
	
	boolean press(int mx, int my)
	{
		if (!inside(mx, my, x, y)) return false;
		broadcast();
		return true;
	}
	
	void draw(PApplet p)
	{
		p.fill(FACE);
		p.rect(x, y, w, h);
		p.textAlign(PApplet.LEFT, PApplet.CENTER);
		caption.draw(p, x + 1, y + h / 2.0f);
	}
}

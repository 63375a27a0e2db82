/*
 * Part of the controlP5 stand-in: a line of text drawn beside or on a controller.
 */
package controlP5;

import processing.core.PApplet;

public class Label
{
	String text;
	int color;
	boolean visible = true;
	float size = 10;
	
	Label(String text, int color)
	{
		this.text = text;
		this.color = color;
	}
	
	public void set(String text)
	{
		this.text = text;
	}
	
	public void setColor(int color)
	{
		this.color = color;
	}
	
	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}
	
	// Index 1 is the default size, each step up two pixels larger.
	public void setFont(int index)
	{
		size = 8 + 2 * index;
	}
	
	void draw(PApplet p, float x, float y)
	{
		if (!visible) return;
		p.fill(color);
		p.textSize(size);
		p.text(text, x, y);
	}
}

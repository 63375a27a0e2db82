/*
 * Part of the controlP5 stand-in: a horizontal slider from min to max. A press or drag sets its
 * value from the mouse's x and calls the sketch's method; changeValue moves it without a call.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class Slider extends Controller
{
	public static final int FIX = 0;		// a handle of fixed width at the value
	public static final int FLEXIBLE = 1;	// a bar filled from min up to the value
	static final int HANDLE = 10;
	
	float min, max;
	int mode = FIX;
	boolean labelVisible = true;
	boolean showTickMarks = true;
	boolean snapToTickMarks = false;
	Label valueLabel = new Label(null, 0xffffffff);
	ArrayList<TickMark> tickMarks = new ArrayList<TickMark>();
	
	Slider(ControlP5 controlP5, String name, float min, float max, float value, int x, int y, int w, int h)
	{
		super(controlP5, name, x, y, w, h);
		this.min = min;
		this.max = max;
		this.value = value;
	}
	
	public void setSliderMode(int mode)
	{
		this.mode = mode;
	}
	
	public void setLabel(String text)
	{
		caption.set(text);
	}
	
	public void setValueLabel(String text)
	{
		valueLabel.set(text);
	}
	
	public void setLabelVisible(boolean visible)
	{
		labelVisible = visible;
	}
	
	public void setNumberOfTickMarks(int number)
	{
		tickMarks.clear();
		for (int i = 0; i < number; i++) tickMarks.add(new TickMark());
	}
	
	public ArrayList<TickMark> getTickMarks()
	{
		return tickMarks;
	}
	
	public void showTickMarks(boolean show)
	{
		showTickMarks = show;
	}
	
	public void snapToTickMarks(boolean snap)
	{
		snapToTickMarks = snap;
	}
	
	public void changeValue(float value)
	{
		this.value = value;
	}
	
	boolean press(int mx, int my)
	{
		if (!inside(mx, my, x, y)) return false;
		drag(mx, my);
		return true;
	}
	
	void drag(int mx, int my)
	{
		// A fixed handle's centre follows the mouse, so the ends are reached half a handle in.
		float handle = mode == FIX ? HANDLE : 0;
		value = PApplet.constrain(min + (mx - x - handle / 2) * (max - min) / (w - handle), min, max);
		if (snapToTickMarks && tickMarks.size() > 1) {
			float step = (max - min) / (tickMarks.size() - 1);
			value = min + Math.round((value - min) / step) * step;
		}
		broadcast();
	}
	
	void draw(PApplet p)
	{
		float fraction = PApplet.constrain((value - min) / (max - min), 0, 1);
		p.fill(FACE);
		p.rect(x, y, w, h);
		p.fill(FILL);
		if (mode == FIX) p.rect(x + (w - HANDLE) * fraction, y, HANDLE, h);
		else p.rect(x, y, w * fraction, h);
		
		if (showTickMarks) {
			p.textAlign(PApplet.CENTER, PApplet.TOP);
			for (int i = 0; i < tickMarks.size(); i++) {
				float tickX = x + (float) w * i / (tickMarks.size() - 1);
				p.fill(FACE);
				p.rect(tickX, y + h, 1, 4);
				Label label = tickMarks.get(i).label;
				if (label != null) label.draw(p, tickX, y + h + 5);
			}
		}
		
		if (labelVisible) {
			p.textAlign(PApplet.LEFT, PApplet.CENTER);
			// The value shows as a number until setValueLabel gives it a text.
			Label shown = valueLabel.text != null ? valueLabel : new Label(PApplet.nf(value, 0, 2), valueLabel.color);
			shown.draw(p, x + 3, y + h / 2.0f);
			caption.draw(p, x + w + 4, y + h / 2.0f);
		}
	}
}

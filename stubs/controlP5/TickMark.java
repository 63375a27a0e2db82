/*
 * Part of the controlP5 stand-in: a mark under a slider, with an optional label.
 */
package controlP5;

public class TickMark
{
	Label label;
	
	public Label setLabel(String text)
	{
		label = new Label(text, 0);
		return label;
	}
}

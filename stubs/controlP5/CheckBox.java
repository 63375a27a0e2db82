/*
 * Part of the controlP5 stand-in: a row of boxes, each toggled by a click on it.
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;

public class CheckBox extends Controller
{
	ArrayList<Item> items = new ArrayList<Item>();
	int itemsPerRow = 1;
	int spacingColumn = 0;
	
	public class Item
	{
		Label label;
		boolean state;
		
		Item(String name)
		{
			label = new Label(name, controlP5.colorLabel);
		}
		
		public void setValue(boolean state)
		{
			this.state = state;
		}
	}
	
	CheckBox(ControlP5 controlP5, String name, int x, int y)
	{
		super(controlP5, name, x, y, 10, 10);
	}
	
	public void setItemsPerRow(int itemsPerRow)
	{
		this.itemsPerRow = itemsPerRow;
	}
	
	public void setSpacingColumn(int spacingColumn)
	{
		this.spacingColumn = spacingColumn;
	}
	
	public Item addItem(String name, float value)
	{
		Item item = new Item(name);
		items.add(item);
		return item;
	}
	
	public boolean getState(int index)
	{
		return items.get(index).state;
	}
	
	int itemX(int index)
	{
		return x + index % itemsPerRow * (w + spacingColumn);
	}
	
	int itemY(int index)
	{
		return y + index / itemsPerRow * (h + 4);
	}
	
	boolean press(int mx, int my)
	{
		for (int i = 0; i < items.size(); i++) {
			if (inside(mx, my, itemX(i), itemY(i))) {
				// A click here toggles the item without calling any method of the sketch, whereas
				// controlP5 reports a checkbox change to the sketch as an event.
				items.get(i).state = !items.get(i).state;
				return true;
			}
		}
		return false;
	}
	
	void draw(PApplet p)
	{
		p.textAlign(PApplet.LEFT, PApplet.CENTER);
		for (int i = 0; i < items.size(); i++) {
			Item item = items.get(i);
			p.fill(FACE);
			p.rect(itemX(i), itemY(i), w, h);
			if (item.state) {
				p.fill(FILL);
				p.rect(itemX(i) + 2, itemY(i) + 2, w - 4, h - 4);
			}
			item.label.draw(p, itemX(i) + w + 4, itemY(i) + h / 2.0f);
		}
	}
}

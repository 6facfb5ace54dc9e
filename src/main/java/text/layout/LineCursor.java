/*
 * Tracks the vertical drawing position of one wrapped block inside an area. alignLine stores both,
 * then aligns text taller than the area to the top and centers the rest; other methods move
 * cursorY and compare it, or the block's bottom, to the area's edges. A line must be set before
 * any method that reads its total height.
 */
package text.layout;

import app.game.Rect;

public class LineCursor
{
	private Rect area;
	private WrappedText line;
	private int cursorY;

	public LineCursor() {
		area = new Rect();
	}
	
	public void setArea(Rect area) {
		this.area.set(area);
	}
	
	public void setLine(WrappedText line) {
		this.line = line;
	}
	
	public boolean alignLine(WrappedText line, Rect layoutArea)
	{
		setLine(line);
		setArea(layoutArea);
		boolean tall = false;
		if (line.getTotalHeight() > layoutArea.height)
		{
			alignTop();
			tall = true;
		}
		else
		{
			alignCenter();
		}
		return tall;
	}

	public WrappedText getLine() {
		return line;
	}
	
	public int getCursorY() {
		return cursorY;
	}

	public void alignBottom() {
		this.cursorY = area.y+area.height;
	}
	
	public void alignTop() {
		this.cursorY = area.y;
	}
	
	public void alignMiddle() {
		this.cursorY = area.y+(area.height/2);
	}
	
	public void alignEnd()
	{
		int heightNeeded = line.getTotalHeight();
		this.cursorY = area.y+area.height-heightNeeded;
	}
	
	public void alignCenter()
	{
		// With an area center of 100 and a block 40 tall, cursorY becomes 80.
		this.cursorY = area.getCenterY()-(line.getTotalHeight()/2);
	}
	
	public void advance(int delta) {
		this.cursorY+= delta;
	}
	
	/**
	 * With clamp on, a forward move that leaves the cursor at or below the area's top snaps back
	 * to the top, and a backward move that leaves the block's bottom inside the area snaps to
	 * alignEnd.
	 */
	public void advanceChecked(int delta, boolean clamp)
	{
		this.cursorY+= delta;

		if (clamp)
		{
			if (delta > 0)
			{
				if (! isAboveArea()) { alignTop(); }
			}
			else if (delta < 0)
			{
				if (! isBelowArea()) { alignEnd(); }
			}
		}
	}
	
	public boolean overflowsTop()
	{
		int heightNeeded = line.getTotalHeight();
		if (cursorY + heightNeeded < area.y) return true;
		return false;
	}
	
	public boolean isAboveArea()
	{
		if (cursorY < area.y) return true;
		return false;
	}
	
	public boolean isBelowArea()
	{
		int heightNeeded = line.getTotalHeight();
		if (cursorY + heightNeeded > area.y+area.height) return true;
		return false;
	}

}

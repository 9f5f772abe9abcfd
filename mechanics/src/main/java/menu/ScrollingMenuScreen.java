package menu;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOH;

import java.awt.Point;
import java.util.ArrayList;

import util.Calc;

/**A type of menu that can scroll up and down for a number of buttons.*/
public abstract class ScrollingMenuScreen<T, C extends Configurable> extends MenuScreen<C> {

	/**x offset from left of screen, in pixels.*/
	public final int xOffset;
	/**y offset from top of screen, in pixels.*/
	public final int yOffset;

	/**Max number of buttons possible in the vertical direction.*/
	protected int maxButtonsV;
	/**Index of the topmost scrollable thing that we will display right now.*/
	protected int scroll = 0;
	protected final ArrayList<Selectable<T>> scrollingList = new ArrayList<Selectable<T>>();
	protected int buttonWidth, buttonHeight;
	protected Selectable<Object> upButton, downButton;

	/**Whether the user has clicked in the scrollbar area and is meaning to drag the scrollbar.*/
	protected boolean clickedScrollbar = false;

	public ScrollingMenuScreen(MenuMan menuMan, int buttonWidth, int buttonHeight) {
		this(menuMan, 64, 32, buttonWidth, buttonHeight);
	}

	/**
	 * Constructs the scrollabilities of this ScrollingMenu.
	 * @param menuMan The menu manager.
	 * @param xOffset X offset of the scrollbar thing from the left.
	 * @param yOffset y offset of the scrollbar thing from the top.
	 * @param buttonWidth Width of any generated buttons.
	 * @param buttonHeight Height of any generated buttons.
	 */
	public ScrollingMenuScreen(MenuMan menuMan, int xOffset, int yOffset, int buttonWidth, int buttonHeight) {
		super(menuMan);
		this.xOffset = xOffset;
		this.yOffset = yOffset;
		this.buttonWidth = buttonWidth;
		this.buttonHeight = buttonHeight;
		// Buttons that fit below the top offset in a 360-pixel-tall area, also reserving up to 32
		// pixels of bottom margin. With yOffset 32 and buttonHeight 32, (360-32-32)/32 = 9.
		maxButtonsV = (MenuMan.HEIGHT - yOffset - Math.min(32, yOffset)) / buttonHeight;
		
		// Both arrow buttons sit 32 pixels left of xOffset. Their navigation calls
		// scrollingList.get, so they assume the list is non-empty.
		upButton = new Selectable<Object>(null, xOffset - 32, yOffset, 32, 24) {
			
			@Override
			public Selectable<?> right() {return scrollingList.get(scroll);}
			@Override
			public Selectable<?> down() {return scrollingList.get(0);}
			@Override 
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if (!isStillHighlighted) return false;
				if (scrollRelative(-1)) {
					MenuMan.playTraverse();
					return true;
				}
				return false;
			}
			@Override
			public void highlight(){highlight = this;}
			
		};
		// The y passed here is a placeholder; y() is overridden below to follow the list length.
		downButton = new Selectable<Object>(null, xOffset - 32, -1, 32, 24) {
			
			@Override
			public int y(){return yOffset + buttonHeight*Math.min(scrollingList.size(), maxButtonsV) - 24;}
			@Override
			public Selectable<?> right() {return scrollingList.get(Math.min(scroll+maxButtonsV-1, scrollingList.size()-1));}
			@Override
			public Selectable<?> up() {return scrollingList.get(scrollingList.size() - 1);}
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted){
				if (!isStillHighlighted) return false;
				if (scrollRelative(1)) {
					MenuMan.playTraverse();
					return true;
				}
				return false;
			}
			@Override
			public void highlight(){highlight = this;}
			
		};
	}

	/**A row of the list, placed by its index and the scroll; up and down go along the list, scrolling with it.*/
	protected class Row extends Selectable<T> {
		protected final int index;

		protected Row(T thing, int index) {
			super(thing, xOffset, 0, buttonWidth, buttonHeight - 4);
			this.index = index;
		}

		@Override
		public int y() {return yOffset + (index - scroll) * buttonHeight;}
		@Override
		public Selectable<?> up() {
			if (index == 0) return null;
			scrollTo(index - 1);
			return scrollingList.get(index - 1);
		}
		@Override
		public Selectable<?> down() {
			if (index + 1 >= scrollingList.size()) return null;
			scrollTo(index + 1);
			return scrollingList.get(index + 1);
		}
		@Override
		public Selectable<?> left() {return upButton;}
		@Override
		public void highlight() {ScrollingMenuScreen.this.highlight = this;}
	}

	/**Attempt to scroll to the specified element index if not already scrolled to. Stops as soon as the element is visible.*/
	public void scrollTo(int index){
		// Moves the window only as far as needed to show index. Neither bound is clamped here.
		if (index > scroll+maxButtonsV-1) scroll = index - maxButtonsV + 1;
		else if (index < scroll) scroll = index;
	}
	
	/**
	 * Used to increment the scrolling index.
	 * @param amount Positive for down, negative for up.
	 * @return Whether the scroll actually changed (maybe we're at the bottom?)
	 */
	protected boolean scrollRelative(int amount){
		int oldScroll = scroll;
		// The highest top index is size-maxButtonsV, floored at 0 so that lists shorter than the
		// view never scroll.
		scroll = Math.max(0, Math.min(scroll+amount, scrollingList.size() - maxButtonsV));
		if (scroll != oldScroll) return true;
		return false;
	}
	
	/**Puts the scroll in range by sanitizing it and whatnot.*/
	protected void clampScroll(){
		if (scroll < 0) scroll = 0;
		// Uses the same upper bound as scrollRelative. A list shorter than the view resets scroll
		// to 0.
		if (scroll > scrollingList.size() - maxButtonsV) scroll = Math.max(0, scrollingList.size() - maxButtonsV);
	}
	
	public Selectable<T> element(int index){
		if (index < 0) return null;
		if (index >= scrollingList.size()) return null;
		return scrollingList.get(index);
	}
	
	@Override
	public void putSelectables(ArrayList<Selectable<?>> buf){
		// Only the visible slice is selectable. The end is capped so the last page may be short.
		buf.addAll(scrollingList.subList(scroll, Math.min(scrollingList.size(), scroll+maxButtonsV)));
		buf.add(downButton);
		buf.add(upButton);
	}
	
	@Override
	public synchronized void stepWithoutConfiguration(){
		if (IOH.getScrollWheelAmount() != 0)
		{
			forceHighlightUpdate = true;
			// The wheel amount is truncated to int. Fractional wheel deltas below 1 do not scroll.
			scrollRelative((int)(IOH.getScrollWheelAmount()));
		}
		
		int y0 = upButton.y() + upButton.height();
		int y1 = downButton.y();
		Point loc = menuMan.windowToMenuSpace(IOH.mouseX(), IOH.mouseY());
		if (loc.x >= upButton.x() && loc.x < downButton.x()+downButton.width() && loc.y >= y0 && loc.y < y1)
		{
			// Dragging only counts if the press began inside the bar, so a press elsewhere can't
			// grab it.
			if (IOH.checkMousePressed(1)) clickedScrollbar = true;
			if (IOH.checkMouse(1) && clickedScrollbar)
			{
				float fm = (float)(loc.y - y0)/(y1-y0);
				// Centres the view on the pointer. With fm 0.5, 20 items and 9 rows: 10-4 = 6.
				float scroll = fm*scrollingList.size() - maxButtonsV / 2;
				// The same upper limit as clampScroll.
				this.scroll = Calc.limit((int)scroll, 0, Math.max(0, scrollingList.size() - maxButtonsV));
			}
		}
		// Releasing the button anywhere ends the drag.
		if (!IOH.checkMouse(1)) clickedScrollbar = false;
		
		super.stepWithoutConfiguration();
	}

	@Override
	public void render(GL2 gl, float interp) {
		if (!scrollingList.isEmpty())
		{
			MenuMan.drawButton(gl, upButton, highlight, mouseHover, false);
			MenuMan.drawButton(gl, downButton, highlight, mouseHover, false);
			// A dimmed arrow shows that there is no room to scroll in that direction.
			float i = scroll > 0 ? 1.0f : 0.667f;
			gl.glColor3f(i, i, i);
			MenuMan.drawArrow(gl, upButton.x() + 16, upButton.y() + 12, 12, -6, 2);
			i = scroll < scrollingList.size() - maxButtonsV ? 1.0f : 0.667f;
			gl.glColor3f(i, i, i);
			MenuMan.drawArrow(gl, downButton.x() + 16, downButton.y() + 12, 12, 6, 2);
			
			//Draw scroll bar so the user knows where they are
			gl.glColor4f(0, 0, 0, 0.125f);
			float y0 = upButton.y() + upButton.height();//scrollbar's top y
			float y1 = downButton.y();//bottom y
			GFX.drawRectangle(upButton.x(), y0, upButton.x() + upButton.width(), y1);
			//Ratios up top and down bottom of where the scrollbar should be
			float fu = (float)scroll/scrollingList.size();
			float fd = Math.min(1, (float)(scroll+maxButtonsV)/scrollingList.size());
			gl.glColor4f(1, 1, 1, 0.25f);
			GFX.drawRectangle(upButton.x() + 2, y0*(1-fu)+y1*fu, upButton.x() + upButton.width() - 2, y0*(1-fd)+y1*fd);
		}
	}

	public int getScroll(){return scroll;}
}

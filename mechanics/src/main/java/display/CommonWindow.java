package display;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * Platform-neutral window wrapping a GL drawing surface, with fullscreen and display mode control.
 */
public interface CommonWindow {
	
	/**
	 * Set the position of this window on the screen
	 */
	public void setPosition(int x, int y);
	
	/**
	 * Change the size of the drawing surface (window can be larger or smaller)
	 */
	public void setSurfaceSize(int width, int height);
	
	public int getX();
	public int getY();
	public int getWidth();
	public int getHeight();
	
	public void setVisible(boolean visible);
	public boolean isVisible();
	
	/**
	 * Attempt to cause the window to obtain input focus, as if clicked.
	 */
	public void requestFocus();
	
	public void destroy();
	
	public GLAutoDrawable getCanvas();
	/**
	 * Becomes true once the user has asked the window to close; the caller polls it.
	 */
	public boolean isCloseRequested();
	
	/**
	 * @return Display modes supported by the default screen device.
	 * First mode is always the current mode.
	 */
	public DisplayModeID[] getDisplayModes();
	
	/**
	 * Get the x of the top left corner of the screen rectangle.
	 */
	public int getScreenX();
	
	/**
	 * Get the y of the top left corner of the screen rectangle.
	 */
	public int getScreenY();
	
	/**
	 * @return width of screen rectangle.
	 */
	public int getScreenWidth();
	
	/**
	 * @return height of screen rectangle.
	 */
	public int getScreenHeight();
	
	/**
	 * Switch to fullscreen using the given display mode.
	 */
	public void setFullscreen(DisplayModeID displayMode);
	
	/**
	 * Returns the display to the mode that was active before fullscreen was entered.
	 */
	public void disableFullscreen();
	
	public boolean isFullscreen();
}

/*
 * Wraps a JOGL GLCanvas in a BogusFrame and implements CommonWindow on top of it. The constructor
 * loads the icons, hides the cursor over the canvas, packs the frame around the minimum surface
 * size and then makes that packed size the frame's minimum. A window-manager close sets the
 * terminate flag and disposes the frame, and the dispose then runs closeAction through
 * windowClosed. setFullscreen saves the device and its original mode in restoreFullscreen,
 * disableFullscreen restores them and clears the field, and isFullscreen just tests it.
 */
package display;

import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.awt.GLCanvas;

import graphics.BufferedImageUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import main.Main;

import util.Pair;

public class CommonWindowAwt implements CommonWindow {
	
	protected final Toolkit toolkit;
	protected final BogusFrame frame;
	protected final GLCanvas canvas;
	/**
	 * Holds the device and the mode it had before the first switch, so getDisplayModes can still
	 * list the desktop mode first while the device runs another mode.
	 */
	protected Pair<GraphicsDevice, DisplayMode> restoreFullscreen = null; //only non-null when fullscreen is enabled
	protected int minSurfaceWidth;
	protected int minSurfaceHeight;
	/**
	 * Volatile because windowClosing writes it on the event thread while isCloseRequested may be
	 * polled from another thread.
	 */
	protected volatile boolean terminate = false;
	
	public CommonWindowAwt(GLCapabilities caps, String bigIconFname, String smallIconFname, String title, int minSurfWidth, int minSurfHeight, final Runnable closeAction) {
		minSurfaceWidth = minSurfWidth;
		minSurfaceHeight = minSurfHeight;
		toolkit = Toolkit.getDefaultToolkit(); //get the windowing toolkit. May vary between platforms.
		
		//get the app icons from files
		BufferedImage bigIcon = null, smallIcon = null;
		// If either read fails, the trace is printed and that icon stays null, but the frame is
		// still built; if only the small icon fails, the big one is kept.
		try {
			bigIcon = BufferedImageUtil.read(new File(bigIconFname));
			smallIcon = BufferedImageUtil.read(new File(smallIconFname));
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		//create the game canvas
		canvas = new GLCanvas(caps);
		
		//set the cursor to be empty so the cursor is not drawn over the canvas
		canvas.setCursor(toolkit.createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_4BYTE_ABGR), new Point(), "No Cursor"));
        // Minimum and preferred size are both the minimum surface, so pack gives a canvas of
        // exactly that size; the frame minimum set after pack then adds the title bar and bevel
        // borders, so BogusFrame resizing cannot squeeze the canvas below it.
        canvas.setMinimumSize(new Dimension(minSurfaceWidth, minSurfaceHeight));
        canvas.setPreferredSize(new Dimension(minSurfaceWidth, minSurfaceHeight));
        
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.add(canvas, BorderLayout.CENTER);
		frame = new BogusFrame(bigIcon, smallIcon, title, contentPanel);
		frame.pack();
		frame.setMinimumSize(frame.getSize());
		// With DO_NOTHING, windowClosing only raises the flag and disposes. The BogusFrame close
		// button disposes directly, so it reaches windowClosed and closeAction without setting
		// terminate.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); //when the close button on the frame border is clicked, don't do anything, it's up to us to handle it
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				terminate = true;
				frame.dispose();
			}
			public void windowClosed(WindowEvent e) {
				closeAction.run();
			}
		});
	}
	
	@Override
	public void setPosition(int x, int y) {
		frame.setLocation(x, y);
	}
	
	@Override
	public void setSurfaceSize(int width, int height) {
		// pack recomputes the frame from the canvas's new preferred size, so the window ends up
		// larger by the title bar and borders.
		canvas.setPreferredSize(new Dimension(width, height));
		frame.pack();
	}
	
	@Override
	public int getX() {
		return frame.getX();
	}
	
	@Override
	public int getY() {
		return frame.getY();
	}
	
	@Override
	public int getWidth() {
		return frame.getWidth();
	}
	
	@Override
	public int getHeight() {
		return frame.getHeight();
	}
	
	@Override
	public void setVisible(boolean visible) {
		frame.setVisible(visible);
	}
	
	@Override
	public boolean isVisible() {
		return frame.isVisible();
	}
	
	@Override
	public void requestFocus() {
		frame.requestFocus();
	}

	@Override
	public void destroy() {
		// Restores the display mode synchronously on the caller's thread, not through the event
		// queue, before the frame goes away.
		disableFullscreenImmediately();
		frame.setVisible(false);
		frame.dispose();
	}
	
	public BogusFrame getFrame() {
		return frame;
	}
	
	@Override
	public GLAutoDrawable getCanvas() {
		return canvas;
	}
	
	@Override
	public boolean isCloseRequested() {
		return terminate;
	}
	
	@Override
	public int getScreenX() {
		// The screen rectangle is reported at the origin, sized from the toolkit's screen size.
		return 0;
	}
	
	@Override
	public int getScreenY() {
		return 0;
	}
	
	@Override
	public int getScreenWidth() {
		return toolkit.getScreenSize().width;
	}
	
	@Override
	public int getScreenHeight() {
		return toolkit.getScreenSize().height;
	}
	
	/**
	 * Only bit depth is compared, with BIT_DEPTH_MULTI counted as 24: a 32-bit candidate beats 24,
	 * but a multi-depth candidate against 24 does not, so the one seen first is kept.
	 */
	protected boolean isBetterThan(DisplayMode candidate, DisplayMode cmp) {
		int candidateDepth = candidate.getBitDepth();
		if(candidateDepth == DisplayMode.BIT_DEPTH_MULTI)
			candidateDepth = 24;
		int cmpDepth = cmp.getBitDepth();
		if(cmpDepth == DisplayMode.BIT_DEPTH_MULTI)
			cmpDepth = 24;
		if(candidateDepth > cmpDepth)
			return true;
		return false;
	}
	
	protected HashMap<DisplayModeID, DisplayMode> getDisplayModeMap(GraphicsDevice monitor) {
		// Modes that map to equal DisplayModeID keys collapse into one entry holding the deepest
		// mode; ties keep the one the device listed first.
		HashMap<DisplayModeID, DisplayMode> modes = new HashMap<DisplayModeID, DisplayMode>();
		for(DisplayMode m : monitor.getDisplayModes()) {
			DisplayModeID key = new DisplayModeID(m);
			DisplayMode old = modes.get(key);
			if(old == null || isBetterThan(m, old))
				modes.put(key, m);
		}
		return modes;
	}
	
	/**
	 * @return possible fullscreen display modes of the default screen device.
	 * First declared mode is the system's default.
	 */
	@Override
	public DisplayModeID[] getDisplayModes() {
		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(device);
		
		//put the current / default resolution at the top of the list
		ArrayList<DisplayModeID> enlist = new ArrayList<DisplayModeID>();
		DisplayModeID def;
		// While fullscreen the device reports the switched mode, so the saved original is listed
		// first instead; the rest follow in HashMap order, unsorted.
		if(restoreFullscreen != null)
			def = new DisplayModeID(restoreFullscreen.b);
		else
			def = new DisplayModeID(device.getDisplayMode());
		enlist.add(def);
		for(DisplayModeID k : modes.keySet()) {
			if(!k.equals(def))
				enlist.add(k);
		}
		DisplayModeID[] r = new DisplayModeID[enlist.size()];
		enlist.toArray(r);
		
		return r;
	}
	
	/**
	 * @return returns the mode closest in resolution to cmp
	 */
	protected DisplayModeID getClosestMode(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID cmp) {
		int distance = Integer.MAX_VALUE;
		DisplayModeID best = null;
		for(DisplayModeID id : modes.keySet()) {
			// Modes below the Main minimum surface size are skipped, and the <= test makes the
			// last of equally near modes in map order win. If none qualifies, a
			// default-constructed DisplayModeID is returned.
			if(id.width >= Main.MIN_SURFACE_WIDTH && id.height >= Main.MIN_SURFACE_HEIGHT) {
				int d = id.distanceTo(cmp);
				if(d <= distance) {
					best = id;
					distance = d;
				}
			}
		}
		if(best == null)
			return new DisplayModeID();
		return best;
	}
	
	protected boolean isSupported(HashMap<DisplayModeID, DisplayMode> modes, DisplayModeID mode) {
		// A mode whose isNull is true counts as supported even though it is not a key.
		if(!mode.isNull() && !modes.containsKey(mode))
			return false;
		return true;
	}
	
	@Override
	public void setFullscreen(final DisplayModeID displayMode) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				DisplayModeID mode = displayMode;
				GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
				HashMap<DisplayModeID, DisplayMode> modes = getDisplayModeMap(device);
				if(!isSupported(modes, mode)) {
					DisplayModeID newMode = getClosestMode(modes, mode);
					System.out.println("Cannot use display mode "+mode+". Using "+newMode+" instead.");
					mode = newMode;
				}
				// Saved only on the first call, so repeated switches still restore the real
				// desktop mode.
				if(restoreFullscreen == null)
					restoreFullscreen = new Pair<GraphicsDevice, DisplayMode>(device, device.getDisplayMode());
				DisplayMode m = modes.get(mode);
				// A mode with no entry in the map falls back to the original mode.
				if(m == null)
					m = restoreFullscreen.b;
				
				frame.setBordered(false);
				// Exclusive fullscreen is used only for a mode other than the original on a device
				// that supports it; otherwise any exclusive hold is released and the borderless
				// frame is maximized.
				if(!m.equals(restoreFullscreen.b) && device.isFullScreenSupported()) {
					frame.setExtendedState(JFrame.NORMAL);
					device.setFullScreenWindow(frame); //true fullscreen method
				}else {
					if(device.getFullScreenWindow() == frame)
						device.setFullScreenWindow(null);
					frame.setExtendedState(JFrame.MAXIMIZED_BOTH); //alternate fullscreen method: maximize the window
				}
				try {
					// Without exclusive support this can throw UnsupportedOperationException; the
					// trace is printed and the window stays maximized at the current mode.
					if(!m.equals(device.getDisplayMode())) {
						device.setDisplayMode(m);
					}
				}catch(UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void disableFullscreen() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				disableFullscreenImmediately();
			}
		});
	}
	
	private void disableFullscreenImmediately() {
		// Does nothing when not fullscreen; otherwise restores the mode first, then releases
		// exclusive mode or un-maximizes, and finally brings back the borders.
		if(restoreFullscreen != null) {
			try {
				if(!restoreFullscreen.b.equals(restoreFullscreen.a.getDisplayMode()))
					restoreFullscreen.a.setDisplayMode(restoreFullscreen.b);
			}catch(UnsupportedOperationException e) {
				e.printStackTrace();
			}
			if(restoreFullscreen.a.isFullScreenSupported() && restoreFullscreen.a.getFullScreenWindow() == frame)
				restoreFullscreen.a.setFullScreenWindow(null);
			else
				frame.setExtendedState(JFrame.NORMAL);
			restoreFullscreen = null;
			frame.setBordered(true);
		}
	}
	
	@Override
	public boolean isFullscreen() {
		if(restoreFullscreen != null)
			return true;
		return false;
	}
}

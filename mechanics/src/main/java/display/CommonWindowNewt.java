/*
 * Wraps a NEWT GLWindow to implement CommonWindow, adding real and windowed fullscreen, monitor
 * display-mode switching, a minimum surface size and, when cursorHack is on, a polling thread that
 * shows resize cursors over the window border. Fullscreen and focus work is queued with
 * Main.invokeOnAnimator, while the fullscreen flag is set at once on the calling thread.
 * fullscreenMonitor, fullscreenMode and the cached windowed bounds and state are shared across
 * those queued tasks. rejectFocusChange makes focus events ignored while the window's own changes
 * run. cursorUpdaterLock guards cursorUpdater, resizeCursors and cursorsInitialized, which are
 * shared by the listeners, the cursor loader and the updater thread.
 */
package display;

import com.jogamp.common.util.IOUtil;
import com.jogamp.common.util.locks.RecursiveLock;
import com.jogamp.nativewindow.util.InsetsImmutable;
import com.jogamp.nativewindow.util.Point;
import com.jogamp.nativewindow.util.Rectangle;
import com.jogamp.newt.Display;
import com.jogamp.newt.MonitorDevice;
import com.jogamp.newt.MonitorMode;
import com.jogamp.newt.NewtFactory;
import com.jogamp.newt.Screen;
import com.jogamp.newt.event.MouseAdapter;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;

import java.awt.MouseInfo;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jogamp.newt.WindowImpl;
import jogamp.newt.driver.x11.DisplayDriver;
import jogamp.newt.driver.x11.WindowDriver;
import jogamp.opengl.GLAutoDrawableBase;

import main.Main;

import owg.util.xkb.XkbDetectableAutoRepeat;

import util.Calc;
import util.NativeLibraryUtil;

public class CommonWindowNewt implements CommonWindow
{
	/**
	 * Lower limits on the client surface that windowResized enforces.
	 */
	protected final int minSurfaceWidth, minSurfaceHeight;
	protected final Display display;
	protected final Screen screen;
	protected MonitorDevice fullscreenMonitor = null;
	protected final GLWindow window;
	/**
	 * Set on the first destroy() call so window.destroy() runs only once.
	 */
	protected final AtomicBoolean windowDestroyed = new AtomicBoolean();
	/**
	 * Null while not in fullscreen. Otherwise it holds the requested mode, so a focus gain can
	 * apply it again.
	 */
	protected DisplayModeID fullscreenMode = null;
	protected boolean focused = false;
	/**
	 * While true, focusChanged drops events, such as those raised by the window's own fullscreen
	 * or visibility changes.
	 */
	protected boolean rejectFocusChange = false;
	/**
	 * Windowed bounds and state mask, saved on first entry to fullscreen and restored by
	 * disableFullscreenImmediately.
	 */
	protected Rectangle cachedBounds = null;
	protected int cachedState = 0;
	/**
	 * Volatile because these flags are written on animator or NEWT threads and read from others.
	 */
	protected volatile boolean fullscreen = false;
	protected volatile boolean terminate = false;
	protected final Object cursorUpdaterLock = new Object();
	protected Thread cursorUpdater;
	/**
	 * Starts true and is cleared by the first setVisible on an X11 window, so the xkb setup runs
	 * at most once.
	 */
	protected AtomicBoolean xkbSet = new AtomicBoolean(true);
	
	/**
	 * Four resize icons, filled by the loader in setVisible and picked by index in the cursor
	 * updater.
	 */
	protected Display.PointerIcon[] resizeCursors = new Display.PointerIcon[4];
	protected boolean cursorsInitialized = false;
	
	protected final boolean cursorHack;
	protected final boolean keepUnfocusedDM;
	protected final boolean windowedFullscreen;
	
	public CommonWindowNewt(GLCapabilities caps, String bigIconFname, String smallIconFname, String title, int minSurfWidth, int minSurfHeight, Runnable closeAction)
	{
		// NEWT reads this property as the small icon path, a space, then the big icon path.
		System.setProperty("newt.window.icons", smallIconFname + ' ' + bigIconFname);
		String os = System.getProperty("os.name");
		boolean isWindows = os != null && os.toLowerCase().contains("windows");
		// The cursor hack and windowed fullscreen are on by default on Windows. Each can be forced
		// on or off with program arguments.
		cursorHack = (isWindows && !Main.args.contains("noNewtCursorHack")) || Main.args.contains("forceNewtCursorHack");
		windowedFullscreen = (isWindows && !Main.args.contains("noWindowedFullscreen")) || Main.args.contains("forceWindowedFullscreen");
		keepUnfocusedDM = Main.args.contains("newtKeepUnfocusedDM");
		
		System.out.println("Newt window hacks: ");
		System.out.println("cursorHack=" + cursorHack);
		System.out.println("keepUnfocusedDM=" + keepUnfocusedDM);
		System.out.println("windowedFullscreen=" + windowedFullscreen);
		
		minSurfaceWidth = minSurfWidth;
		minSurfaceHeight = minSurfHeight;
		
		display = NewtFactory.createDisplay(null);
		screen = NewtFactory.createScreen(display, 0);
		
		window = GLWindow.create(screen, caps);
		
		window.setTitle(title);
		
		installTerminationHook(window);
		
		conditionallyStartCursorUpdater();
		
		// Inside the window the pointer is hidden. Entering clears cursorUpdater, which ends the
		// running updater after its current pass, and leaving starts a new one.
		window.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseEntered(MouseEvent e)
			{
				window.setPointerVisible(false);
				
				synchronized(cursorUpdaterLock)
				{
					cursorUpdater = null;
				}
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				window.setPointerVisible(true);
				
				synchronized(cursorUpdaterLock)
				{
					conditionallyStartCursorUpdater();
				}
			}
		});
		
		window.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowDestroyNotify(WindowEvent e)
			{
				// Puts back the monitor's original mode before the default destroy handling closes
				// the window.
				disableDisplayModeImmediately();
				
				super.windowDestroyNotify(e);
			}
			
			@Override
			public void windowDestroyed(WindowEvent e)
			{
				// Marks the close for isCloseRequested, stops the cursor updater, then runs the
				// caller's close action.
				terminate = true;
				synchronized(cursorUpdaterLock)
				{
					cursorUpdater = null;
				}
				closeAction.run();
			}
			
			@Override
			public void windowResized(WindowEvent e)
			{
				// Grows only the dimension that is too small. For example, with a 640x480 minimum,
				// a resize to 500x600 becomes setSurfaceSize(640, 600) and the event is consumed.
				if(window.getSurfaceWidth() < minSurfaceWidth || window.getSurfaceHeight() < minSurfaceHeight)
				{
					window.setSurfaceSize(Math.max(minSurfaceWidth, window.getSurfaceWidth()), Math.max(minSurfaceHeight, window.getSurfaceHeight()));
					e.setConsumed(true);
				}
			}
			
			@Override
			public void windowGainedFocus(WindowEvent e)
			{
				focusChanged(true);
			}
			
			@Override
			public void windowLostFocus(WindowEvent e)
			{
				focusChanged(false);
			}
		});
	}
	/**
	 * Does nothing unless cursorHack is set. Each call replaces cursorUpdater with a new thread,
	 * which makes any earlier thread exit on its next ownership check.
	 */
	private void conditionallyStartCursorUpdater()
	{
		if(cursorHack)
		{
			cursorUpdater = new Thread("NEWT-Cursor-Updater")
			{
				@Override
				public void run()
				{
					while(true)
					{
						boolean keepRunning;
						synchronized(cursorUpdaterLock)
						{
							// Ownership check: mouseEntered and windowDestroyed clear cursorUpdater
							// and mouseExited starts a new thread, so an old thread always ends
							// after its current pass.
							keepRunning = cursorUpdater == this;
						}
						if(!keepRunning)
						{
							return;
						}
						update();
					}
				}
				// Makes one pass of about 33 ms (1000 / 30 in integer math). Until the icons are
				// loaded, it only sleeps.
				private void update()
				{
					Display.PointerIcon[] cursors;
					synchronized(cursorUpdaterLock)
					{
						if(!cursorsInitialized)
						{
							Calc.forceSleep(1000 / 30);
							return;
						}
						cursors = resizeCursors;
					}
					try
					{
						final InsetsImmutable windowInsets = window.getInsets();
						final Point windowLoc = new Point();
						// The window's location is read under the NEWT window lock, waiting up to
						// an hour. If the lock isn't taken, windowLoc stays at (0, 0).
						if(((WindowImpl)window.getUpstreamWidget()).getLock().tryLock(60 * 60 * 1000))
						{
							window.getLocationOnScreen(windowLoc);
							((WindowImpl)window.getUpstreamWidget()).getLock().unlock();
						}
						// Turns the client origin and size into the outer frame rectangle,
						// decorations included, so the pointer position can be measured from the
						// frame's top-left corner.
						windowLoc.setX(windowLoc.getX() - windowInsets.getLeftWidth());
						windowLoc.setY(windowLoc.getY() - windowInsets.getTopHeight());
						final int windowWidth = window.getWidth() + windowInsets.getTotalWidth();
						final int windowHeight = window.getHeight() + windowInsets.getTotalHeight();
						final java.awt.Point mouse = MouseInfo.getPointerInfo().getLocation();
						final int relativeX = mouse.x - windowLoc.getX();
						final int relativeY = mouse.y - windowLoc.getY();
						// Resize icons are shown only when the pointer is inside the outer frame
						// but outside the band bounded by the insets, that is, over the
						// decoration.
						if((relativeX < windowInsets.getLeftWidth() || relativeX >= windowWidth - windowInsets.getRightWidth() || relativeY < windowInsets.getBottomHeight() || relativeY >= windowHeight - windowInsets.getBottomHeight()) && !(relativeX < 0 || relativeY < 0 || relativeX >= windowWidth || relativeY >= windowHeight))
						{
							// The insets are multiplied by 5.5 so the zones near each edge are
							// wider than the border itself. With a bottom inset of 4 and a height
							// of 600, yout is 1 at relativeY 578 or more and -1 below 22.
							final double MUL = 5.5;
							
							final byte yout;
							if(relativeY >= windowHeight - windowInsets.getBottomHeight() * MUL)
							{
								yout = 1;
							}
							else if(relativeY < windowInsets.getBottomHeight() * MUL)
							{
								yout = -1;
							}
							else
							{
								yout = 0;
							}
							
							final byte xout;
							if(relativeX >= windowWidth - windowInsets.getRightWidth() * MUL)
							{
								xout = 1;
							}
							else if(relativeX < windowInsets.getLeftWidth() * MUL)
							{
								xout = -1;
							}
							else
							{
								xout = 0;
							}
							
							// Chooses among the four icons. Index 0 is used when away from the top
							// and bottom, 2 when away from the sides, 1 when the vertical and
							// horizontal sides differ (top-right or bottom-left) and 3 when they
							// match.
							final int cind;
							if(yout == 0)
							{
								cind = 0;
							}
							else if(xout == 0)
							{
								cind = 2;
							}
							else if(yout != xout)
							{
								cind = 1;
							}
							else
							{
								cind = 3;
							}
							
							window.setPointerIcon(cursors[cind]);
						}
						else
						{
							// Resets the window to its default pointer icon when the pointer is
							// off the border.
							window.setPointerIcon(null);
						}
					}
					catch(Exception err)
					{
						err.printStackTrace();
					}
					Calc.forceSleep(1000 / 30);
				}
			};
			cursorUpdater.start();
		}
	}
	/**
	 * Finds GLAutoDrawableBase's private default destroy-notify operation by reflection and
	 * installs an action that sets terminate before calling it. If the method can't be found, the
	 * window keeps whichever destroy-notify action it already had.
	 */
	private void installTerminationHook(final GLWindow frame)
	{
		try
		{
			final Method defaultWindowDestroyNotifyOp = GLAutoDrawableBase.class.getDeclaredMethod("defaultWindowDestroyNotifyOp");
			defaultWindowDestroyNotifyOp.setAccessible(true);
			frame.setWindowDestroyNotifyAction(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						terminate = true;
						defaultWindowDestroyNotifyOp.invoke(frame);
					}
					catch(Exception e)
					{
						System.err.println("Serious problem in termination hook:");
						e.printStackTrace();
						System.err.println("Performing dirty shutdown");
						// If the default operation throws, the process exits with status 1 rather
						// than staying in a half-closed state.
						System.exit(1);
					}
				}
			});
		}
		catch(Exception e)
		{
			System.err.println("Could not install termination hook, continuing without it.");
			e.printStackTrace();
		}
	}
	
	@Override
	public void setPosition(int x, int y)
	{
		window.setPosition(x, y);
	}
	@Override
	public void setSurfaceSize(int width, int height)
	{
		window.setSurfaceSize(width, height);
	}
	
	@Override
	public int getX()
	{
		return window.getX();
	}
	@Override
	public int getY()
	{
		return window.getY();
	}
	@Override
	public int getWidth()
	{
		return window.getWidth();
	}
	@Override
	public int getHeight()
	{
		return window.getHeight();
	}
	
	@Override
	public void setVisible(boolean visible)
	{
		window.setVisible(visible);
		
		// Runs only for X11 NEWT windows and only the first time. The task runs on the event
		// dispatch thread and this call waits for it to finish.
		if(window.getUpstreamWidget() instanceof WindowDriver && xkbSet.getAndSet(false))
		{
			window.runOnEDTIfAvail(true, new Runnable()
			{
				@Override
				public void run()
				{
					NativeLibraryUtil nut = new NativeLibraryUtil("lib", "-linux", "-linux64", ".so", null, null, null, null, null, null, null, null);
					nut.loadLibraryFromJar(XkbDetectableAutoRepeat.class, "XkbDetectableAutoRepeat");
					
					// The native xkb call is made while holding the window's lock, and the lock is
					// released in finally even when linking fails.
					final RecursiveLock lock = ((WindowDriver)window.getUpstreamWidget()).getLock();
					
					lock.lock();
					try
					{
						System.out.println("Applying xkb detectable autorepeat (displayHandle=" + display.getHandle() + ")");
						
						if(display instanceof DisplayDriver)
						{
							XkbDetectableAutoRepeat.XkbSetDetectableAutoRepeat(display.getHandle(), true);
						}
					}
					catch(UnsatisfiedLinkError err)
					{
						System.err.println("Warning: Failed to apply xkb detectable autorepeat: ");
						err.printStackTrace();
					}
					finally
					{
						lock.unlock();
					}
				}
			});
		}
		
		boolean initialized;
		synchronized(cursorUpdaterLock)
		{
			initialized = cursorsInitialized;
		}
		
		// The four icons are loaded on a daemon thread so showing the window doesn't wait for
		// image loading. The flag is checked again inside the thread because several threads may
		// be started before one finishes.
		if(!initialized)
		{
			final Thread t = new Thread()
			{
				@Override
				public void run()
				{
					boolean initialized;
					synchronized(cursorUpdaterLock)
					{
						initialized = cursorsInitialized;
					}
					
					if(!initialized)
					{
						final Display.PointerIcon[] tmp = new Display.PointerIcon[4];
						
						try
						{
							tmp[0] = display.createPointerIcon(new IOUtil.ClassResources(new String[] {"display/resize0.png"}, getClass().getClassLoader(), getClass()), 8, 8);
							tmp[1] = display.createPointerIcon(new IOUtil.ClassResources(new String[] {"display/resize1.png"}, getClass().getClassLoader(), getClass()), 8, 8);
							tmp[2] = display.createPointerIcon(new IOUtil.ClassResources(new String[] {"display/resize2.png"}, getClass().getClassLoader(), getClass()), 8, 8);
							// Each icon uses a hotspot of (8, 8). If loading throws, the slots not
							// yet filled stay null, and a null slot makes the updater fall back to
							// the default pointer.
							tmp[3] = display.createPointerIcon(new IOUtil.ClassResources(new String[] {"display/resize3.png"}, getClass().getClassLoader(), getClass()), 8, 8);
						}
						catch(Exception err)
						{
							System.err.println("Warning: Failed to load resize cursors:");
							err.printStackTrace();
						}
						
						synchronized(cursorUpdaterLock)
						{
							// only store the cursors if the window was being shown
							if(visible && !cursorsInitialized)
							{
								System.arraycopy(tmp, 0, resizeCursors, 0, 4);
								cursorsInitialized = true;
							}
						}
					}
				}
			};
			t.setDaemon(true);
			t.start();
		}
	}
	@Override
	public boolean isVisible()
	{
		return window.isVisible();
	}
	@Override
	public void requestFocus()
	{
		// Focus requests are ignored while fullscreen is requested.
		if(!isFullscreen())
		{
			window.requestFocus();
		}
	}
	@Override
	public void destroy()
	{
		if(!windowDestroyed.getAndSet(true))
		{
			window.destroy();
		}
	}
	
	@Override
	public GLAutoDrawable getCanvas()
	{
		return window;
	}
	@Override
	public boolean isCloseRequested()
	{
		// True once the termination hook or windowDestroyed has run.
		return terminate;
	}
	
	@Override
	public int getScreenX()
	{
		// These getters report the main monitor's viewport, meaning where the window mostly lies,
		// not the window itself.
		return window.getMainMonitor().getViewport().getX();
	}
	@Override
	public int getScreenY()
	{
		return window.getMainMonitor().getViewport().getY();
	}
	@Override
	public int getScreenWidth()
	{
		return window.getMainMonitor().getViewport().getWidth();
	}
	@Override
	public int getScreenHeight()
	{
		return window.getMainMonitor().getViewport().getHeight();
	}
	
	/**
	 * Compares only bits per pixel. On equal depth the mode already found is kept.
	 */
	protected boolean isBetterThan(MonitorMode candidate, MonitorMode cmp)
	{
		if(candidate.getSurfaceSize().getBitsPerPixel() > cmp.getSurfaceSize().getBitsPerPixel())
		{
			return true;
		}
		return false;
	}
	/**
	 * Maps each DisplayModeID to one MonitorMode, skipping rotated modes. When several modes share
	 * a key, the one with the most bits per pixel wins.
	 */
	protected HashMap<DisplayModeID, MonitorMode> getDisplayModeMap(MonitorDevice monitor)
	{
		final HashMap<DisplayModeID, MonitorMode> modes = new HashMap<DisplayModeID, MonitorMode>();
		for(MonitorMode m : monitor.getSupportedModes())
		{
			if(m.getRotation() != 0)
			{
				continue;
			}
			
			final DisplayModeID key = new DisplayModeID(m);
			final MonitorMode old = modes.get(key);
			if(old != null && !isBetterThan(m, old))
			{
				continue;
			}
			
			modes.put(key, m);
		}
		return modes;
	}
	@Override
	public DisplayModeID[] getDisplayModes()
	{
		final MonitorDevice monitor = window.getMainMonitor();
		final HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(monitor);
		
		final ArrayList<DisplayModeID> enlist = new ArrayList<>();
		// The monitor's original mode always comes first, even if it's absent from the map. The
		// rest follow HashMap order, with no set order.
		final DisplayModeID def = new DisplayModeID(monitor.getOriginalMode());
		enlist.add(def);
		for(DisplayModeID k : modes.keySet())
		{
			if(!k.equals(def))
			{
				enlist.add(k);
			}
		}
		final DisplayModeID[] r = new DisplayModeID[enlist.size()];
		enlist.toArray(r);
		return r;
	}
	/**
	 * Returns the key with the smallest distanceTo(cmp) among those meeting Main's minimum surface
	 * size. Because of <=, a tie goes to the last key in iteration order. If no key qualifies, a
	 * default-constructed DisplayModeID is returned.
	 */
	protected DisplayModeID getClosestMode(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID cmp)
	{
		int distance = Integer.MAX_VALUE;
		DisplayModeID best = null;
		for(DisplayModeID id : modes.keySet())
		{
			if(id.width >= Main.MIN_SURFACE_WIDTH && id.height >= Main.MIN_SURFACE_HEIGHT)
			{
				final int d = id.distanceTo(cmp);
				if(d <= distance)
				{
					best = id;
					distance = d;
				}
			}
		}
		if(best == null)
		{
			return new DisplayModeID();
		}
		else
		{
			return best;
		}
	}
	protected boolean isSupported(HashMap<DisplayModeID, MonitorMode> modes, DisplayModeID mode)
	{
		// A null mode always counts as supported, because it means keep the monitor's original
		// mode.
		if(!mode.isNull() && !modes.containsKey(mode))
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	@Override
	public void setFullscreen(final DisplayModeID m)
	{
		// The flag changes at once so isFullscreen and requestFocus see the request before the
		// animator applies it.
		fullscreen = true;
		Main.invokeOnAnimator(new Runnable()
		{
			@Override
			public void run()
			{
				rejectFocusChange = true;
				
				validateFullscreenMonitor();
				// Without focus, and unless keepUnfocusedDM is set, only the mode is recorded.
				// focusChanged applies it when the window next gains focus.
				if(window.hasFocus() || keepUnfocusedDM)
				{
					setFullscreenImmediately(m);
				}
				
				// Assigned after setFullscreenImmediately, so that call sees null on first entry
				// and caches the windowed geometry.
				fullscreenMode = m;
				rejectFocusChange = false;
			}
		});
	}
	/**
	 * Locks in one monitor per fullscreen session. disableFullscreen clears it.
	 */
	protected void validateFullscreenMonitor()
	{
		if(fullscreenMonitor == null)
		{
			fullscreenMonitor = window.getMainMonitor();
		}
	}
	protected void setFullscreenImmediately(DisplayModeID modeID)
	{
		// The window stays on top except in windowed fullscreen with a null mode.
		window.setAlwaysOnTop(!modeID.isNull() || !windowedFullscreen);
		
		// Geometry is cached only on first entry. Later calls after a focus gain would otherwise
		// overwrite it with fullscreen geometry.
		if(fullscreenMode == null)
		{
			cachedState = window.getStateMask();
			cachedBounds = window.getBounds();
		}
		
		setDisplayModeImmediately(modeID);
		
		if(modeID.isNull() && windowedFullscreen)
		{
			// If NEWT fullscreen was active, leaving it completes later, so forceState waits for
			// the next animator pass before applying the borderless screen-sized bounds.
			final boolean delayed = window.isFullscreen();
			window.setFullscreen(false);
			// undecorated (0x10), with both maximized bits (0x400 | 0x200) cleared
			forceState(delayed, new Rectangle(getScreenX(), getScreenY(), getScreenWidth(), getScreenHeight()), 0x10 | (window.getStateMask() & ~0x600));
		}
		else
		{
			window.setFullscreen(Collections.singletonList(fullscreenMonitor));
		}
	}
	protected void setDisplayModeImmediately(DisplayModeID modeID)
	{
		validateFullscreenMonitor();
		
		HashMap<DisplayModeID, MonitorMode> modes = getDisplayModeMap(fullscreenMonitor);
		
		// An unsupported mode is replaced by the closest one. A mode with no MonitorMode, such as
		// the null mode, falls back to the original mode.
		if(!isSupported(modes, modeID))
		{
			final DisplayModeID newMode = getClosestMode(modes, modeID);
			System.out.println("Cannot use display mode " + modeID + ". Using " + newMode + " instead.");
			modeID = newMode;
		}
		
		MonitorMode m = modes.get(modeID);
        if(m == null)
        {
        	m = fullscreenMonitor.getOriginalMode();
        }
        
        // Switching happens only when the mode differs, which avoids needless monitor mode
        // changes.
        if(!fullscreenMonitor.getCurrentMode().equals(m))
        {
        	fullscreenMonitor.setCurrentMode(m);
        }
	}
	@Override
	public void disableFullscreen()
	{
		fullscreen = false;
		Main.invokeOnAnimator(new Runnable()
		{
			@Override
			public void run()
			{
				disableFullscreenImmediately();
				
				// These are cleared only after restoring the window, because
				// disableDisplayModeImmediately needs the monitor.
				fullscreenMonitor = null;
				fullscreenMode = null;
			}
		});
	}
	private void disableFullscreenImmediately()
	{
		window.setAlwaysOnTop(false);
		disableDisplayModeImmediately();
		
		final boolean delayed = window.isFullscreen();
		
		window.setFullscreen(false);
		
		// Restores the geometry cached on entry. If none was cached, forceState does nothing
		// because bounds is null.
		forceState(delayed, cachedBounds, cachedState);
		
		cachedBounds = null;
		cachedState = 0;
	}
	private void disableDisplayModeImmediately()
	{
		if(fullscreenMonitor != null && !fullscreenMonitor.getCurrentMode().equals(fullscreenMonitor.getOriginalMode()))
		{
			fullscreenMonitor.setCurrentMode(fullscreenMonitor.getOriginalMode());
		}
	}
	/**
	 * Applies the bounds, maximized bits and undecorated bit, then checks them again on later
	 * animator passes until they match. Passes 1 to 9 apply and reschedule, pass 10 gives up with
	 * a warning, and from pass 2 an info line is printed.
	 */
	private void forceState(boolean delayed, final Rectangle bounds, final int state)
	{
		final AtomicInteger attempt = new AtomicInteger();
		final Runnable task = new Runnable()
		{
			@Override
			public void run()
			{
				if(bounds != null)
				{
					final int i = attempt.incrementAndGet();
					// state bits: 0x400 maximized horizontally, 0x200 maximized vertically, 0x10 undecorated
					if(!window.getBounds().equals(bounds) || window.isMaximizedHorz() != ((state & 0x400) != 0) || window.isMaximizedVert() != ((state & 0x200) != 0) || window.isUndecorated() != ((state & 0x10) != 0))
					{
						final int MAX = 10;
						if(i >= MAX)
						{
							System.err.println("Warning: Newt window still has the wrong size on attempt " + MAX + ", giving up.");
						}
						else
						{
							if(i > 1)
							{
								System.out.println("Info: Newt window still has the wrong size on attempt " + i);
							}
							
							window.setMaximized((state & 0x400) != 0, (state & 0x200) != 0);
							window.setUndecorated((state & 0x10) != 0);
							window.setPosition(bounds.getX(), bounds.getY());
							window.setSize(bounds.getWidth(), bounds.getHeight());
							Main.invokeOnAnimator(this);
						}
					}
				}
			}
		};
		
		if(delayed)
		{
			Main.invokeOnAnimator(task);
		}
		else
		{
			task.run();
		}
	}
	
	/**
	 * The focus state is read when the task runs and compared with the last recorded value, so an
	 * event with no net change does nothing.
	 */
	protected void focusChanged(boolean gained)
	{
		if(rejectFocusChange || terminate)
		{
			return;
		}
		
		Main.invokeOnAnimator(new Runnable()
		{
			@Override
			public void run()
			{
				final boolean newFocus = window.hasFocus();
				if(newFocus != focused)
				{
					focused = newFocus;
					
					if(focused)
					{
						// Fullscreen is applied again on focus gain, except for windowed
						// fullscreen with a null mode, which never lost it. setVisible(true) comes
						// first because losing focus may have hidden the window.
						if(fullscreenMode != null && (!fullscreenMode.isNull() || !windowedFullscreen))
						{
							rejectFocusChange = true;
							
							window.setVisible(true);
							setFullscreenImmediately(fullscreenMode);
							
							rejectFocusChange = false;
						}
					}
					else
					{
						if(fullscreenMode != null)
						{
							rejectFocusChange = true;
							
							window.setAlwaysOnTop(false);
							
							// Real fullscreen loses its display mode and is hidden so the desktop
							// is usable while unfocused; rejectFocusChange stays true until the
							// window is confirmed hidden and unfocused or 10 passes have gone by,
							// while a window that stays shown takes focus changes again at once.
							if((!fullscreenMode.isNull() || !windowedFullscreen) && !keepUnfocusedDM)
							{
								disableDisplayModeImmediately();
								window.setVisible(false);
								
								final AtomicInteger attempt = new AtomicInteger();
								Main.invokeOnAnimator(new Runnable()
								{
									@Override
									public void run()
									{
										final int i = attempt.incrementAndGet();
										// Once the window is hidden and unfocused, focus events
										// are taken again. While it is still visible, it is hidden
										// again on each pass.
										if(!window.isVisible() && !window.hasFocus())
										{
											rejectFocusChange = false;
											return;
										}
										
										final int MAX = 10;
										if(i >= MAX)
										{
											System.err.println("Warning: Focus is still wrong on attempt " + MAX + ", giving up. (visible=" + window.isVisible() + ", focused=" + window.hasFocus() + ")");
											rejectFocusChange = false;
											return;
										}
										
										if(window.isVisible())
										{
											window.setVisible(false);
										}
										
										Main.invokeOnAnimator(this);
									}
								});
							}
							else
							{
								rejectFocusChange = false;
							}
						}
					}
				}
			}
		});
	}
	
	@Override
	public boolean isFullscreen()
	{
		// Reports the last request from setFullscreen or disableFullscreen, which may not have
		// been applied yet.
		return fullscreen;
	}
}

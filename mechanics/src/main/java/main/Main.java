/*
 * Starts the program and shuts it down. main strips leading dashes and backslashes from each
 * argument into an ordered set. It then either shows the settings editor, when a run-flag file is
 * left over or showSettings is given, or starts a "Main" thread that builds a Main. The
 * constructor installs error routing, reads release.no and settings, and shows a splash frame
 * whose first paint releases a latch, while audio and a language loader start in parallel. After
 * the latch it builds the GL window on the Swing thread and joins both loaders. die is the single
 * exit path and is guarded so it runs once.
 */
package main;

import audio.Audio;

import com.jogamp.nativewindow.AbstractGraphicsDevice;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLProfile;

import display.CommonWindow;
import display.CommonWindowAwt;
import display.CommonWindowNewt;

import game.Root;
import game.WorldEditor;
import game.esoteric.PythonScript;

import graphics.BufferedImageUtil;

import gui.CheckThreadViolationRepaintManager;
import gui.CustomTheme;
import gui.SettingsEditor;

import io.IOH;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.MetalTheme;

import mechanics.PonyData;
import mechanics.SaveState;
import mechanics.localization.Language;
import mechanics.localization.MissingKeysMode;

import menu.MainMenu;
import menu.MenuMan;
import menu.MenuScreen;

import settings.AudioMode;
import settings.AudioSettings;
import settings.GraphicsSettings;
import settings.WindowLibrary;
import settings.WindowSettings;

import util.Calc;
import util.IOrderHashSet;
import util.V3D;

@SuppressWarnings("unused")
public class Main {
	
	public static enum GPU {
		UNDEFINED, AMD_ATI, NVIDIA, INTEL, OTHER
	}
	
	public static final long SYSTEM_START_TIME = System.currentTimeMillis();
	
	/**
	 * Handed to Audio.init once, during construction, so changing it afterwards does not reach
	 * that call.
	 */
	public static int SPS = 30;
	public static final String TITLE = "Sulphur Nimbus";
	/**
	 * Order matters: the constructor reads the value of L1 or L2 as the entry that directly
	 * follows the key.
	 */
	public static IOrderHashSet<String> args;
	
	/**
	 * Set in the constructor as (0, 0, -gravityMagnitude), i.e. (0, 0, -0.3); changing
	 * gravityMagnitude later does not update this vector.
	 */
	public static V3D gravity;
	public static double gravityMagnitude;
	public static double airResistance;
	public static final double GROUND_FRICTION = 0.6;
	
	/**
	 * Lets die run its shutdown only once, even when fatalError, the window close action and
	 * showLoaderFrame call it from different threads.
	 */
	private static final AtomicBoolean death = new AtomicBoolean();
	
	/**
	 * invokeOnAnimator guards it with the list's own monitor; any code that drains it must lock
	 * the same list.
	 */
	static LinkedList<Runnable> animRunnables = new LinkedList<Runnable>();
	
	public static CommonWindow window;
	public static GLAutoDrawable canvas;
	public static JFrame loadFrame;
	/**
	 * Written on the Swing thread in showLoaderFrame and read in the splash panel's
	 * paintComponent.
	 */
	public static volatile BufferedImage loadImage;
	/**
	 * Count of one, released by the splash panel's first paint; the constructor blocks on it
	 * before any OpenGL setup.
	 */
	private static CountDownLatch loadFrameRenderedLatch;
	/**
	 * Only set when running from a jar or rsrc URL without noErrorHandler; otherwise null, which
	 * the constructor and die both check.
	 */
	public static ErrorManager errorMan;
	public static Main main;
	
	public static AbstractGraphicsDevice device;
	public static GLProfile profile;
	public static GLCapabilities caps;
	
	public static GPU gpuVendor = GPU.UNDEFINED;
	public static String gpuInfo = "N/A";
	
	public static WindowSettings winSettings;
	public static AudioSettings audioSettings;
	/**
	 * die saves these writable copies rather than the settings read at start, so changes meant to
	 * persist go here; winSettings has no copy and is saved directly.
	 */
	public static AudioSettings writableAudioSettings;
	public static GraphicsSettings gfxSettings;
	public static GraphicsSettings writableGFXSettings;
	
	/**
	 * Indexes into langs and into the loader's langNames array.
	 */
	public static final int LANG_PRIMARY = 0;
	public static final int LANG_SECONDARY = 1;
	/**
	 * Defaults only; the loader overrides a clone per slot from L1 or L2, so this array stays
	 * unchanged.
	 */
	public static String[] sourceLangs = {"english", "nynorsk"};
	/**
	 * Filled on the loader thread and complete only after the join during GL setup.
	 */
	public static Language[] langs;
	
	public static Stats stats;
	
	public static long releaseNo;
	public static String releaseTimestamp;
	
	public static final int MIN_SURFACE_WIDTH = 640, MIN_SURFACE_HEIGHT = 360;
	
	/**
	 * With an unbounded queue, a ThreadPoolExecutor adds threads beyond its core size only when
	 * the queue is full. Each pool therefore runs its tasks on one thread, in submission order.
	 */
	public static final ExecutorService
		threadPool          = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors(), 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()),
		fileWriteThreadPool = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors(), 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>()),
		fileReadThreadPool  = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors(), 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
	
	/**
	 * True if the main frame has been built.
	 */
	public static volatile boolean frameBuilt;
	
	public static PonyData getPlayerAppearance() {
		return Root.getCurrentEpisodePlayer();
	}
	
	private static final String
		NO_ERROR_HANDLER_ARG        = "noErrorHandler",
		SHOW_SETTINGS_ARG           = "showSettings",
		GAME_RUNNING_FILE           = "gamerunning.flag";
	
	public static void main(String[] args) {
		Main.args = new IOrderHashSet<String>();
		for(String arg : args) {
			// Strips every leading marker, so "--L1" and "\-L1" both become "L1".
			while(arg.startsWith("-") || arg.startsWith("\\"))
				arg = arg.substring(1);
			Main.args.add(arg);
		}
		
		final File gamerunningfile = new File(GAME_RUNNING_FILE);
		Runnable startAction = new Runnable() {
			public void run() {
				// Off the Swing thread, which Main() waits on for the splash to be painted; the
				// settings editor runs this action on it.
				new Thread("Main") {
					public void run() {
						Main.main = new Main();
					}
				}.start();
			}
		};
		
		// The leftover flag takes priority over showSettings, and only that case passes true to
		// the editor.
		if(gamerunningfile.exists())
			SettingsEditor.showSettingsEditor(true, startAction);
		else if(Main.args.contains(SHOW_SETTINGS_ARG))
			SettingsEditor.showSettingsEditor(false, startAction);
		else startAction.run();
	}
	
	@SuppressWarnings("unchecked")
	Main() {
		PrintStream errorOutput = System.err;
		// Class URLs start with "jar" or "rsrc" only for packaged builds; when run from a classes
		// directory, errors keep going to the original System.err.
		if(!args.contains(NO_ERROR_HANDLER_ARG) && (Main.class.getResource("Main.class").toString().startsWith("jar")
				|| Main.class.getResource("Main.class").toString().startsWith("rsrc"))) {
			errorMan = new ErrorManager();
			errorOutput = errorMan.getStream();
		}
		// Must come before anything logs, and it captures System.out as the target for log levels
		// below WARNING.
		LogBlocker.init(System.out, errorOutput);
		BufferedReader br = null;
		try {
			// Line one is parsed as a long and line two as the timestamp. If parsing fails,
			// releaseNo stays 0 and releaseTimestamp stays null. An empty file gives
			// parseLong(null), which also throws NumberFormatException.
			br = new BufferedReader(new FileReader(new File("release.no")));
			releaseNo = Long.parseLong(br.readLine());
			releaseTimestamp = br.readLine();
		} catch(FileNotFoundException err) {
			err.printStackTrace();
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					fatalError("The file \"release.no\" could not be found.\n\n"
						+ "Please make sure you have extracted the\n"
						+ "archive to your disk before running the game,\n"
						+ "or make sure you are running it from the\n"
						+ "correct directory.\n\n"
						+ "Exiting game.", "File not found");
				}
			});
			// Leaves Main half built; the queued fatalError ends the process through die.
			return;
		} catch(NumberFormatException e) {
			System.err.println("Warning: Failed to parse release.no:");
			e.printStackTrace();
		} catch(IOException e) {
			System.err.println("Warning: Failed to read release.no:");
			e.printStackTrace();
		} finally {
			Calc.forceClose(br);
		}
		// Runs after release.no is read so the printed release line is filled in.
		printBasicInfo(System.out);
		// Removed by a clean die(); found at the next start if this run ends otherwise.
		try {
			new File(GAME_RUNNING_FILE).createNewFile();
		} catch(IOException e) {
			System.err.println("Warning: Could not create " + GAME_RUNNING_FILE);
		}
		winSettings = WindowSettings.serializer.read("window.txt");
		audioSettings = AudioSettings.serializer.read("audio.txt");
		writableAudioSettings = AudioSettings.serializer.copy(audioSettings);
		gfxSettings = GraphicsSettings.serializer.read("graphics.txt");
		writableGFXSettings = GraphicsSettings.serializer.copy(gfxSettings);
		stats = Stats.read();
		// Created before the splash is queued so the splash's paint can never count down a missing
		// latch.
		loadFrameRenderedLatch = new CountDownLatch(1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				FileInputStream fin = null;
				try {
					// Ten minutes is 600000 ms, which fits in an int.
					ToolTipManager.sharedInstance().setDismissDelay((int) TimeUnit.MINUTES.toMillis(10));
					RepaintManager.setCurrentManager(new CheckThreadViolationRepaintManager());
					fin = new FileInputStream("res/worldEditor.metaltheme");
					MetalTheme theme = new CustomTheme(fin);
					MetalLookAndFeel.setCurrentTheme(theme);
					UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
					System.out.println("Metaltheme set successfully");
				} catch(Exception e) {
					// A missing theme file is expected; either way the splash is still shown after
					// the finally block.
					if(e instanceof FileNotFoundException)
						System.out.println("No metaltheme file, continuing.");
					else {
						System.err.println("Unexpected error: ");
						e.printStackTrace();
					}
				} finally {
					Calc.forceClose(fin);
				}
				// Placed after the look and feel is set so the splash uses the theme.
				showLoaderFrame();
			}
		});
		gravityMagnitude = 0.3;
		gravity = new V3D(0, 0, -gravityMagnitude);
		airResistance = 0.0005;
		float oneMeter = 31.252155F;
		Audio.init(audioSettings.mode == AudioMode.OpenAL, audioSettings.sampleRate, audioSettings.audioBuffer, SPS, oneMeter, new File("res/music/"));
		Audio.instance.setGlobalVolume(Audio.TYPE_MUSIC, audioSettings.musicVolume);
		Audio.instance.setGlobalVolume(Audio.TYPE_SFX, audioSettings.sfxVolume);
		// The no-effects channel shares the sound-effects volume setting.
		Audio.instance.setGlobalVolume(Audio.TYPE_NOFX, audioSettings.sfxVolume);
		// Loads in the background; waitForLoaderThreads during GL setup joins it.
		Audio.loadDirAsync(new File("res/sounds"), null, 0);
		
		Thread jythonLoader = new Thread("Jython-Loader") {
			public void run() {
				PythonScript.init();
				langs = new Language[2];
				String[] langNames = sourceLangs.clone();
				// Example: "-L1 german" is stored as "L1", "german". The iterator starts at "L1",
				// the first next() skips it and the second returns "german". If L1 is the last
				// argument, a warning is printed and the default stays.
				if(args.contains("L1")) {
					Iterator<String> it = args.iterator("L1");
					it.next();
					if(!it.hasNext())
						System.err.println("Warning: Missing L1");
					else {
						langNames[LANG_PRIMARY] = it.next();
						System.out.println("Using L1=" + langNames[LANG_PRIMARY]);
					}
				}
				if(args.contains("L2")) {
					Iterator<String> it = args.iterator("L2");
					it.next();
					if(!it.hasNext())
						System.err.println("Warning: Missing L2");
					else {
						langNames[LANG_SECONDARY] = it.next();
						System.out.println("Using L2=" + langNames[LANG_SECONDARY]);
					}
				}
				langs[LANG_PRIMARY] = new Language(langNames[LANG_PRIMARY], MissingKeysMode.APPEND_FILE);
				langs[LANG_SECONDARY] = new Language(langNames[LANG_SECONDARY], MissingKeysMode.APPEND_FILE);
			}
		};
		System.out.println("Starting Jython loader thread");
		jythonLoader.start();
		
		try {
			// An interrupt here lands in the Throwable handler below.
			loadFrameRenderedLatch.await();
			System.out.println("Initializing OpenGL");
			// Runs all GL and window setup on the Swing thread; an exception comes back wrapped in
			// InvocationTargetException.
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					GLProfile.initSingleton();
					System.out.println("Configuring window system");
					device = GLProfile.getDefaultDevice();
					profile = GLProfile.get(device, "GL2");
					caps = new GLCapabilities(profile);
					// Multisampling is requested only without FBO. Example: useFBO false and
					// numSamples 4 requests 4 samples; numSamples 1 requests none.
					if(!gfxSettings.useFBO && gfxSettings.numSamples > 1) {
						caps.setNumSamples(gfxSettings.numSamples);
						caps.setSampleBuffers(true);
					}
					caps.setStencilBits(8);
					caps.setDepthBits(24);
					caps.setAlphaBits(0);
					caps.setRedBits(8);
					caps.setGreenBits(8);
					caps.setBlueBits(8);
					caps.setDoubleBuffered(true);
					caps.setBackgroundOpaque(true);
					caps.setHardwareAccelerated(true);
					caps.setStereo(false);
					
					// editorEnabled skips the menu and the Oddwarg state and starts the world
					// editor instead; Scene.me is pushed in both cases.
					GameStateManager game = new GameStateManager();
					GameStateManager.pushGameState(Scene.me);
					
					if(!args.contains("editorEnabled")) {
						GameStateManager.pushGameState(new MenuMan(false, new MenuMan.MenuSpawner() {
							public MenuScreen<?> createMenu(MenuMan m) {
								return new MainMenu(m);
							}
						}));
						GameStateManager.pushGameState(new Oddwarg());
					} else
						WorldEditor.start();
					
					Runnable closeAction = new Runnable() {
						public void run() {
							die();
						}
					};
					// Only WindowLibrary.Swing selects the AWT window; every other value selects
					// NEWT.
					if(winSettings.windowLibrary == WindowLibrary.Swing)
						window = new CommonWindowAwt(caps, "res/iconBig.png", "res/iconSmall.png", TITLE,
								MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					else window = new CommonWindowNewt(caps, "res/iconBig.png", "res/iconSmall.png", TITLE,
							MIN_SURFACE_WIDTH, MIN_SURFACE_HEIGHT, closeAction);
					canvas = window.getCanvas();
					// With auto swap off, JOGL does not swap after display, so the GL listener has
					// to swap buffers itself.
					canvas.setAutoSwapBufferMode(false);
					canvas.addGLEventListener(game);
					
					System.out.println("Initializing IOH");
					IOH.init();
					
					// A non-daemon thread that sleeps forever keeps the JVM alive after the Main
					// thread returns; die ends it through System.exit.
					Thread sleeper = new Thread("Sleeper-Thread") {
						public void run() {
							try {
								sleep(Long.MAX_VALUE);
							} catch(InterruptedException ignored) {}
						}
					};
					sleeper.setPriority(Thread.MIN_PRIORITY);
					sleeper.setDaemon(false);
					sleeper.start();
					
					System.out.println("Joining sound loader thread");
					// Both joins come before the splash is removed, so the splash stays up until
					// sounds and languages are ready.
					Audio.waitForLoaderThreads();
					
					System.out.println("Joining Jython loader thread");
					try {
						// If interrupted, setup continues and langs may still be incomplete.
						jythonLoader.join();
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
					
					destroyLoaderFrame();
					
					System.out.println("Displaying canvas");
					// Centers on screen: with a 1920-wide screen at x 0 and a 1280-wide window, x
					// = 0 + 960 - 640 = 320.
					window.setSurfaceSize(winSettings.windowedWidth, winSettings.windowedHeight);
					window.setVisible(true);
					window.setPosition(
						window.getScreenX() + (window.getScreenWidth() / 2) - (window.getWidth() / 2),
						window.getScreenY() + (window.getScreenHeight() / 2) - (window.getHeight() / 2));
					
					// Set last, on the Swing thread, once the window is shown.
					frameBuilt = true;
				}
			});
		} catch(Throwable e1) {
			// Unwraps nested invocation wrappers. An error after the window is visible is reported
			// as a warning; before that it is fatal.
			while(e1 instanceof InvocationTargetException)
				e1 = e1.getCause();
			if(errorMan == null)
				e1.printStackTrace();
			else errorMan.uncaughtException(e1, window != null && window.isVisible() ? ErrorManager.Severity.WARNING : ErrorManager.Severity.FATAL_ERROR);
			return;
		}
	}
	
	/**
	 * Nulls the field, so repeated calls from GL setup and die are harmless.
	 */
	public static void destroyLoaderFrame() {
		if(loadFrame != null) {
			loadFrame.setVisible(false);
			loadFrame.dispose();
			loadFrame = null;
		}
	}
	
	/**
	 * Runs on the Swing thread. An 800x600 image gives a 400x300 splash with the image scaled to
	 * fit.
	 */
	private void showLoaderFrame() {
		try {
			loadFrame = new JFrame();
			loadFrame.setUndecorated(true);
			File img = new File("res/in.png");
			loadImage = BufferedImageUtil.read(img);
			if(loadImage.getType() != BufferedImage.TYPE_4BYTE_ABGR) 
				loadImage = BufferedImageUtil.make4ByteCopy(loadImage);
			
			JPanel p = new JPanel() {
				private static final long serialVersionUID = 5167978730573709302L;
				@Override
				public void paintComponent(Graphics g) {
					if(g != null && Main.loadImage != null)
						g.drawImage(Main.loadImage, 0, 0, getWidth(), getHeight(), 0, 0, Main.loadImage.getWidth(), Main.loadImage.getHeight(), null);
					// Counts down on every paint, even without an image; after the first paint the
					// latch is at zero and further calls do nothing.
					Main.loadFrameRenderedLatch.countDown();
				}
			};
			p.setPreferredSize(new Dimension(loadImage.getWidth() / 2, loadImage.getHeight() / 2));
			loadFrame.add(p);
			loadFrame.pack();
			loadFrame.setLocationRelativeTo(null);
			loadFrame.setVisible(true);
			
		} catch(IOException e) {
			System.err.println("Loader Image Missing");
			// Without the splash, the constructor could never get past its latch, so the program
			// exits instead.
			die();
		}
	}
	
	/**
	 * The dialog blocks until it is dismissed, and only then does the program exit.
	 */
	public static void fatalError(String message, String caption) {
		JOptionPane.showMessageDialog(null, message, caption, JOptionPane.ERROR_MESSAGE);
		die();
	}
	
	/**
	 * Saves nothing and does not exit here; it only destroys a visible window, on the Swing
	 * thread.
	 */
	public static void quit() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if(window != null && window.isVisible())
					window.destroy();
			}
		});
	}
	
	/**
	 * getAndSet returns the previous value, so every later call returns at once. The null checks
	 * cover an early die, such as a missing release.no before any settings are read.
	 */
	public static void die() {
		if(death.getAndSet(true)) return;
		try {
			
			// Restores the original error stream first, so failures during shutdown bypass the
			// error manager.
			if(errorMan != null)
				System.setErr(errorMan.getOriginalStream());
			
			destroyLoaderFrame();
			
			if(window != null && window.isVisible())
				window.destroy();
			
			System.out.println("Writing settings to disk");
			if(stats != null)
				stats.updateAndSave(true);
			if(IOH.controls != null)
				IOH.controls.save();
			if(winSettings != null)
				winSettings.save();
			if(writableAudioSettings != null)
				writableAudioSettings.save();
			if(writableGFXSettings != null)
				writableGFXSettings.save();
			
			Audio.dispose();
			
			SaveState.completePendingSaveOps();
			
			// A clean shutdown removes the flag so the settings editor is not shown on the next start
			new File(GAME_RUNNING_FILE).delete();
			
		} catch(Exception err) {
			err.printStackTrace();
		} finally {
			System.out.println("System exit");
			// Runs even when saving throws, and always exits with status 0.
			System.exit(0);
		}
	}
	
	/**
	 * Records the wanted state every time but switches the window only when its current mode
	 * differs.
	 */
	public static void setFullScreen(boolean full) {
		winSettings.isFullscreen = full;
		if(window.isFullscreen() != full) {
			if(full)
				window.setFullscreen(winSettings.fullscreenMode);
			else window.disableFullscreen();
			if(WorldEditor.me != null && WorldEditor.me.isEditingEnabled())
				WorldEditor.me.repaintUI();
		}
	}
	
	public static void moveFrame(int dx, int dy) {
		// Checks the stored fullscreen flag, not the window's own state.
		if(!winSettings.isFullscreen)
			window.setPosition(window.getX() + dx, window.getY() + dy);
	}
	
	public static Vector<String> getLoadedLibraries() {
		try {
			// Reads a private ClassLoader field by reflection; any failure is rethrown as a
			// RuntimeException. The loader's own Vector is returned.
			final Field LIBRARIES = ClassLoader.class.getDeclaredField("loadedLibraryNames");
			LIBRARIES.setAccessible(true);
			@SuppressWarnings("unchecked")
			final Vector<String> libraries = (Vector<String>) LIBRARIES.get(Main.class.getClassLoader());
			return libraries;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	public static void printBasicInfo(PrintStream ps) {
		ps.println("Java version: " + System.getProperty("java.version"));
		ps.println("OS name: " + System.getProperty("os.name"));
		ps.println("OS architecture: " + System.getProperty("os.arch"));
		ps.println("Number of cores: " + Runtime.getRuntime().availableProcessors());
		ps.println("Free memory: " + Runtime.getRuntime().freeMemory());
		ps.println("Maximum memory: " + Runtime.getRuntime().maxMemory());
		ps.println("Assertions are " + (Main.class.desiredAssertionStatus() ? "[on]" : "[off]"));
		ps.println("Application args: " + args);
		// Prints 0 and null when release.no has not been read or failed to parse.
		ps.println("Release: " + releaseNo + " - " + releaseTimestamp);
	}
	
	/**
	 * Only queues the task; nothing runs here.
	 */
	public static void invokeOnAnimator(Runnable r) {
		synchronized(animRunnables) {
			animRunnables.add(r);
		}
	}
}

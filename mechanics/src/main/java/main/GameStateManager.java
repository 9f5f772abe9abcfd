/*
 * Runs a stack of game-state groups from the OpenGL callbacks. init sets up GFX, the loading
 * texture and the animator. display runs fixed-length steps against a game clock, then renders the
 * top group with an interpolation factor. Requests to push, pop, add or remove states are queued
 * as stack operations and applied only at the start of the next step, after which each state of
 * the top group is initialised and instated. Each push saves GL attributes and a snapshot of mouse
 * mode and type-0 audio settings, which the matching pop restores; `current` points at whichever
 * state is being called back.
 */
package main;

import audio.Audio;
import audio.util.SharedLoopManager;

import com.jogamp.opengl.DebugGL2;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLEventListener;

import game.environment.World;
import game.rendering.OpaqueGeometryBatcher;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Stack;

import mechanics.books.Book;
import mechanics.books.BookCollection;

import util.Asserter;
import util.Calc;
import util.Compass;
import util.V3D;

public class GameStateManager implements GLEventListener{
	/**
	 * Deferred change to the stack, built by the public static methods and run in FIFO order by
	 * step().
	 */
	private static abstract class StackOp{
		/** Not guaranteed to execute on the same frame as encoding */
		abstract void exec();
		
		
		

		/**
		 * Takes a single state or a whole group; the single-state constructor wraps it in a new
		 * group.
		 */
		private static final class Push extends StackOp{
			final GameStateGroup operand;
			
			private Push(GameState operand){
				this(new GameStateGroup(operand));
			}
			private Push(GameStateGroup operand){
				super();
				this.operand = operand;
			}
			
			/** Not guaranteed to execute on the same frame as encoding */
			@Override
			void exec(){
				/*
				 * Direct GFX manipulation may be done at this point
				 * assuming no queueing of any GFX calls occurs
				 */
				
				if(!stack.isEmpty()){
					// The old top group is only uninstated, not disposed, so step() can instate it
					// again when the group above it is popped.
					for(GameState g : stack.peek().gameStates){
						current = g;
						if(g.isInstated())
							g.uninstate();
						}
					current = null;
					}
				
				stack.push(operand);
				// The settings snapshot must be taken before the defaults below switch relative
				// mouse off, otherwise the matching Pop would restore the defaults instead of the
				// caller's settings.
				miscState.push(new MiscellaneousSettings());
				GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
				GFX.loadDefaults();
				MiscellaneousSettings.loadDefaults();
				}
			@Override
			public String toString(){
				return "Push "+operand;
				}
			}
		

		/**
		 * Undoes a Push in reverse order: settings and GL attributes first, then every state of
		 * the removed group is uninstated and disposed. The group underneath is reinstated by
		 * step() once the queue is drained. Pops must not outnumber pushes, since miscState.pop()
		 * throws EmptyStackException on an empty stack.
		 */
		private static final class Pop extends StackOp{
			private Pop(){
				super();
				}
			
			/** Not guaranteed to execute on the same frame as encoding */
			@Override
			void exec(){
				/*
				 * Direct GFX manipulation may be done at this point
				 * assuming no queueing of any GFX calls occurs
				 */
				
				miscState.pop().instate();
				GFX.popAttrib();
				
				GameStateGroup gg = stack.pop();
				for(GameState g : gg.gameStates){
					current = g;
					if(g.isInstated())
						g.uninstate();
					if(g.isInitd())
						g.dispose();
					}
				current = null;
				}
			@Override
			public String toString(){
				return "Pop";
				}
			}
		

		/**
		 * The target group is fixed when the op is queued, so if a Push was queued before it, the
		 * state lands in a group that is no longer on top and step() will not initialise it.
		 */
		private static final class Add extends StackOp{
			GameStateGroup target;
			GameState operand;
			
			private Add(GameStateGroup target, GameState operand){
				super();
				this.target = target;
				this.operand = operand;
				}
			
			/** Not guaranteed to execute on the same frame as encoding */
			@Override
			void exec(){
				target.addGameState(operand);
				}
			}

		/**
		 * Removal checks presence through Asserter, then uninstates and disposes the state as
		 * needed.
		 */
		private static final class Remove extends StackOp{
			GameStateGroup target;
			GameState operand;
			
			private Remove(GameStateGroup target, GameState operand){
				super();
				this.target = target;
				this.operand = operand;
				}
			
			/** Not guaranteed to execute on the same frame as encoding */
			@Override
			void exec(){
				target.removeGameState(operand);
				}
			}
		}
	

	/**
	 * Per-push snapshot of relative-mouse mode and the global volume and frequency of audio type
	 * 0.
	 */
	private static class MiscellaneousSettings{
		private final float
			sfxVolume,
			sfxFrequency;
		private final boolean useRelativeMouse;
		
		public MiscellaneousSettings(){
			useRelativeMouse = IOH.isRelativeMouse();
			sfxVolume = Audio.instance.getGlobalVolume(0);
			sfxFrequency = Audio.instance.getGlobalFrequency(0);
			}
		public void instate(){
			if(useRelativeMouse)
				IOH.enableRelativeMouse();
			else
				IOH.disableRelativeMouse(null);
			Audio.instance.setGlobalVolume(0, sfxVolume);
			Audio.instance.setGlobalFrequency(0, sfxFrequency);
			}
		/**
		 * Only the mouse mode is reset; the audio values keep whatever they were until the
		 * matching Pop restores them.
		 */
		public static void loadDefaults(){
			IOH.disableRelativeMouse(null);
			}
		}
	

	/**
	 * Contains all the data and logic for managing the
	 * group of game states in the stack.
	 */
	private static class GameStateGroup{
		/**
		 * Insertion order is the order in which step, render and timeMod are called on the states.
		 */
		private final ArrayList<GameState> gameStates = new ArrayList<>();
		
		private GameStateGroup(GameState first){
			gameStates.add(first);
			}
		
		private void addGameState(GameState g){
			// Duplicates are caught only when assertions are enabled.
			assert !gameStates.contains(g);
			gameStates.add(g);
			}
		private void removeGameState(GameState g){
			Asserter.check(gameStates.remove(g));
			if(g.isInstated())
				g.uninstate();
			if(g.isInitd())
				g.dispose();
			}
		}
	

	
	/**
	 * Starting at Long.MIN_VALUE makes the first loadingScreen call pass the 33 ms throttle.
	 */
	private static long lastLoadingScreenUpdate = Long.MIN_VALUE;
	
	private static int
		lastSPSCount = 0,
		stepCounter = 0;//builds towards lastSPSCount
	/**
	 * Steps per second are measured on the game clock, not the wall clock: 62 steps over 1016 ms
	 * give 1000*62/1016 = 61.
	 */
	private static long lastStepCountTime = AwesomeAnimator.timeStamp();
	/** Pending stack operations, executed at the start of the next step */
	private static Queue<StackOp> ops = new LinkedList<>();
	/** For stepping. Top is the current */
	private static Stack<GameStateGroup> stack = new Stack<>();
	/** Current game state of this class */
	private static GameState current;
	/** Miscellaneous settings retrieved when pushing */
	private static Stack<MiscellaneousSettings> miscState = new Stack<>();
	/** 0 = no, 1 = partially, 2 = fully */
	private static int initialized = 0;
	/** Swap buffers before rendering instead of after */
	private static boolean delayedSwap = false;
	/** Used to decide on delayedSwap */
	private static int swapDelayAccumulator = 0, swapChangeCounter = 0;
	/** Game clock timestamp of the last step */
	private static long vbrGameClock = -1;
	/** Recalculate the game clock for the next step */
	private static boolean vbrGameClockOutdated = true;
	/**
	 * loadTexture is built in init from Main.loadImage; a non-null override replaces it in
	 * loadingScreen.
	 */
	private static Tex loadTexture,
					   loadTextureOverride;
	private static String lastLoadingString;
	public static AwesomeAnimator anim;
	
	
	
	@Override
	public void init(GLAutoDrawable drawable){
		System.out.println("Init");
		GL2 gl = (GL2)drawable.getGL();
		// GL calls are wrapped in DebugGL2 unless the "noDebugGL" argument was given.
		final boolean debugGL = !Main.args.contains("noDebugGL");
		if(debugGL)
			gl = new DebugGL2(gl);
		new GFX(gl, Main.gfxSettings, debugGL, false);
		
		String vendor = gl.glGetString(GL2.GL_VENDOR);
		
		StringBuilder sinfo = new StringBuilder();
		sinfo.append("GL Version "+gl.glGetString(GL2.GL_VERSION));
		sinfo.append('\n');
		sinfo.append("GPU Vendor: "+vendor);
		sinfo.append('\n');
		sinfo.append("GPU Name: "+gl.glGetString(GL2.GL_RENDERER));
		sinfo.append('\n');
		sinfo.append("GLSL version: "+gl.glGetString(GL2.GL_SHADING_LANGUAGE_VERSION));
			
		Main.gpuInfo = sinfo.toString();
		sinfo = null;
		
		// The first matching substring decides the vendor, checked in the order intel, nvidia,
		// ati/amd.
		vendor = vendor.toLowerCase();
		if(vendor.contains("intel"))
			Main.gpuVendor = Main.GPU.INTEL;
		
		else if(vendor.contains("nvidia"))
			Main.gpuVendor = Main.GPU.NVIDIA;
		
		else if(vendor.contains("ati") || vendor.contains("amd"))
			Main.gpuVendor = Main.GPU.AMD_ATI;
		
		else
			Main.gpuVendor = Main.GPU.OTHER;
		
		System.out.println(Main.gpuInfo);
		
		final int[] textureIds = new int[1];
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, textureIds[0]);
		// Clamped edges let loadingScreen scale coordinates past 0..1 and fill the margins with
		// edge pixels.
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
		// The raster is copied at four bytes per pixel and uploaded as RGBA8.
		byte[] loadImagePixels = new byte[Main.loadImage.getWidth()*Main.loadImage.getHeight()*4];
		Main.loadImage.getRaster().getDataElements(0, 0, Main.loadImage.getWidth(), Main.loadImage.getHeight(), loadImagePixels);
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA8, Main.loadImage.getWidth(), Main.loadImage.getHeight(), 0, GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(loadImagePixels));
		loadImagePixels = null;	
		
		loadTexture = new Tex("loadTexture", textureIds, GL2.GL_TEXTURE_2D, Main.loadImage.getWidth(), Main.loadImage.getHeight(), 1, Main.loadImage.getWidth(), Main.loadImage.getHeight(), 1);
		loadTextureOverride = null;
		
		// Drawn at once, before the source image is released.
		loadingScreen(0, "Initializing Framework", true);
		
		if(Main.loadImage != null){
			Main.loadImage.flush();
			Main.loadImage = null;
			}
		
		// These checks only print warnings; nothing falls back.
		if((!gl.isNPOTTextureAvailable() || !gl.isExtensionAvailable("GL_ARB_texture_non_power_of_two")) && Main.gfxSettings.npots){
			System.err.println("Non-Power-Of-Two textures not supported by driver. Textures may be missing.");
			}
		
		if(!gl.isExtensionAvailable("GL_ARB_vertex_buffer_object") && Main.gfxSettings.useVBO){
			System.err.println("Vertex Buffer Objects not supported by driver. Program will likely crash.");
			}
		
		// From here the animator drives display().
		restartAnimator();
		}
	
	@Override
	public void display(GLAutoDrawable drawable){
		int error;
		// Drains every pending GL error, printing each one.
		while((error=GFX.gl.glGetError()) != GL2.GL_NO_ERROR){
			System.err.println("Uncaught OpenGL Error:");
			System.err.println(GFX.glu.gluErrorString(error));
			System.err.println("Please run the game in debug mode for more information.");
			}
		
		// initialized is 0 until the frame is built (branch at 386), 1 on the first frame after
		// loading, when fullscreen is applied, and 2 afterwards.
		if(initialized != 0){
			if(initialized == 1){
				Main.setFullScreen(Main.winSettings.isFullscreen);
				initialized = 2;
				}
			
			final long animTime = anim.getTargetTimestamp(),
					   animSleep = animTime-anim.getSourceTimestamp();
			// Milliseconds per step: SPS 60 with timeMod 1 gives 1000/60 = 16 ms, timeMod 0.5
			// gives 33 ms; never below 1.
			final int tickMs = Math.max(1, (int)(1000f/(Main.SPS*getTimeMod())));
			
			// After a stack change or resetFPSCounter, one step runs at once and the clock is
			// re-anchored to now, so time spent loading is not caught up.
			if(vbrGameClockOutdated){
				step();
				vbrGameClock = animTime;
				vbrGameClockOutdated = false;
				}
			
			/*
			 * Avoid making a zillion steps
			 */
			final long minTime = animTime-Math.max(160, tickMs);
			// Caps the backlog at max(160, tickMs) ms; with 16 ms ticks a slow frame runs at most
			// 10 steps.
			if(vbrGameClock < minTime)
				vbrGameClock = minTime;
			
			long dt = animTime-vbrGameClock;
			// Whole ticks only; the remainder stays in the gap between vbrGameClock and animTime
			// for the next frame.
			while(dt >= tickMs){
				dt -= tickMs;
				vbrGameClock += tickMs;
				
				
				step();
				stepCounter++;
				
				if(vbrGameClock > lastStepCountTime+1000){
					lastSPSCount = (int)(1000*stepCounter/(vbrGameClock-lastStepCountTime));
					stepCounter = 0;
					lastStepCountTime = vbrGameClock;
					}
				}
			
			// In delayed mode the previous frame is shown before this one is rendered.
			if(delayedSwap)
				swapBuffers(drawable);
			
			final float interp;
			// Fraction of a tick since the last step when the FPS cap exceeds the step rate: 8 ms
			// into a 16 ms tick gives 0.5. Otherwise 1.
			if(Main.gfxSettings.maxFPS > Main.SPS*getTimeMod())
				interp = Calc.limit((AwesomeAnimator.timeStamp()-vbrGameClock)/(float)tickMs, 0f, 1f);
			else
				interp = 1;
			
			// Rendering is skipped for a zero-sized surface or an empty stack.
			if(Main.canvas.getSurfaceWidth() >0 && Main.canvas.getSurfaceHeight() >0 && !stack.isEmpty()){
				for(GameState g : stack.peek().gameStates){
					current = g;
					current.render(interp);
					}
				current = null;
				}
			
			swapChangeCounter++;
			swapDelayAccumulator += animSleep;
			// Every 300 frames, delayed swapping is enabled if animSleep averaged under 1 per
			// frame, then both counters restart.
			if(swapChangeCounter >= 300){
				if(swapDelayAccumulator <300) delayedSwap = true;
				else delayedSwap = false;
				
				swapChangeCounter =0;
				swapDelayAccumulator =0;
				}
			if(!delayedSwap) swapBuffers(drawable);
			
			}
		
		else if (Main.frameBuilt){
			// Runs once, on the first display after the frame is built, since initialized becomes
			// 1.
			GFX.loadTextures();//Load the textures
			initialized = 1;
			
			IOH.initd();
			
			BookCollection.scanForBooks(new File("res/books"));
			for(Book b : BookCollection.getBooks()){
				if(b.generatePreviews){
					BookCollection.generateAndLoadPreviews(GFX.gl, b.getName());
					}
				}
			}
		}
	
	/**
	 * Up to three attempts; the third failure is rethrown. The pixel-pack buffer is unbound
	 * afterwards.
	 */
	private static void swapBuffers(GLAutoDrawable drawable){
		int attempt = 1;
		for(int remaining = 2; remaining>=0; remaining--){
			try{
				drawable.swapBuffers();
				}
			catch(RuntimeException e){
				if(remaining == 0) throw e;
				System.err.println("Warning: Caught "+e+" during swapBuffers() on attempt "+attempt);
				attempt++;
				continue;
				}
			break;
			}
		drawable.getGL().glBindBuffer(GL2.GL_PIXEL_PACK_BUFFER, 0);
		}
	
	public static void addGameState(GameState newState){
		// stack.peek() runs now, so a group must already be on the stack or EmptyStackException is
		// thrown.
		ops.add(new StackOp.Add(stack.peek(), newState));
		}
	
	public static void removeGameState(GameState gameState){
		ops.add(new StackOp.Remove(stack.peek(), gameState));
		}
	
	public static void pushGameState(GameState newState){
		ops.add(new StackOp.Push(newState));
		}
	
	public static void popGameState(){
		ops.add(new StackOp.Pop());
		}
	
	/** Queues a pop of every group above the bottom one. */
	public static void popToBottom(){
		// Counts the stack as it is now, ignoring pops already queued: a stack of 3 queues 2 pops.
		for(int i = 1; i < stack.size(); i++)
			popGameState();
		}
	
	public static boolean isStackOpsEmpty(){
		return ops.isEmpty();
		}
	
	/**
	 * Product of the top group's timeMod values, 1 when empty: 0.5 and 2 give 1.
	 */
	private float getTimeMod(){
		float result = 1;
		if(!stack.isEmpty()){
			for(GameState g : stack.peek().gameStates){
				current = g;
				result *= g.timeMod();
				}
			current = null;
			}
		return result;
		}
	
	/**
	 * Pending ops are run first, then each state of the new top group is initialised and instated
	 * if needed, and the clock is marked for re-anchoring. GFX, audio and input are stepped before
	 * the states, which run between IOH.beginStep and IOH.endStep.
	 */
	private void step(){
		if(!ops.isEmpty()){
			System.out.println("Game State Changing: ");
			StackOp op;
			while((op = ops.poll()) != null){
				System.out.println(op+" ");
				op.exec();
				}
			
			// Popping the last group leaves nothing to bring up.
			if(!stack.isEmpty()){
				GameStateGroup gg = stack.peek();
				for(GameState g : gg.gameStates){
					current = g;
					if(!g.isInitd())
						g.init();
					if(!g.isInstated())
						g.instate();
					}
				current = null;
				}
			
			resetFPSCounter();
			}
		
		GFX.step();
				
		// Type-0 frequency follows the time modifier on every step, overriding the value a Pop
		// restored.
		Audio.instance.setGlobalFrequency(0, getTimeMod());
		Audio.step();
		IOH.beginStep();
		
		// F4 toggles fullscreen; Alt+F4 quits.
		if(IOH.checkKeyPressed(KeyEvent.VK_F4)){
			if(!IOH.checkKey(KeyEvent.VK_ALT)){
				Main.setFullScreen(!Main.winSettings.isFullscreen);
				}
			else
				Main.quit();
			}
		
		if(IOH.checkKeyReleased(KeyEvent.VK_F6)){
			IOH.controls.invertCameraY.value = !IOH.controls.invertCameraY.value;
			IOH.controls.invertFlightY.value = !IOH.controls.invertFlightY.value;
			}
		if(IOH.checkKeyReleased(KeyEvent.VK_F5)){
			// Mirrors the volume about 0.5: 0.3 becomes 0.7, while 0 and 1 swap.
			Main.writableAudioSettings.musicVolume = (1-Main.writableAudioSettings.musicVolume);
			System.out.println("Music volume toggled to "+Main.writableAudioSettings.musicVolume);
			Audio.instance.setGlobalVolume(Audio.TYPE_MUSIC, Main.writableAudioSettings.musicVolume);
			}
		
		if(!stack.isEmpty()){
			for(GameState g : stack.peek().gameStates){
				current = g;
				current.step();
				}
			current = null;
			}
		
		SharedLoopManager.me.endStep();
		IOH.endStep();
		// Evaluated only when assertions are enabled.
		assert V3D.testStandardVectors();
		}
	
	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height){
		// The windowed size is recorded only in windowed mode, so a fullscreen resize does not
		// overwrite it.
		if(!Main.winSettings.isFullscreen){
			Main.winSettings.windowedWidth = width;
			Main.winSettings.windowedHeight = height;
			}
		
		Scene.canvasResizedGlobal();
		
		// Every group is notified, not just the top one, but only states that have been
		// initialised.
		for(GameStateGroup gg : stack){
			for(GameState g : gg.gameStates){
				current = g;
				if(g.isInitd())
					g.canvasResized();
				}
			current = null;
			}
		
		IOH.windowResized();
		}
	
	@Override
	public void dispose(GLAutoDrawable drawable){
		System.out.println("GameStateManager is performing a clean shutdown.");
		
		// Batch sizes are saved for the current map before the states are torn down.
		if(World.me!=null && World.me.getCurrentMapData().name!=null)
			OpaqueGeometryBatcher.me.writeBatchSizes(World.me.getCurrentMapData().name);
		
		if(anim != null && anim.isStarted()){
			System.out.println("Stopping animator");
			anim.stop();
			}
		
		// Only the top group is instated, so only it is uninstated; every group is then disposed
		// and pending ops are dropped.
		if(!stack.isEmpty()){
			for(GameState g : stack.peek().gameStates){
				current = g;
				if(g.isInstated())
					g.uninstate();
				}
			System.out.println("Game State disposing...");
			for(GameStateGroup gg : stack){
				for(GameState g : gg.gameStates){
					current = g;
					if(g.isInitd())
						g.dispose();
					}
				current = null;
				}
			stack.clear();
			ops.clear();
			}
		}
	
	/**
	 * Creates a new AwesomeAnimator and starts it, disposing
	 * of any prior Animator that may exist.
	 */
	public static void restartAnimator(){
		// The old animator is stopped and detached from the canvas before a new one is attached.
		if(anim != null){
			if(anim.isAnimating())
				anim.stop();
			anim.remove(Main.canvas);
			}
		// A maxFPS below 1 is raised to 1.
		anim = new AwesomeAnimator(Main.canvas, false, Math.max(Main.gfxSettings.maxFPS, 1), Main.animRunnables);
		if(Main.errorMan != null)
			anim.setUncaughtExceptionHandler(Main.errorMan);
		anim.start();
		}
	
	public static int getLastSPS(){
		return lastSPSCount;
		}
	public static void resetFPSCounter(){
		if(anim != null)
			anim.resetFPSCounter();
		// Makes the next display() run a step and re-anchor the game clock.
		vbrGameClockOutdated = true;
		}
	
	/**
	 * Set while this class calls a state back, null between callbacks unless setCurrent was used.
	 */
	public static GameState getCurrent(){
		return current;
		}
	
	public static void setCurrent(GameState gameState){
		current = gameState;
		}
	
	/**
	 * Searches every group; isInstance also matches subclasses.
	 */
	public static boolean containsClass(Class<? extends GameState> type){
		for(GameStateGroup gg : stack){
			for(GameState g : gg.gameStates){
				if(type.isInstance(g)){
					return true;
					}
				}
			}
		return false;
		}
	
	public static float getLastFPS(){
		// anim is null until init has called restartAnimator.
		return anim.getLastFPS();
		}

	public static void setLoadTextureOverride(Tex t){
		loadTextureOverride = t;
		}
	
	/**
	 * <p>Alternate method used for loading screens.
	 * <br>Needed for when a {@link GameState} cannot be used,
	 * as it requires a host of things to be set.
	 * <br>Keep in mind the time taken to process this call,
	 * as it ruins synchronization.
	 */
	public static void loadingScreen(double progress, String text, boolean forceRefresh){
		// Closing the window during loading ends the program from here.
		if(Main.window.isCloseRequested()){
			Main.die();
			}
		// The redraw is skipped only when all three hold: less than 33 ms since the last draw, the
		// same text, and no forced refresh.
		if(System.currentTimeMillis() < (lastLoadingScreenUpdate+33))
			if(text.equals(lastLoadingString))
				if(!forceRefresh)
					return;
		lastLoadingString = text;
		
		//It's important that the last thing eventually rendered is the loading GUI
		final GL2 gl = GFX.gl;
		GFX.pushAttrib(GL2.GL_ALL_ATTRIB_BITS);
		GFX.loadDefaults();
		
		final int	w = Main.canvas.getSurfaceWidth(),
					h = Main.canvas.getSurfaceHeight();
		
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		// Pixel coordinates with the origin at the top-left.
		gl.glOrthof(0, w, h, 0, -1, 1);//top = 0, bottom = h
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
			
		final Tex texture;
		if(loadTextureOverride == null)
			texture = loadTexture;
		else
			texture = loadTextureOverride;
		/*
		 * Scales the texture with no stretching
		 */
		gl.glMatrixMode(GL2.GL_TEXTURE);
		// The texture matrix is pushed and reset so the scaling below applies only to this quad.
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glTranslatef(0.5f, 0.5f, 0);
		// Scales texture coordinates about the centre so the image keeps its aspect and fits the
		// screen, the clamped edge pixels filling the rest. Example: an 800x600 screen with a
		// 1600x900 image gives y scale 600*1600/(800*900) = 1.33.
		if(w*texture.height > texture.width*h)
			gl.glScalef((float)(w*texture.height)/(h*texture.width), 1, 1);
		else
			gl.glScalef(1, (float)(h*texture.width)/(w*texture.height), 1);
		gl.glTranslatef(-0.5f, -0.5f, 0);
		texture.enable(0);
		gl.glColor3f(1, 1, 1);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glTexCoord2f(0, 1); gl.glVertex2f(0, h);
			gl.glTexCoord2f(1, 1); gl.glVertex2f(w, h);
			gl.glTexCoord2f(0, 0); gl.glVertex2f(0, 0);
			gl.glTexCoord2f(1, 0); gl.glVertex2f(w, 0);
		gl.glEnd();
		texture.disable();
		
		//Reset matricies
		gl.glPopMatrix();
		// The texture matrix pushed at 666 has just been popped; later drawing goes back to the
		// modelview matrix.
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		
		// The bar is 32 px tall with its bottom 8 px above the screen edge: h = 600 gives centerY
		// 576 and a span of 560 to 592.
		final int radius = 16, centerY = h-radius-8;
		
		gl.glEnable(GL2.GL_BLEND);
		//background rect bar
		BlendMode.NORMAL.set();
		gl.glColor4f(0, 0, 0, 0.66f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2d(0, centerY-radius);
			gl.glVertex2d(0, centerY+radius);
			gl.glVertex2d(w, centerY-radius);
			gl.glVertex2d(w, centerY+radius);
		gl.glEnd();
		
		//progress bar
		gl.glColor4f(0, 1, 1, 0.67f);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
			gl.glVertex2d(0, centerY-radius);
			gl.glVertex2d(0, centerY+radius);
			// progress is a fraction of the width: 0.5 fills half the bar.
			gl.glVertex2d(w*progress, centerY-radius);
			gl.glVertex2d(w*progress, centerY+radius);
		gl.glEnd();
		
		gl.glColor3f(1, 1, 1);
		GFX.gfx.anon16.setColor(GFX.WHITE);
		GFX.gfx.anon16.begin();
		// Inverted blending keeps the text readable over both the bar and the image.
		BlendMode.INVERT.set();
		GFX.gfx.anon16.draw(text, w/2, centerY-4, Compass.CENTER);
		GFX.gfx.anon16.end();
				
		// Swaps at once instead of waiting for display(), and the throttle timestamp is taken
		// after the swap.
		swapBuffers(Main.canvas);
		lastLoadingScreenUpdate = System.currentTimeMillis();
		
		// Pops the projection and modelview matrices pushed at 650 and 654, then the GL
		// attributes.
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
		
		GFX.popAttrib();
		}
	}

package main;

import java.util.ArrayList;
import java.util.LinkedList;

import com.jogamp.opengl.GLAutoDrawable;

/**
 * Calls display on a drawable at most fps times a second on a thread of its own, running the
 * queued runnables before each frame. Each frame has a target time (when it was due) and a source
 * time (when the previous frame ended); their difference is the time slept for it.
 */
public class AwesomeAnimator {
	private volatile GLAutoDrawable drawable;
	private final boolean daemon;
	private final long frameNanos;
	private final LinkedList<Runnable> runnables;
	private volatile Thread thread;
	private volatile boolean started;
	private volatile long targetTimestamp, sourceTimestamp;
	private ErrorManager handler;
	/**
	 * Counting starts at construction, not at start.
	 */
	private long fpsStart = timeStamp();
	private int fpsFrames = 0;
	private volatile float lastFPS = 0;

	/** Milliseconds of a monotonic clock. */
	public static long timeStamp() {
		return System.nanoTime() / 1000000;
	}

	public AwesomeAnimator(GLAutoDrawable drawable, boolean daemon, int fps, LinkedList<Runnable> runnables) {
		this.drawable = drawable;
		this.daemon = daemon;
		// An fps of 0 throws ArithmeticException. 60 fps gives 16,666,666 ns per frame.
		this.frameNanos = 1000000000L / fps;
		this.runnables = runnables;
	}

	public synchronized void start() {
		// Once stop has cleared started, a later call starts a fresh thread.
		if(started)
			return;
		started = true;
		thread = new Thread("AwesomeAnimator") {
			@Override
			public void run() {
				// The schedule is kept as absolute times, so time spent drawing does not slow the
				// frame rate.
				long next = System.nanoTime();
				while(started) {
					sourceTimestamp = timeStamp();
					long sleep = next - System.nanoTime();
					if(sleep > 0) {
						try {
							// Thread.sleep takes milliseconds plus a nanosecond part below
							// 1,000,000.
							Thread.sleep(sleep / 1000000, (int) (sleep % 1000000));
						} catch(InterruptedException e) {
							// An interrupt ends the loop without clearing started.
							break;
						}
					}else if(sleep < -frameNanos) {
						// Far behind: start counting from now rather than rushing frames.
						next = System.nanoTime();
					}
					next += frameNanos;
					targetTimestamp = timeStamp();
					try {
						runQueued();
						// The volatile field is read once, so remove cannot null it between the
						// check and the call.
						GLAutoDrawable d = drawable;
						if(d != null)
							d.display();
					} catch(Throwable t) {
						// A failing frame is reported, and the loop goes on to the next frame.
						if(handler != null)
							handler.uncaughtException(t, ErrorManager.Severity.FATAL_ERROR);
						else
							t.printStackTrace();
					}
					countFrame();
				}
			}
		};
		thread.setDaemon(daemon);
		thread.start();
	}

	/** Runs the work queued before this frame; work queued meanwhile waits for the next one. */
	private void runQueued() {
		ArrayList<Runnable> batch;
		synchronized(runnables) {
			// The batch is copied under the lock so the runnables run without holding it and can
			// queue more work.
			batch = new ArrayList<Runnable>(runnables);
			runnables.clear();
		}
		for(Runnable r : batch)
			r.run();
	}

	private void countFrame() {
		fpsFrames++;
		long now = timeStamp();
		if(now - fpsStart >= 1000) {
			// Example: 59 frames over 1000 ms gives 59.0.
			lastFPS = fpsFrames * 1000f / (now - fpsStart);
			fpsFrames = 0;
			fpsStart = now;
		}
	}

	/** Stops the thread and waits for its last frame, unless called from that frame. */
	public void stop() {
		started = false;
		Thread t = thread;
		// Joining its own thread would only wait out the timeout. Otherwise it waits at most 5 s.
		if(t != null && t != Thread.currentThread()) {
			try {
				t.join(5000);
			} catch(InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isAnimating() {
		return started && thread != null && thread.isAlive();
	}

	public void remove(GLAutoDrawable d) {
		// Only the drawable being animated is cleared.
		if(drawable == d)
			drawable = null;
	}

	public void setUncaughtExceptionHandler(ErrorManager handler) {
		this.handler = handler;
	}

	public long getTargetTimestamp() {
		return targetTimestamp;
	}

	public long getSourceTimestamp() {
		return sourceTimestamp;
	}

	public void resetFPSCounter() {
		fpsStart = timeStamp();
		fpsFrames = 0;
	}

	public float getLastFPS() {
		return lastFPS;
	}
}

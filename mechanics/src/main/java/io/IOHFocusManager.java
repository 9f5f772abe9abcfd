/*
 * Works out what kind of window holds focus: the game canvas, an ordinary AWT window, a modal
 * dialog, or nothing. It listens to AWT "focusOwner" property changes and to NEWT focus events on
 * the canvas window, and every event goes through focusChange. focusChange records the focused
 * component and classifies it while holding focusLock. A focus loss is delayed 33 ms on a daemon
 * Timer, so a component that gains focus within that time cancels it. fire is called separately;
 * it delivers the recorded focus only when it differs from the last one delivered, and it calls
 * listeners outside the lock.
 */
package io;

import com.jogamp.newt.Window;
import com.jogamp.newt.event.WindowAdapter;
import com.jogamp.newt.event.WindowEvent;

import java.awt.Component;
import java.awt.Dialog;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.LinkedHashSet;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JOptionPane;

import main.GameState;
import main.Main;

/**
 * A Helper class for In-Game Focus Detection by {@link IOH}
 */
public class IOHFocusManager extends WindowAdapter implements PropertyChangeListener {

	/* ---- */

	private static final String FOCUS_OWNER_STRING = "focusOwner";

	public static enum GameFocus {
		/**
		 * In-Game Focus.
		 */
		GAME_FOCUS,
		/**
		 * AWT Window or Frame Focus.
		 */
		AWT_FOCUS,
		/**
		 * AWT Modal Dialog Focus.
		 */
		MODAL_FOCUS,
		/**
		 * No focus
		 */
		FOCUS_LOST,
	}

	public static interface GameFocusListener {
		public void focusChanged(GameFocus gf);

		/**
		 * Returns null if no affiliation
		 * 
		 * @return null if no affiliation
		 */
		public GameState getAffiliation();
	}

	/* ---- */

	private final Object focusLock = new Object();
	/**
	 * Last focus handed to listeners by fire; it trails currentFocus until the next fire call.
	 */
	private GameFocus firedFocus = GameFocus.FOCUS_LOST;
	private GameFocus currentFocus = GameFocus.FOCUS_LOST;
	private Object currentComponent;

	private Timer focusLostTimer;
	/**
	 * Runs on the timer thread after the delay: it releases pointer confinement when the canvas is
	 * a NEWT Window, then marks focus as lost.
	 */
	private Runnable focusLostTask = new Runnable() {
		@Override
		public void run() {
			// Canvas has lost the focus
			if (Main.canvas instanceof Window) {
				((Window) Main.canvas).confinePointer(false);
			}
			synchronized (focusLock) {
				currentFocus = GameFocus.FOCUS_LOST;
			}
		}
	};

	@Override
	public void propertyChange(PropertyChangeEvent e) {
		if (e.getPropertyName().equals(FOCUS_OWNER_STRING)) {
			focusChange(e.getOldValue(), e.getNewValue());
		}
	}

	private void focusChange(Object oldValue, Object newValue) {
		synchronized (focusLock) {
			if (newValue == oldValue) {
				// not related to components losing and gaining focus
				return;
			} else if (newValue == null && oldValue != currentComponent) {
				// previous component is not registered
				return;
			}
			currentComponent = newValue;

			// Every accepted change cancels a pending delayed loss; a new loss then schedules a
			// fresh timer.
			if (focusLostTimer != null) {
				focusLostTimer.cancel();
				focusLostTimer = null;
			}

			if (newValue == null) {
				// Delay the focus lost event; it is canceled if another component gains focus first
				focusLostTimer = new Timer(true);
				focusLostTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						focusLostTask.run();
					}
				}, 33);
			} else if (currentComponent == Main.canvas) {
				currentFocus = GameFocus.GAME_FOCUS;
			} else if (currentComponent instanceof Component) { // instanceof does a null check
				java.awt.Window w = findWindow((Component) currentComponent);
				if (w instanceof Dialog) {
					if (((Dialog) w).isModal()) {
						currentFocus = GameFocus.MODAL_FOCUS;
					} else {
						currentFocus = GameFocus.AWT_FOCUS;
					}
				} else {
					currentFocus = GameFocus.AWT_FOCUS;
				}
			}
		}
	}

	@SuppressWarnings("javadoc")
	public static String str(Object obj) {
		if (obj == null)
			return "null";
		return obj.getClass().getSimpleName() + obj.hashCode();
	}

	/**
	 * Walks up getParent until it reaches a Window.
	 */
	private static java.awt.Window findWindow(Component c) {
		if (c == null) {
			return JOptionPane.getRootFrame();
		} else if (c instanceof java.awt.Window) {
			return (java.awt.Window) c;
		} else {
			return findWindow(c.getParent());
		}
	}

	/* ---- */

	@Override
	public void windowGainedFocus(WindowEvent e) {
		// GLWindow
		focusChange(currentComponent, Main.canvas);
	}

	/**
	 * Reports the canvas losing focus; this is accepted only while the canvas is the recorded
	 * component.
	 */
	@Override
	public void windowLostFocus(WindowEvent e) {
		// GLWindow
		focusChange(Main.canvas, null);
	}

	/* ---- */

	void verifyGameFocus() {
		// update the focus
		focusChange(currentComponent, Main.canvas);
	}

	/**
	 * Takes and updates the fired state inside the lock, so each change is handed out once even if
	 * fire is called again. A change followed by a change back before fire runs produces no event.
	 */
	public void fire(LinkedHashSet<GameFocusListener> gamefocuslisteners) {
		GameFocus evt = null;
		synchronized (focusLock) {
			if (currentFocus != firedFocus) {
				// the focus has changed
				evt = currentFocus;
				firedFocus = currentFocus;
			}
		}

		if (evt != null) {
			for (GameFocusListener l : gamefocuslisteners) {
				// Listeners tied to a GameState that is not instated are skipped for this change
				// and are not told about it later.
				if (l.getAffiliation() == null || l.getAffiliation().isInstated()) {
					l.focusChanged(evt);
				}
			}
		}
	}

	public GameFocus getFocusType() {
		synchronized (focusLock) {
			return currentFocus;
		}
	}

	public Object getFocusedComponent() {
		synchronized (focusLock) {
			return currentComponent;
		}
	}

}

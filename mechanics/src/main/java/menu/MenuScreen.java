/*
 * Base class for menu screens that turns raw key, mouse and controller events into highlight
 * movement and two-phase press/release actions on Selectable elements. handle sends each event to
 * handleConfiguration while a Configurable is being edited, and to handleWithoutConfiguration
 * otherwise. step is called once per update: it turns held analog stick input into discrete moves,
 * then runs the matching per-step hook. A press stores the highlighted element in pressed together
 * with the event that started it, and only the inverse event completes it, so one action is in
 * flight at a time. Subclasses supply rendering, escape handling and the selectables used for
 * mouse hit testing.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import game.Blob;
import game.Entity;

import graphics.BlendMode;
import graphics.GFX;
import graphics.GLTextRenderer;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;

import main.GameState;
import main.Main;

import mechanics.AbstractWorld;
import mechanics.GlobalKeys;
import mechanics.MouseFading;

import util.Compass;
import util.V3D;

public abstract class MenuScreen<C extends Configurable> implements IOHListener {
	/**
	 * Preferred highlight values per menu key class; static so the value survives the screen being
	 * recreated and is shared by every screen with the same key.
	 */
	private static HashMap<Class<?>, Integer> preferredY = new HashMap<Class<?>, Integer>();
	
	public static TextRenderer kirsty48 = GFX.gfx.kirsty48.rasterizer;
	public static TextRenderer dueDate96 = GFX.gfx.dueDate96.rasterizer;
	
	public final MenuMan menuMan;
	/**
	 * Non-null while an element is being configured; it diverts both handle and step to the
	 * configuration hooks.
	 */
	protected C configuring = null;
	/**
	 * pressed is the element whose press is waiting for its release; while it is set, new presses
	 * and navigation are ignored.
	 */
	public Selectable<?> highlight, pressed;
	/**
	 * Event that started the current press; a later event counts as its release only when
	 * e.isInverse of it is true.
	 */
	IOHEvent lastPressedEvent = null;
	/**
	 * Recorded at press time so the release calls the matching primary or secondary handler, and
	 * drag checks know whether a mouse started the press.
	 */
	protected boolean actionIsPrimary, actionIsMouse;
	protected boolean mouseHover = false;
	/**
	 * When true, non-primary controller buttons count as escape instead of a secondary press.
	 */
	protected boolean useSecondaryControllerButtonsAsEscape = true;
	/**
	 * Reusable scratch list filled by putSelectables for mouse hit testing and cleared after each
	 * use.
	 */
	private ArrayList<Selectable<? extends Object>> sBuffer = new ArrayList<Selectable<? extends Object>>();
	/**
	 * Signed count of consecutive steps the stick has been held past the threshold in one
	 * direction; positive for right or down, negative for left or up.
	 */
	private long xAxisState = 0, yAxisState = 0;
	/**
	 * Set by subclasses to make the next step re-run mouse highlighting even if the mouse has not
	 * moved.
	 */
	protected boolean forceHighlightUpdate = false;
	
	public MenuScreen(MenuMan menuMan) {
		this.menuMan = menuMan;
	}
	
	/** Called when this screen is shown. */
	public void show() {}
	
	public abstract void render(GL2 gl, float interp);
	
	@Override
	public final void handle(IOHEvent e) {
		if (configuring != null) {
			handleConfiguration(e, configuring);
		} else {
			handleWithoutConfiguration(e);
		}
	}
	// Event types: 0/1 key press/release, 2/3 mouse press/release, 4/5 controller button press/release, 8-11 directional input
	protected void handleWithoutConfiguration(IOHEvent e) {
		// A mouse press first refreshes the highlight at the pointer so the click acts on what is
		// under it, unless a press is already active.
		if (e.eventType == 2 && pressed == null) {mouseMove(IOH.mouseX(), IOH.mouseY());}
		
		boolean mouse = e.eventType == 2 || e.eventType == 3;
		
		// Primary press: left click over an element, Enter or space, or a primary controller
		// button that is not bound to movement, pause, map or documents.
		if (
				(e.eventType == 2 && e.code == MouseEvent.BUTTON1 && mouseHover) ||
				(e.eventType == 0 && (e.code == '\n' || e.code == ' ')) ||
				(e.eventType == 4 && isPrimaryButton(e.code) && !isControllerNavigationButton(e, true) && !IOH.controls.pause.matches(e) && !IOH.controls.map.matches(e) && !IOH.controls.documents.matches(e))
			) {
			if (highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = true;
				highlight.primaryPress(mouse);
				// Mouse presses start a drag immediately; stepWithoutConfiguration continues it
				// while the pointer moves.
				if (mouse) highlight.primaryDrag();
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2.0);
			}
		} else if (
				(e.eventType == 2 && e.code == MouseEvent.BUTTON3 && mouseHover) ||
				(e.eventType == 0 && e.code == 127) ||
				(e.eventType == 4 && !isPrimaryButton(e.code) && !useSecondaryControllerButtonsAsEscape && !isControllerNavigationButton(e, true) && !IOH.controls.pause.matches(e) && !IOH.controls.map.matches(e) && !IOH.controls.documents.matches(e))
				) {
			// Secondary press: right click over an element, key code 127, or a non-primary
			// controller button outside the reserved bindings, the last only when secondary
			// buttons are not used as escape.
			if (highlight != null && pressed == null) {
				actionIsMouse = mouse;
				actionIsPrimary = false;
				highlight.secondaryPress(mouse);
				lastPressedEvent = e;
				pressed = highlight;
				Audio.play("m_no", null, 0.75, null, 2.0);
			}
		} else if (pressed != null && e.isInverse(lastPressedEvent)) { // Click or enter confirmed
			// fail becomes true when the element's release handler returns false, which plays the
			// invalid sound.
			boolean fail;
			if ((e.eventType == 3 && !mouseHover) || pressed != highlight) { // Released outside the pressed element
				if (actionIsPrimary) fail = !pressed.primaryRelease(mouse, false);
				else fail = !pressed.secondaryRelease(mouse, false);
			} else { // Released on the pressed element
				if (actionIsPrimary) fail = !pressed.primaryRelease(mouse, true);
				else fail = !pressed.secondaryRelease(mouse, true);
			}
			// pressed is cleared whether or not the release succeeded, so the next press is
			// accepted either way.
			pressed = null;
			if (fail) MenuMan.playInvalid();
		} else if (pressed == null) {
			boolean k = e.eventType == 0;
			// Escape is checked before movement; arrow keys, directional events and movement
			// bindings only act when something is highlighted and no press is active.
			if (isEscape(e)) {
				escape(false);
			} else if (highlight != null) {
				// Movement
				if ((k && e.code == KeyEvent.VK_UP) || e.eventType == 9 ||
						(e.eventType == 4 && IOH.controls.moveUp.matches(e))) traverseTo(highlight.up());
				else if ((k && e.code == KeyEvent.VK_DOWN) || e.eventType == 11 ||
						(e.eventType == 4 && IOH.controls.moveDown.matches(e))) traverseTo(highlight.down());
				else if ((k && e.code == KeyEvent.VK_RIGHT) || e.eventType == 8 ||
						(e.eventType == 4 && IOH.controls.moveRight.matches(e))) traverseTo(highlight.right());
				else if ((k && e.code == KeyEvent.VK_LEFT) || e.eventType == 10 ||
						(e.eventType == 4 && IOH.controls.moveLeft.matches(e))) traverseTo(highlight.left());
			}
		}
	}
	/**
	 * Highlights next with a traverse sound, and clears mouseHover because the highlight is no
	 * longer tied to the pointer. A null neighbour means there is no element in that direction,
	 * and only the invalid sound plays.
	 */
	private void traverseTo(Selectable<?> next) {
		if (next != null) {
			MenuMan.playTraverse();
			mouseHover = false;
			next.highlight();
		}
		else MenuMan.playInvalid();
	}
	
	/** @param press if {@code true}, returns true for press events, else release events */
	public static boolean isEnter(IOHEvent e, boolean press) {
		// Enter and space always count; controller buttons count only when the current controller
		// is a game controller and the button is not bound to movement.
		if ((e.eventType == (press ? 0 : 1) && (e.code == '\n' || e.code == ' ')) ||
				(IOH.controls.currentControllerID.isGameController && (e.eventType == (press ? 4 : 5)) && isPrimaryButton(e.code) && !isControllerNavigationButton(e, press))
			) { return true; }
		return false;
	}
	public static boolean isControllerNavigationButton(IOHEvent e, boolean press) {
		if ((e.eventType == (press ? 4 : 5) &&
				(IOH.controls.moveLeft.matches(e) || IOH.controls.moveRight.matches(e) || IOH.controls.moveUp.matches(e) || IOH.controls.moveDown.matches(e)))
			) { return true; }
		return false;
	}
	public static boolean isPrimaryButton(int code) {
		// Primary buttons are chosen by the parity of the code: even codes by default, odd codes
		// when swapMenuButtons is on. For example, code 0 is primary unless the buttons are
		// swapped.
		if (code % 2 == (IOH.controls.swapMenuButtons.value ? 1 : 0)) return true;
		return false;
	}
	protected boolean isEscape(IOHEvent e) { return isEscape(e, useSecondaryControllerButtonsAsEscape); }
	/** @param useSecondaryControllerButtonsAsEscape if {@code true}, a secondary controller button press that is not bound to movement is considered escape */
	public static boolean isEscape(IOHEvent e, boolean useSecondaryControllerButtonsAsEscape) {
		// Escape key, the pause binding, or, for game controllers when enabled, a non-primary
		// button not bound to movement; the map and documents bindings also count as escape.
		if ((e.eventType == 0 && e.code == KeyEvent.VK_ESCAPE) ||
				(IOH.controls.currentControllerID.isGameController && useSecondaryControllerButtonsAsEscape && (e.eventType == 4 && !isPrimaryButton(e.code)) &&
						(!IOH.controls.moveLeft.matches(e) && !IOH.controls.moveRight.matches(e) && !IOH.controls.moveUp.matches(e) && !IOH.controls.moveDown.matches(e))) ||
				IOH.controls.pause.matches(e)) { return true; }
		if (IOH.controls.map.matches(e) || IOH.controls.documents.matches(e)) { return true; }
		return false;
	}
	protected abstract void escape(boolean mouse);
	
	/**
	 * Synchronized on this screen, so two step calls never run at once.
	 */
	public final synchronized void step() {
		// Axis movement
		
		float x, y;
		// Analog menu movement is optional; with it off, both axes read 0, which resets the repeat
		// counters.
		if (IOH.controls.axisMenuMovement.value) {
			x = IOH.getAxisValue(IOH.getXAxisIndex(), true);
			y = IOH.getAxisValue(IOH.getYAxisIndex(), true);
		} else {
			x = y = 0f;
		}
		byte dx = 0, dy = 0;
		// Beyond 0.67 the stick counts as held. A move fires on the first step, when the counter
		// is 0 or points the other way, and then on every step once the counter passes 15. Holding
		// right fires at step 1, pauses for steps 2 to 16, and fires on every step from 17.
		// Between 0.33 and 0.67 the counter is kept unchanged as hysteresis; below 0.33 it resets.
		if (x > 0.67f) {
			if (xAxisState < 1 || xAxisState > 15) dx++;
			xAxisState = Math.max(xAxisState, 0) + 1;
		} else if (x < -0.67f) {
			if (xAxisState > -1 || xAxisState < -15) dx--;
			xAxisState = Math.min(xAxisState, 0) - 1;
		} else if (Math.abs(x) < 0.33f) {
			xAxisState = 0;
		}
		// The vertical axis uses the same scheme, with positive y moving down.
		if (y > 0.67f) {
			if (yAxisState < 1 || yAxisState > 15) dy++;
			yAxisState = Math.max(yAxisState, 0) + 1;
		} else if (y < -0.67f) {
			if (yAxisState > -1 || yAxisState < -15) dy--;
			yAxisState = Math.min(yAxisState, 0) - 1;
		} else if (Math.abs(y) < 0.33f) {
			yAxisState = 0;
		}
		// Axis moves also notify MouseFading as non-mouse input.
		if (dx != 0 || dy != 0) {
			handleAxisTraversal(dx, dy);
			MouseFading.otherEvent();
		}
		
		if (configuring == null) stepWithoutConfiguration();
		else stepConfiguration(configuring);
	}
	
	protected void stepWithoutConfiguration() {
		// During a primary press the drag is updated before the pointer is hit-tested again, so
		// draggable elements follow the pointer.
		if (IOH.mouseMoved() || forceHighlightUpdate) { // Update highlight
			if (pressed != null && actionIsPrimary)
				pressed.primaryDrag();
			mouseMove(IOH.mouseX(), IOH.mouseY());
			forceHighlightUpdate = false;
		}
	}
	/**
	 * Horizontal movement is applied before vertical, so a diagonal stick can traverse twice in
	 * one step; nothing moves while a press is active.
	 */
	protected void handleAxisTraversal(byte dx, byte dy) {
		if (pressed == null && highlight != null) {
			if (dx < 0) traverseTo(highlight.left()); else if (dx > 0) traverseTo(highlight.right());
			if (dy < 0) traverseTo(highlight.up()); else if (dy > 0) traverseTo(highlight.down());
		}
	}
	public void configure(C f) { configuring = f; }
	public boolean isConfiguring(C f) {if (configuring == f) return true; else return false;}
	/**
	 * Asks menuMan to hit-test the pointer against this screen's selectables and records whether
	 * anything is under it.
	 */
	private void mouseMove(int x, int y) {
		if (canUpdateHighlight()) {
			putSelectables(sBuffer);
			boolean h = menuMan.mouseHighlight(x, y, sBuffer);
			sBuffer.clear();
			mouseHover = h;
		}
	}
	/**
	 * The highlight is frozen only during a primary mouse press on a primary-draggable element, so
	 * dragging across other elements does not move it.
	 */
	protected boolean canUpdateHighlight() {
		if (pressed != null && actionIsPrimary && actionIsMouse && pressed.isPrimaryDraggable())
			return false;
		else return true; }
	public abstract void putSelectables(ArrayList<Selectable<?>> selectables);
	public abstract void destroy();
	
	public boolean mouseHover() {
		return mouseHover;
	}
	public boolean actionIsPrimary() {
		return actionIsPrimary;
	}
	/**
	 * Any mouse press counts as dragging here, secondary ones included.
	 */
	public boolean isDragging(Selectable<?> s) {
		if (pressed == s && actionIsMouse) return true;
		else return false;
	}
	public boolean isPressing(Selectable<?> s) {
		if (pressed == s) return true;
		else return false;
	}
	/** Sets the y-coordinate to keep the highlight box at its previous y-position upon re-opening the menu screen that matches the specified menu type. */
	public static void setPreferredY(Class<?> menuKey, int value) { preferredY.put(menuKey, value); }
	public void setPreferredY(int value) { setPreferredY(menuKey(), value); }
	/** Returns the previously set preferred y-coordinate for the menu type matching specified menu key. <code>defaultValue</code> is returned if there is no coordinate set. */
	public static int getPreferredY(Class<?> menuKey, int defaultValue) {
		// Keys that were never set return defaultValue; the instance overload passes 0.
		Integer y = preferredY.get(menuKey);
		if (y == null) return defaultValue;
		else return y;
	}
	public int getPreferredY() { return getPreferredY(menuKey(), 0); }
	/** Used as the key to store preferred y-coordinates that determine where to put the highlight after re-opening the menu screen.
	 * The same menu key must produce the same menu elements for this to make sense. */
	protected Class<?> menuKey() { return getClass(); }
				
	public void handleConfiguration(IOHEvent e, C f) {}
	public void stepConfiguration(C f) {}
	
	@Override
	public GameState getAffiliation() {
		return menuMan;
	}
	
	// Utilities
	
	public static void drawBlobCount(GL2 gl, MenuMan menuMan, int xBorder) {
		// Places the counter at (WIDTH - xBorder, HEIGHT) with SOUTHEAST orientation and animates
		// it from the current step.
		drawBlobCount(gl, Compass.SOUTHEAST, MenuMan.WIDTH - xBorder, MenuMan.HEIGHT, menuMan.getCurrentStep(), Blob.getBlobCount());
	}
	public static void drawBlobCount(GL2 gl, Compass orientation, int x, int y, long time, int blobCount) {
		float s = 0.5f;
		float[] c = new float[] {1f, 1f, 0.5f, 1f};
		String str = "x" + String.valueOf(blobCount);
		GLTextRenderer font = GFX.gfx.polyglott32;
		// Text is drawn at half scale, so its width is halved, and 32 extra pixels leave room for
		// the icon; a string 40 wide at full scale gives strW 20 and totalW 52.
		float strW = font.getStringWidth(str) * s;
		float totalW = strW + 32;
		
		BlendMode.MIN_RGB.set();
		float totalH = 32;
		gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
		// orientation.dx and dy choose which point of the totalW by totalH box sits at (x, y): the
		// box starts totalW*dx to the left of x and totalH*dy above y.
		GFX.drawRectangle(
			x - totalW * orientation.dx, y - totalH * orientation.dy,
			x + (1f - orientation.dx) * totalW, y + (1f - orientation.dy) * totalH
		);
		BlendMode.PREMULTIPLIED.set();
		gl.glColor4fv(c, 0);
		Tex spr = GFX.spr("radiant");
		// The radiant sprite advances one frame every two steps and wraps around its frame count.
		GFX.drawTexture(spr, (int) (time / 2) % spr.length, x - totalW * orientation.dx + 32, y + totalH * (1f - orientation.dy), 0f, 7, 0.55f, 0.55f, 0f);
		
		font.setColor(c);
		font.begin();
		font.draw(str, x - totalW * orientation.dx + 32, y - totalH * orientation.dy + 16, Compass.WEST, s);
		font.end();
		BlendMode.NORMAL.set();
	}
	protected void drawStarStickerCount(GL2 gl, int xBorder) {
		float s = 0.5f;
		// The count is the size of the StarStickers key set.
		String str = "x" + String.valueOf(GlobalKeys.getKeySetSize("StarStickers"));
		GLTextRenderer font = GFX.gfx.polyglott32;
		float strW = font.getStringWidth(str) * s;
		
		BlendMode.MIN_RGB.set();
		gl.glColor4f(0.64f, 0.64f, 0.64f, 0f);
		GFX.drawRectangle(xBorder, MenuMan.HEIGHT - 32, xBorder + 32 + strW, MenuMan.HEIGHT);
		
		BlendMode.NORMAL.set();
		gl.glColor3f(1f, 1f, 1f);
		Tex t = GFX.tex("starSticker");
		GFX.drawTexture(t, 0, xBorder, 360f, 0f, 5, 0.5f, 0.5f, 0f);
		font.setColor(1f, 0.875f, 0.55f, 1f);
		font.begin();
		font.draw(str, xBorder + 31, MenuMan.HEIGHT - 16, Compass.WEST, s);
		font.end();
	}
	
	// Unsupported by default
	
	protected void instanceCreated(Entity instance) {throw new UnsupportedOperationException();}
	protected void instanceDestroyed(Entity instance) {throw new UnsupportedOperationException();}
	protected void preDepthChange(Entity instance) {throw new UnsupportedOperationException();}
	protected void postDepthChange(Entity instance) {throw new UnsupportedOperationException();}
	
	/** Always returns {@code null} for default menu behavior. */
	protected AbstractWorld getWorld() { return null; }
	
	/** Always returns {@code null} for default menu behavior. */
	public V3D getCameraPos() { return null; }
	/** Always returns {@code null} for default menu behavior. */
	public float[] getCameraMatrix() { return null; }
	/** Always returns {@code null} for default menu behavior. */
	public float[] getProjectionMatrix() { return null; }
	/** Returns the rectangle provided by {@link MenuMan#getViewport()} in the len-4 view matrix format. */
	public int[] getViewportMatrix() {
		// Packs the viewport into {x, y, width, height}.
		Rectangle vp = menuMan.getViewport();
		return new int[] { vp.x, vp.y, vp.width, vp.height };
	}
	/** Always returns {@code -1f} for default menu behavior. */
	public float getCameraZNear() { return -1f; }
	/** Always returns {@code 1f} for default menu behavior. */
	public float getCameraZFar() { return 1f; }
	/** Always returns {@code 0f} for default menu behavior. */
	public float getCameraAngleTangent() { return 0f; }
	
	public void warpPointerToHighlight() {
		if (highlight != null) {
			// Aims at 80% across and 80% down the highlighted element, converted from menu space
			// to window space before the pointer is warped.
			Point pt = menuMan.menuToWindowSpace((int)(highlight.x() + highlight.width() * 0.8), (int)(highlight.y() + highlight.height() * 0.8));
			IOH.warpPointer(pt.x, pt.y);
		}
	}
	public static String text(Class<? extends MenuScreen> menuClass, String key, String text, Object... args) {
		// With null default text the key is looked up as given; otherwise it is prefixed with the
		// menu class name, so PauseScreen's ResumeButton becomes menu.PauseScreen.ResumeButton.
		return Main.langs[0].text(Main.sourceLangs[0], text == null ? key : menuClass.getName() + "." + key, text, args);
	}
	public String text(String key, String text, Object... args) { return text(getClass(), key, text, args); }
	
	public interface MenuAction {
		public void run(boolean mouse);
	}
}

package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import graphics.BlendMode;
import graphics.GFX;
import graphics.Tex;

import io.IOH;
import io.IOHEvent;
import io.IOHListener;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Collection;

import main.GameState;
import main.GameStateManager;
import main.Main;
import main.Scene;

/**
 * The game state that shows menu screens, one at a time, in a 640x360 menu space fitted to the
 * window, over a dark background (inGame: over the game) or the menu's own colour. Input events
 * go to the current screen.
 */
public class MenuMan extends GameState implements IOHListener {
	public static final int WIDTH = 640, HEIGHT = 360;

	/** Makes the first screen of a MenuMan. */
	public static interface MenuSpawner {
		public MenuScreen<?> createMenu(MenuMan menuMan);
	}

	private final boolean inGame;
	private final MenuSpawner spawner;
	private MenuScreen<?> screen;
	private static final float[] SKIN = {0.15f, 0.25f, 0.4f};
	/** The menu colour, RGB. */
	public float[] skin = SKIN;
	/** Counts 0 to 59 over and over, one a step, for pulsing things. */
	public int sixtystage = 0;
	private long step = 0;

	public MenuMan(boolean inGame, MenuSpawner spawner) {
		this.inGame = inGame;
		this.spawner = spawner;
	}

	@Override
	public void init() {
		super.init();
		IOH.addListener(this);
		showMenu(spawner.createMenu(this), false);
	}

	@Override
	public void dispose() {
		IOH.removeListener(this);
		// The listener is removed first, so no event reaches a screen that is already destroyed.
		if (screen != null)
			screen.destroy();
		screen = null;
		super.dispose();
	}

	/** Shows a screen in place of the current one, which is destroyed. */
	public void showMenu(MenuScreen<?> newScreen, boolean mouse) {
		// Passing the current screen again keeps it alive and just calls show() once more.
		if (screen != null && screen != newScreen)
			screen.destroy();
		screen = newScreen;
		screen.show();
	}

	/** A new first screen. */
	public MenuScreen<?> createRootMenu() {
		return spawner.createMenu(this);
	}

	/** Closes this menu, back to what lies under it, then runs then (if not null). */
	public void goBack(Runnable then) {
		// The pop happens before then runs, so then sees the state underneath.
		GameStateManager.popGameState();
		if (then != null)
			then.run();
	}

	/** Leaves the game for the title menu. */
	public void exitToMainMenu(boolean mouse) {
		Scene.setSceneAsap(new MenuMan(false, new MenuSpawner() {
			public MenuScreen<?> createMenu(MenuMan m) {
				return new MainMenu(m);
			}
		}));
	}

	public MenuScreen<?> getCurrentMenuScreen() {
		return screen;
	}

	public long getCurrentStep() {
		return step;
	}

	@Override
	public void handle(IOHEvent e) {
		if (screen != null)
			screen.handle(e);
	}

	@Override
	public GameState getAffiliation() {
		return this;
	}

	@Override
	public void step() {
		step++;
		// Wraps 59 back to 0.
		sixtystage = (sixtystage + 1) % 60;
		if (screen != null)
			screen.step();
	}

	/** The part of the window that shows the menu space: the largest 16:9 area, centred. */
	public Rectangle getViewport() {
		int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
		// This is the largest 16:9 box that fits. A 1920x1200 window gives vw = min(1920, 2133) =
		// 1920 and vh = min(1200, 1080) = 1080, so the rectangle is (0, 60, 1920, 1080), with
		// 60-pixel bars above and below. Integer division can leave it a pixel short.
		int vw = Math.min(w, h * WIDTH / HEIGHT), vh = Math.min(h, w * HEIGHT / WIDTH);
		return new Rectangle((w - vw) / 2, (h - vh) / 2, vw, vh);
	}

	public Point windowToMenuSpace(int x, int y) {
		Rectangle v = getViewport();
		// max(1, ...) keeps a zero-sized window from dividing by zero. With the viewport above,
		// window point (960, 600) maps to (320, 180). Points on the bars fall outside 0..640 x
		// 0..360 and can be negative.
		return new Point((x - v.x) * WIDTH / Math.max(1, v.width), (y - v.y) * HEIGHT / Math.max(1, v.height));
	}

	public Point menuToWindowSpace(int x, int y) {
		Rectangle v = getViewport();
		// Integer truncation means a round trip through windowToMenuSpace can land a pixel off.
		return new Point(v.x + x * v.width / WIDTH, v.y + y * v.height / HEIGHT);
	}

	/**
	 * Highlights the element under the pointer (window coordinates) if it is not highlighted yet.
	 * Returns whether the pointer is over an element.
	 */
	public boolean mouseHighlight(int x, int y, Collection<Selectable<?>> selectables) {
		Point p = windowToMenuSpace(x, y);
		for (Selectable<?> s : selectables) {
			if (s.contains(p.x, p.y)) {
				// The traverse sound plays only when the highlight changes, so moving within one
				// element stays silent.
				if (screen.highlight != s) {
					s.highlight();
					playTraverse();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public void render(float interp) {
		GL2 gl = GFX.gl;
		int w = Main.canvas.getSurfaceWidth(), h = Main.canvas.getSurfaceHeight();
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();
		// The origin is top-left with y growing down, in window pixels.
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		if (inGame)
			gl.glColor4f(0, 0, 0, 0.5f);
		else
			gl.glColor4f(skin[0] * 0.5f, skin[1] * 0.5f, skin[2] * 0.5f, 1);
		// The background is drawn before the viewport transform, so it also covers the bars
		// outside the 16:9 area.
		GFX.drawRectangle(0, 0, w, h);
		Rectangle v = getViewport();
		// Translate comes before scale, so the offset stays in window pixels while the screen
		// draws in 640x360 units.
		gl.glTranslatef(v.x, v.y, 0);
		gl.glScalef(v.width / (float) WIDTH, v.height / (float) HEIGHT, 1);
		if (screen != null)
			screen.render(gl, interp);
	}

	/* Drawing helpers, in menu space. */

	/** A button cell: bright when highlighted, lighter when its row is highlighted, brightest while hovered and highlighted. */
	public static void drawButton(GL2 gl, boolean highlighted, boolean hover, boolean rowHighlighted, int x, int y, int w, int h) {
		float[] c = SKIN;
		// Added brightness is 0.45 when highlighted and hovered, 0.35 when highlighted, 0.15 for a
		// highlighted row, and 0 otherwise. The base is always the default SKIN, not an instance's
		// skin.
		float l = highlighted ? (hover ? 0.45f : 0.35f) : rowHighlighted ? 0.15f : 0;
		gl.glColor4f(c[0] + l, c[1] + l, c[2] + l, 0.85f);
		GFX.drawRectangle(x, y, x + w, y + h);
	}

	/** The button of an element, highlighted when it is the highlight; pressed draws it sunken. */
	public static void drawButton(GL2 gl, Selectable<?> s, Selectable<?> highlight, boolean hover, boolean pressed) {
		drawButton(gl, s == highlight, hover, false, s.x(), s.y(), s.width(), s.height());
		if (pressed) {
			gl.glColor4f(0, 0, 0, 0.25f);
			GFX.drawRectangle(s.x(), s.y(), s.x() + s.width(), s.y() + s.height());
		}
	}

	/** A chevron centred on (x, y), len wide, pointing down for a positive width and up for a negative one. */
	public static void drawArrow(GL2 gl, float x, float y, float len, float width, float thickness) {
		GFX.texDisable();
		gl.glLineWidth(thickness);
		gl.glBegin(GL2.GL_LINE_STRIP);
		// With y growing down, a positive width puts both ends above the middle point, so the
		// chevron points down.
		gl.glVertex2f(x - len / 2, y - width / 2);
		gl.glVertex2f(x, y + width / 2);
		gl.glVertex2f(x + len / 2, y - width / 2);
		gl.glEnd();
		// The default width is restored so later lines are not drawn thick.
		gl.glLineWidth(1);
	}

	/** A GL texture, stretched over the rectangle, in the current colour. */
	public static void drawIcon(GL2 gl, float x, float y, float w, float h, int texName) {
		gl.glEnable(GL2.GL_TEXTURE_2D);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, texName);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(x, y);
		gl.glTexCoord2f(0, 1);
		gl.glVertex2f(x, y + h);
		gl.glTexCoord2f(1, 0);
		gl.glVertex2f(x + w, y);
		gl.glTexCoord2f(1, 1);
		gl.glVertex2f(x + w, y + h);
		gl.glEnd();
		GFX.texDisable();
	}

	/** A box, with a tick in it when checked. */
	public static void drawCheckmark(GL2 gl, float x, float y, float size, boolean checked) {
		GFX.texDisable();
		gl.glColor4f(1, 1, 1, 1);
		gl.glLineWidth(2);
		gl.glBegin(GL2.GL_LINE_LOOP);
		gl.glVertex2f(x, y);
		gl.glVertex2f(x + size, y);
		gl.glVertex2f(x + size, y + size);
		gl.glVertex2f(x, y + size);
		gl.glEnd();
		if (checked) {
			gl.glBegin(GL2.GL_LINE_STRIP);
			gl.glVertex2f(x + size * 0.2f, y + size * 0.5f);
			gl.glVertex2f(x + size * 0.45f, y + size * 0.8f);
			gl.glVertex2f(x + size * 0.85f, y + size * 0.2f);
			gl.glEnd();
		}
		gl.glLineWidth(1);
	}

	/** The current controller's picture in a circle of the given radius; highlightComponent and pressed mark one of its parts (-1: none). */
	public void drawController(GL2 gl, int x, int y, int radius, int highlightComponent, boolean pressed) {
		Tex t = GFX.tex("m_controller");
		// The picture is drawn at 0.4 alpha when no controller is set.
		gl.glColor4f(1, 1, 1, IOH.controls.currentControllerID.isNull() ? 0.4f : 1);
		drawIcon(gl, x - radius, y - radius, 2 * radius, 2 * radius, t.tex[0]);
	}

	/** The text, cut short with "..." if it is wider than width when drawn at scale. */
	public static String fitWidth(TextRenderer font, String text, float width, float scale) {
		if (font.getBounds(text).getWidth() * scale <= width)
			return text;
		String s = text;
		// One character is dropped at a time until the text plus "..." fits. If nothing fits, the
		// result is "..." alone. The empty check ends the loop.
		while (!s.isEmpty() && font.getBounds(s + "...").getWidth() * scale > width)
			s = s.substring(0, s.length() - 1);
		return s + "...";
	}

	/* Menu sounds. */

	private static void sound(String name, double frequency) {
		Audio.play(name, null, 0.5, null, frequency);
	}

	public static void playConfirm() {
		sound("m_yes", 1);
	}

	public static void playBack() {
		sound("m_back", 1);
	}

	public static void playErase() {
		sound("m_erase", 1);
	}

	public static void playTraverse() {
		sound("m_tick", 1);
	}

	public static void playInvalid() {
		sound("m_no", 1);
	}

	/** The slider sound, higher for a higher value in [0, 1]. */
	public static void playSlider(double value) {
		// Frequency runs from 0.75 at value 0 to 1.25 at value 1.
		sound("m_tick", 0.75 + value * 0.5);
	}
}

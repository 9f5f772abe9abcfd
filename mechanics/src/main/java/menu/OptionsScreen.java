/*
 * Lists a Controls entry followed by the audio and graphics settings as scrolling rows. Settings
 * are found by reflection over the writable settings objects. Every change goes through step,
 * which picks the next stop for the field's kind, writes it through DecoratedField and plays a
 * sound. The constructor restores the remembered row and scrolls to it.
 */
package menu;

import audio.Audio;

import com.jogamp.opengl.GL2;

import graphics.GFX;

import io.IOHEvent;

import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

import main.Main;

import settings.DecoratedField;
import settings.Decorations;
import settings.UI;
import settings.Writable;

import util.Compass;
import util.EnumUtil;

/**
 * The options: the controls, and the audio and graphics settings. A setting is changed in the
 * writable copy that is saved at exit; DelayedLive ones (the volumes) also take effect at once,
 * RequiresRestart ones (marked *) at the next start. Settings whose DependsOn is not met are dimmed
 * and stay as they are. Left and right step a setting, Enter steps it
 * on (toggles a checkbox), and Escape goes back.
 */
public class OptionsScreen extends ScrollingMenuScreen<Object, Configurable> {
	public OptionsScreen(MenuMan menuMan) {
		super(menuMan, 64, 48, 448, 32);
		// A plain string row; releasing it opens the mapping screen instead of stepping a value.
		add(text("Controls", "Controls"));
		fields(Main.audioSettings, Main.writableAudioSettings);
		fields(Main.gfxSettings, Main.writableGFXSettings);
		highlight = scrollingList.get(Math.min(getPreferredY(), scrollingList.size() - 1));
		scrollTo(scrollingList.indexOf(highlight));
	}

	private void fields(Writable live, Writable writable) {
		// Only public fields are seen; static, transient and UI-annotated ones are skipped.
		for (Field f : writable.getClass().getFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.getAnnotation(UI.class) != null)
				continue;
			DecoratedField d = new DecoratedField(live, writable, f, true);
			// A number becomes a row only with both Min and Max; numbers without a range are never
			// listed.
			if (d.type == boolean.class || EnumUtil.isEnum(d.type) || d.hasRange())
				add(d);
		}
	}

	private void add(Object thing) {
		scrollingList.add(new Row(thing, scrollingList.size()) {
			@Override
			public boolean primaryRelease(boolean mouse, boolean isStillHighlighted) {
				if (!isStillHighlighted)
					return false;
				// Remembers this row so that the next options screen, built through getPreferredY,
				// highlights it again.
				setPreferredY(index);
				if (thing instanceof DecoratedField)
					return step((DecoratedField) thing, 1, true);
				MenuMan.playConfirm();
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
				return true;
			}
		});
	}

	/** Steps the setting one stop up or down (wrapping around when asked); false when it cannot move or does not apply. */
	static boolean step(DecoratedField d, int direction, boolean wrap) {
		if (!d.isDependencyMet())
			return false;
		double v = d.getWritableDouble(), n;
		if (d.type == boolean.class) {
			// A boolean flips whatever the direction.
			n = v == 0 ? 1 : 0;
		} else if (EnumUtil.isEnum(d.type)) {
			int count = EnumUtil.getEnumConstants(d.type).length;
			n = v + direction;
			// Out of range: with count 3, v 2 and direction 1, n is 3, which wraps to 0, or stays
			// 2 when not wrapping so the step reports false.
			if (n < 0 || n >= count)
				n = wrap ? (n + count) % count : v;
		} else {
			n = v;
			if (d.suggestions != null) {
				for (int i = 0; i < d.suggestions.length; i++) {
					// Rising, this takes the first suggestion above v; falling, it scans from the
					// end for the first below it. With {0.25, 0.5, 1} and v 0.5, up gives 1 and
					// down gives 0.25.
					double s = d.suggestions[direction > 0 ? i : d.suggestions.length - 1 - i];
					if (direction > 0 ? s > v : s < v) {
						n = s;
						break;
					}
				}
			} else {
				boolean real = d.type == float.class || d.type == double.class;
				// Reals move by 5% of the range, so 0.05 for [0, 1]; other numbers move by 1,
				// clamped to [min, max].
				n = Math.max(d.min, Math.min(d.max, v + direction * (real ? 0.05 * (d.max - d.min) : 1)));
			}
			// At an end, wrapping jumps to the opposite bound, so up from max gives min.
			if (n == v && wrap)
				n = direction > 0 ? d.min : d.max;
		}
		if (n == v)
			return false;
		d.setDoubleValue(n);
		// Volumes are re-applied from the live settings after any change, so a DelayedLive volume
		// just written there is heard at once.
		Audio.instance.setGlobalVolume(Audio.TYPE_MUSIC, Main.audioSettings.musicVolume);
		Audio.instance.setGlobalVolume(Audio.TYPE_SFX, Main.audioSettings.sfxVolume);
		Audio.instance.setGlobalVolume(Audio.TYPE_NOFX, Main.audioSettings.sfxVolume);
		if (d.hasRange())
			MenuMan.playSlider((d.getWritableDouble() - d.min) / Math.max(1e-9, d.max - d.min));
		else
			MenuMan.playTraverse();
		return true;
	}

	@Override
	protected void handleWithoutConfiguration(IOHEvent e) {
		// Arrows step only when nothing is held and a setting is highlighted; everything else goes
		// to the default handling.
		if (pressed == null && highlight != null && highlight.thing instanceof DecoratedField) {
			int direction = 0;
			if ((e.eventType == 0 && e.code == KeyEvent.VK_LEFT) || e.eventType == 10)
				direction = -1;
			else if ((e.eventType == 0 && e.code == KeyEvent.VK_RIGHT) || e.eventType == 8)
				direction = 1;
			if (direction != 0) {
				// Arrow steps never wrap, so pressing past an end plays the invalid sound.
				if (!step((DecoratedField) highlight.thing, direction, false))
					MenuMan.playInvalid();
				return;
			}
		}
		super.handleWithoutConfiguration(e);
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		// Escape rebuilds the manager's first screen rather than returning to a remembered parent.
		menuMan.showMenu(menuMan.createRootMenu(), mouse);
	}

	@Override
	public void render(GL2 gl, float interp) {
		super.render(gl, interp);
		GFX.gfx.kirsty48.setColor(1, 1, 1, 1);
		GFX.gfx.kirsty48.begin();
		GFX.gfx.kirsty48.draw(text("Options", null), xOffset, 8, Compass.NORTHWEST, 0.66f);
		GFX.gfx.kirsty48.end();
		// Draws only the visible window of rows, from scroll up to maxButtonsV rows or the end of
		// the list.
		for (int i = scroll; i < Math.min(scrollingList.size(), scroll + maxButtonsV); i++) {
			Selectable<Object> s = scrollingList.get(i);
			MenuMan.drawButton(gl, s, highlight, mouseHover, isPressing(s));
			// Rows whose DependsOn is unmet are dimmed, matching step's refusal to change them.
			boolean applies = !(s.thing instanceof DecoratedField) || ((DecoratedField) s.thing).isDependencyMet();
			GFX.gfx.polyglott32.setColor(1, 1, 1, applies ? 1 : 0.4f);
			GFX.gfx.polyglott32.begin();
			if (s.thing instanceof DecoratedField) {
				DecoratedField d = (DecoratedField) s.thing;
				boolean restart = d.annotation(Decorations.RequiresRestart.class) != null;
				GFX.gfx.polyglott32.draw(d.name + (restart ? " *" : ""), s.x() + 8, s.y() + s.height() / 2, Compass.WEST, 0.55f);
				GFX.gfx.polyglott32.draw(d.writableValueString(), s.x() + s.width() - 8, s.y() + s.height() / 2, Compass.EAST, 0.55f);
			} else {
				GFX.gfx.polyglott32.draw(String.valueOf(s.thing), s.x() + 8, s.y() + s.height() / 2, Compass.WEST, 0.55f);
			}
			GFX.gfx.polyglott32.end();
		}
		GFX.gfx.polyglott32.setColor(1, 1, 1, 1);
		GFX.gfx.polyglott32.begin();
		GFX.gfx.polyglott32.draw(text("RestartNote", "* takes effect at the next start"), xOffset, 352, Compass.SOUTHWEST, 0.45f);
		GFX.gfx.polyglott32.end();
	}

	@Override
	public void destroy() {
	}
}

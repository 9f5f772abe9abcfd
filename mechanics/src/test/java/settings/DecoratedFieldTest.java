/*
 * Checks how DecoratedField wraps one public settings field: its display name, clamping range,
 * value text, which of the live and writable objects a write reaches, and its dependency on
 * another field. Each case builds the wrapper through the reflection helper below and then reads
 * the plain fields of the settings objects directly. The last case checks that a graphics preset
 * and a window display mode survive each class's serializer copy.
 */
package settings;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import display.DisplayModeID;

public class DecoratedFieldTest {
	/**
	 * Looks the field up by name on the writable object's class; getField finds only public fields
	 * and throws NoSuchFieldException for a wrong name, which fails the test.
	 */
	private static DecoratedField field(Writable live, Writable writable, String name) throws Exception {
		return new DecoratedField(live, writable, writable.getClass().getField(name), true);
	}

	@Test
	public void rangeMultiplierAndSuffix() throws Exception {
		AudioSettings a = new AudioSettings();
		DecoratedField volume = field(a, a, "musicVolume");
		assertEquals("Music Volume", volume.name);
		assertTrue(volume.hasRange());
		// 1.7 lies above the range, so the stored volume is clamped to 1.0.
		volume.setDoubleValue(1.7);
		assertEquals(1.0f, a.musicVolume);
		volume.setDoubleValue(0.256);
		// 0.256 is shown as 25.6 with a percent suffix, so the text scales the value by 100.
		assertEquals("25.6%", volume.writableValueString());
		DecoratedField rate = field(a, a, "sampleRate");
		assertEquals("sampleRate", rate.name);
		assertArrayEquals(new double[] {11025, 22050, 44100}, rate.suggestions);
		// 44099.6 must show as 44100, so the value is rounded; truncation would give 44099.
		rate.setDoubleValue(44099.6);
		assertEquals("44100Hz", rate.writableValueString());

		// A field with no range reports min as negative infinity and hasRange as false.
		DecoratedField unbounded = field(new WindowSettings(), new WindowSettings(), "isFullscreen");
		assertEquals(Double.NEGATIVE_INFINITY, unbounded.min);
		assertFalse(unbounded.hasRange());
	}

	@Test
	public void liveCopyTakesOnlyDelayedLiveFields() throws Exception {
		AudioSettings live = new AudioSettings(), writable = new AudioSettings();
		// A volume write reaches the live object at once.
		field(live, writable, "sfxVolume").setDoubleValue(0.25);
		assertEquals(0.25f, live.sfxVolume);
		// Changing mode updates only the writable copy, while live keeps its default OpenAL.
		field(live, writable, "mode").setDoubleValue(AudioMode.JavaSound.ordinal());
		assertEquals(AudioMode.JavaSound, writable.mode);
		assertEquals(AudioMode.OpenAL, live.mode);
	}

	@Test
	public void dependsOnFollowsTheOtherField() throws Exception {
		AudioSettings a = new AudioSettings();
		DecoratedField buffer = field(a, a, "audioBuffer");
		// With mode still at its default, the buffer setting reports its dependency as unmet.
		assertFalse(buffer.isDependencyMet());
		a.mode = AudioMode.JavaSound;
		assertTrue(buffer.isDependencyMet());
		// The mode field itself has no dependency and reports met.
		assertTrue(field(a, a, "mode").isDependencyMet());
	}

	@Test
	public void compatibilityPresetAndDisplayModeText() {
		GraphicsSettings c = GraphicsPreset.COMPATIBLE.getDefaults();
		assertFalse(c.useVBO);
		assertFalse(c.npots);
		assertEquals(0, c.numSamples);
		GraphicsSettings read = GraphicsSettings.serializer.copy(c);
		assertFalse(read.useVBO);

		WindowSettings w = new WindowSettings();
		w.fullscreenMode = new DisplayModeID("1920x1080@60");
		assertEquals(new DisplayModeID("1920x1080@60"), WindowSettings.serializer.copy(w).fullscreenMode);
		// A default window's fullscreen mode comes back as an empty DisplayModeID rather than a
		// Java null, since isNull is called on it.
		assertTrue(WindowSettings.serializer.copy(new WindowSettings()).fullscreenMode.isNull());
	}
}

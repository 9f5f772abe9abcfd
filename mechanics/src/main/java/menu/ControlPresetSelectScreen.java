/*
 * Lists the built-in defaults first, then each .txt preset in sorted file order, each labelled
 * with its file name minus the extension. Choosing one copies it into IOH.controls.
 */
package menu;

import io.IOH;
import io.controlMap.ControlMap;

import java.io.File;
import java.util.Arrays;

/**
 * Control presets to copy into the bindings: the defaults, and each file in res/controlPresets
 * (written like controls.txt).
 */
public class ControlPresetSelectScreen extends MappingChoiceScreen {
	public static final File PRESET_DIR = new File("res/controlPresets");

	public ControlPresetSelectScreen(MenuMan menuMan) {
		super(menuMan, text(ControlPresetSelectScreen.class, "Title", "Load Preset"));
		preset(text("Defaults", "Defaults"), new ControlMap());
		File[] files = PRESET_DIR.listFiles();
		// listFiles gives null when the folder is missing or can't be listed, and then only the
		// defaults are offered.
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.getName().endsWith(".txt"))
					preset(f.getName().substring(0, f.getName().length() - 4), ControlMap.serializer.read(f));
		}
	}

	private void preset(String name, final ControlMap preset) {
		choice(name, new Runnable() {
			public void run() {
				IOH.controls.copyFrom(preset, true, true);
			}
		}, -1);
	}
}

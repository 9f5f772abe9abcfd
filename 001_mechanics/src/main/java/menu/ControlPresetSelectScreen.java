package menu;

import io.IOH;
import io.controlMap.ControlMap;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Control presets to copy into the bindings: the defaults, and each file in res/controlPresets
 * (written like controls.txt).
 */
public class ControlPresetSelectScreen extends FixedNavigationScreen {
	public static final File PRESET_DIR = new File("res/controlPresets");

	private final ArrayList<Selectable<ButtonInfo>> buttons = new ArrayList<Selectable<ButtonInfo>>();

	public ControlPresetSelectScreen(final MenuMan menuMan) {
		super(menuMan, text(ControlPresetSelectScreen.class, "Title", "Load Preset"));
		preset(text("Defaults", "Defaults"), new ControlMap());
		File[] files = PRESET_DIR.listFiles();
		if (files != null) {
			Arrays.sort(files);
			for (File f : files)
				if (f.getName().endsWith(".txt"))
					preset(f.getName().substring(0, f.getName().length() - 4), ControlMap.serializer.read(f));
		}
		highlight = buttons.get(0);
	}

	private void preset(String name, final ControlMap preset) {
		button(name, new MenuAction() {
			@Override
			public void run(boolean mouse) {
				IOH.controls.copyFrom(preset, true, true);
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
			}
		}, -1);
	}

	@Override
	protected ArrayList<Selectable<ButtonInfo>> getAllButtons() {
		return buttons;
	}

	@Override
	protected void escape(boolean mouse) {
		MenuMan.playBack();
		menuMan.showMenu(new MappingScreen(menuMan), mouse);
	}
}

/*
 * Offers Automatic, which sets the override to null, then each subfolder name in sorted order.
 * Choosing one stores it and reloads the skin at once.
 */
package menu;

import io.IOH;

import java.io.File;
import java.util.Arrays;

/** The controller skins under IOH.CONTROLLERS_DIR, to override the one suggested for the controller. */
public class ControllerSkinSelectScreen extends MappingChoiceScreen {
	public ControllerSkinSelectScreen(MenuMan menuMan) {
		super(menuMan, text(ControllerSkinSelectScreen.class, "Title", "Controller Skin"));
		skin(text("Automatic", "Automatic"), null);
		File[] dirs = IOH.CONTROLLERS_DIR.listFiles();
		// With no skins folder, listFiles is null and only Automatic is shown.
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs)
				if (d.isDirectory())
					skin(d.getName(), d.getName());
		}
	}

	private void skin(String label, final String override) {
		choice(label, new Runnable() {
			public void run() {
				IOH.controls.controllerSkinOverride = override;
				IOH.reloadSkin();
			}
		}, -1);
	}
}

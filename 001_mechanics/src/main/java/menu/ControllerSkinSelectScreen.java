package menu;

import io.IOH;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** The controller skins under IOH.CONTROLLERS_DIR, to override the one suggested for the controller. */
public class ControllerSkinSelectScreen extends FixedNavigationScreen {
	private final ArrayList<Selectable<ButtonInfo>> buttons = new ArrayList<Selectable<ButtonInfo>>();

	public ControllerSkinSelectScreen(final MenuMan menuMan) {
		super(menuMan, text(ControllerSkinSelectScreen.class, "Title", "Controller Skin"));
		skin(text("Automatic", "Automatic"), null);
		File[] dirs = IOH.CONTROLLERS_DIR.listFiles();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File d : dirs)
				if (d.isDirectory())
					skin(d.getName(), d.getName());
		}
		highlight = buttons.get(0);
	}

	private void skin(String label, final String override) {
		button(label, new MenuAction() {
			@Override
			public void run(boolean mouse) {
				IOH.controls.controllerSkinOverride = override;
				IOH.reloadSkin();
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

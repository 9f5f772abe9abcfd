package menu;

import graphics.GFX;

import io.IOH;
import io.controllers.ControllerID;

/** The game controllers found, to choose the one to play with; with none found it says so. */
public class ControllerSelectScreen extends MappingChoiceScreen {
	public ControllerSelectScreen(MenuMan menuMan) {
		super(menuMan, text(ControllerSelectScreen.class, "Title", "Controller"));
		ControllerID[] ids = IOH.getControllerIDs();
		for (ControllerID id : ids)
			choice(id.name, select(id), GFX.tex("m_controller").tex[0]);
		// The keyboard choice is always added last and selects an empty ControllerID. Its label
		// says none were found when the list is empty.
		choice(ids.length == 0 ? text("NoControllers", "No controllers found") : text("NoController", "No controller"),
				select(new ControllerID()), GFX.tex("m_keyboard").tex[0]);
	}

	private static Runnable select(final ControllerID id) {
		return new Runnable() {
			public void run() {
				IOH.controls.currentControllerID = id;
				IOH.reloadSkin();
			}
		};
	}
}

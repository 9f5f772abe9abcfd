package menu;

import graphics.GFX;

import io.IOH;
import io.controllers.ControllerID;

import java.util.ArrayList;

/** The game controllers found, to choose the one to play with; with none found it says so. */
public class ControllerSelectScreen extends FixedNavigationScreen {
	private final ArrayList<Selectable<ButtonInfo>> buttons = new ArrayList<Selectable<ButtonInfo>>();

	public ControllerSelectScreen(final MenuMan menuMan) {
		super(menuMan, text(ControllerSelectScreen.class, "Title", "Controller"));
		ControllerID[] ids = IOH.getControllerIDs();
		for (final ControllerID id : ids) {
			button(id.name, new MenuAction() {
				@Override
				public void run(boolean mouse) {
					IOH.controls.currentControllerID = id;
					IOH.reloadSkin();
					menuMan.showMenu(new MappingScreen(menuMan), mouse);
				}
			}, GFX.tex("m_controller").tex[0]);
		}
		button(ids.length == 0 ? text("NoControllers", "No controllers found") : text("NoController", "No controller"), new MenuAction() {
			@Override
			public void run(boolean mouse) {
				IOH.controls.currentControllerID = new ControllerID();
				IOH.reloadSkin();
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
			}
		}, GFX.tex("m_keyboard").tex[0]);
		highlight = buttons.get(0);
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

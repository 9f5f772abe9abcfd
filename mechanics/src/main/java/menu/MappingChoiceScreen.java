package menu;

import java.util.ArrayList;

/** A choice made from the control-mapping screen, which it goes back to afterwards (or on Escape). */
public abstract class MappingChoiceScreen extends FixedNavigationScreen {
	private final ArrayList<Selectable<ButtonInfo>> buttons = new ArrayList<Selectable<ButtonInfo>>();

	public MappingChoiceScreen(MenuMan menuMan, String title) {
		super(menuMan, title);
	}

	/** Adds a choice that does choose, then goes back. */
	protected void choice(String label, final Runnable choose, int icon) {
		button(label, new MenuAction() {
			@Override
			public void run(boolean mouse) {
				choose.run();
				// Every choice returns to a newly built MappingScreen, which reads the bindings
				// from IOH.controls again.
				menuMan.showMenu(new MappingScreen(menuMan), mouse);
			}
		}, icon);
		// The first choice added gets the highlight; later additions leave it alone.
		if (highlight == null)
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

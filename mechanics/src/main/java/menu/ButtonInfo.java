package menu;

import menu.MenuScreen.MenuAction;

/** A button of a FixedNavigationScreen: its label, its action (null for the screen's escape) and its icon texture. */
public class ButtonInfo {
	public final String label;
	public final MenuAction action;
	/**
	 * The book and confirm buttons both pass -1.
	 */
	public final int icon;

	public ButtonInfo(String label, MenuAction action, int icon) {
		this.label = label;
		this.action = action;
		this.icon = icon;
	}
}

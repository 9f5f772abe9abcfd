package menu;

/** A name for a file: refused when empty, blank at either end, or a name of the folder itself ("." or ".."). */
public class FileNameEntryScreen extends StringEntryScreen {
	public FileNameEntryScreen(MenuMan menuMan, String title, String initial, StringAction ok, MenuAction cancel) {
		super(menuMan, title, initial, ok, cancel);
	}

	@Override
	protected boolean accepts(String s) {
		// trim().equals(s) refuses whitespace at either end, so " save" and "save " are both
		// rejected.
		return !s.isEmpty() && s.trim().equals(s) && !s.equals(".") && !s.equals("..");
	}
}

package gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.CompletionProvider;

/**
 * Completes the simple name of a Java class (followed by suffix); when it is picked, it tells its
 * listener with an ActionEvent whose source is itself, so that the class can be imported.
 */
public class AutoImportCompletion extends BasicCompletion {
	private final ActionListener invocationListener;
	private final Class<?> type;
	private final String text;

	public AutoImportCompletion(ActionListener invocationListener, CompletionProvider provider, Class<?> type, String suffix) {
		// The simple name plus suffix is both what is inserted and what is matched. The full class
		// name is the short description.
		super(provider, type.getSimpleName() + suffix, type.getName());
		this.invocationListener = invocationListener;
		this.type = type;
		text = type.getSimpleName() + suffix;
	}

	public Class<?> getType() {
		return type;
	}

	/** The Python line that imports the class. */
	public String getImportString() {
		// For java.util.List this gives "from java.util import List" followed by a newline.
		return "from " + type.getPackage().getName() + " import " + type.getSimpleName() + "\n";
	}

	public ActionListener getInvocationListener() {
		return invocationListener;
	}

	/** What is typed to find it; unlike the replacement text, asking for it picks nothing. */
	@Override
	public String getInputText() {
		return text;
	}

	/** Asked for when the completion is inserted. */
	@Override
	public String getReplacementText() {
		// Each call fires the listener again, so one call per insertion is assumed.
		invocationListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "import"));
		return text;
	}
}

package gui.typeEditors;

/** Chooses one of a fixed list of texts; with allowNull, an empty first entry stands for null. */
public class StringConstantEditor extends ChoiceEditor<String> {
	private static final long serialVersionUID = 1L;

	/**
	 * All behaviour comes from ChoiceEditor; this only fixes T to String.
	 */
	public StringConstantEditor(String value, String[] choices, boolean allowNull) {
		super(value, choices, allowNull);
	}
}

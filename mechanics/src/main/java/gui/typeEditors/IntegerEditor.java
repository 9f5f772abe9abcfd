/*
 * Spinner over the whole int range stepping by one, with convert turning the spinner's Number into
 * an Integer.
 */
package gui.typeEditors;

import javax.swing.SpinnerNumberModel;

/** Edits an int. */
public class IntegerEditor extends SpinnerEditor<Integer> {
	private static final long serialVersionUID = 1L;

	public IntegerEditor(int value) {
		super(new SpinnerNumberModel(value, Integer.MIN_VALUE, Integer.MAX_VALUE, 1));
	}

	@Override
	Integer convert(Number n) {
		return n.intValue();
	}
}

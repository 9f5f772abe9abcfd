/*
 * Wraps a JSpinner on a SpinnerNumberModel whose range and step come from the subclass, which also
 * turns the model's Number into T through convert. Changes reach fireActionEvents unless setValue
 * caused them.
 */
package gui.typeEditors;

import java.awt.BorderLayout;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A number typed or stepped in a spinner; the base of DoubleEditor and IntegerEditor. */
abstract class SpinnerEditor<T extends Number> extends TypeEditor<T> implements ChangeListener {
	private static final long serialVersionUID = 1L;

	final JSpinner spinner;
	private boolean ignoreEvents = false;

	SpinnerEditor(SpinnerNumberModel model) {
		setLayout(new BorderLayout());
		spinner = new JSpinner(model);
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().setColumns(6);
		spinner.addChangeListener(this);
		add(spinner);
	}

	abstract T convert(Number n);

	@Override
	public T getValue() {
		return convert((Number) spinner.getValue());
	}

	/**
	 * The model sends its ChangeEvent during setValue, while the flag is set, so that event is
	 * dropped; a null value throws IllegalArgumentException.
	 */
	@Override
	public void setValue(T value) {
		ignoreEvents = true;
		spinner.setValue(value);
		ignoreEvents = false;
	}

	@Override
	public void stateChanged(ChangeEvent e) {
		if (!ignoreEvents)
			fireActionEvents();
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		spinner.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		spinner.setEnabled(en);
	}
}

/*
 * Holds a combo box filled with an optional null entry followed by the choices, and the selected
 * item is the value. ignoreEvents hides the events fired by setValue, so only a user's choice
 * reaches fireActionEvents.
 */
package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/** Chooses one of a fixed list of values; the base of EnumEditor and StringConstantEditor. */
abstract class ChoiceEditor<T> extends TypeEditor<T> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final JComboBox<T> box = new JComboBox<T>();
	private boolean ignoreEvents = false;

	/**
	 * The listener is added only after the first setValue, so the starting selection fires
	 * nothing.
	 */
	ChoiceEditor(T value, T[] choices, boolean allowNull) {
		setLayout(new BorderLayout());
		if (allowNull)
			box.addItem(null);
		for (T t : choices)
			box.addItem(t);
		setValue(value);
		box.addActionListener(this);
		add(box);
	}

	@Override
	@SuppressWarnings("unchecked")
	public T getValue() {
		return (T) box.getSelectedItem();
	}

	/**
	 * A non-editable JComboBox ignores an item that is not in its list and keeps the previous
	 * selection.
	 */
	@Override
	public void setValue(T value) {
		ignoreEvents = true;
		box.setSelectedItem(value);
		ignoreEvents = false;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!ignoreEvents)
			fireActionEvents();
	}

	@Override
	public void setToolTipTextToSubComponents(String text) {
		box.setToolTipText(text);
	}

	@Override
	public void setSubComponentsEnabled(boolean en) {
		box.setEnabled(en);
	}
}

package gui.typeEditors;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;

/** Chooses one constant of an enum. */
public class EnumEditor<E extends Enum<E>> extends TypeEditor<E> implements ActionListener {
	private static final long serialVersionUID = 1L;

	final JComboBox<E> box;
	private boolean ignoreEvents = false;

	public EnumEditor(E value) {
		setLayout(new BorderLayout());
		box = new JComboBox<E>(value.getDeclaringClass().getEnumConstants());
		setValue(value);
		box.addActionListener(this);
		add(box);
	}

	@Override
	@SuppressWarnings("unchecked")
	public E getValue() {
		return (E) box.getSelectedItem();
	}

	@Override
	public void setValue(E value) {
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

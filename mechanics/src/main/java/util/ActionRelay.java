package util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

/** An ActionListener that passes each event on to all of its own listeners. */
public class ActionRelay implements ActionListener {
	private final ArrayList<ActionListener> listeners = new ArrayList<>();

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	public void removeActionListener(ActionListener l) {
		listeners.remove(l);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		for (ActionListener l : new ArrayList<>(listeners))
			l.actionPerformed(e);
	}
}

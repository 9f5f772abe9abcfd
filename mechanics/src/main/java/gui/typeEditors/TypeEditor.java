package gui.typeEditors;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * A panel that edits one value of type T and tells its ActionListeners when the user changed it.
 */
public abstract class TypeEditor<T> extends JPanel {
	private static final long serialVersionUID = 1L;

	private final ArrayList<ActionListener> listeners = new ArrayList<ActionListener>();

	public abstract T getValue();

	public abstract void setValue(T value);

	public abstract void setToolTipTextToSubComponents(String text);

	public abstract void setSubComponentsEnabled(boolean en);

	/** Whether the editor wants the spare height of its container. */
	public boolean shouldGrowHeight() {
		return false;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	/** Tells every listener that the value changed; the event's source is this editor. */
	protected void fireActionEvents() {
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "valueChanged");
		// The loop runs over a copy, so a listener may add or remove listeners while handling the
		// event.
		for (ActionListener l : new ArrayList<ActionListener>(listeners))
			l.actionPerformed(e);
	}

	/** Runs r on the Swing thread after ms milliseconds. */
	protected void flashThread(final Runnable r, final int ms) {
		// The wait happens on its own thread to keep the Swing thread free; an interrupt drops r
		// unrun.
		new Thread("Editor flash") {
			@Override
			public void run() {
				try {
					Thread.sleep(ms);
				} catch (InterruptedException e) {
					return;
				}
				SwingUtilities.invokeLater(r);
			}
		}.start();
	}

	@Override
	public void setToolTipText(String text) {
		super.setToolTipText(text);
		// The children get the tooltip too, because hovering over a child shows that child's own
		// tooltip.
		setToolTipTextToSubComponents(text);
	}

	@Override
	public void setEnabled(boolean en) {
		super.setEnabled(en);
		setSubComponentsEnabled(en);
	}

	/** Releases what the editor holds; called when its panel is thrown away. */
	public void destroy() {
		// After this no listener hears from the editor.
		listeners.clear();
	}
}

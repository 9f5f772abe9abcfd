package gui;

import javax.swing.JComponent;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

/** Reports, with the stack that made it, each Swing repaint asked for off the event dispatch thread. */
public class CheckThreadViolationRepaintManager extends RepaintManager {
	@Override
	public synchronized void addInvalidComponent(JComponent component) {
		check(component);
		super.addInvalidComponent(component);
	}

	@Override
	public void addDirtyRegion(JComponent component, int x, int y, int w, int h) {
		check(component);
		super.addDirtyRegion(component, x, y, w, h);
	}

	private void check(JComponent c) {
		// Hidden components are not reported, so a UI may be built off the event thread before it
		// is shown. This only prints, and the repaint still goes ahead.
		if (!SwingUtilities.isEventDispatchThread() && c.isShowing())
			new Throwable("Swing called off the event dispatch thread: " + c.getClass().getName()).printStackTrace();
	}
}

package main;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Used when the game runs from a jar, where there is no console: keeps what is written to the
 * error stream (also passing it on to the original one), and shows errors to the user. A fatal
 * error ends the game.
 */
public class ErrorManager {
	public static enum Severity {
		WARNING, FATAL_ERROR
	}

	/**
	 * Taken when the manager is built, so it is whatever System.err was at that moment. Replacing
	 * System.err later does not change where output is passed on.
	 */
	private final PrintStream original = System.err;
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private final PrintStream stream;

	public ErrorManager() {
		// Autoflush is on, so each println reaches the original stream right away.
		stream = new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				// Only the log is locked. The original stream is written outside the lock, so
				// output from several threads may interleave differently in the two copies.
				synchronized(log) {
					log.write(b);
				}
				original.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				synchronized(log) {
					log.write(b, off, len);
				}
				original.write(b, off, len);
			}
		}, true);
	}

	/** The stream to use as the error stream. */
	public PrintStream getStream() {
		return stream;
	}

	/** The error stream as it was before. */
	public PrintStream getOriginalStream() {
		return original;
	}

	public void uncaughtException(Throwable t, final Severity severity) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		// The trace goes through stream so it is logged before the snapshot below. The dialog
		// shows everything logged so far, not only this trace.
		stream.print(sw);
		final String text;
		synchronized(log) {
			text = log.toString();
		}
		// The dialog is built on the event thread from the snapshot, so later output is not shown.
		// The game ends only after the user closes a fatal error dialog.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JTextArea area = new JTextArea(text, 20, 80);
				area.setEditable(false);
				JOptionPane.showMessageDialog(null, new JScrollPane(area),
						severity == Severity.FATAL_ERROR ? "Fatal Error" : "Warning",
						severity == Severity.FATAL_ERROR ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE);
				if(severity == Severity.FATAL_ERROR)
					Main.die();
			}
		});
	}
}

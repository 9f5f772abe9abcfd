package main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Level;

/**
 * Replaces System.err with a stream that sends java.util.logging output to the regular output or the error output
 * depending on the log level, and passes all other error output through to the error output.
 */
public class LogBlocker {
	
	/**
	 * Per-thread routing state, so log records written by different threads never share a buffer
	 * or a chosen target.
	 */
	private static final class State {
		private final ByteArrayOutputStream logBuf = new ByteArrayOutputStream();
		private StackTraceElement currentLogCaller = null;
		private PrintStream currentLogTarget = null;
	}
	
	/**
	 * Level names in pairs of plain and localized name, so a header line matches in either form.
	 * The order fixes the indexes used in targets.
	 */
	private static final String[] levels = {
		Level.CONFIG.getName(), Level.CONFIG.getLocalizedName(),
		Level.FINEST.getName(), Level.FINEST.getLocalizedName(),
		Level.FINER.getName(), Level.FINER.getLocalizedName(),
		Level.FINE.getName(), Level.FINE.getLocalizedName(),
		Level.INFO.getName(), Level.INFO.getLocalizedName(),
		Level.WARNING.getName(), Level.WARNING.getLocalizedName(),
		Level.SEVERE.getName(), Level.SEVERE.getLocalizedName()
	};
	
	private static final byte[] targets;
	static {
		// Every entry starts at 0, the regular output; only the WARNING and SEVERE pairs at
		// indexes 10 to 13 are set to 1, the error output.
		targets = new byte[levels.length];
		// Warning
		targets[10] = targets[11] = 1;
		// Severe
		targets[12] = targets[13] = 1;
	}
	
	/**
	 * Index 0 is the regular output and index 1 the error output, matching the values stored in
	 * targets.
	 */
	private static PrintStream[] targetStreams;
	private static final ThreadLocal<State> state;
	static {
		state = new ThreadLocal<LogBlocker.State>() {
			protected State initialValue() {return new State();};
		};
	}

	public static void init(final PrintStream systemOutput, final PrintStream errorOutput) {
		LogBlocker.targetStreams = new PrintStream[] { systemOutput, errorOutput };
		errorRoutingStream = new PrintStream(new OutputStream() {
			// Finds the first stack frame outside java.util.logging that sits above a logging
			// frame, the code that made the log call. A new caller clears the target, so its
			// record is routed by its own level line.
			private boolean checkLogCall(LogBlocker.State state) {
				boolean isLog = false;
				StackTraceElement[] trace = Thread.currentThread().getStackTrace();
				for(int i = 0; i < trace.length; i ++) {
					StackTraceElement e = trace[i];
					if(e.getClassName().startsWith("java.util.logging"))
						isLog = true;
					else if(!isLog)
						continue; // Ignore pre-logger trace elements
					else {
						// A repeated caller keeps the target already found, so later lines of the
						// same record go to the same stream.
						if(!e.equals(state.currentLogCaller)) {
							state.currentLogTarget = null;
							state.currentLogCaller = e;
						}
						return true;
					}
				}
				// No logging frame on the stack, so the bytes are plain error output.
				return false;
			}
			// Each byte is buffered and the buffer is rescanned, so single-byte writes still end
			// up routed once a line is complete.
			@Override public void write(int b) throws IOException {
				LogBlocker.State logState = LogBlocker.state.get();
				if(checkLogCall(logState)) {
					logState.logBuf.write(b);
					detectLog(logState);
				} else LogBlocker.targetStreams[1].write(b);
			}
			@Override public void write(byte[] b) throws IOException {
				LogBlocker.State logState = LogBlocker.state.get();
				if(checkLogCall(logState)) {
					logState.logBuf.write(b);
					detectLog(logState);
				} else LogBlocker.targetStreams[1].write(b);
			}
			@Override public synchronized void write(byte[] b, int off, int len) throws IOException {
				LogBlocker.State logState = LogBlocker.state.get();
				if(checkLogCall(logState)) {
					logState.logBuf.write(b, off, len);
					detectLog(logState);
				} else LogBlocker.targetStreams[1].write(b, off, len);
			}
		});
		System.setErr(LogBlocker.errorRoutingStream);
	}
	
	/**
	 * Routes the buffered text only after it holds a full line. The first line starting with a
	 * level name picks the target; text with none goes to the error output.
	 */
	private static void detectLog(LogBlocker.State logState) {
		String message = logState.logBuf.toString();
		String separator = System.getProperty("line.separator");
		if(!message.contains(separator))
			return;
		int start = 0;
		lineLoop: while(start < message.length()) {
			int end = message.indexOf(separator, start);
			// The last piece without a separator is still checked, so a level name at the end is
			// found too.
			if(end == -1) end = message.length();
			else end += separator.length();
			String line = message.substring(start, end);
			for(int i = 0; i < levels.length; i ++) {
				if(line.startsWith(levels[i])) {
					logState.currentLogTarget = targetStreams[targets[i]];
					break lineLoop;
				}
			}
			start = end;
		}
		// A target kept from an earlier match on the same caller lets later text pass on even when
		// it has no level line; complete lines with no level line at all go to the error output.
		PrintStream target = logState.currentLogTarget != null ? logState.currentLogTarget : targetStreams[1];
		target.print(message);
		logState.logBuf.reset();
	}

	public static PrintStream errorRoutingStream;
}

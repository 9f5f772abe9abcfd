package game.esoteric;

import java.util.Properties;

import org.python.util.PythonInterpreter;

/** Python scripting. */
public class PythonScript
{
	/** Sets up the Jython runtime and runs a first interpreter, so later ones start quickly. */
	public static void init()
	{
		Properties props = new Properties();
		props.setProperty("python.import.site", "false");
		PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
		new PythonInterpreter().exec("pass");
	}
}

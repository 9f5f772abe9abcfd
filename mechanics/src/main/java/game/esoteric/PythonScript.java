package game.esoteric;

import game.Entity;
import game.environment.World;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import mechanics.PN;
import mechanics.SP;
import mechanics.editor.Linkable;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.python.core.Py;
import org.python.core.PyObject;
import org.python.util.PythonInterpreter;

import util.ActionRelay;
import util.V3D;

/**
 * Python scripting, and a placed script object: its script runs in play in its own interpreter,
 * which knows the script object as "this", every object of the world by its name, the objects
 * grouped by class in "objectGroups", and the messages ON and OFF. The functions of
 * BUILTIN_FUNCTIONS that the script defines are called: start() before its first step, step() each
 * step, and push(source, message) for each message sent to the object, whose answer it gives.
 */
@Linkable.HelpText("Runs a Python script: define start(), step() and push(source, message); this.getLinks() are the linked objects.")
public class PythonScript extends Entity implements Linkable
{
	public static final String[] BUILTIN_FUNCTIONS = {"start()", "step()", "push(source, message)"};

	/** The editor's text area for this script, kept between editor openings. */
	public RSyntaxTextArea area;
	public ActionRelay areaRelay;

	private final String script;
	private final LinkState links = new LinkState(this);
	private PythonInterpreter interp;
	private boolean failed = false;

	/** Sets up the Jython runtime and runs a first interpreter, so later ones start quickly. */
	public static void init()
	{
		Properties props = new Properties();
		// Keeps Jython from importing the site module at start-up.
		props.setProperty("python.import.site", "false");
		PythonInterpreter.initialize(System.getProperties(), props, new String[0]);
		// A throwaway run so that the first script in play does not pay the start-up cost.
		new PythonInterpreter().exec("pass");
	}

	public PythonScript(V3D pos, @PN("Script") @SP.Python String script)
	{
		super(pos);
		this.script = script;
	}

	/** Calls the script's function of that name, if it defines it; null when it does not or fails. */
	private Object call(String function, Object... args)
	{
		// The interpreter is made on the first call, so it binds the entities in the world at that
		// time.
		if(interp == null && !failed)
		{
			interp = new PythonInterpreter();
			interp.set("this", this);
			interp.set("ON", DefaultMessage.TriggerOn);
			interp.set("OFF", DefaultMessage.TriggerOff);
			HashMap<String, ArrayList<Entity>> groups = new HashMap<String, ArrayList<Entity>>();
			for(Entity e : World.me.getEntities())
			{
				// Only names that are valid Python identifiers are bound. Each entity still goes
				// into its class group.
				if(e.getName().matches("[A-Za-z_][A-Za-z_0-9]*"))
					interp.set(e.getName(), e);
				if(!groups.containsKey(e.getClass().getSimpleName()))
					groups.put(e.getClass().getSimpleName(), new ArrayList<Entity>());
				groups.get(e.getClass().getSimpleName()).add(e);
			}
			interp.set("objectGroups", groups);
			// The nested call finds interp already set, so it skips this setup.
			if(run())
				call("start");
		}
		// Once the script has failed, no function of it runs again.
		if(failed)
			return null;
		PyObject f = interp.get(function);
		// A function the script does not define is not an error.
		if(f == null || !f.isCallable())
			return null;
		PyObject[] pyArgs = new PyObject[args.length];
		for(int i = 0; i < args.length; i++)
			pyArgs[i] = Py.java2py(args[i]);
		try
		{
			return f.__call__(pyArgs).__tojava__(Object.class);
		}
		catch(Exception e)
		{
			System.err.println("Error in the script of " + getName() + ":");
			e.printStackTrace();
			failed = true;
			return null;
		}
	}

	/** Runs the whole script; false, and the script stops for good, when it fails. */
	private boolean run()
	{
		try
		{
			interp.exec(script);
			return true;
		}
		catch(Exception e)
		{
			System.err.println("Error in the script of " + getName() + ":");
			e.printStackTrace();
			failed = true;
			return false;
		}
	}

	@Override
	public void step()
	{
		call("step");
	}

	@Override
	public Object push(Linkable source, Object message)
	{
		// The answer is null when push is undefined or fails.
		return call("push", source, message);
	}

	@Override
	public void sendInitialMessage()
	{
	}

	@Override
	public void addLink(Linkable other) throws IllegalArgumentException
	{
		links.addIfAccepted(this, other);
	}

	@Override
	public boolean acceptLink(Linkable source) throws IllegalArgumentException
	{
		return true;
	}

	@Override
	public void breakLink(Linkable other)
	{
		links.breakLink(other);
	}

	@Override
	public Linkable[] getLinks()
	{
		return links.getLinks();
	}

	@Override
	public void setLinks(Linkable[] newLinks)
	{
		links.setLinks(newLinks);
	}

	@Override
	public void transformationChanged(byte how)
	{
	}

	@Override
	public void forceEagerEvaluation()
	{
	}
}

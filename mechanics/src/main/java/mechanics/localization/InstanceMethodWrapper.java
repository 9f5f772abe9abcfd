/*
 * Lets Python code call a Java object's methods by name. The constructor and addMethod collect the
 * overloads in order. __call__ tries them in that order, coercing each argument with the shared
 * Coercer, and returns the first match's result as a Python value.
 */
package mechanics.localization;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.python.core.Py;
import org.python.core.PyObject;

/**
 * A Python callable for the methods of one name on a Java object: a call runs the first
 * overload whose parameters the arguments can be coerced to.
 */
public class InstanceMethodWrapper extends PyObject
{
	private static final long serialVersionUID = 1L;
	
	private final Object target;
	private final String name;
	private final Coercer coercer;
	/**
	 * The order here decides which overload wins when more than one accepts the same arguments.
	 */
	private final ArrayList<Method> methods = new ArrayList<Method>();
	
	public InstanceMethodWrapper(Object target, String name, Coercer coercer, Method method)
	{
		this.target = target;
		this.name = name;
		this.coercer = coercer;
		methods.add(method);
	}
	
	public void addMethod(Method method)
	{
		methods.add(method);
	}
	
	@Override
	public PyObject __call__(PyObject[] args, String[] keywords)
	{
		for (Method m : methods)
		{
			Class<?>[] types = m.getParameterTypes();
			if (types.length != args.length)
				continue;
			Object[] javaArgs = new Object[args.length];
			boolean fits = true;
			// Stops at the first argument the coercer answers with Py.NoConversion. With
			// MakeTextCoercer any value fits a String parameter, so an earlier overload taking
			// String can take calls meant for a later one.
			for (int i = 0; i < args.length && fits; i++)
			{
				javaArgs[i] = coercer.coerce(args[i], types[i]);
				fits = javaArgs[i] != Py.NoConversion;
			}
			if (!fits)
				continue;
			try
			{
				return Py.java2py(m.invoke(target, javaArgs));
			} catch (InvocationTargetException e)
			{
				// The invoked method's own exception reaches Python, not its reflective wrapper.
				throw Py.JavaError(e.getCause());
			} catch (IllegalAccessException e)
			{
				throw Py.JavaError(e);
			}
		}
		throw Py.TypeError(name + ": no overload takes these " + args.length + " arguments");
	}
	
	@Override
	public String toString()
	{
		return "<method " + name + " of " + target + ">";
	}
}

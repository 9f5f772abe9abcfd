package mechanics.localization;

import org.python.core.Py;
import org.python.core.PyObject;

/** Converts Python values to the parameter types of Java methods. */
public class Coercer
{
	/** The value as the given type, or Py.NoConversion when it cannot be one. */
	public Object coerce(PyObject value, Class<?> type)
	{
		return value.__tojava__(type);
	}
	
	/** Also turns any value into text where a String is wanted. */
	public static class MakeTextCoercer extends Coercer
	{
		@Override
		public Object coerce(PyObject value, Class<?> type)
		{
			Object o = super.coerce(value, type);
			// Only String targets fall back to str(); any other failed coercion stays
			// NoConversion, so the overload is skipped.
			if (o == Py.NoConversion && type == String.class)
				return value.__str__().toString();
			return o;
		}
	}
}

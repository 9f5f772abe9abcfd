/*
 * Loads a language from the Python script res/lang/<name>.py into a Jython interpreter, whose
 * lexicon dictionary maps text keys to stub strings. Public instance methods of
 * DefaultLanguageMethods are exposed to the script, together with a Lookup decorator. text and
 * lookup pick a stub from the lexicon, or use the caller's native stub, and hand any miss to
 * MissingKeysMode. eval then expands bracketed invocations such as [quant, _1, _2] by calling the
 * named Python function. The constructor runs reloadLang, so the lexicon is ready before the first
 * lookup.
 */
package mechanics.localization;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import mechanics.PonyData;

import org.python.core.Py;
import org.python.core.PyDictionary;
import org.python.core.PyObject;
import org.python.core.PyStringMap;
import org.python.util.PythonInterpreter;

public class Language {
	/**
	 * Renders one stub in two languages, with _1 bound to the PonyData value and _2 to a random
	 * int from 0 to 9.
	 */
	public static void main(String[] args)
	{
		String key = "666";
		String stub = "There [isAre, _2] [quant, _1, _2] \t";
		PonyData pon = PonyData.SULPHUR;
		Language lang1 = new Language("english", MissingKeysMode.IGNORE);
		Language lang2 = new Language("nynorsk", MissingKeysMode.APPEND_FILE);
		
		System.out.println();
		System.out.println(lang1.text("english", key, stub, pon, (int) (Math.random()*10)));
		System.out.println(lang2.text("english", key, stub, pon, (int) (Math.random()*10)));
	}
	
	final String name;
	final MissingKeysMode missingKeysMode;
	final PythonInterpreter interpreter;
	/**
	 * Null when the script is missing or defines no dictionary named lexicon; every lookup then
	 * goes to missingKey.
	 */
	private PyDictionary lexicon;
	
	public Language(String name, MissingKeysMode missingKeysMode)
	{
		super();
		this.name = name;
		this.missingKeysMode = missingKeysMode;
		interpreter = new PythonInterpreter();
		reloadLang();
	}
	
	public void reloadLang()
	{
		// Fresh locals, so names from an earlier load don't survive a reload.
		interpreter.setLocals(new PyStringMap());
		
		final DefaultLanguageMethods defaults = new DefaultLanguageMethods(this);
		Coercer coercer = new Coercer.MakeTextCoercer();
		HashMap<String, InstanceMethodWrapper> defaultMethodMap = new HashMap<String, InstanceMethodWrapper>();
		// Overloads sharing a name are gathered into one wrapper, which is bound to that name in
		// the interpreter once.
		for (Method m : DefaultLanguageMethods.class.getDeclaredMethods())
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()))
			{
				InstanceMethodWrapper wrapper = defaultMethodMap.get(m.getName());
				if (wrapper == null)
				{
					wrapper = new InstanceMethodWrapper(defaults, m.getName(), coercer, m);
					defaultMethodMap.put(m.getName(), wrapper);
					interpreter.set(m.getName(), wrapper);
				} else
				{
					wrapper.addMethod(m);
				}
			}
		
		// The decorator passes the wrapped function's result to whatever lookup names in the
		// interpreter at call time.
		interpreter.exec("def Lookup(func):\n    def wrapper(*args, **kwargs):\n        return lookup(func(*args, **kwargs));\n    return wrapper;\n");
		
		String fname = "res/lang/"+name+".py";
		if (new File(fname).exists())
		{
			interpreter.execfile(fname);
			PyObject e = interpreter.get("lexicon");
			if (e instanceof PyDictionary)
				lexicon = (PyDictionary) e;
			else {
				if (e != null)
					System.err.println("Warning: The language "+this+" declares a non-dictionary lexicon: "+e);
				lexicon = null;
			}
		} else {
			lexicon = null;
		}
		
		if (missingKeysMode != MissingKeysMode.IGNORE && lexicon == null)
			System.err.println("Warning: The language "+this+" should have a lexicon, but doesn't");
	}
	
	public String lookup(String key, String nativeStub)
	{
		// Without a native stub, the key itself is the fallback text.
		if (nativeStub == null) nativeStub = key;
		if (lexicon == null)
			return missingKeysMode.missingKey(this, key, nativeStub);
		Object val = lexicon.get(key);
		if (val == null)
			return missingKeysMode.missingKey(this, key, nativeStub);
		else return val.toString();
	}

	public String text(String nativeLanguage, String key, String nativeStub, Object... args)
	{
		String stub;
		// For the native language the lexicon is skipped and the stub is used directly.
		if (nativeLanguage.equals(name))
			stub = nativeStub == null ? key : nativeStub;
		else stub = lookup(key, nativeStub);
		return eval(stub, args);
	}
	
	public String text(String key, Object... args)
	{
		return eval(lookup(key, null), args);
	}
	
	protected String eval(String stub, Object... args)
	{
		// Grammar: a backslash copies the next character literally, also inside terms. '[' opens
		// an invocation, ',' separates terms, and ']' closes it; whitespace right after a comma is
		// skipped, but trailing whitespace stays in the term. Terms beginning with '_' are
		// arguments: _0 is this Language, _1 is args[0], and _-1 is the last argument. A first
		// plain term must name a callable in the interpreter, and later plain terms are passed as
		// strings. For example, with args (pon, 7), "[quant, _1, _2]" calls quant(pon, 7) and
		// appends the result.
		StringBuilder textOutput = new StringBuilder(stub.length() + 128); //Will always have at least this capacity
		boolean esc = false;
		boolean ignoreSpaces = false;
		ArrayList<Object> invocation = null;
		StringBuilder currentOutput = textOutput;
		for (int i = 0; i < stub.length(); i++)
		{
			char c = stub.charAt(i);
			if (esc)
			{
				currentOutput.append(c);
				esc = false;
			} else if (c == '\\')
			{
				esc = true;
				ignoreSpaces = false;
			} else if (ignoreSpaces && Character.isWhitespace(c))
			{
				continue;
			} else
			{
				ignoreSpaces = false;
				if (invocation == null)
				{
					if (c == '[')
					{
						invocation = new ArrayList<Object>();
						currentOutput = new StringBuilder();
					}
					else
						currentOutput.append(c);
				} else
				{
					if (c == ']' || c == ',')
					{
						String term = currentOutput.toString();
						// Catches "[]", "[a,,b]" and "[a, ]", since the spaces after the comma are
						// skipped.
						if (term.isEmpty())
							throw new IllegalArgumentException(in(stub, i) + "Empty term");
						if (term.charAt(0) == '_')
						{
							Object arg;
							try
							{
								int id = Integer.parseInt(term.substring(1));
								if (id == 0)
								{
									arg = this;
								} else if (id > 0)
								{
									// Calling _3 with two args raises an out-of-bounds error,
									// which is reported below as an IllegalArgumentException.
									arg = args[id-1];
								} else arg = args[args.length + id];
							} catch (NumberFormatException e)
							{throw new IllegalArgumentException(in(stub, i) + "The underscore-prefixed term \""+term+"\" is not a parsable integer");}
							catch (ArrayIndexOutOfBoundsException e)
							{throw new IllegalArgumentException(in(stub, i) + "The term \""+term+"\" refers to an out-of-bounds argument (args=" + Arrays.toString(args) + ")");}
							invocation.add(arg);
						} else if (invocation.isEmpty())
						{
							PyObject function = interpreter.get(term);
							if (function == null)
								throw new IllegalArgumentException(in(stub, i) + "The term \""+term+"\" should be a function name, but isn't defined in "+this);
							if (!function.isCallable())
								throw new IllegalArgumentException(in(stub, i) + "The term \""+term+"\" refers to \""+function+"\", which isn't callable");
							invocation.add(function);
						} else invocation.add(term);
						if (c == ']')
						{
							currentOutput = textOutput;
							Object first = invocation.get(0);
							if (!(first instanceof PyObject && ((PyObject) first).isCallable()))
							{
								// A lone non-callable term, such as "[_1]", just prints that
								// argument.
								if (invocation.size() == 1)
								{
									currentOutput.append(String.valueOf(first));
								} else throw new IllegalArgumentException(in(stub, i) + "The invocation sequence contains multiple terms, but the first term is not a valid function name");
							} else
							{
								PyObject[] pyArgs = new PyObject[invocation.size() - 1];
								for (int j = 0; j < pyArgs.length; j++)
									pyArgs[j] = Py.java2py(invocation.get(1 + j));
								PyObject result;
								try
								{
									result = ((PyObject) first).__call__(pyArgs);
								} catch (Exception e)
								{throw new IllegalArgumentException(in(stub, i) + "Python error: " + e.toString(), e);}
								currentOutput.append(String.valueOf(result));
							}
							invocation = null;
						} else
						{
							// After a comma, the buffer is cleared for the next term.
							currentOutput.setLength(0);
							ignoreSpaces = true;
						}
					} else currentOutput.append(c);
				}
			}
		}
		// Catches a stub that ends in a lone backslash.
		if (esc)
			throw new IllegalArgumentException(in(stub, stub.length()) + "Unterminated escape sequence");
		if (invocation != null)
			throw new IllegalArgumentException(in(stub, stub.length()) + "Unterminated invocation sequence (missing ']')");
		return textOutput.toString();
	}
	
	private String in(String source, int index)
	{
		// Reports a 1-based position.
		return "Position "+(index+1)+" in \""+source+"\": ";
	}
	
	@Override
	public String toString()
	{
		return "'"+name+'\'';
	}
}

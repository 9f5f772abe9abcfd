package util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Defines classes itself from its parent's class path, so that they and their static state are
 * separate from the parent's copies. JInput's own classes (net.java.games.input) stay with the
 * parent, so that objects made here can be used as those types.
 */
public class CustomClassLoader extends ClassLoader {
	public CustomClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	public Class<?> findClass(String name) throws ClassNotFoundException {
		if (name.startsWith("net.java.games.input."))
			return getParent().loadClass(name);
		InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
		if (in == null)
			throw new ClassNotFoundException(name);
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1)
				bos.write(buf, 0, n);
			byte[] b = bos.toByteArray();
			return defineClass(name, b, 0, b.length);
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		} finally {
			Calc.forceClose(in);
		}
	}
}

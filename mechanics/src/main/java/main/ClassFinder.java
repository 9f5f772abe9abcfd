package main;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Finds the classes on the class path of the loader that loaded the game (its nearest URLClassLoader, as
 * under Maven's exec:java, else java.class.path), in folders and jars, without initialising them.
 */
public class ClassFinder {
	/**
	 * The top-level classes in the package pkg ("" for all), and with recursive in its
	 * sub-packages too, that are superType or extend or implement it; with publicOnly, only
	 * public ones.
	 */
	public static Iterable<Class<?>> getSubclassesIn(String pkg, boolean recursive, boolean publicOnly, Class<?> superType) {
		// Example: "a.b" becomes "a/b/", the form jar entry names use.
		String prefix = pkg.isEmpty() ? "" : pkg.replace('.', '/') + '/';
		ArrayList<String> names = new ArrayList<String>();
		for (String entry : classPath()) {
			File f = new File(entry);
			if (f.isDirectory())
				listDir(new File(f, prefix), prefix, recursive, names);
			else if (f.isFile() && entry.endsWith(".jar")) {
				try (JarFile jar = new JarFile(f)) {
					for (Enumeration<JarEntry> en = jar.entries(); en.hasMoreElements();) {
						String n = en.nextElement().getName();
						// Without recursive, a '/' after the prefix marks a sub-package. With
						// prefix "a/", "a/B.class" is kept and "a/c/D.class" is not.
						if (n.startsWith(prefix) && (recursive || n.indexOf('/', prefix.length()) < 0))
							names.add(n);
					}
				} catch (IOException e) {
					System.err.println("Warning: Could not read " + f + ": " + e);
				}
			}
		}
		ArrayList<Class<?>> result = new ArrayList<Class<?>>();
		for (String n : names) {
			// '$' leaves out nested and anonymous classes.
			if (!n.endsWith(".class") || n.contains("$") || n.endsWith("module-info.class") || n.startsWith("META-INF"))
				continue;
			try {
				// Strips ".class" (6 chars). Passing false skips static initialisers, such as
				// Controllers' library extraction.
				Class<?> c = Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, ClassFinder.class.getClassLoader());
				// isAssignableFrom also accepts superType itself.
				if (superType.isAssignableFrom(c) && (!publicOnly || Modifier.isPublic(c.getModifiers())))
					result.add(c);
			} catch (Throwable t) {
				// A class that can't be loaded here (a missing optional dependency) is left out.
			}
		}
		return result;
	}

	private static List<String> classPath() {
		ArrayList<String> entries = new ArrayList<String>();
		// Stops at the first URLClassLoader up the chain that yields any entries.
		for (ClassLoader l = ClassFinder.class.getClassLoader(); l != null && entries.isEmpty(); l = l.getParent())
			if (l instanceof URLClassLoader)
				for (URL u : ((URLClassLoader) l).getURLs())
					try {
						entries.add(new File(u.toURI()).getPath());
					} catch (URISyntaxException | IllegalArgumentException e) {
						// Not a local file or folder: nothing to list.
					}
		return entries.isEmpty() ? Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)) : entries;
	}

	private static void listDir(File dir, String prefix, boolean recursive, ArrayList<String> names) {
		File[] files = dir.listFiles();
		// Null when the package folder is missing from this entry or cannot be read.
		if (files == null)
			return;
		for (File f : files) {
			if (f.isDirectory()) {
				if (recursive)
					listDir(f, prefix + f.getName() + '/', true, names);
			} else
				names.add(prefix + f.getName());
		}
	}
}

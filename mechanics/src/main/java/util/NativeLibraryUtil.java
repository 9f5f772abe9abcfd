package util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Finds a native library for this operating system and architecture among the class-path
 * resources beside an anchor class (at the root of its jar, or in the anchor's package folder),
 * and writes it to a folder or loads it. The file name is prefix + base + (32- or 64-bit suffix) +
 * extension, as given per operating system to the constructor.
 */
public class NativeLibraryUtil {
	private final String prefix, suffix32, suffix64, extension;

	public NativeLibraryUtil(String linuxPrefix, String linuxSuffix32, String linuxSuffix64, String linuxExtension,
			String windowsPrefix, String windowsSuffix32, String windowsSuffix64, String windowsExtension,
			String macPrefix, String macSuffix32, String macSuffix64, String macExtension) {
		String os = System.getProperty("os.name", "").toLowerCase();
		if (isWindows()) {
			prefix = windowsPrefix; suffix32 = windowsSuffix32; suffix64 = windowsSuffix64; extension = windowsExtension;
		} else if (os.contains("mac")) {
			prefix = macPrefix; suffix32 = macSuffix32; suffix64 = macSuffix64; extension = macExtension;
		} else {
			prefix = linuxPrefix; suffix32 = linuxSuffix32; suffix64 = linuxSuffix64; extension = linuxExtension;
		}
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	private String libraryName(String base) {
		boolean is64 = System.getProperty("os.arch", "").contains("64");
		return prefix + base + (is64 ? suffix64 : suffix32) + extension;
	}

	/**
	 * Writes the library of the given base name into dir, under its own name or under fileName
	 * when that is not null. Returns the written file, or null when there is no such library here
	 * (no names given for this operating system, or no such resource).
	 */
	public File extractLibrary(Class<?> anchor, String base, File dir, String fileName) {
		if (prefix == null)
			return null;
		String name = libraryName(base);
		InputStream in = anchor.getResourceAsStream("/" + name);
		if (in == null)
			in = anchor.getResourceAsStream(name);
		if (in == null) {
			System.err.println("Warning: Native library " + name + " not found beside " + anchor.getName());
			return null;
		}
		File f = new File(dir, fileName == null ? name : fileName);
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			return f;
		} catch (IOException e) {
			System.err.println("Warning: Could not write native library " + f);
			e.printStackTrace();
			return null;
		} finally {
			Calc.forceClose(in);
			Calc.forceClose(out);
		}
	}

	/** Extracts the library to a temporary folder and loads it. */
	public void loadLibraryFromJar(Class<?> anchor, String base) {
		File f;
		try {
			File dir = Files.createTempDirectory("natives").toFile();
			dir.deleteOnExit();
			f = extractLibrary(anchor, base, dir, null);
		} catch (IOException e) {
			throw new UnsatisfiedLinkError("Could not create a folder for " + base + ": " + e);
		}
		if (f == null)
			throw new UnsatisfiedLinkError("No native library " + base + " for this platform");
		f.deleteOnExit();
		System.load(f.getAbsolutePath());
	}
}

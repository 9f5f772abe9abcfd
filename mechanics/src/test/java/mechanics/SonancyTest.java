/*
 * Checks how Sonancy picks a surface for a texture from its colour, and that a line in
 * res/sonancy.txt naming an unknown surface doesn't stop the class from loading. guess registers a
 * uniform 4x4 RGBA texture under a name and asks for the surface of a Tex of that name.
 */
package mechanics;

import static org.junit.jupiter.api.Assertions.*;

import com.jogamp.opengl.GL2;

import graphics.Tex;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

public class SonancyTest {
	private static Sonancy guess(String name, int r, int g, int b) {
		// 16 pixels of 4 bytes each, all of one colour and fully opaque.
		byte[] rgba = new byte[16 * 4];
		for (int i = 0; i < rgba.length; i += 4) {
			rgba[i] = (byte) r;
			rgba[i + 1] = (byte) g;
			rgba[i + 2] = (byte) b;
			rgba[i + 3] = (byte) 255;
		}
		Sonancy.registerTexture(name, rgba, GL2.GL_RGBA);
		return Sonancy.getSonancyFor(new Tex(name, new int[] {0}, GL2.GL_TEXTURE_2D, 4, 4, 1, 4, 4, 1));
	}

	@Test
	public void textureColourGivesSurface() {
		assertEquals(Sonancy.Rock, guess("testGray", 128, 128, 128));
		assertEquals(Sonancy.Snow, guess("testWhite", 250, 250, 250));
		assertEquals(Sonancy.Metal, guess("testBlack", 5, 5, 5));
		assertEquals(Sonancy.Dirt, guess("testClay", 230, 40, 20));
		assertEquals(Sonancy.Default, guess("testBlue", 30, 60, 230));
		// A texture already mapped keeps its surface.
		assertEquals(Sonancy.Rock, guess("testGray", 250, 250, 250));
	}

	@Test
	public void aFileLineNamingNoSurfaceIsSkipped() throws Exception {
		File file = new File("res/sonancy.txt");
		byte[] shipped = Files.readAllBytes(file.toPath());
		Files.write(file.toPath(), (new String(shipped) + "testStone:Marble\n").getBytes());
		ArrayList<URL> urls = new ArrayList<URL>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			urls.add(new File(entry).toURI().toURL());
		// A loader of its own reads the file anew.
		try (URLClassLoader fresh = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
			assertNotNull(Class.forName("mechanics.Sonancy", true, fresh).getField("Rock").get(null));
		} finally {
			// The file is put back whether or not loading failed.
			Files.write(file.toPath(), shipped);
		}
	}
}

package graphics;

import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.GLBuffers;

import main.Main;
import mechanics.Sonancy;
import settings.GraphicsSettings;
import util.V3D;

/**
 * The graphics context: the GL and GLU objects, the fonts, the textures (res/textures) and sprites
 * (res/sprites) by name, the GL state stack and 2D drawing helpers. Made once the GL context
 * exists; its statics are set by the constructor.
 */
public class GFX {
	public static final float[] BLACK = {0, 0, 0, 1};
	public static final float[] WHITE = {1, 1, 1, 1};
	public static final float[] GRAY = {0.5f, 0.5f, 0.5f, 1};
	public static final float[] RED = {1, 0, 0, 1};
	public static final float[] MAGENTA = {1, 0, 1, 1};
	public static final float[] RUST = {0.72f, 0.25f, 0.05f, 1};

	public static final String TEXTURE_DIR = "res/textures", SPRITE_DIR = "res/sprites";

	public static GL2 gl;
	public static GLU glu;
	public static GFX gfx;
	/** How bright the world's ambient light is, 1 as set. */
	public static float ambientMultiplier = 1;

	/**
	 * Keyed by file name without extension or frame suffix. An equal name from another folder
	 * replaces the entry.
	 */
	private static final HashMap<String, Tex> textures = new HashMap<String, Tex>(), sprites = new HashMap<String, Tex>();
	/**
	 * Filled under its own lock by deleteLater and emptied by step, so deletions may be queued
	 * from any thread.
	 */
	private static final ArrayList<int[]> deletions = new ArrayList<int[]>();
	/**
	 * The greedy first group splits at the last underscore that is followed only by digits:
	 * "fire_ball_3" gives "fire_ball" and frame 3.
	 */
	private static final Pattern FRAME = Pattern.compile("(.*)_(\\d+)");

	public final GraphicsSettings settings;
	public final GLTextRenderer anon16, polyglott32, kirsty48, dueDate96;

	/** With loadTexturesNow the textures are loaded at once, else at loadTextures. */
	public GFX(GL2 gl, GraphicsSettings settings, boolean debug, boolean loadTexturesNow) {
		// The statics are set first because loadTextures, below, reads gfx.settings.
		GFX.gl = gl;
		GFX.glu = new GLU();
		GFX.gfx = this;
		this.settings = settings;
		anon16 = new GLTextRenderer(new Font(Font.MONOSPACED, Font.PLAIN, 16));
		polyglott32 = new GLTextRenderer(new Font(Font.SANS_SERIF, Font.PLAIN, 32));
		kirsty48 = new GLTextRenderer(new Font(Font.SERIF, Font.BOLD, 48));
		dueDate96 = new GLTextRenderer(new Font(Font.SANS_SERIF, Font.BOLD, 96));
		if(debug)
			System.out.println("GFX: debug GL on");
		if(loadTexturesNow)
			loadTextures();
	}

	/** The mix of a and b, t of the way from a to b, per component. */
	public static float[] mix4f(float[] a, float[] b, float t) {
		float[] r = new float[4];
		for(int i = 0; i < 4; i++)
			r[i] = a[i] + (b[i] - a[i]) * t;
		return r;
	}

	public static void pushAttrib(int bits) {
		gl.glPushAttrib(bits);
	}

	public static void popAttrib() {
		gl.glPopAttrib();
	}

	/** The state every game state starts from: 2D, no depth test or lighting, normal blending, white. */
	public static void loadDefaults() {
		gl.glDisable(GL2.GL_DEPTH_TEST);
		gl.glDisable(GL2.GL_LIGHTING);
		gl.glDisable(GL2.GL_CULL_FACE);
		gl.glDisable(GL2.GL_FOG);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glEnable(GL2.GL_BLEND);
		BlendMode.NORMAL.set();
		gl.glColor4f(1, 1, 1, 1);
		// All three matrix stacks are reset. MODELVIEW comes last, so later transforms go to it.
		for(int mode : new int[] {GL2.GL_TEXTURE, GL2.GL_PROJECTION, GL2.GL_MODELVIEW}) {
			gl.glMatrixMode(mode);
			gl.glLoadIdentity();
		}
		// Before the canvas exists, the viewport is left as it is.
		if(Main.canvas != null)
			gl.glViewport(0, 0, Main.canvas.getSurfaceWidth(), Main.canvas.getSurfaceHeight());
	}

	/** Loads the textures and sprites; the textures are also given to Sonancy. */
	public static void loadTextures() {
		System.out.print("Loading textures: ");
		loadDir(new File(TEXTURE_DIR), true, textures);
		loadDir(new File(SPRITE_DIR), true, sprites);
		System.out.println();
		// Called after both folders, even when some images failed to load.
		Sonancy.allTexturesLoaded();
	}

	/**
	 * Loads each image in dir (and its subfolders when recursive) into map under its name without
	 * extension. Images named NAME_0, NAME_1, ... are the frames of one texture NAME.
	 */
	public static void loadDir(File dir, boolean recursive, Map<String, Tex> map) {
		File[] files = dir.listFiles();
		if(files == null) {
			System.err.println("Warning: No texture folder " + dir);
			return;
		}
		// The TreeMaps keep frames in ascending number, and gaps close up: frames 0, 2 and 5
		// become ids 0, 1 and 2.
		TreeMap<String, TreeMap<Integer, File>> frames = new TreeMap<String, TreeMap<Integer, File>>();
		for(File f : files) {
			if(f.isDirectory()) {
				if(recursive)
					loadDir(f, recursive, map);
				continue;
			}
			String name = f.getName();
			int dot = name.lastIndexOf('.');
			// A name with no dot, or one starting with the dot, is skipped.
			if(dot <= 0)
				continue;
			name = name.substring(0, dot);
			int frame = 0;
			Matcher m = FRAME.matcher(name);
			if(m.matches()) {
				name = m.group(1);
				frame = Integer.parseInt(m.group(2));
			}
			// A file with no frame suffix is frame 0. NAME and NAME_0 together keep whichever is
			// listed later.
			if(!frames.containsKey(name))
				frames.put(name, new TreeMap<Integer, File>());
			frames.get(name).put(frame, f);
		}
		for(Map.Entry<String, TreeMap<Integer, File>> e : frames.entrySet()) {
			String name = e.getKey();
			try {
				Tex t = null;
				int[] ids = new int[e.getValue().size()];
				int i = 0;
				for(File f : e.getValue().values()) {
					// The map is told apart by identity. Only the texture folder is given to
					// Sonancy, once per frame.
					t = load(name, BufferedImageUtil.read(f), map == textures);
					ids[i++] = t.tex[0];
				}
				// Size and texture size are taken from the last frame loaded.
				map.put(name, map == sprites ? new AtlasSprite(name, ids, t.target, t.width, t.height, t.texWidth, t.texHeight)
						: new Tex(name, ids, t.target, t.width, t.height, 1, t.texWidth, t.texHeight, 1));
				System.out.print(name + " ");
			} catch(IOException ex) {
				System.err.println("Warning: Could not load texture " + name + " in " + dir + ": " + ex.getMessage());
			}
		}
	}

	private static Tex load(String name, BufferedImage img, boolean registerSonancy) {
		img = BufferedImageUtil.ensureSupported(name, img);
		int format = BufferedImageUtil.getGLTransferFormat(name, img);
		int components = GLBuffers.componentCount(format);
		int w = img.getWidth(), h = img.getHeight();
		// One byte per component, since all three accepted types store bytes: 4 for RGBA, 3 for
		// RGB, 1 for luminance.
		byte[] bytes = new byte[w * h * components];
		img.getRaster().getDataElements(0, 0, w, h, bytes);
		if(registerSonancy)
			Sonancy.registerTexture(name, bytes, format);
		int tw = w, th = h;
		if(!gfx.settings.npots) {
			// The next power of two at or above the size: 100 gives highestOneBit(99) = 64,
			// shifted to 128, and 128 stays 128. A size of 1 gives 0, hence the max with 1.
			tw = Integer.highestOneBit(w - 1) << 1;
			th = Integer.highestOneBit(h - 1) << 1;
			tw = Math.max(tw, 1);
			th = Math.max(th, 1);
		}
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		gl.glBindTexture(GL2.GL_TEXTURE_2D, ids[0]);
		int filter = gfx.settings.bilinear ? GL2.GL_LINEAR : GL2.GL_NEAREST;
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		// Rows are tightly packed. Under the default 4-byte alignment, RGB or luminance rows of
		// odd width would be read skewed.
		gl.glPixelStorei(GL2.GL_UNPACK_ALIGNMENT, 1);
		int internal = BufferedImageUtil.getGLInternalFormat(name, img);
		if(tw == w && th == h) {
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internal, w, h, 0, format, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytes));
		}else {
			// The padded texture is allocated empty and the image is put in its top-left corner.
			// drawTexture samples only that part.
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, internal, tw, th, 0, format, GL2.GL_UNSIGNED_BYTE, null);
			gl.glTexSubImage2D(GL2.GL_TEXTURE_2D, 0, 0, 0, w, h, format, GL2.GL_UNSIGNED_BYTE, ByteBuffer.wrap(bytes));
		}
		return new Tex(name, ids, GL2.GL_TEXTURE_2D, w, h, 1, tw, th, 1);
	}

	/** A texture of the image, made now (on the GL thread). */
	public static Tex createTexture(String name, BufferedImage img) {
		return load(name, img, false);
	}

	/** Makes a texture made elsewhere available by its name through tex. */
	public static void registerTexture(Tex t) {
		textures.put(t.name, t);
	}

	/** The texture of that name, or null with a warning when there is none. */
	public static Tex tex(String name) {
		Tex t = textures.get(name);
		if(t == null)
			System.err.println("Warning: No texture named " + name);
		return t;
	}

	/** The sprite of that name, or null with a warning when there is none. */
	public static AtlasSprite spr(String name) {
		AtlasSprite t = (AtlasSprite) sprites.get(name);
		if(t == null)
			System.err.println("Warning: No sprite named " + name);
		return t;
	}

	static void deleteLater(int[] names) {
		synchronized(deletions) {
			deletions.add(names);
		}
	}

	/** Per-step housekeeping on the GL thread: deletes the textures destroyed since the last step. */
	public static void step() {
		synchronized(deletions) {
			for(int[] names : deletions)
				gl.glDeleteTextures(names.length, names, 0);
			deletions.clear();
		}
	}

	public static HPRS genHPRS(int usage, int primitive, boolean normals, boolean colors, boolean secondTexCoords, boolean texCoords, boolean indexed, String name) {
		return new HPRS(usage, primitive, normals, colors, secondTexCoords, texCoords, indexed, name);
	}

	public static HPRF genHPRF(int usage, int primitive, boolean normals, boolean colors, boolean secondTexCoords, boolean texCoords, boolean indexed, String name) {
		return new HPRF(usage, primitive, normals, colors, secondTexCoords, texCoords, indexed, name);
	}

	/** A new HPRS sharing the vertices of src (a copy), with no indices yet. */
	public static HPRS genHPRSFrom(HPRS src, int primitive, String name) {
		HPRS r = new HPRS(src.usage, primitive, src.hasNormals, src.hasColors, false, src.hasTexCoords, true, name);
		// The clone keeps the two objects from sharing an array. getVData also trims src's own
		// array to its length.
		r.setPrepackedVData(src.getVData().clone());
		return r;
	}

	/** A new HPRF sharing the vertices of src (a copy), with no indices yet. */
	public static HPRF genHPRFFrom(HPRF src, int primitive, String name) {
		HPRF r = new HPRF(src.usage, primitive, src.hasNormals, src.hasColors, false, src.hasTexCoords, true, name);
		r.setPrepackedVData(src.getVData().clone());
		return r;
	}

	public static void texDisable() {
		gl.glDisable(GL2.GL_TEXTURE_2D);
	}

	/** Moves the origin to p and turns the x-y plane to face the camera, so that what is drawn on it is seen head on. */
	public static void transformTowardsCamera(V3D p) {
		gl.glTranslated(p.x(), p.y(), p.z());
		float[] m = new float[16];
		gl.glGetFloatv(GL2.GL_MODELVIEW_MATRIX, m, 0);
		// Writing identity into the upper-left 3x3 drops rotation and scale but keeps the
		// translation, so a scaled view still draws at unit size.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				m[i * 4 + j] = i == j ? 1 : 0;
		gl.glLoadMatrixf(m, 0);
	}

	/** A filled rectangle in the current colour. */
	public static void drawRectangle(float x0, float y0, float x1, float y1) {
		// Texturing is off, so a bound texture does not tint the rectangle.
		texDisable();
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glVertex2f(x0, y0);
		gl.glVertex2f(x0, y1);
		gl.glVertex2f(x1, y0);
		gl.glVertex2f(x1, y1);
		gl.glEnd();
	}

	/**
	 * Draws a frame of a texture at its size times (xScale, yScale), turned by angle radians about
	 * the point (x, y, z). The anchor is a numeric-keypad direction from the point to the image,
	 * with y pointing down: 7 puts the image up and left of the point, 5 centres it, 3 puts it
	 * down and right. A sprite is moved further by its origin.
	 */
	public static void drawTexture(Tex t, int frame, float x, float y, float z, int anchor, float xScale, float yScale, float angle) {
		float w = t.width * xScale, h = t.height * yScale;
		// Keypad anchors 1 to 9: col counts 0 to 2 from the left, row 0 to 2 from the bottom key
		// row. Anchor 7 gives col 0 and row 2, so x0 = -w and y0 = -h. Anchor 3 gives x0 = y0 = 0.
		int col = (anchor - 1) % 3, row = (anchor - 1) / 3;
		float x0 = (col - 1) * w / 2 - w / 2, y0 = -(row - 1) * h / 2 - h / 2;
		if (t instanceof AtlasSprite) {
			x0 -= ((AtlasSprite) t).origin.p[0] * xScale;
			y0 -= ((AtlasSprite) t).origin.p[1] * yScale;
		}
		// Texture coordinates stop at the image's share of a padded texture: 100 of 128 gives
		// 0.78125.
		float s = (float) t.width / t.texWidth, u = (float) t.height / t.texHeight;
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glTranslatef(x, y, z);
		// angle is in radians but glRotatef takes degrees. Rotating after the translate turns the
		// image about (x, y, z).
		gl.glRotatef((float) Math.toDegrees(angle), 0, 0, 1);
		t.enable(0, frame);
		gl.glBegin(GL2.GL_TRIANGLE_STRIP);
		gl.glTexCoord2f(0, 0);
		gl.glVertex2f(x0, y0);
		gl.glTexCoord2f(0, u);
		gl.glVertex2f(x0, y0 + h);
		gl.glTexCoord2f(s, 0);
		gl.glVertex2f(x0 + w, y0);
		gl.glTexCoord2f(s, u);
		gl.glVertex2f(x0 + w, y0 + h);
		gl.glEnd();
		t.disable();
		gl.glPopMatrix();
	}
}

package graphics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/** A skeleton with its animation frames, loaded from a BVH file in res/armatures. */
public class Armature {
	public static final String DIR = "res/armatures/";
	/**
	 * Shared by get() and joinBVH(), both synchronized on the class.
	 */
	private static final HashMap<String, Armature> cache = new HashMap<String, Armature>();

	public final String name;
	public int frames;
	/** Whether a pony animates this armature; another takes a softCopy. */
	public boolean isInUse;
	public float frameTime;
	private final LinkedHashMap<String, Bone> bones = new LinkedHashMap<String, Bone>();

	/** The armature of the BVH file of that name, loaded on first use. */
	public static synchronized Armature get(String name) {
		Armature a = cache.get(name);
		if (a == null) {
			try {
				a = read(name, new File(DIR + name));
			} catch (IOException e) {
				// A failed load is not cached, so a later get() tries again.
				throw new RuntimeException("Could not load armature " + name, e);
			}
			cache.put(name, a);
		}
		return a;
	}

	private Armature(String name) {
		this.name = name;
	}

	/**
	 * Joins BVH files of one skeleton into one armature, registered as name + ".bvh", their
	 * frames one after the other. Returns the number of frames of each file.
	 */
	public static synchronized int[] joinBVH(String name, String... files) {
		// files must not be empty, since parts[0] is read.
		Armature[] parts = new Armature[files.length];
		int[] lengths = new int[files.length];
		for (int i = 0; i < files.length; i++) {
			parts[i] = get(files[i]);
			lengths[i] = parts[i].frames;
		}
		// The skeleton is the first file's. E.g. files of 30 and 20 frames give 50 frames and
		// lengths {30, 20}.
		Armature joined = parts[0].copy(name + ".bvh", true);
		joined.frames = 0;
		for (Armature a : parts)
			joined.frames += a.frames;
		for (Bone b : joined.bones.values()) {
			float[][] motion = new float[joined.frames][];
			int at = 0;
			for (Armature a : parts) {
				Bone src = a.getBone(b.name);
				for (int f = 0; f < a.frames; f++)
					motion[at++] = src == null ? new float[b.channels.length] : src.motion[f].clone();
			}
			b.motion = motion;
		}
		// Replaces any armature already cached under that name.
		cache.put(joined.name, joined);
		return lengths;
	}

	/** A copy of the skeleton; with ownMotion the frames are copied too, else they are shared. */
	private Armature copy(String name, boolean ownMotion) {
		Armature a = new Armature(name);
		a.frames = frames;
		a.frameTime = frameTime;
		for (Bone b : bones.values()) {
			// Parents come before children in bones' order, so the parent's copy already exists.
			Bone c = new Bone(b.name, b.parent == null ? null : a.bones.get(b.parent.name));
			System.arraycopy(b.offsetFromParent, 0, c.offsetFromParent, 0, 3);
			// Channel names are shared in both modes.
			c.channels = b.channels;
			// clone copies only the array of frames. Each frame's values stay shared.
			c.motion = ownMotion ? b.motion.clone() : b.motion;
			a.bones.put(c.name, c);
		}
		return a;
	}

	/** An armature of the same frames with a pose of its own, for a second pony to animate. */
	public Armature softCopy() {
		return copy(name, false);
	}

	/** Poses every bone at a frame. */
	public void pose(int frame) {
		for (Bone b : bones.values())
			b.pose(frame);
	}

	/** The bone of that name, or null when there is none. */
	public Bone getBone(String name) {
		return bones.get(name);
	}

	/**
	 * Reads a BVH file: a HIERARCHY of ROOT and JOINT blocks, each with OFFSET and CHANNELS (End
	 * Site blocks only end a chain), then MOTION with the frame count, the frame time and one line
	 * of channel values per frame, in the order the channels were declared.
	 */
	static Armature read(String name, File f) throws IOException {
		Armature a = new Armature(name);
		List<String> tokens = new ArrayList<String>();
		// Tokens are split on whitespace, so braces and keywords must stand apart.
		for (String t : new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim().split("\\s+"))
			tokens.add(t);
		ArrayList<Bone> order = new ArrayList<Bone>();
		ArrayList<Bone> stack = new ArrayList<Bone>();
		boolean endSite = false;
		int i = 0;
		while (i < tokens.size() && !tokens.get(i).equals("MOTION")) {
			String t = tokens.get(i++);
			if (t.equals("ROOT") || t.equals("JOINT")) {
				// The parent is the innermost open joint.
				Bone b = new Bone(tokens.get(i++), stack.isEmpty() ? null : stack.get(stack.size() - 1));
				a.bones.put(b.name, b);
				order.add(b);
				stack.add(b);
			} else if (t.equals("End")) {
				// Skips "Site".
				i++;
				endSite = true;
			} else if (t.equals("OFFSET")) {
				float[] off = {Float.parseFloat(tokens.get(i)), Float.parseFloat(tokens.get(i + 1)), Float.parseFloat(tokens.get(i + 2))};
				i += 3;
				// An End Site's offset is read and dropped.
				if (!endSite)
					System.arraycopy(off, 0, stack.get(stack.size() - 1).offsetFromParent, 0, 3);
			} else if (t.equals("CHANNELS")) {
				int n = Integer.parseInt(tokens.get(i++));
				stack.get(stack.size() - 1).channels = tokens.subList(i, i + n).toArray(new String[n]);
				i += n;
			} else if (t.equals("}")) {
				// The brace that closes an End Site pops no bone.
				if (endSite)
					endSite = false;
				else
					stack.remove(stack.size() - 1);
			} else if (!t.equals("{") && !t.equals("HIERARCHY")) {
				throw new IOException(f + ": unexpected \"" + t + "\"");
			}
		}
		if (i < tokens.size()) {
			// Expects exactly "Frames:" and "Frame Time:" as single-word tokens.
			i += 2; // "MOTION" "Frames:"
			a.frames = Integer.parseInt(tokens.get(i++));
			i += 2; // "Frame" "Time:"
			a.frameTime = Float.parseFloat(tokens.get(i++));
			// Without a MOTION section, motion stays unset and frames stays 0.
			for (Bone b : order)
				b.motion = new float[a.frames][b.channels.length];
			// Each frame's values come bone by bone in declaration order, each bone's channels in
			// turn.
			for (int frame = 0; frame < a.frames; frame++)
				for (Bone b : order)
					for (int c = 0; c < b.channels.length; c++)
						b.motion[frame][c] = Float.parseFloat(tokens.get(i++));
		}
		return a;
	}
}

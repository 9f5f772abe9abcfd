package graphics;

import java.util.ArrayList;

/** A joint of an armature: its offset from its parent, its channels and their values per frame. */
public class Bone {
	public final String name;
	public final Bone parent;
	public final float[] offsetFromParent = new float[3];
	/** Channel names as in the BVH file, such as Xposition or Zrotation. */
	public String[] channels = new String[0];
	/** Channel values, [frame][channel]. */
	public float[][] motion = new float[0][];
	final ArrayList<Bone> children = new ArrayList<Bone>();

	public Bone(String name, Bone parent) {
		this.name = name;
		this.parent = parent;
		if (parent != null)
			parent.children.add(this);
	}
}

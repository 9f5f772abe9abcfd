package game;

import graphics.Model;

/** Models that are drawn as they were loaded (no armature), shared by all who draw them. */
public class StaticModel {
	/** The model of that file, marked in use. */
	public static Model procureStaticModel(String fname) {
		Model m = Model.get(fname);
		// A missing model comes back null and is returned as is.
		if (m != null)
			m.isInUse = true;
		return m;
	}
}

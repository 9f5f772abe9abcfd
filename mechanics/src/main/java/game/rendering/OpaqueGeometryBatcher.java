package game.rendering;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Batches opaque geometry for drawing, and keeps the batch sizes each map needed, so that the next
 * load of the map can size its batches at once (res/generated/batches/MAP.txt).
 */
public class OpaqueGeometryBatcher {
	public static final OpaqueGeometryBatcher me = new OpaqueGeometryBatcher();
	private static final File DIR = new File("res/generated/batches");

	/**
	 * Keeps insertion order, so the lines are written in the order the batches were first
	 * recorded.
	 */
	private final LinkedHashMap<String, Integer> batchSizes = new LinkedHashMap<String, Integer>();

	/** Writes the batch sizes of the map as "batch = size" lines. */
	public void writeBatchSizes(String mapName) {
		// If the directory cannot be made, opening the file fails and is reported below.
		DIR.mkdirs();
		PrintWriter pw = null;
		try {
			// A failed open leaves pw null, and the catch below reports it.
			pw = new PrintWriter(new File(DIR, mapName + ".txt"), "UTF-8");
			for (Map.Entry<String, Integer> e : batchSizes.entrySet())
				pw.println(e.getKey() + " = " + e.getValue());
		} catch (IOException e) {
			System.err.println("Warning: Could not write the batch sizes of " + mapName + ": " + e);
		} finally {
			if (pw != null)
				pw.close();
		}
	}
}

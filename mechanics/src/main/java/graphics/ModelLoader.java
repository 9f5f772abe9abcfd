package graphics;

import java.io.IOException;

/** Reads a model file of one format from res/models; Model.get picks the loader by file extension. */
public interface ModelLoader {
	/**
	 * Throws IOException when the file cannot be read or parsed; Model.get then warns and returns
	 * null.
	 */
	public Model load(String fname) throws IOException;
}

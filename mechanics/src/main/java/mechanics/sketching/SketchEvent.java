package mechanics.sketching;

import java.io.DataOutputStream;
import java.io.IOException;

/** One record of a stroke file: a tag byte naming the kind of event, then its fields. */
public abstract class SketchEvent {
	/** Writes the tag byte and the fields, in the form SketchModel.readStrokes reads. */
	public abstract void write(DataOutputStream dos) throws IOException;
}

package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** A pen position with its size, opacity and falloff. Tag 1. */
public class PencilEvent extends SketchEvent {
	public double x, y;
	public final double size, opacity, falloff;

	public PencilEvent(double x, double y, double size, double opacity, double falloff) {
		this.x = x;
		this.y = y;
		this.size = size;
		this.opacity = opacity;
		this.falloff = falloff;
	}

	/** Reads the fields that follow the tag byte. */
	public PencilEvent(DataInputStream dis) throws IOException {
		// Java evaluates arguments left to right, so the doubles are read in the order written.
		this(dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble(), dis.readDouble());
	}

	@Override
	public void write(DataOutputStream dos) throws IOException {
		// One tag byte and five 8-byte doubles make 41 bytes, in the order the reading constructor
		// takes them.
		dos.write(1);
		dos.writeDouble(x);
		dos.writeDouble(y);
		dos.writeDouble(size);
		dos.writeDouble(opacity);
		dos.writeDouble(falloff);
	}
}

package mechanics.sketching;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Starts a stroke: the pen colour and the largest spacing between stamped points. Tag 0. */
public class ToolEvent extends SketchEvent {
	/**
	 * Held by reference, as passed in. write sends exactly three bytes, so the array needs at
	 * least three.
	 */
	public final byte[] rgb;
	public final double stepSize;

	public ToolEvent(byte[] rgb, double stepSize) {
		this.rgb = rgb;
		this.stepSize = stepSize;
	}

	/** Reads the fields that follow the tag byte. */
	public ToolEvent(DataInputStream dis) throws IOException {
		rgb = new byte[3];
		dis.readFully(rgb);
		// Field order must match write: three colour bytes, then the double.
		stepSize = dis.readDouble();
	}

	@Override
	public void write(DataOutputStream dos) throws IOException {
		dos.write(0);
		dos.write(rgb, 0, 3);
		dos.writeDouble(stepSize);
	}
}

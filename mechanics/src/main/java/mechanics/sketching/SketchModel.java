/*
 * Keeps a fixed 362×512 canvas of RGB bytes, initially white, and paints brush strokes into it as
 * soft round dabs blended toward the tool's colour. Context turns a sequence of ToolEvent and
 * PencilEvent objects into line segments, joining each pen event to the one before it since the
 * last tool change. drawLine spaces dabs along a segment by the tool's step size, and every dab
 * widens a dirty rectangle that a viewer reads through getDirtyRectangle and getRGBData(Rectangle)
 * and resets with clean. readStrokes decodes the event stream that these drawing calls consume.
 */
package mechanics.sketching;

import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import util.Calc;

/** Executes sketching events onto image data, that it owns. */
public class SketchModel {
	/** Context used for draw events. */
	public static class Context {
		private final SketchModel model;
		/** Current tool */
		private ToolEvent tool = null;
		/** Previous pen event */
		private PencilEvent prevPen = null;
		
		public Context(SketchModel model) {
			this.model = model;
		}
		
		/**
		 * Process an event and potentially redraw.
		 * @return true if a redraw occurred
		 */
		public boolean process(SketchEvent evt) {
			// A tool change ends the current stroke, so the next pen event starts fresh instead of
			// joining a point drawn with the old tool.
			if (evt instanceof ToolEvent) {
				tool = (ToolEvent)evt;
				prevPen = null;
				return false;
			}
			// Any other event is cast to PencilEvent, and a ToolEvent must come first, since
			// drawLine reads the tool's step size and colour.
			PencilEvent pen = (PencilEvent)evt;
			if (prevPen == null) {
				// Passing the same object twice makes drawLine draw one dab, because s0 == s1
				// lifts the first-point skip and zero distance gives zero steps.
				draw(tool, pen, pen);
			} else {
				draw(tool, prevPen, pen);
			}
			prevPen = pen;
			return true;
		}
		
		private void draw(ToolEvent stroke, PencilEvent pen0, PencilEvent pen1) {
			model.drawLine(stroke, pen0, pen1);
		}
	}
	
	public final int width = 362;
	public final int height = 512;
	protected Rectangle dirtyRectangle;
	
	/** Array of rgb data. Its length will be width * height * 3 */
	protected byte[] rgbData;
	
	public SketchModel() {
		rgbData = new byte[width * height * 3];
		Arrays.fill(rgbData, (byte)0xFF);
		dirtyRectangle = null;
	}
	
	public byte[] getRGBData() {
		return rgbData;
	}
	
	public void drawLine(ToolEvent t, PencilEvent s0, PencilEvent s1) {
		double distance = Calc.dist(s0.x, s0.y, s1.x, s1.y);
		// Example: a 10-pixel segment with stepSize 4 gives ceil(2.5) = 3 steps, so dabs fall at
		// one, two and three thirds of the way, the last on s1, and each interpolated value moves
		// a third of its change per step.
		int steps = (int)Math.ceil(distance / t.stepSize);
		
		double x = s0.x;
		// The zero-step guards avoid dividing by zero when both points coincide.
		double dx = steps == 0 ? 0 : (s1.x - s0.x) / steps;
		
		double y = s0.y;
		double dy = steps == 0 ? 0 : (s1.y - s0.y) / steps;

		double size = s0.size;
		double dSize = steps == 0 ? 0 : (s1.size - s0.size) / steps;
		
		double opacity = s0.opacity;
		double dOpacity = steps == 0 ? 0 : (s1.opacity - s0.opacity) / steps;
		
		double falloff = s0.falloff;
		double dFalloff = steps == 0 ? 0 : (s1.falloff - s0.falloff) / steps;
		
		for (int i = 0; i <= steps; ++i) {
			// skip the first point as it will be the end of the previous line
			if (s0 == s1 || i != 0) {
				drawPoint(x, y, size, opacity, falloff, t.rgb);
			}
			x += dx;
			y += dy;
			size += dSize;
			opacity += dOpacity;
			falloff += dFalloff;
		}
	}
	
	public void drawPoint(double x, double y, double size, double opacity, double falloff, byte[] rgb) {
		final double radius = size / 2.0;
		final double sqrad = Math.pow(radius, 2);
		final int y0 = Math.max((int)Math.floor(y - radius), 0);
		final int y1 = Math.min((int)Math.ceil(y + radius), height - 1);
		
		for (int j = y0; j <= y1; ++j) {
			final double dy = j - y;
			final double dx = Math.sqrt(Math.pow(radius, 2) - Math.pow(dy, 2));
			final int x0 = Math.max((int)Math.floor(x - dx), 0);
			final int x1 = Math.min((int)Math.ceil(x + dx), width - 1);
			
			// k indexes the first byte of pixel (x0, j), as each row holds width pixels of three
			// bytes.
			int k = 3 * (j * width + x0);
			for (int i = x0; i <= x1; ++i) {
				final double d = Calc.sqDist(x - i, y - j); 
				if (d <= sqrad) {
					// how far in opacity to blend
					final double strength = opacity * Math.pow(1 - d / sqrad, falloff / 2);
					// Strength equals opacity at the centre and falls to zero at the rim, with
					// falloff shaping the curve; each channel moves that fraction toward the tool
					// colour, so 255 blended toward 0 at strength 0.5 rounds to 128.
					rgbData[k+0] = (byte)(int)Math.round( (rgbData[k+0] & 0xFF) * (1-strength) + (rgb[0] & 0xFF) * strength );
					rgbData[k+1] = (byte)(int)Math.round( (rgbData[k+1] & 0xFF) * (1-strength) + (rgb[1] & 0xFF) * strength );
					rgbData[k+2] = (byte)(int)Math.round( (rgbData[k+2] & 0xFF) * (1-strength) + (rgb[2] & 0xFF) * strength );
				}
				
				k += 3;
			}
		}
		
		addDirtyRect(x, y, size);
	}

	public void addDirtyRect(PencilEvent e) {
		addDirtyRect(e.x, e.y, e.size);
	}
	
	public void addDirtyRect(double x, double y, double size) {
		// The box is one pixel wider than the dab to absorb floor/ceil rounding; for x = 10.5 and
		// size 4 it starts at column 8 and spans 5 columns.
		addDirtyRect(new Rectangle((int)Math.floor(x - size / 2), (int)Math.floor(y - size / 2),
				(int)Math.ceil(1 + size), (int)Math.ceil(1 + size)));
	}
	
	public void addDirtyRect(Rectangle r) {
		if (dirtyRectangle == null) {
			dirtyRectangle = new Rectangle();
		}
		// Successive dabs grow one bounding box until clean() discards it.
		dirtyRectangle = dirtyRectangle.union(r);
	}
	
	/**
	 * Get the RGB data in a certain area.
	 * @param window the rectangle of data to fetch
	 * @return the data for that region, or maybe this.rgbData
	 */
	public byte[] getRGBData(Rectangle window) {
		assert (window.x >= 0 && window.y >= 0 && window.width >= 0 && window.height >= 0
				&& window.x + window.width <= width && window.y + window.height <= height) :
					"Invalid rect: " + window;
		if (window == null || window.width == 0 || window.height == 0) {
			return null;
		}
		// A window as large as the canvas gets the live backing array rather than a copy, so later
		// drawing shows through it.
		if (window.width == width && window.height == height) {
			return rgbData;
		}
		byte[] data = new byte[window.width * window.height * 3];
		int dataOffset = 0;
		// Copying goes row by row: the source offset steps a full canvas row (3 * width bytes)
		// while the destination steps only one window row.
		int rgbDataOffset = 3 * ((window.y * width) + window.x);
		for (int j = window.y; j < window.y + window.height; ++j) {
			System.arraycopy(rgbData, rgbDataOffset,
					data, dataOffset,
					3 * window.width);
			dataOffset += 3 * window.width;
			rgbDataOffset += 3 * width;
		}
		return data;
		
	}
	
	/**
	 * Get the dirty rect.
	 * @return null if no dirty rect
	 */
	public Rectangle getDirtyRectangle() {
		if (dirtyRectangle == null) {
			return null;
		}
		// Dabs near an edge can push the box past the canvas, so it is clipped to the canvas
		// bounds.
		return dirtyRectangle.intersection(new Rectangle(0, 0, width, height));
	}
	
	public void clean() {
		dirtyRectangle = null;
	}
	
	/** 
	 * @param dis the stream to read from
	 * @return list of strokes read
	 */
	public ArrayList<SketchEvent> readStrokes(DataInputStream dis) throws IOException {
		// Each record starts with one tag byte, 0 for a tool and 1 for a pen event, whose
		// constructor reads the rest; end of stream at a tag ends the list.
		boolean hasToolState = false;
		ArrayList<SketchEvent> events = new ArrayList<>();
		for (;;) {
			int val = dis.read();
			if (val == -1) {
				break;
			} else if (val == 0) {
				hasToolState = true;
				events.add(new ToolEvent(dis));
			} else if (val == 1) {
				if (!hasToolState) {
					throw new IOException("Must have ToolState before PencilState");
				}
				events.add(new PencilEvent(dis));
			} else {
				throw new IOException("Unrecognized object ID: " + val);
			}
		}
		return events;
	}
}

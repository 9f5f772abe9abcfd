/*
 * Replays strokes stored in sketch.dat in a Swing window, animating them onto a BufferedImage. The
 * constructor reads all events up front, then a daemon thread feeds them one by one to a
 * SketchModel.Context, while the panel's paint copies the model's dirty region into the image and
 * draws it. The thread and the painter share the model's pixel array and dirty rectangle.
 */
package mechanics.sketching;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** Tests sketching on a BufferedImage by streaming events from disk. */
public class SketchTest {
	private static final String FILE = "sketch.dat";
	BufferedImage image;
	SketchModel model;
	JPanel drawingPanel;
	
	ArrayList<SketchEvent> data;
	volatile int dataIndex;
	
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				JFrame f = new JFrame("Sketch replay");
				f.add(new SketchTest().getPanel());
				f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				f.pack();
				f.setVisible(true);
			}
		});
	}
	
	public SketchTest() {
		model = new SketchModel();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(new FileInputStream(new File(FILE)));
			data = model.readStrokes(dis);
		} catch (IOException e) {
			e.printStackTrace();
			// A missing or unreadable file ends the program, as the replay would have nothing to
			// show.
			System.exit(1);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		image = new BufferedImage(model.width, model.height, BufferedImage.TYPE_3BYTE_BGR);
		byte[] initialData = new byte[model.width * model.height * 3];
		// Starts white to match the model's fresh canvas, so regions not yet dirty look the same.
		Arrays.fill(initialData, (byte)0xFF);
		image.getRaster().setDataElements(0, 0, model.width, model.height, initialData);
		
		if (drawingPanel != null) {
			drawingPanel.repaint();
		}
		drawingPanel = new JPanel() {
			private static final long serialVersionUID = -804985168821587208L;

			@Override
			protected void paintComponent(Graphics g) {
				// draw drawn stuff onto image
				Rectangle dirtyRect = model.getDirtyRectangle();
				if (dirtyRect != null && !dirtyRect.isEmpty()) {
					image.getRaster().setDataElements(
							dirtyRect.x, dirtyRect.y, dirtyRect.width, dirtyRect.height,
							model.getRGBData(dirtyRect));
				}
                // paint image
				g.drawImage(image, 0, 0, null);
			}
		};
		drawingPanel.setPreferredSize(new Dimension(model.width, model.height));
		
		Thread animator = new Thread("Sketch-Test-Animator") {
			public void run() {
				SketchModel.Context ctx = new SketchModel.Context(model);
				while (dataIndex < data.size()) {
					SketchEvent event = data.get(dataIndex);
					ctx.process(event);
					
					try {
						// Repaints only on every eighth event (indices 0, 8, 16, …), pausing 16 ms
						// each time so the strokes appear gradually.
						if (dataIndex % 8 == 0) {
							Thread.sleep(16);
							drawingPanel.repaint();
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					++dataIndex;
				}
				// This final repaint shows the events after the last multiple of eight.
				drawingPanel.repaint();
			}
		};
		// As a daemon, the replay thread does not keep the JVM running once the window closes.
		animator.setDaemon(true);
		animator.start();
		
	}
	
	public Component getPanel() {
		return drawingPanel;
	}

}

package graphics;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import com.jogamp.opengl.GL2;

/**
 * Reading and writing images, and their forms for GL upload: 4-byte ABGR images give RGBA bytes,
 * 3-byte BGR images RGB bytes and gray images luminance bytes from their rasters.
 */
public class BufferedImageUtil {
	public static BufferedImage read(File f) throws IOException {
		BufferedImage img = ImageIO.read(f);
		// ImageIO.read returns null, rather than throwing, when no reader knows the format.
		if (img == null)
			throw new IOException("Not a readable image: " + f);
		return img;
	}

	public static void write(BufferedImage img, String format, File f) throws IOException {
		// ImageIO.write returns false when no writer takes the format.
		if (!ImageIO.write(img, format, f))
			throw new IOException("No writer for " + format);
	}

	/** A copy of the image as TYPE_4BYTE_ABGR. */
	public static BufferedImage make4ByteCopy(Image img) {
		// Size is read with a null observer, so the Image must already be loaded; a size not yet
		// known is -1.
		BufferedImage r = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
		Graphics2D g = r.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return r;
	}

	/** The image itself if GL can take its raster as it is, else a 4-byte ABGR copy. */
	public static BufferedImage ensureSupported(String name, BufferedImage img) {
		// These three are the only types getGLTransferFormat accepts, so every other type goes
		// through a copy.
		switch (img.getType()) {
			case BufferedImage.TYPE_4BYTE_ABGR:
			case BufferedImage.TYPE_3BYTE_BGR:
			case BufferedImage.TYPE_BYTE_GRAY:
				return img;
			default:
				return make4ByteCopy(img);
		}
	}

	public static int getGLTransferFormat(String name, BufferedImage img) {
		switch (img.getType()) {
			case BufferedImage.TYPE_4BYTE_ABGR:
				return GL2.GL_RGBA;
			case BufferedImage.TYPE_3BYTE_BGR:
				return GL2.GL_RGB;
			case BufferedImage.TYPE_BYTE_GRAY:
				return GL2.GL_LUMINANCE;
			default:
				throw new IllegalArgumentException(name + ": unsupported image type " + img.getType());
		}
	}

	public static int getGLInternalFormat(String name, BufferedImage img) {
		switch (getGLTransferFormat(name, img)) {
			case GL2.GL_RGBA:
				return GL2.GL_RGBA8;
			case GL2.GL_RGB:
				return GL2.GL_RGB8;
			// Reached only for GL_LUMINANCE, since getGLTransferFormat throws on any other type.
			default:
				return GL2.GL_LUMINANCE8;
		}
	}
}

package mechanics.books;

import graphics.BufferedImageUtil;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** Draws pages (a layout's "renderer:" lines name subclasses); one shared instance per class. */
public class PageRenderer {
	private static final HashMap<Class<? extends PageRenderer>, PageRenderer> instances = new HashMap<Class<? extends PageRenderer>, PageRenderer>();

	/** The plain renderer. */
	public static PageRenderer instance() {
		try {
			return instance(PageRenderer.class);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	public static synchronized PageRenderer instance(Class<? extends PageRenderer> type) throws InstantiationException, IllegalAccessException {
		PageRenderer r = instances.get(type);
		if (r == null) {
			try {
				r = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				if (e instanceof InstantiationException)
					throw (InstantiationException) e;
				if (e instanceof IllegalAccessException)
					throw (IllegalAccessException) e;
				throw (InstantiationException) new InstantiationException(type.getName()).initCause(e);
			}
			instances.put(type, r);
		}
		return r;
	}

	/** The image of a page. */
	public BufferedImage readImage(File f) throws IOException {
		return BufferedImageUtil.read(f);
	}
}

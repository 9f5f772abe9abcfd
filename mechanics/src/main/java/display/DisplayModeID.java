package display;

import com.jogamp.newt.MonitorMode;

/**
 * A screen mode by width, height and refresh rate, as a key that both window libraries share.
 * The null mode (all zero) means the desktop's own mode. Written as "WIDTHxHEIGHT@RATE", the null
 * mode as "null"; the String constructor reads either back.
 */
public class DisplayModeID {
	/**
	 * Two modes are equal exactly when all three fields match, and hashCode agrees with that, so a
	 * mode can serve as a map key.
	 */
	public final int width, height, refreshRate;

	public DisplayModeID() {
		this(0, 0, 0);
	}

	public DisplayModeID(java.awt.DisplayMode mode) {
		this(mode.getWidth(), mode.getHeight(), mode.getRefreshRate());
	}

	public DisplayModeID(MonitorMode mode) {
		// The refresh rate comes as a float and is rounded, so 59.94 becomes 60 and matches a
		// desktop mode given as 60.
		this(mode.getSurfaceSize().getResolution().getWidth(), mode.getSurfaceSize().getResolution().getHeight(),
				Math.round(mode.getRefreshRate()));
	}

	public DisplayModeID(String text) {
		if(text.trim().equals("null")) {
			width = height = refreshRate = 0;
		} else {
			// "1920x1080@60" splits into 1920, 1080 and 60. Fewer than three parts throws
			// ArrayIndexOutOfBoundsException, and a part that is not a number throws
			// NumberFormatException.
			String[] wh = text.trim().split("[x@]");
			width = Integer.parseInt(wh[0]);
			height = Integer.parseInt(wh[1]);
			refreshRate = Integer.parseInt(wh[2]);
		}
	}

	private DisplayModeID(int width, int height, int refreshRate) {
		this.width = width;
		this.height = height;
		this.refreshRate = refreshRate;
	}

	public boolean isNull() {
		return width == 0 && height == 0 && refreshRate == 0;
	}

	/** How far apart two modes are in size, with the refresh rate to break ties. */
	public int distanceTo(DisplayModeID o) {
		// Size outweighs the rate unless the rates differ by 1000 or more: 1920x1080@60 against
		// 1920x1200@59 gives 1000 * 120 + 1 = 120001.
		return 1000 * (Math.abs(width - o.width) + Math.abs(height - o.height)) + Math.abs(refreshRate - o.refreshRate);
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof DisplayModeID))
			return false;
		DisplayModeID d = (DisplayModeID) o;
		return width == d.width && height == d.height && refreshRate == d.refreshRate;
	}

	@Override
	public int hashCode() {
		return (width * 31 + height) * 31 + refreshRate;
	}

	@Override
	public String toString() {
		return isNull() ? "null" : width + "x" + height + "@" + refreshRate;
	}
}

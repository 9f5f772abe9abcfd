/*
 * Supplies the six Metal primary and secondary colours from a properties stream that is loaded
 * once in the constructor and left open for the caller to close. Each getter looks its key up on
 * every call and, when the key is absent, falls back to the DefaultMetalTheme colour.
 */
package gui;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.metal.DefaultMetalTheme;

/**
 * A Metal theme read from a properties file: primary1..3 and secondary1..3 as hexadecimal RGB
 * colours (such as primary1 = #404060); colours not given stay Metal's.
 */
public class CustomTheme extends DefaultMetalTheme {
	private final Properties colors = new Properties();

	public CustomTheme(InputStream in) throws IOException {
		colors.load(in);
	}

	/**
	 * Integer.decode accepts "#404060", "0x404060" or plain decimal text after trimming, and
	 * throws NumberFormatException on anything else; "#404060" becomes 4210784, whose low 24 bits
	 * are read as RGB.
	 */
	private ColorUIResource color(String key, ColorUIResource fallback) {
		String v = colors.getProperty(key);
		return v == null ? fallback : new ColorUIResource(Integer.decode(v.trim()));
	}

	@Override
	public String getName() {
		return "Custom";
	}

	@Override
	protected ColorUIResource getPrimary1() {
		return color("primary1", super.getPrimary1());
	}

	@Override
	protected ColorUIResource getPrimary2() {
		return color("primary2", super.getPrimary2());
	}

	@Override
	protected ColorUIResource getPrimary3() {
		return color("primary3", super.getPrimary3());
	}

	@Override
	protected ColorUIResource getSecondary1() {
		return color("secondary1", super.getSecondary1());
	}

	@Override
	protected ColorUIResource getSecondary2() {
		return color("secondary2", super.getSecondary2());
	}

	@Override
	protected ColorUIResource getSecondary3() {
		return color("secondary3", super.getSecondary3());
	}
}

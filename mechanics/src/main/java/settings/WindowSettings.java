package settings;

import display.DisplayModeID;
import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

public class WindowSettings implements Writable
{
	public static final String FILE_NAME = "window.txt";
	public static ShallowSerializer<WindowSettings> serializer = new ShallowSerializer<WindowSettings>(WindowSettings.class);

	@PN("Window Library")
	@ShallowSerializer.Comment("The library that makes the game window. NEWT is faster; Swing may work where NEWT does not.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
	public WindowLibrary windowLibrary = WindowLibrary.NEWT;

	@PN("Window Width")
	@ShallowSerializer.Comment("The width of the game window when not in fullscreen.")
	@Decorations.Min(640)
	@Decorations.Max(3840)
	@Decorations.Suggested({640, 960, 1280, 1600, 1920})
	@Decorations.Suffix("px")
	public int windowedWidth = 960;

	@PN("Window Height")
	@ShallowSerializer.Comment("The height of the game window when not in fullscreen.")
	@Decorations.Min(360)
	@Decorations.Max(2160)
	@Decorations.Suggested({360, 540, 720, 900, 1080})
	@Decorations.Suffix("px")
	public int windowedHeight = 540;

	@PN("Fullscreen")
	@ShallowSerializer.Comment("Whether the game starts in fullscreen. F4 switches in the game.")
	public boolean isFullscreen = false;

	@ShallowSerializer.Comment("The screen mode in fullscreen, as WIDTHxHEIGHT@RATE; null keeps the desktop's mode.")
	public DisplayModeID fullscreenMode = new DisplayModeID();

	@Override
	public void save()
	{
		serializer.write(FILE_NAME, this);
	}
}

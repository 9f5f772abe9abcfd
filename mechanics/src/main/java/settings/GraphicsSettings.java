package settings;

import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

public class GraphicsSettings implements Writable
{
	public static final String FILE_NAME = "graphics.txt";
	public static ShallowSerializer<GraphicsSettings> serializer = new ShallowSerializer<GraphicsSettings>(GraphicsSettings.class);

	@PN("Frame Rate Cap")
	@ShallowSerializer.Comment("The most frames drawn per second.")
	@Decorations.Min(30)
	@Decorations.Max(240)
	@Decorations.Suggested({30, 60, 120, 144, 240})
	@Decorations.Suffix(" FPS")
	public int maxFPS = 60;

	@PN("Antialiasing Samples")
	@ShallowSerializer.Comment("Multisampling samples per pixel; 0 turns antialiasing off.")
	@Decorations.Min(0)
	@Decorations.Max(16)
	@Decorations.Suggested({0, 2, 4, 8, 16})
	@Decorations.RequiresRestart
	public int numSamples = 0;

	@PN("Use Framebuffer Objects")
	@ShallowSerializer.Comment("Whether to draw through a framebuffer object rather than antialias the window itself.")
	@Decorations.RequiresRestart
	public boolean useFBO = false;

	@PN("Use Vertex Buffer Objects")
	@ShallowSerializer.Comment("Whether models are kept in graphics memory. Turn off if models do not show.")
	@Decorations.RequiresRestart
	public boolean useVBO = true;

	@PN("Non-Power-Of-Two Textures")
	@ShallowSerializer.Comment("Whether textures may have any size. Turn off on old graphics cards.")
	@Decorations.RequiresRestart
	public boolean npots = true;

	@PN("Bilinear Filtering")
	@ShallowSerializer.Comment("Whether textures are smoothed when scaled.")
	@Decorations.RequiresRestart
	public boolean bilinear = true;

	@PN("3D Terrain Textures")
	@ShallowSerializer.Comment("Whether terrain blends its textures through a 3D texture.")
	@Decorations.RequiresRestart
	public boolean use3DTextures = true;

	@PN("Compact Terrain Data")
	@ShallowSerializer.Comment("Whether terrain vertices are stored as 16-bit integers rather than floats, which takes half the memory.")
	@Decorations.RequiresRestart
	public boolean compactTerrain = false;

	@PN("Distant Terrain Detail")
	@ShallowSerializer.Comment("Distant terrain uses every 2^n-th point of the height map; higher is faster.")
	@Decorations.Min(0)
	@Decorations.Max(4)
	@Decorations.RequiresRestart
	public int heightMapSkipPower = 2;

	public boolean useShort()
	{
		return compactTerrain;
	}

	@Override
	public void save()
	{
		serializer.write(FILE_NAME, this);
	}
}

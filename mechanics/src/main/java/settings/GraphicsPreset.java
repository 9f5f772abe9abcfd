package settings;

/** Named sets of graphics settings. */
public enum GraphicsPreset
{
	/** What the oldest graphics drivers run: no antialiasing, no buffer objects, power-of-two textures. */
	COMPATIBLE;
	
	public GraphicsSettings getDefaults()
	{
		GraphicsSettings s = new GraphicsSettings();
		s.numSamples = 0;
		s.useFBO = false;
		s.useVBO = false;
		s.npots = false;
		s.use3DTextures = false;
		s.compactTerrain = false;
		s.heightMapSkipPower = 3;
		return s;
	}
}

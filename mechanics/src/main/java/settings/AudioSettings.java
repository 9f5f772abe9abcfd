/*
 * Holds the player's audio preferences and persists them to audio.txt through a ShallowSerializer
 * built for this class. Annotations on each field supply a display name, a comment for the file,
 * and hints such as bounds, suffixes, dependencies and whether a change needs a restart. save
 * writes the current values.
 */
package settings;

import mechanics.PN;

import owg.shallowserializer.ShallowSerializer;

public class AudioSettings implements Writable
{
	public static final String FILE_NAME = "audio.txt";
	/**
	 * Static and non-final; save uses it to write this instance to FILE_NAME.
	 */
	public static ShallowSerializer<AudioSettings> serializer = new ShallowSerializer<AudioSettings>(AudioSettings.class);

	/**
	 * Stored as 0 to 1; with multiplier 100 and format 0.0, the default 0.5f displays as 50.0%.
	 */
	@PN("Music Volume")
	@ShallowSerializer.Comment("The volume of the in-game music.")
	@Decorations.Min(0.0)
	@Decorations.Max(1.0)
	@Decorations.DisplayValueMultiplier(100)
	@Decorations.Suffix("%")
	@Decorations.Format("0.0")
	@Decorations.DelayedLive
	public float musicVolume = 0.5f;

	@PN("Sound Effect Volume")
	@ShallowSerializer.Comment("The volume of the in-game sounds.")
	@Decorations.Min(0.0)
	@Decorations.Max(1.0)
	@Decorations.DisplayValueMultiplier(100)
	@Decorations.Suffix("%")
	@Decorations.Format("0.0")
	@Decorations.DelayedLive
	public float sfxVolume = 0.5f;

	@PN("Audio System")
	@ShallowSerializer.Comment("Whether to use OpenAL or JavaSound. OpenAL is more efficient, but JavaSound is more compatible.")
	@ShallowSerializer.PrintEnumConstants
	@Decorations.RequiresRestart
	public AudioMode mode = AudioMode.OpenAL;

	/**
	 * Only relevant when mode is JavaSound (value 0); bounded from 2 to 24 KB, default 6.
	 */
	@PN("Buffer Size")
	@ShallowSerializer.Comment("JavaSound buffer size in KB. A small value yields less latency but higher risk of audio glitches. Does not affect OpenAL!")
	@Decorations.Min(2)
	@Decorations.Max(24)
	@Decorations.Suffix("KB")
	@Decorations.DependsOn(field = "mode", value = 0/*AudioMode.JavaSound*/)
	@Decorations.RequiresRestart
	public int audioBuffer = 6;

	/**
	 * Unlike the other fields it has no PN display name; every suggested rate lies inside the 8000
	 * to 96000 bound.
	 */
	@Decorations.Min(8000)
	@Decorations.Max(96000)
	@Decorations.Suggested({11025, 22050, 44100})
	@Decorations.Suffix("Hz")
	@Decorations.DependsOn(field = "mode", value = 0/*AudioMode.JavaSound*/)
	@Decorations.RequiresRestart
	public int sampleRate = 22050;

	/**
	 * Writes this instance to audio.txt through the shared serializer.
	 */
	@Override
	public void save()
	{
		AudioSettings.serializer.write(FILE_NAME, this);
	}
}

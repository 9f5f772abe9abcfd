/*
 * Audio back-end choices; JavaSound is ordinal 0, the value AudioSettings' DependsOn entries use.
 */
package settings;

public enum AudioMode
{
	JavaSound,
	OpenAL;
}

package settings;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** How a setting field is edited and shown; read by DecoratedField. */
public class Decorations
{
	/** The lowest value. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface Min { double value(); }

	/** The highest value. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface Max { double value(); }

	/** The value is shown multiplied by this, such as 100 for a percentage. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface DisplayValueMultiplier { double value(); }

	/** Text shown after the value. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface Suffix { String value(); }

	/** A java.text.DecimalFormat pattern for the shown value. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface Format { String value(); }

	/** A change takes effect in the running game at once. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface DelayedLive { }

	/** A change takes effect at the next start. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface RequiresRestart { }

	/** The field applies only while the named field has the given value (an enum's ordinal, 0 or 1 for a boolean). */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface DependsOn { String field(); int value(); }

	/** Values a slider snaps to, in ascending order. */
	@Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
	public @interface Suggested { double[] value(); }
}

package settings;

import java.lang.reflect.Field;
import java.text.DecimalFormat;

import mechanics.PN;
import owg.shallowserializer.ShallowSerializer;
import util.EnumUtil;

/**
 * One setting field with its decorations. Values are read from the writable copy of the settings
 * and written to it; with live set, fields marked DelayedLive are written to the live settings
 * too, so they take effect at once. Booleans, enums and numbers all go through a double: 0 or 1,
 * the constant's index, or the number.
 */
public class DecoratedField
{
	public final Class<?> type;
	public final String name;
	public final String comment;
	public final double min, max;
	public final double[] suggestions;

	private final Writable liveSettings, writableSettings;
	private final Field field;
	private final boolean live;

	public DecoratedField(Writable liveSettings, Writable writableSettings, Field field, boolean live)
	{
		this.liveSettings = liveSettings;
		this.writableSettings = writableSettings;
		this.field = field;
		this.live = live;
		type = field.getType();
		PN pn = field.getAnnotation(PN.class);
		name = pn != null ? pn.value() : field.getName();
		ShallowSerializer.Comment c = field.getAnnotation(ShallowSerializer.Comment.class);
		comment = c != null ? c.value() : null;
		Decorations.Min mn = field.getAnnotation(Decorations.Min.class);
		Decorations.Max mx = field.getAnnotation(Decorations.Max.class);
		min = mn != null ? mn.value() : Double.NEGATIVE_INFINITY;
		max = mx != null ? mx.value() : Double.POSITIVE_INFINITY;
		Decorations.Suggested s = field.getAnnotation(Decorations.Suggested.class);
		suggestions = s != null ? s.value() : null;
	}

	/** The field's annotation of that type, or null. */
	public <A extends java.lang.annotation.Annotation> A annotation(Class<A> type)
	{
		return field.getAnnotation(type);
	}

	public boolean hasRange()
	{
		return !Double.isInfinite(min) && !Double.isInfinite(max);
	}

	public Object getWritableValue()
	{
		return get(writableSettings, field);
	}

	public double getWritableDouble()
	{
		return toDouble(field.getType(), getWritableValue());
	}

	/** Stores the value, limited to [min, max], in the field's own type. */
	public void setDoubleValue(double value)
	{
		value = Math.max(min, Math.min(max, value));
		Object v;
		if (type == boolean.class || type == Boolean.class)
			v = value != 0;
		else if (EnumUtil.isEnum(type))
			v = EnumUtil.getEnumConstants(type)[(int) value];
		else if (type == int.class || type == Integer.class)
			v = (int) Math.round(value);
		else if (type == long.class || type == Long.class)
			v = Math.round(value);
		else if (type == short.class || type == Short.class)
			v = (short) Math.round(value);
		else if (type == byte.class || type == Byte.class)
			v = (byte) Math.round(value);
		else if (type == float.class || type == Float.class)
			v = (float) value;
		else
			v = value;
		set(writableSettings, v);
		if (live && field.getAnnotation(Decorations.DelayedLive.class) != null)
			set(liveSettings, v);
	}

	/** The value as shown: times the display multiplier, in the format, then the suffix. */
	public String writableValueString()
	{
		Decorations.DisplayValueMultiplier m = field.getAnnotation(Decorations.DisplayValueMultiplier.class);
		Decorations.Format f = field.getAnnotation(Decorations.Format.class);
		Decorations.Suffix s = field.getAnnotation(Decorations.Suffix.class);
		Object value = getWritableValue();
		String text;
		if (value instanceof Number)
		{
			double d = ((Number) value).doubleValue() * (m != null ? m.value() : 1);
			if (f != null)
				text = new DecimalFormat(f.value()).format(d);
			else if (value instanceof Float || value instanceof Double)
				text = String.valueOf(d);
			else
				text = String.valueOf(Math.round(d));
		} else
			text = String.valueOf(value);
		return s != null ? text + s.value() : text;
	}

	/** Whether the field named by DependsOn has the value it asks for; true without DependsOn. */
	public boolean isDependencyMet()
	{
		Decorations.DependsOn dep = field.getAnnotation(Decorations.DependsOn.class);
		if (dep == null)
			return true;
		try
		{
			Field other = writableSettings.getClass().getField(dep.field());
			return toDouble(other.getType(), get(writableSettings, other)) == dep.value();
		} catch (NoSuchFieldException e)
		{
			throw new IllegalStateException(field + " depends on a missing field " + dep.field(), e);
		}
	}

	private static double toDouble(Class<?> type, Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value ? 1 : 0;
		if (EnumUtil.isEnum(type))
			return java.util.Arrays.asList(EnumUtil.getEnumConstants(type)).indexOf(value);
		return ((Number) value).doubleValue();
	}

	private static Object get(Object o, Field f)
	{
		try
		{
			return f.get(o);
		} catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void set(Object o, Object v)
	{
		try
		{
			field.set(o, v);
		} catch (IllegalAccessException e)
		{
			throw new IllegalStateException(e);
		}
	}
}

package game;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import util.OwgEnum;

/** The world editor (argument editorEnabled); me is null when it is not running. */
public class WorldEditor {
	public static WorldEditor me;

	public boolean isEditingEnabled() {
		return false;
	}

	public void repaintUI() {
	}

	/**
	 * The Kryo that saves and maps are written and read with. Classes need no registration; an
	 * OwgEnum constant is written as its name and read back as the constant of that name.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Kryo getKryo(boolean saves, boolean references, boolean version1) {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(false);
		kryo.setReferences(references);
		kryo.addDefaultSerializer(OwgEnum.class, new Serializer<OwgEnum>() {
			@Override
			public void write(Kryo k, Output out, OwgEnum e) {
				out.writeString(e.toString());
			}

			@Override
			public OwgEnum read(Kryo k, Input in, Class<? extends OwgEnum> type) {
				return (OwgEnum) OwgEnum.get(in.readString(), type);
			}
		});
		return kryo;
	}
}

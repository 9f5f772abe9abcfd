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
	 * The Kryo that saves and maps are written and read with. acceptUnregistered lets it write and
	 * read classes without registering them first; references keeps shared objects shared. From
	 * version 1 of the file format on, an OwgEnum constant is written as its name and read back as
	 * the constant of that name (version1); before that, its fields were written.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static Kryo getKryo(boolean acceptUnregistered, boolean references, boolean version1) {
		Kryo kryo = new Kryo();
		kryo.setRegistrationRequired(!acceptUnregistered);
		kryo.setReferences(references);
		if (version1)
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

/*
 * Defines the playable and non-playable characters as named constants of an OwgEnum. Each constant
 * bundles model, material and armature file names, outline, magic and cursor colours, teeth scale,
 * quirk flags and nicknames. Static initialisation runs in text order: a ShallowSerializer parser
 * for PonyQuirkSet is registered, the built-in constants are created, some variants are cloned
 * from them and edited, and finally files ending in .ponydata under res/characterData are read
 * through readDir. The accessors count armature bones to find tail and hair lengths, gather the
 * full name and nicknames into a cached list, and test the size quirks.
 */
package mechanics;

import graphics.Armature;
import graphics.GFX;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import owg.shallowserializer.ShallowSerializer;

import util.Calc;
import util.OwgEnum;

public class PonyData extends OwgEnum<PonyData> {
	static {
		// The parser is registered before the constants and the directory read further down, so it
		// is in place for any quirk-set text handled later in this class's initialisation. unparse
		// writes the contained quirks comma-separated with no spaces, in enum declaration order,
		// so a set of TALL and TINY comes out as "TINY,TALL".
		ShallowSerializer.registerInternalParser(PonyQuirkSet.class, new ShallowSerializer.InternalParser<PonyQuirkSet>() {
			@Override
			public String unparse(PonyQuirkSet obj) {
				StringBuilder sb = new StringBuilder(16);
				boolean comma = false;
				for (PonyQuirk pq : PonyQuirk.values()) {
					if (obj.contains(pq)) {
						if (comma) {
							sb.append(',');
						} else {
							comma = true;
						}
						sb.append(pq.name());
					}
				}
				return sb.toString();
			}
			
			@Override
			public PonyQuirkSet parse(String str) {
				PonyQuirkSet ret = new PonyQuirkSet();
				// Blank or whitespace-only text gives an empty set.
				if (str.trim().isEmpty()) return ret;
				String tmp;
				PonyQuirk pq;
				int comma;
				int begin = 0;
				// Each pass skips leading whitespace, takes the text up to the next comma or the
				// end, looks the name up with OwgEnum.get and adds it. For "TINY, TALL" the first
				// pass takes "TINY" and moves begin past the comma; the second skips the space and
				// takes "TALL" with no comma left, which ends the loop.
				do {
					while (begin < str.length() && Character.isWhitespace(str.charAt(begin))) begin++;
					if (begin == str.length()) break; // a trailing comma
					comma = str.indexOf(',', begin);
					tmp = comma == -1 ? str.substring(begin) : str.substring(begin, comma);
					pq = OwgEnum.get(tmp, PonyQuirk.class);
					assert pq != null : "No pony quirk named " + tmp;
					ret.add(pq);
					begin = comma + 1;
				} while (comma != -1);
				return ret;
			}
		});
	}
	
	/**
	 * Arguments are positional, with null meaning the part is absent; everything after the quirk
	 * set becomes a nickname, in the order the nicknames comment asks for.
	 */
	public static final PonyData SULPHUR = new PonyData("Sulphur Nimbus", "sulphur.ovo", "sulphur.mtl",
			null, null, "ponyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, null, null, "ponyTears.obj",
			Calc.toFloat(0x7e7e62), true,
			"sulphurColors", "clawCursor", Calc.toFloat(0x404040), 0, PonyQuirkSet.of(PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.DASH_RAINBOW),
			"Sulphur", "beakface", "Sulphie", "Nimbus", "bird breath");

	public static final PonyData YOUNG_SULPHUR = new PonyData("Young Sulphur", "sulphurYoung.ovo", "sulphur.mtl",
			null, null, "fillyPonyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, null, null, "ponyTears.obj",
			Calc.toFloat(0x7e7e62), true,
			"sulphurColors", "clawCursor", Calc.toFloat(0x404040), 0, PonyQuirkSet.of(PonyQuirk.TINY, PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.DASH_RAINBOW, PonyQuirk.NOT_SELECTABLE),
			"Sulphur", "fledgling", "Sulphie");

	public static final PonyData OXFORD = new PonyData("Oxford Nimbus", "oxford.obj", "oxford.mtl",
			"oxfordHair.obj", "alexusHair.bvh", "ponyTail.obj", "ponyTail.bvh", "ponyEye.obj", "ponyWings.obj", "ponyWings.bvh", null, null, "oxfordAccessories.obj", null, "ponyTears.obj",
			Calc.toFloat(0x7c7a73), true,
			"sulphurColors", "hoofCursor", null, 1, PonyQuirkSet.empty(),
			"Oxford");

	public static final PonyData MELINDA = new PonyData("Melinda Kvernbitt", "melinda.ovo", "melinda.mtl",
			"melindogHair.obj", "melindogHair.bvh", "melindaTail.obj", "melindaTail.bvh", "ponyEye.obj", null, null, "melindaHorn.obj",
			new float[] {1, 0.25f, 0.125f, 1}, "melindaBag.obj", null, "ponyTears.obj", GFX.BLACK,
			true, null, "pawCursor", GFX.BLACK, 0, PonyQuirk.NO_FOREPAW_ARMOR.wrap(), "Melinda", "Pooch", "Woofer");

	public static final PonyData ALEXANDER = new PonyData("Alexander Kvernbitt", "alexander.obj", "alexander.mtl",
			"alexanderHair.obj", "alexusHair.bvh", "alexanderTail.obj", "alexusTail.bvh", "ponyEye.obj", null, null, "melindaHorn.obj",
			GFX.MAGENTA, "alexanderAccessories.obj", null, "ponyTears.obj", Calc.toFloat(0x383e4b),
			true, null, "hoofCursor", Calc.toFloat(0x707c96), 1, PonyQuirk.TALL.wrap(), "Alexander");

	/**
	 * Both variants start as clones of ALEXANDER and are adjusted in the static block below.
	 */
	public static final PonyData CORRUPTED_ALEXANDER_A = ALEXANDER.clone(true, "CORRUPTED_ALEXANDER_A");
	public static final PonyData CORRUPTED_ALEXANDER_B = ALEXANDER.clone(true, "CORRUPTED_ALEXANDER_B");
	static {
		// Variant A gets another name, swaps the accessory for a mask with no material, sets its
		// own cursor colour, drops the pupil model and adds the corruption, additive-blended
		// accessory and not-selectable quirks. Variant B keeps the look, is named Alexander, and
		// gains only corruption and not-selectable.
		CORRUPTED_ALEXANDER_A.name = "Corrupted Alexander";
		CORRUPTED_ALEXANDER_A.accessoryModel = "corruptedAlexanderMask.obj";
		CORRUPTED_ALEXANDER_A.accessoryMTL = null;
		CORRUPTED_ALEXANDER_A.cursorColor = Calc.toFloat(0x040408);
		CORRUPTED_ALEXANDER_A.pupilModel = null;
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.CORRUPTION);
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.ADDITIVE_BLENDING_ACCESSORY);
		CORRUPTED_ALEXANDER_A.quirks.add(PonyQuirk.NOT_SELECTABLE);
		CORRUPTED_ALEXANDER_B.name = "Alexander";
		CORRUPTED_ALEXANDER_B.quirks.add(PonyQuirk.CORRUPTION);
		CORRUPTED_ALEXANDER_B.quirks.add(PonyQuirk.NOT_SELECTABLE);
	}

	public static final PonyData URD = new PonyData("Urd Kvernbitt", "urd.ovo", "urd.mtl",
			"kismetHair.obj", "kismetHair.bvh", "kismetTail.obj", "kismetTail.bvh", "ponyEye.obj", null, null, null, new float[] {0.75f, 0.75f, 0.75f, 1}, null, null, "ponyTears.obj", Calc.toFloat(0xe1e1de),
			true, null, "pawCursor", Calc.toFloat(0xe4e2d3), 0,
			PonyQuirkSet.of(PonyQuirk.NO_FOREPAW_ARMOR, PonyQuirk.NO_HINDPAW_ARMOR),
			"Urd", "Dogface", "Mama");

	public static final PonyData MINION = new PonyData("Two-Bit", "minion.obj", "minion.mtl",
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new float[] {0.3333333f, 0.3333333f, 0.3333333f, 1},
			false, 0, PonyQuirkSet.of(PonyQuirk.NOT_SELECTABLE, PonyQuirk.INORGANIC));

	public static final PonyData DAFT_MINION = new PonyData("One-Bit", "daftMinion.obj", null,
			null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, new float[] {0.3333333f, 0.3333333f, 0.3333333f, 1},
			false, 0, PonyQuirkSet.of(PonyQuirk.NOT_SELECTABLE, PonyQuirk.INORGANIC));

	public static final PonyData MINION_PEGASUS = new PonyData("Wakeful", "minion.obj", "minion.mtl",
			null, null, null, null, null, null, null, null, "ponyWings.obj", "minionWings.mtl", "ponyWings.bvh", null, null, null, null, new float[] {0.3333333f, 0.3333333f, 0.3333333f, 1},
			false, 0, PonyQuirk.INORGANIC.wrap());

	public static final PonyData PUPPET = new PonyData("MANGO Puppet", "puppet.obj", "puppet.mtl",
			null, null, null, null, null, null, null, null, null, null, null,
			null, new float[] {0.3333333f, 0.3333333f, 0.3333333f, 1}, false, null, "clawCursor",
			GFX.BLACK, 0, PonyQuirkSet.of(PonyQuirk.INORGANIC, PonyQuirk.NOT_SELECTABLE, PonyQuirk.NO_FOREPAW_ARMOR), "Puppet", "hunk o' junk");
	
	/**
	 * PUPPET_DARK differs from PUPPET by its material file and by being selectable.
	 */
	public static final PonyData PUPPET_DARK = PUPPET.clone(true, "PUPPET_DARK");
	static {
		PUPPET_DARK.modelMTL = "puppetDark.mtl";
		PUPPET_DARK.quirks.remove(PonyQuirk.NOT_SELECTABLE);
	}

	static {
		// Character files are read last, and only when the directory exists.
		File dir = new File("res/characterData");
		if (dir.exists() && dir.isDirectory()) {
			readDir(dir, ".ponydata", PonyData.class, true);
		}
	}

	@ShallowSerializer.Comment("Full name.")
	public String name;

	@ShallowSerializer.Comment(
	    "Nicknames for this character. The order should resemble the following:\n" +
	    " 1. Informal name. May be the same as the full name.\n" +
	    " 2. Sarcastic, funny or mean-spirited nickname.\n" +
	    " 3. Affectionate or chummy nickname.\n" +
	    " ...Miscellaneous other nicknames, such as shorthands.\n" +
	    " All elements are optional."
	)
	public String[] nicknames;
	
	/**
	 * Cache filled by getAllNames on its first call; it is not rebuilt if name or nicknames change
	 * afterwards.
	 */
	private transient List<String> allNames;

	public String model;
	public String hairModel;
	public String tailModel;
	public String pupilModel;
	public String tearModel;
	public String wingModel;
	public String hornModel;
	public String accessoryModel;
	public String modelMTL;
	public String accessoryMTL;
	public String hairArmature;
	public String tailArmature;
	public String wingArmature;

	@ShallowSerializer.Comment("Normalized RGBA color used for character outline.")
	public float[] outline;

	@ShallowSerializer.Comment("Whether to render character outlines.")
	public boolean renderOutlines = true;

	@ShallowSerializer.Comment("Color to use for telekinesis aura.")
	public float[] magicColor = null;

	@ShallowSerializer.Comment("Optional gradient texture representing the character.")
	public String hairColorTexture;

	@ShallowSerializer.Comment("Cursor texture name.")
	public String cursorSprite;

	@ShallowSerializer.Comment("Cursor texture RGBA color.")
	public float[] cursorColor;

	@ShallowSerializer.Comment("Scale factor for the teeth models, 0 for no separate teeth models.")
	public float teethModelScale;

	@ShallowSerializer.Comment("Character quirks.")
	public PonyQuirkSet quirks = PonyQuirkSet.empty();

	/**
	 * Leaves fields at their declared initialisers: outlines on, no magic colour, an empty quirk
	 * set, and everything else null or zero.
	 */
	private PonyData() {}

	/**
	 * Shorter form for characters without magic colour, hair texture or custom cursor. The hair,
	 * tail, pupil, wing and horn material names are accepted but not stored. The tear model is
	 * ponyTears.obj, the cursor is hoofCursor, and the cursor colour is derived from the outline.
	 */
	private PonyData(String name, String modelName, String modelMTLName, String hairName, String hairMTLName,
			String hairArmatureName, String tailName, String tailMTLName, String tailArmatureName, String pupilName, String pupilMTLName,
			String wingName, String wingMTLName, String wingArmatureName, String hornName, String hornMTLName,
			String accessoryName, String accessoryMTLName, float[] outlineColor, boolean renderOutlines,
			float teethScale, PonyQuirkSet quirks, String... nicknames) {
		this(name, modelName, modelMTLName, hairName, hairArmatureName, tailName, tailArmatureName, pupilName,
				wingName, wingArmatureName, hornName, null, accessoryName, accessoryMTLName, "ponyTears.obj",
				outlineColor, renderOutlines, null, "hoofCursor", null,
				teethScale, quirks, nicknames);
	}

	private PonyData(String name, String modelName, String modelMTLName, String hairName, String hairArmatureName, String tailName, String tailArmatureName, String pupilName,
			String wingName, String wingArmatureName, String hornName, float[] magic, String accessoryName, String accessoryMTLName, String tearModelName,
			float[] outlineColor, boolean renderOutlines,
			String hairColors, String cursor, float[] cursorColor, float teethScale, PonyQuirkSet quirks, String... nicknames) {
		this.name = name;
		this.nicknames = nicknames;
		this.renderOutlines = renderOutlines;
		
		model = modelName;
		tearModel = tearModelName;
		hairModel = hairName;
		tailModel = tailName;
		pupilModel = pupilName;
		wingModel = wingName;
		hornModel = hornName;
		magicColor = magic;
		accessoryModel = accessoryName;
		modelMTL = modelMTLName;
		accessoryMTL = accessoryMTLName;
		hairArmature = hairArmatureName;
		tailArmature = tailArmatureName;
		wingArmature = wingArmatureName;
		outline = outlineColor;
		hairColorTexture = hairColors;
		cursorSprite = cursor;
		// With no cursor colour given, the cursor colour is the outline colour multiplied by 2
		// through Calc.multiply. OXFORD and every constant built with the shorter constructor get
		// this derived colour.
		this.cursorColor = cursorColor == null ? Calc.multiply(outlineColor, 2) : cursorColor;
		teethModelScale = teethScale;
		this.quirks = quirks;
	}

	/**
	 * Counts bones named Tail0, Tail1 and so on in the tail armature, stopping at the first
	 * missing index. With Tail0 to Tail3 present it returns 4, and a gap at Tail2 would give 2. A
	 * character with no tail armature gives 0.
	 */
	public int getTailLength() {
		if (tailArmature == null) return 0;
		int n = 0;
		while (Armature.get(tailArmature).getBone("Tail" + n) != null) {
			n++;
		}
		return n;
	}

	/**
	 * Same count over bones Hair0, Hair1 and so on in the hair armature; FHair bones are counted
	 * separately by getFHairLength.
	 */
	public int getBHairLength() {
		if (hairArmature == null) return 0;
		int n = 0;
		while (Armature.get(hairArmature).getBone("Hair" + n) != null) {
			n++;
		}
		return n;
	}

	public int getFHairLength() {
		if (hairArmature == null) return 0;
		int n = 0;
		while (Armature.get(hairArmature).getBone("FHair" + n) != null) {
			n++;
		}
		return n;
	}
	
	/**
	 * The full name comes first, followed by the non-null nicknames in array order; a null
	 * nickname is skipped with a warning. The list is unmodifiable and cached, so a name changed
	 * after the first call is not reflected.
	 */
	public List<String> getAllNames() {
		if (allNames == null) {
			assert name != null : "ERROR: Name is null for " + this;
			ArrayList<String> tmp = new ArrayList<String>();
			tmp.add(name);
			for (int i = 0; i < nicknames.length; i++) {
				if (nicknames[i] == null) {
					System.err.println("WARNING: Null name at " + i + " for " + this);
				} else {
					tmp.add(nicknames[i]);
				}
			}
			allNames = Collections.unmodifiableList(tmp);
		}
		return allNames;
	}
	
	public boolean isTiny() {
		return quirks.contains(PonyQuirk.TINY);
	}
	
	public boolean isTall() {
		return quirks.contains(PonyQuirk.TALL);
	}
}

package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

import util.Calc;

/**
 * Material library: manages the set of materials loaded from all
 * .mtl files found in the res/materials/ directory. 
 */
public class Mtllib {

	public static final String COMMON_MTL = "common.mtl";

	private static LinkedHashMap<String,Mtllib> mtllibs = new LinkedHashMap<String,Mtllib>();
	/**
	 * Loaded first so that later lookups can fall back to it; if it is missing, class
	 * initialization fails with the exception below.
	 */
	private static Mtllib common = loadLib("res/materials", COMMON_MTL);
	static {
		if (common == null) {
			throw new RuntimeException(COMMON_MTL+" was not loaded, material subsystem can not proceed without it!");
		}
		// loadDir skips any name already in mtllibs, so common.mtl is not read a second time.
		loadDir("res/materials");
	}
	
	/**
	 * Empty on purpose: calling it forces the static initializer above to run, which loads every
	 * library.
	 */
	public static void init() {
	}

	protected static void loadDir(String dirName) {
		File              dir         ;
		
		dir   = new File(dirName);
		System.out.print("Load Material dir: "+dirName+" - ");
		if (dir.isDirectory()) {
			// dir.list() order depends on the file system, so the order of the other libraries in
			// mtllibs, and so the result of getFirstCompatibleMtllib, can differ between machines.
			for (String file: dir.list()) {
				if (file.endsWith(".mtl") && !mtllibs.containsKey(file)) {
					loadLib(dirName, file);
				}
			}
		}
		System.out.println("... done.");
	}
	
	protected static Mtllib loadLib(String dirName, String fname) {
		List<Material>  materials  ;
		Mtllib          mtllib     ;

		System.out.print(fname+" ");
		materials = readMats(dirName, fname);
		// A library that fails to parse is left out of mtllibs completely; no partial library is
		// stored.
		if (materials == null) return null;
		
		mtllib = new Mtllib(fname, materials);
		mtllibs.put(fname, mtllib);
		
		return mtllib;
	}
	
	public static List<Material> readMats(String dirName, String fname) {
		File				file		;
		FileReader			fr			= null;
		BufferedReader    	br			= null;
		String            	line        ;	// the current line string
		List<Material>		list		;
		int					materialIndex  ;
		MtlTags				tagState	;
		Material			mtl			;

		file          = new File(dirName, fname);
		mtl			  = null;
		try {
			fr            = new FileReader(file);
			br            = new BufferedReader(fr);
			list		  = new ArrayList<Material>();
			materialIndex = 0;
			tagState	  = new MtlTags();
			while((line = br.readLine()) != null) {
				line = line.trim();
				
				// Tag lines consumed by MtlTags are never parsed as material statements. The tag
				// state they set is copied onto every later newmtl.
				if (tagState.readMod(file.toString(), line)) {
					continue;
				}

				// The startsWith tests run in order, so a longer keyword has to be tested before
				// any shorter keyword that is its prefix; for example map_Kd must come before Kd.
				if (line.startsWith("newmtl")) {
					line                = strip(line, 6);
					mtl           = new Material(fname, line, materialIndex);
					mtl.transparentFaces = tagState.transparentFaces;
					mtl.doubleSided		= tagState.doubleSided;
					mtl.skyColor		= tagState.skyColor;
					mtl.polygonOffset	= tagState.polygonOffset;
					mtl.subImage		= tagState.subimage;
					list.add(mtl);
					materialIndex++;
				} else if (line.startsWith("map_Ks")) {
					// A property line that comes before any newmtl leaves mtl null and throws
					// NullPointerException, which neither catch clause handles.
					mtl.specularTexture = true;
				} else if (line.startsWith("map_Kd")) {
					line                = strip(line, 6);
					// The texture name is the file name without its extension and without a
					// trailing "_pony"; for example "wood_pony.png" becomes "wood".
					int lastDot = line.lastIndexOf('.');
					if(lastDot != -1) {
						line = line.substring(0, lastDot);
					}
					if(line.endsWith("_pony")) {
						line = line.substring(0, line.length() - 5);
					}
					// Unless the color-texture tag is set, the texture supplies the color by
					// itself: diffuse becomes white and ambient is dropped.
					if(!tagState.colorTexture) {
						mtl.diffuseColor[0] = 1F;
						mtl.diffuseColor[1] = 1F;
						mtl.diffuseColor[2] = 1F;
						mtl.ambientColor = null;
					}
					mtl.diffuseTex    = GFX.tex(line);
				} else if (line.startsWith("Ka")) {
					line           = strip(line, 2);
					mtl.ambientColor = Calc.getFloatArray(line, 4, 1.0f);
					// An ambient colour with the diffuse colour's RGB adds nothing.
					if(Arrays.equals(mtl.ambientColor, 0, 3, mtl.diffuseColor, 0, 3)) {
						mtl.ambientColor = null;
					}
				} else if (line.startsWith("Kd")) {
					line           = strip(line, 2);
					// The alpha is saved and put back because replacing diffuseColor would
					// otherwise lose an alpha set by an earlier d or Tr line.
					float a = mtl.getAlpha();
					mtl.diffuseColor = Calc.getFloatArray(line);
					if(mtl.ambientColor != null && Arrays.equals(mtl.ambientColor, 0, 3, mtl.diffuseColor, 0, 3)) {
						mtl.ambientColor = null;
					}
					mtl.setAlpha(a);
				} else if (line.startsWith("Ks")) {
					line           = strip(line, 2);
					mtl.specularColor = Calc.getFloatArray(line, 4, 1.0f);
				} else if (line.startsWith("Ke")) {
					line           = strip(line, 2);
					mtl.emitColor = Calc.getFloatArray(line, 4, 1.0f);
				} else if (line.startsWith("d ")) {
					line  = strip(line, 1);
					float a  = Float.parseFloat(line);
					mtl.setAlpha(a);
				} else if (line.startsWith("Tr")) {
					line = strip(line, 2);
					// Transparency is the inverse of dissolve: Tr 0 is opaque.
					float a = Float.parseFloat(line);
					mtl.setAlpha(1 - a);
				} else if (line.startsWith("Ns")) {
					line = strip(line, 2);
					float s = Float.parseFloat(line);
					// Maps the file's 0..1000 specular exponent onto 0..128; for example Ns 250
					// gives round(32.0) = 32.
					mtl.specularWeight = (int)Math.round(s * 128.0/1000.0);
				} else if (line.startsWith("illum")) {
					line = strip(line, 5);
					mtl.illum = Integer.parseInt(line);
				}
			}			
		} catch (IOException ex) {
			System.err.println("Material loader fail: "+file);
			ex.printStackTrace();
			// Any read or number error discards the whole file, and the caller then gets null.
			list = null;
		} catch (NumberFormatException ex) {
			System.err.println("Material loader fail: "+file);
			ex.printStackTrace();
			list = null;
		} finally {
			Calc.forceClose(br);
			Calc.forceClose(fr);
		}
		
		return list;
	}

	// Strip anything starting after a comment character, and then
	// trim whitespace on either end
	protected static String strip(String line, int start) {
		int comment;
		
		// start is the keyword length, so only the argument text is kept; for example strip("Kd 1
		// 1 1 # x", 2) returns "1 1 1".
		line = line.substring(start);
		comment = line.indexOf("#");
		if (comment != -1) {
			line = line.substring(0,comment);
		}
		
		return line.trim();
	}
	
	public static Material getMaterial(String mtllib, String matName) {
		Mtllib         lib;
		Material       r;

		lib  = mtllibs.get(mtllib);
		if (lib == null) return null;
		
		r = lib.get(matName);
		if (r == null) {
			// Names missing from the requested library are looked up in common. An unknown library
			// name returns null and does not fall back.
			return common.get(matName); 
		}
		
		return r;
	}

	public static Mtllib getMtllib(String mtllib) {
		return mtllibs.get(mtllib);
	}
	
	/** Returns a String[] list of all material libraries.
	 */
	public static String[] listMTLLibs() {
		String[]    list;
		int         i;
		
		list = new String[mtllibs.size()];
		i    = 0;
		for (String name: mtllibs.keySet()) {
			list[i] = name;
			i++;
		}
		
		return list;
	}
	
	/** Returns true if a material library of name mtllib exists,
	 * false otherwise.
	 */
	public static boolean exists (String mtllib) {
		return mtllibs.containsKey(mtllib);
	}
	
	/** Compares firstName and secondName and returns true iff they name a compatible
	 * pair of material libraries.
	 */
	public static boolean matches (String firstName, String secondName) {
		Mtllib          boy, girl;
		LinkedHashSet<String>      cmp;
		
		// Two nulls, or two names that are both unknown, count as matching each other.
		if (firstName == null) {
			if (secondName == null) {
				return true;
			} else {
				return false;
			}
		} else if (secondName == null) {
			return false;
		}
		
		boy = mtllibs.get(firstName);
		girl = mtllibs.get(secondName);
		if (boy == null) {
			if (girl == null) {
				return true;
			} else {
				return false;
			}
		} else if (girl == null) {
			return false;
		}
		
		// materials from the common library are ignored in the comparison
		cmp = new LinkedHashSet<String>(boy.materials.keySet());
		cmp.removeAll(common.materials.keySet());
		// This is one-directional: materials that only girl has do not prevent a match, so
		// matches(a,b) and matches(b,a) can give different results.
		return girl.containsAll(cmp);
	}

	/** Returns true if mtllib names a known material library that
	 * is compatible with the materials named in the Collection materials.
	 * Otherwise returns false.
	 */
	public static boolean isCompatible(String mtllib, Collection<String> materials) {
		Mtllib					m;
		LinkedHashSet<String>  	cmp;

		if (mtllib == null) return false;
		m = mtllibs.get(mtllib);
		if (m == null) return false;
		
		cmp = new LinkedHashSet<String>(materials);
		// Names that common provides always resolve through getMaterial, so they do not count
		// against compatibility.
		cmp.removeAll(common.materials.keySet());
		return m.containsAll(cmp);
	}
	
	/** Returns the name of the first material library that is compatible
	 * with the material names found in materialNames, or null if no such library
	 * exists.
	 */
	public static String getFirstCompatibleMtllib(Collection<String> materialNames) {
		for (String libName: mtllibs.keySet()) {
			if (isCompatible(libName, materialNames)) {
				return libName;
			}
		}
		return null;
	}
	
	/** Returns true if mtllib names a known material library and names
	 * at least one of the material names in materialNames.  Else returns false.
	 */
	public static boolean specifiesAny(String mtllib, Collection<String> materialNames) {
		Mtllib   m;
		
		m = mtllibs.get(mtllib);
		if (m == null) return false;
		return m.containsAny(materialNames);
	}
	
	
	protected final String					name		;
	protected final LinkedHashMap<String,Material>	materials	;
	
	public Mtllib(String name, Collection<Material> materials) {
		this.name		= name;
		this.materials	= new LinkedHashMap<String,Material>();
		for (Material m: materials) {
			this.materials.put(m.name, m);
		}
	}
	
	protected boolean contains(String mtl) {
		return materials.containsKey(mtl);
	}
	
	// Returns true if the set 'other' matches or is a subset 
	// of the set of names enclosed by materials.
	protected boolean containsAll(Collection<String> other) {
		// A null collection counts as a subset of any set.
		if (other == null) return true;
		return materials.keySet().containsAll(other);
	}

	// Returns true if any name in 'other' is one of the names
	// enclosed by materials
	protected boolean containsAny(Collection<String> other) {
		if (other == null) return false; 
		for (String m: other) {
			if (materials.containsKey(m)) {
				return true;
			}
		}
		
		return false;
	}
	
	protected Material get(String matName) {
		return materials.get(matName);
	}
	
	@Override
	public String toString() {
		return name;
	}

	public Material[] getMaterials() {
		return materials.values().toArray(new Material[materials.size()]);
	}
	
	public void writeMtl(OutputStream output, String ... comments) throws IOException {
		MtlTags	tagState;
		PrintStream		ps;
		
		tagState = new MtlTags();
		ps       = new PrintStream(output);
		for (int i = 0; i < comments.length; i++) {
			ps.print("# ");
			ps.println(comments[i]);
		}
		// A single MtlTags instance is shared across all materials so that each one can write only
		// the tag changes relative to the material written before it.
		for (Iterator<Material> it = materials.values().iterator(); it.hasNext(); ) {
			ps.println();
			it.next().writeMtl(ps, tagState);
		}
		// PrintStream swallows write errors; checkError flushes and reports them.
		if (ps.checkError()) throw new IOException("Failed to write material library " + name);
	}
}

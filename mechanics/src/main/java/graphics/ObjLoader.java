package graphics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import util.Calc;
import util.FloatList;
import util.IntList;
import util.V3F;

/** Extended .obj loader:
 *    
 * Supports model names (o tags);
 * 
 * Supports group definitions (#@N tags) and vertex groups (#@ tags on v tags).
 * 
 * Supports extended double-sided face declarations (#@DOUBLESIDEDCOLLISIONS);
 * 
 * Supports edges. An f tag with exactly two vertex indices defines an
 * edge between those vertices.
 * 
 * The standard usemtl tags are also handled.
 * 
 * The t texture coordinate is flipped relative to the value specified in the file.
 * 
 * If vertices have no normal index in the f tags, flat normals generated
 * from the face will be used. Vertices without normals will be split and
 * additional vertices created to support this.
 */
public class ObjLoader implements ModelLoader {
	
	/** Tag that can exist on its own line anywhere in an obj file to mark
	 *  the model as double sided. */
	public final static String TAG_DOUBLESIDEDCOLLISIONS = "#@DOUBLESIDEDCOLLISIONS";
	/**
	 * Shared empty arrays mark vertices that belong to no group; they are never written to.
	 */
	private final static int[]       EMPTY_MEM            = {};
	private final static float[]     EMPTY_WT             = {};
	
	public static class VKey {
		public final int vertex    ;
		public final int normal    ;
		public final int texCoord    ;
		/**
		 * Part of equals and hashCode: a generated normal's index is a triangle offset, which can
		 * equal an index into the file's normals.
		 */
		public final boolean generatedNormal;
		
		public VKey(int v, int t, int n, boolean genNormal) {
			vertex = v;
			texCoord = t;
			normal = n;
			generatedNormal = genNormal;
		}
		
		@Override
		public boolean equals(Object o) {
			if (o instanceof VKey) {
				return 
						((VKey)o).vertex    == vertex    &&
						((VKey)o).normal    == normal    &&
						((VKey)o).texCoord  == texCoord  &&
						((VKey)o).generatedNormal == generatedNormal;
			}
			return false;
		}
		
		@Override
		public int hashCode() {
			// Keys that collide only cost a lookup, because equals decides. With large indices the
			// int multiplication can overflow, which is harmless here.
			return (((vertex*16000+normal)*16000)+texCoord)*2 + (generatedNormal ? 1 : 0);
		}
	}
	
    @Override
	public Model load(String fname) throws IOException {
        Model             r;
        
        r = new Model(fname);
        
        r.doubleSided = false;
        r.useMaterials = true;

        r.groupMap       = new HashMap<String,Integer>();       	//maps group names to indices
        ArrayList<String> groupNameList = new ArrayList<String>(); 	//holds group names

        FloatList           vertexList               = new FloatList(96);          //buffer for vertex coordinates
        ArrayList<int[]>    vertexGroupMemList       = new ArrayList<int[]>();     //buffer for each vertex's group indices
        ArrayList<float[]>  vertexGroupWeightList    = new ArrayList<float[]>();   //buffer for each vertex's weighted group membership
        FloatList           normalList               = new FloatList(96);          //buffer for vertex normals
        HashMap<Integer,V3F>	generatedNormals 	   = new HashMap<Integer,V3F>(); //these are used to lookup associations between vertices and their face-based normals
        FloatList           texCoordList             = new FloatList(64);			//buffer for texture coordinates
        LinkedHashMap<VKey,Integer> uniqueVertsMap   = new LinkedHashMap<VKey,Integer>();
        IntList             triangleList             = new IntList(96);            //holds face definitions
        HashMap<Integer,Integer> vIndexToKeyIndex    = new HashMap<Integer,Integer>(); //maps obj vertex indices to VKey indices
        IntList             edgeList                 = new IntList(64);			//obj vertex indices; every pair is an edge
        int                 face_Index               = -1;
        V3F                 tmpNormal                = new V3F();					//holds a normal while it is being converted from the format specified in an obj file
        ArrayList<String>   faceMaterialList         = new ArrayList<String>();	//materials that correspond to runs of faces
        IntList             faceMaterialBoundaryList = new IntList(5);				//indices into triangleList where the face material runs start, plus the end
        
        File              file        ;
        FileReader        fr          = null;
        BufferedReader    br          = null;
        String            line        = null; // the current line string
        int               lineNo      = -1;
        
        file = new File("res/models/"+fname);
        try {
            fr = new FileReader(file);
            br = new BufferedReader(fr);
            
            while((line = br.readLine()) != null) {
            	lineNo++;
                // Tests run in order, so each longer prefix has to come before any shorter one it
                // starts with: vt and vn before v, and #@DOUBLESIDEDCOLLISIONS before #@N.
                if (line.startsWith("o")) {
                    line = Mtllib.strip(line, 1);
                    r.objName = line;
                } else if (line.startsWith(TAG_DOUBLESIDEDCOLLISIONS)) {
                	r.doubleSided = true;
                } else if (line.startsWith("#@N")) {
                    line = Mtllib.strip(line, 3);
                    r.groupMap.put(line, groupNameList.size());
                    groupNameList.add(line);                
                } else if (line.startsWith("vt")) {
                    line = Mtllib.strip(line, 2);
                    String[] split;
                    
                    // The first vt line sets the component count, and every later vt line must
                    // have exactly that many components.
                    if (r.nTexCoords == 0) {
                    	split = split(line);
                    	if (split.length < 1 || split.length >4) {
                    		throw new IllegalArgumentException("Unsupported texture coordinate component count: "+split.length);
                    	}
                    	r.nTexCoords = split.length;
                    } else {
                    	split = split(line, r.nTexCoords);
                    }
                    //add texture coordinates to the list
                    for (int i = 0; i < r.nTexCoords; i++) {
                        //t coordinates are flipped
                    	//from .obj file to OpenGL texture coordinates.
                        if (i == 1) {
                            // For example a file t of 0.25 is stored as 0.75.
                            texCoordList.add(1.0f-Float.parseFloat(split[1]));
                        } else {
                            texCoordList.add(Float.parseFloat(split[i]));
                        }
                    }
                } else if (line.startsWith("vn")) {
                    //add a new normal vector to the normal list
                    line = Mtllib.strip(line, 2);
                    String[] split = split(line, 3);
                    for (int i = 0; i < 3; i++) {
                        tmpNormal.p[i] = Float.parseFloat(split[i]);
                    }
                    tmpNormal.normalize();
                    normalList.add(tmpNormal.p, 0, 3);
                } else if (line.startsWith("f")) {
                	face_Index++;
                    //add a triangle definition to the face list
                    line = Mtllib.strip(line, 1);
                    
                    boolean skip = false;
                    String[] split = split(line);
                    // A quad a b c d is split into the triangles a b c and c d a.
                    if (split.length == 4) {
                    	//creates two triangles
                        split = new String[]{split[0], split[1], split[2],
                                             split[2], split[3], split[0]};
                    } else if (split.length == 2) {
                    	//defines an edge
                    	//adds the indices.  These will be converted to VKey pointers
                    	//once the edges have been fully defined.  A little ugly.
                    	edgeList.add(Integer.parseInt(split[0])-1);
                    	// OBJ indices start at 1 and are converted here to 0-based positions.
                    	// Negative relative indices are not supported.
                    	edgeList.add(Integer.parseInt(split[1])-1);
                    	skip = true;
                    } else if (split.length != 3) {
                    	System.err.println(
                                "Warning: Illegal number of vertices in face " +
                                face_Index+": "+split.length+
                                "(not an edge, triangle or quad, model=" +
                                		fname+")"
                        );
                    	skip = true;
                    }
                    	if (skip) {
                    		continue;
                    	}
                    //split is guaranteed to be a list of triangle vertices
                    assert (split.length % 3 == 0);
                    
                    // Acts as the id of the first triangle in this face. A quad shares one offset
                    // between both of its triangles, so both get the first triangle's normal.
                    int triangleOffset = triangleList.length;
                    for (int i = 0; i < split.length; i++) {
                        // The -1 limit keeps empty fields, so in "1//3" the texture field is empty
                        // and the normal field is still read.
                        String v[] = split[i].split("/", -1);
                        //parse vi
                        int inds[] = new int[3];
                        for (int j = 0; j < 3; j++) {
                        	if (j >= v.length || v[j].isEmpty()) {
                        		if (j == 0) {
                        			//vertex position index must be included
                        			throw new IllegalArgumentException("Missing vertex position index in face "+face_Index);
                        		} else {
                            		//other parameters are optionally not defined
                            		inds[j] = -1;
                            	}
                        	} else {
                        		inds[j] = Integer.parseInt(v[j])-1;
                        	}
                        }
                        int vertexIndex = inds[0];
                        boolean genNormal = inds[2] == -1;
                        int normalIndex;
                        if (genNormal) {
                        	//use triangle index as temporary reference for lookup
                        	normalIndex = triangleOffset;
                        } else {
                        	normalIndex = inds[2];
                        }
                        int texCoordIndex = inds[1];
                        
                        //generate and use the vertex key to build
                        //the unique vertex list and the index of the present
                        //vertex
                        VKey key = new VKey(vertexIndex, texCoordIndex, normalIndex, genNormal);
                        Integer keyIndex = uniqueVertsMap.get(key);
                        if (keyIndex == null) {
                        	keyIndex = uniqueVertsMap.size();
                        	uniqueVertsMap.put(key, keyIndex);
                        	
                        	//will be needed for mapping edges to vertices
                        	vIndexToKeyIndex.put(vertexIndex, keyIndex);
                        }
                        triangleList.add(keyIndex);
                    }
                } else if (line.startsWith("v")) {
                	boolean added = false;
                	//if vertex is defined for groups
                	int groupDefIndex = line.indexOf("#@");
                	if (groupDefIndex != -1) {
                		//strip it
                		String groupDef = Mtllib.strip(line, groupDefIndex+2);
                		//make sure it's not just a comment (empty group definitions are not valid)
                		if (!groupDef.equals("")) {
                    		//split it on whitespace
                    		String[] split = split(groupDef);
                    		//split contains [member] [weight] pairs
                    		int[] vg = new int[split.length/2];
                    		float[] vgi = new float[split.length/2];
                    		for (int i = 0; i < split.length; i+=2) {
                    			vg[i/2] = Integer.parseInt(split[i]);
                    			vgi[i/2] = Float.parseFloat(split[i+1]);
                    		}
                    		//a group definition was found, add it
                    		vertexGroupMemList.add(vg);
                    		vertexGroupWeightList.add(vgi);
                    		added = true;
                    	}
                	}
                	// Exactly one entry is added for every v line, so these lists stay aligned
                	// with the OBJ vertex index.
                	if (!added) {
                		//add a flag that there is no group membership
                		vertexGroupMemList.add(EMPTY_MEM);
                		vertexGroupWeightList.add(EMPTY_WT);
                	}
                    //add vertex to vertex list
                    line = Mtllib.strip(line, 1);
                    String[] split = split(line, 3);
                    for (int i = 0; i < 3; i++) {
                        vertexList.add(Float.parseFloat(split[i]));
                    }
                    
                } else if (line.startsWith("mtllib")) {
                    r.defaultMTLLib = Mtllib.strip(line, 6);
                } else if (line.startsWith("usemtl")) {                	
                	String mtlName = Mtllib.strip(line, 6);
                	faceMaterialList.add(mtlName);
                	// Records where the run of faces for this material starts. The end marker is
                	// appended after reading.
                	faceMaterialBoundaryList.add(triangleList.length);
                }
            }
        } catch (IllegalArgumentException e) {
        	// This also catches NumberFormatException, so any parse error is reported with its
        	// line number.
        	throw new IOException("ObjLoader failed for "+fname+" on line "+lineNo+": "+line, e);
        } finally {
            Calc.forceClose(fr);
            Calc.forceClose(br);
        }
        
        // The closing boundary means the run for material k covers [b[k], b[k+1]).
        faceMaterialBoundaryList.add(triangleList.length);

        //convert edge-defining indices to vertex keys
        //generate new keys with definitions where no keys are defined
    	for (int i = 0; i < edgeList.length; i++) {
    		// Edge vertices that appear in no face get a key with no texture coordinate and no
    		// normal; they later receive the default normal.
    		if (!vIndexToKeyIndex.containsKey(edgeList.data[i])) {
    			int vIndex = edgeList.data[i];
    			VKey key = new VKey(vIndex, -1, -1, false);
    			int keyIndex = uniqueVertsMap.size();
    			uniqueVertsMap.put(key, keyIndex);
    			vIndexToKeyIndex.put(vIndex, keyIndex);
    		}
    	}
    	
    	//all vertex keys are defined by this point
        int              numVerts = uniqueVertsMap.size();
        VKey[]           uniqueVerts = uniqueVertsMap.keySet().toArray(new VKey[numVerts]);

        //convert edges into vertex keys
        r.edgePairs = new int[edgeList.length];
        for (int i = 0; i < edgeList.length; i++) {
        	r.edgePairs[i] = vIndexToKeyIndex.get(edgeList.data[i]);
        }
        
    	//iterate through vertex lookup table, generating normals
    	for (int i = 0; i < uniqueVerts.length; i++) {
    		if (uniqueVerts[i].generatedNormal && !generatedNormals.containsKey(uniqueVerts[i].normal)) {
    			//generate normal
    			//get the first vertex of the triangle this vertex is a part of
    			int tOffset = uniqueVerts[i].normal; //temporarily
    			// For generated keys, normal holds the triangleList offset of the face, not an
    			// index into normalList.
    			int vi0 = uniqueVerts[triangleList.data[tOffset]].vertex;
    			int vi1 = uniqueVerts[triangleList.data[tOffset+1]].vertex;
    			int vi2 = uniqueVerts[triangleList.data[tOffset+2]].vertex;
    			//make two edges from this point to the two other vertices and cross them to generate the normal
    			V3F v2 = new V3F(vertexList.data, vi2*3);
    		    V3F v20 = new V3F(vertexList.data, vi0*3).sub(v2);
    		    V3F v21 = new V3F(vertexList.data, vi1*3).sub(v2);
    		    // (v0-v2)x(v1-v2) gives a normal that follows the face winding: counter-clockwise
    		    // seen from the front gives a normal pointing toward the viewer.
    		    V3F normal = v20.createCross(v21).normalize();
    			//save normal
    		    generatedNormals.put(tOffset, normal);
    		}
    	}
        
    	//done searching for vertex keys with unknown normals
    	//construct model with all verts
    	r.groupNames = groupNameList.toArray(new String[groupNameList.size()]);
    	r.vertices    = new float[numVerts*3];
    	r.vertexGroups = new int[numVerts][];
    	r.vertexGroupWeights = new float[numVerts][];
    	r.normals     = new float[numVerts*3];
    	if (r.nTexCoords > 0) {
    		r.texCoords = new float[numVerts*r.nTexCoords];
    	}
    	//these channels are not supported by this loader
    	r.texCoords2 = null;
    	r.nTexCoords2 = 0;
    	r.vertexColors = null;
    	r.nVertexColors = 0;
        for(int i = 0; i < numVerts; i++) {
        	VKey key = uniqueVerts[i];
        	
        	//copy vertices
        	Calc.arraycopy(vertexList.data, key.vertex*3, r.vertices, i*3, 3);
        	
        	//copy vertex groups
        	r.vertexGroups[i] = vertexGroupMemList.get(key.vertex);
        	r.vertexGroupWeights[i] = vertexGroupWeightList.get(key.vertex);
        	//check for undefined groups
        	for (int g: r.vertexGroups[i]) {
        		// Group ids index groupNames, so every #@N line has to appear before any vertex
        		// that uses it.
        		if (g < 0 || g >= r.groupNames.length) {
        			throw new IllegalArgumentException(r+" contains references to undefined vertex group: "+g+" at vertex "+key.vertex);
        		}
        	}
        	
        	//copy normals
        	if (key.generatedNormal) {
        		V3F normal = generatedNormals.get(key.normal);
        		// Every vertex of one face refers to the same V3F object; toFloat copies its
        		// values out.
        		normal.toFloat(r.normals, i*3);
        	} else if (key.normal == -1) {
        		//generate normal as 0,0,1
        		r.normals[i*3+2] = 1.0f;
        	} else {
        		//copy (uninverted) discrete normal from file
        		Calc.arraycopy(normalList.data, key.normal*3, r.normals, i*3, 3);
        	}
        	
        	
        	//copy texture coordinates
        	if (key.texCoord >= 0) {
        		//discrete texture coordinates were defined and specified
        		Calc.arraycopy(texCoordList.data, key.texCoord * r.nTexCoords, r.texCoords, i*r.nTexCoords, r.nTexCoords);
        	}
        	
        }
        
        r.faceTuples = triangleList.toArray();
        r.faceMaterialNames = faceMaterialList.toArray(new String[faceMaterialList.size()]);
        r.faceMaterialBoundaryIndices = faceMaterialBoundaryList.toArray();
        
        r.armature = null; //cannot be loaded
        r.modelArmatureBinding = null;
        r.transformedVertices = null;
        r.transformedNormals = null;
        r.transformInitd = false;
        // Sets every dirty bit, so all derived data is rebuilt the first time it is used.
        r.dirtyMask = ~0;
        
        return r;
    }

    /** Tokenizes line on spaces and tabs.
     */
    private String[] split(String line) {
    	// A limit of 0 drops trailing empty tokens. A leading tab or space would still produce an
    	// empty first token, but strip trims input before it gets here.
    	return line.split("[ \\t]+", 0);
    }
    
    /** Tokenizes line and makes sure it has componentCount tokens.
     */
    private String[] split(String line, int componentCount) {
    	String[] r = line.split("[ \\t]+", 0);
		if (r.length != componentCount) {
			throw new IllegalArgumentException("The line "+line+" should contain "+componentCount+" components, but "+r.length+" were found" );
		}
		return r;
	}
}

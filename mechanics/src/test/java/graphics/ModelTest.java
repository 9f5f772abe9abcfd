/*
 * Loads model, material and armature files through ObjLoader, Mtllib and Armature, checks the
 * arrays and values they produce, and renders one model offscreen. The OBJ and BVH tests write
 * their inputs into res/models and res/armatures, because the loaders take bare file names, and
 * delete those inputs in finally blocks. The MTL test reads from a JUnit temporary directory
 * passed to Mtllib.readMats. The drawing test needs a GL2 context that it can make current, and it
 * runs the same checks once with immediate mode and once with VBOs.
 */
package graphics;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLDrawableFactory;
import com.jogamp.opengl.GLProfile;

import game.StaticModel;

import main.Main;
import settings.GraphicsSettings;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ModelTest {
	static final String OBJ = String.join("\n",
			"o Thing", "#@DOUBLESIDEDCOLLISIONS", "#@N Hip", "#@N Tail", "mtllib common.mtl",
			"v 0 0 0 #@ 0 1.0", "v 1 0 0 #@ 0 0.5 1 0.5", "v 1 1 0", "v 0 1 0", "v 0 0 1", "v 2 2 2",
			"vt 0 0.25 0.5", "vt 1 0 0", "vt 1 1 0", "vt 0 1 0",
			"vn 0 0 2",
			"f 1/1/1 2/2/1 3/3/1 4/4/1",
			"usemtl metal", "f 1 2 5",
			"f 3 6", "f 1 2");

	@Test
	public void objLoadsGroupsWeightsQuadsEdgesAndRuns(@TempDir Path dir) throws Exception {
		File f = new File("res/models/modelTestThing.obj");
		Files.write(f.toPath(), OBJ.getBytes());
		try {
			Model m = new ObjLoader().load("modelTestThing.obj");
			assertEquals("Thing", m.objName);
			assertTrue(m.doubleSided);
			assertEquals("common.mtl", m.getDefaultMTLLib());
			assertArrayEquals(new String[] {"Hip", "Tail"}, m.groupNames);
			// The vt lines carry three values each, which the loader is expected to report as
			// three texture components.
			assertEquals(3, m.nTexCoords);
			// The quad: 4 vertices with the file's normal; the triangle: 3 with a generated one.
			assertEquals(7 + 1, m.vertices.length / 3, "and vertex 3 of the edge, outside any face");
			// The quad becomes two triangles, (0,1,2) and (2,3,0). The triangle after it gets
			// fresh vertices 4, 5 and 6.
			assertArrayEquals(new int[] {0, 1, 2, 2, 3, 0, 4, 5, 6}, m.faceTuples);
			assertArrayEquals(new float[] {0, 0, 1}, Arrays.copyOfRange(m.normals, 0, 3), "normalized");
			// Vertex 4 is the first vertex of triangle "f 1 2 5", at (0,0,0), (1,0,0) and (0,0,1).
			// The cross product (1,0,0)×(0,0,1) is (0,-1,0).
			assertArrayEquals(new float[] {0, -1, 0}, Arrays.copyOfRange(m.normals, 12, 15), 1e-6f);
			// The file's t of 0.25 is stored as 1 - 0.25 = 0.75.
			assertArrayEquals(new float[] {0, 0.75f, 0.5f}, Arrays.copyOfRange(m.texCoords, 0, 3), "t flipped");
			assertArrayEquals(new int[] {0, 1}, m.vertexGroups[1]);
			// The second vertex's tag "0 0.5 1 0.5" gives groups {0,1} with weights {0.5,0.5}.
			assertArrayEquals(new float[] {0.5f, 0.5f}, m.vertexGroupWeights[1]);
			assertEquals(0, m.vertexGroups[2].length);
			assertArrayEquals(new String[] {"metal"}, m.faceMaterialNames);
			// The quad's six indices come before usemtl, so "metal" covers the index range 6 to 9.
			assertArrayEquals(new int[] {6, 9}, m.faceMaterialBoundaryIndices);
			assertEquals(4, m.edgePairs.length);
			// The material is expected to be the same instance that the common.mtl library
			// returns, not a copy.
			assertSame(Mtllib.getMaterial("common.mtl", "metal"), m.getFaceMaterials()[0]);
		} finally {
			f.delete();
		}
	}

	/**
	 * Both faces use the same three positions: the first gets a generated normal, the second file
	 * normal 1. Merging them by index would leave 3 vertices instead of 6.
	 */
	@Test
	public void generatedNormalsDoNotMergeWithFileNormals() throws Exception {
		File f = new File("res/models/modelTestKeys.obj");
		// Face 1's generated normal index is its triangle offset 0, as is the file normal 1.
		Files.write(f.toPath(), String.join("\n", "v 0 0 0", "v 1 0 0", "v 0 1 0", "vn 1 0 0",
				"f 1 2 3", "f 1//1 3//1 2//1").getBytes());
		try {
			Model m = new ObjLoader().load("modelTestKeys.obj");
			assertEquals(6, m.vertices.length / 3);
			// For (0,0,0), (1,0,0), (0,1,0), the cross product (1,0,0)×(0,1,0) is (0,0,1).
			assertArrayEquals(new float[] {0, 0, 1}, Arrays.copyOfRange(m.normals, 0, 3));
			assertArrayEquals(new float[] {1, 0, 0}, Arrays.copyOfRange(m.normals, 9, 12));
		} finally {
			f.delete();
		}
	}

	@Test
	public void mtlTagsRoundTripAndCompatibleLibraries(@TempDir Path dir) throws Exception {
		// Each "#@doubleSided" and "#@subimage" tag applies to the next newmtl. Material b has
		// "map_Ks" with no file and "Tr" instead of "d". "metal" is declared with no properties.
		Files.write(dir.resolve("test.mtl"), String.join("\n",
				"#@doubleSided true", "newmtl a", "Kd 1 0 0", "Ka 1 0 0", "d 0.5", "Ns 1000",
				"#@doubleSided false", "#@subimage 2", "newmtl b", "Ka 0 0 1", "Kd 0 1 0", "Tr 0.25", "disp b.png", "map_Ks",
				"newmtl metal").getBytes());
		List<Material> mats = Mtllib.readMats(dir.toString(), "test.mtl");
		Material a = mats.get(0), b = mats.get(1);
		assertTrue(a.doubleSided);
		assertNull(a.ambientColor, "an ambient colour equal to the diffuse one is dropped");
		assertEquals(0.5f, a.getAlpha());
		// The Ns value of 1000 is expected to be stored as 128.
		assertEquals(128, a.specularWeight);
		assertFalse(b.doubleSided);
		assertEquals(2, b.subImage);
		assertArrayEquals(new float[] {0, 0, 1, 1}, b.ambientColor);
		assertTrue(b.specularTexture);
		assertEquals(0.75f, b.getAlpha(), "Tr is the inverse of d");

		// The write and re-read must keep all three materials, the tags and the colours, including
		// the empty "metal".
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new Mtllib("test.mtl", mats).writeMtl(out, "written by the test");
		Files.write(dir.resolve("again.mtl"), out.toByteArray());
		List<Material> again = Mtllib.readMats(dir.toString(), "again.mtl");
		assertEquals(3, again.size());
		assertTrue(again.get(0).doubleSided);
		assertEquals(0.5f, again.get(0).getAlpha());
		assertArrayEquals(a.diffuseColor, again.get(0).diffuseColor);
		assertEquals(128, again.get(0).specularWeight);
		assertEquals(2, again.get(1).subImage);
		assertArrayEquals(b.ambientColor, again.get(1).ambientColor);
		assertTrue(again.get(1).specularTexture);

		assertNotNull(Mtllib.loadLib(dir.toString(), "test.mtl"));
		// The compatibility checks are one-way: common.mtl fits a list only when the list asks for
		// common materials such as "metal". test.mtl fits because it defines a, b and metal.
		assertTrue(Mtllib.isCompatible("test.mtl", List.of("a", "b", "metal")));
		assertFalse(Mtllib.isCompatible("common.mtl", List.of("a")));
		assertTrue(Mtllib.isCompatible("common.mtl", List.of("metal")), "common materials are everywhere");
		assertEquals("test.mtl", Mtllib.getFirstCompatibleMtllib(List.of("a", "metal")));
		assertTrue(Mtllib.matches("common.mtl", "test.mtl"));
		assertFalse(Mtllib.matches("test.mtl", "common.mtl"));
	}

	@Test
	public void bvhJoin() throws Exception {
		// The template leaves the frame count and the motion lines open. The root's 6 channels and
		// the head's 3 make 9 values per frame line.
		String bvh = "HIERARCHY\nROOT Root\n{\n OFFSET 1 2 3\n CHANNELS 6 Xposition Yposition Zposition Zrotation Xrotation Yrotation\n"
				+ " JOINT Head\n {\n  OFFSET 0 0 1\n  CHANNELS 3 Zrotation Xrotation Yrotation\n  End Site\n  {\n   OFFSET 0 0 1\n  }\n }\n}\n"
				+ "MOTION\nFrames: %d\nFrame Time: 0.033\n%s";
		File a = new File("res/armatures/testA.bvh"), b = new File("res/armatures/testB.bvh");
		Files.write(a.toPath(), String.format(bvh, 2, "1 2 3 0 0 0 0 0 0\n4 5 6 0 0 0 0 0 0\n").getBytes());
		Files.write(b.toPath(), String.format(bvh, 1, "7 8 9 0 0 0 90 0 0\n").getBytes());
		try {
			// joinBVH returns each part's frame count: 2 from A, then 1 from B.
			assertArrayEquals(new int[] {2, 1}, Armature.joinBVH("testJoined", "testA.bvh", "testB.bvh"));
			Armature j = Armature.get("testJoined.bvh");
			assertEquals(3, j.frames);
			Bone root = j.getBone("Root");
			// Joined frame 2 is B's only frame, whose root X position is 7.
			assertEquals(7, root.getX(2));
			root.setPositionData(2, 0, 0, 0);
			assertEquals(7, Armature.get("testB.bvh").getBone("Root").getX(0), "the parts keep their frames");
			// The copy is posed at frame 2 and the original at frame 0, so their poses must not
			// overwrite each other.
			Armature copy = j.softCopy();
			copy.pose(2);
			j.pose(0);
			// Head at frame 2: root at the origin, head 1 up, turned 90 degrees about z.
			assertArrayEquals(new float[] {-1, 0, 1}, copy.getBone("Head").getPositionFor(new float[] {0, 1, 0}), 1e-5f);
			// At frame 0 the root's position channels (1,2,3) plus the head's offset (0,0,1) give
			// (1,2,4). No rotation applies and the root's OFFSET line is not added.
			assertArrayEquals(new float[] {1, 2, 4}, j.getBone("Head").getPositionFor(new float[] {0, 0, 0}), 1e-5f);
		} finally {
			a.delete();
			b.delete();
		}
	}

	@Test
	public void modelDrawsWithItsMaterial() throws Exception {
		GLProfile profile = GLProfile.get("GL2");
		// A 64×64 offscreen drawable. After display(), its context is made current so the gl calls
		// below draw into it.
		GLAutoDrawable d = GLDrawableFactory.getFactory(profile).createOffscreenAutoDrawable(null, new GLCapabilities(profile), null, 64, 64);
		d.display();
		d.getContext().makeCurrent();
		GL2 gl = d.getGL().getGL2();
		for (boolean vbo : new boolean[] {false, true}) {
			Main.gfxSettings = new GraphicsSettings();
			Main.gfxSettings.useVBO = vbo;
			new GFX(gl, Main.gfxSettings, false, false);
			// Removing the cached model makes each pass build it again under that pass's useVBO
			// setting.
			Model.remove("drawBridgeWinchBase.obj");
			Model m = StaticModel.procureStaticModel("drawBridgeWinchBase.obj");
			assertTrue(m.isInUse);
			gl.glClearColor(0, 0, 0, 1);
			gl.glClear(GL2.GL_COLOR_BUFFER_BIT);
			GFX.loadDefaults();
			gl.glViewport(0, 0, 64, 64);
			gl.glMatrixMode(GL2.GL_PROJECTION);
			// The orthographic box spans ±0.2 on each axis, so the model must fit inside it to be
			// seen.
			gl.glOrthof(-0.2f, 0.2f, -0.2f, 0.2f, -0.2f, 0.2f);
			m.render();
			ByteBuffer px = ByteBuffer.allocate(64 * 64 * 3);
			gl.glReadPixels(0, 0, 64, 64, GL2.GL_RGB, GL2.GL_UNSIGNED_BYTE, px);
			int lit = 0;
			// A pixel counts as drawn when its red byte is nonzero, with 3 bytes per pixel in the
			// RGB buffer.
			for (int i = 0; i < 64 * 64; i++)
				if (px.get(3 * i) != 0)
					lit++;
			assertTrue(lit > 500, "drawn: " + lit + " pixels");
			// The centre pixel is at index 32*64+32. Masking with 0xff turns the signed byte into
			// 0-255, so 128 reads as about 0.5.
			assertEquals(0.5f, (px.get(3 * (32 * 64 + 32)) & 0xff) / 255f, 0.02f, "in the metal material's colour");
		}
	}
}

/*
 * Turns a rectangular window of a four-channel image, with 16 bits per channel, into two terrain
 * meshes, and answers height, hole, color and texture queries from the resulting vertex data.
 * Channel 0 marks a pixel as solid when nonzero, channel 1 gives its height, channel 2 feeds the
 * texture coordinate and channel 3 the shade. genModels either restores both meshes from a
 * checksum-keyed cache file or builds them: it picks a diagonal per grid cell, computes
 * per-triangle normals, splits vertices across sharp creases for the detailed triangle model, and
 * writes one vertex per pixel, row by row, into the low-poly strip model. The per-pixel inside
 * flags and that row-major low-poly vertex layout are shared by meshing, the queries and render,
 * so genModels must have run before any query or draw.
 */
package game.environment;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL2ES2;

import game.Entity;
import game.SphereEntity;

import graphics.GFX;
import graphics.HPRF;
import graphics.HPRI;
import graphics.HPRS;
import graphics.VertexF;
import graphics.VertexS;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Set;

import main.Main;

import mechanics.MapData;
import mechanics.RegisteredTerrain;

import util.Calc;
import util.IOrderHashSet;
import util.Pair;
import util.Triplet;
import util.V3D;
import util.V3F;

/**
 * Placed in the world at pos, with the pixel grid spaced xScale by yScale; it registers itself as
 * terrain when constructed.
 */
public class HeightMap extends Entity implements RegisteredTerrain {
	
	/**
	 * When true, genModels looks for cache files under res/generated/maps and writes them there.
	 */
	static boolean usePonyMapFiles = true;
	
	/**
	 * Four shorts per pixel, row-major over fullWidth by fullHeight. genModels sets it to null
	 * once it has cut out its window, so a second genModels call throws unless replaceData
	 * supplies new data.
	 */
	short[] fullImageARGB;
	String mapUUID;
	HPRI model;
	HPRI lowPolyModel;
	/**
	 * Crease angle in degrees for splitting vertex normals; 180 or more keeps one smoothed normal
	 * per vertex.
	 */
	int sharpAngle;
	/**
	 * Skip power that the current low-poly faces were built with. It stays -1 until the first face
	 * build, and render rebuilds the faces whenever the setting no longer matches.
	 */
	private int mySkipPower = -1;
	
	/** multiply this to convert to real terrain or-so units */
	public float zScale;
	
	/** image width */
	final int fullWidth, fullHeight, subW, subH, subX, subY;
	
	/** need these for terrain textures */
	int hTexPeriod,vTexPeriod;
	
	/**
	 * One byte of flags per sub-image pixel, indexed y*subW+x: bit 1 means channel 0 is nonzero
	 * (solid), bit 2 means the height channel is nonzero, and bit 4 selects the cell's diagonal as
	 * read by orientation.
	 */
	byte[] inside;
	
	V3D c0 = new V3D();
	V3D c1 = new V3D();
	V3D c2 = new V3D();
	V3D c3 = new V3D();
	V3D c4 = new V3D();
	
	/**
	 * With loadNow false the meshes are not built, so genModels must be called before the first
	 * query or render. Either way the map is added to the world's terrain list at the end.
	 */
	public HeightMap(V3D pos, boolean loadNow, short[] imageARGB, int fullWidth, int fullHeight, int subImageX, int subImageY, int subImageWidth, int subImageHeight, String mapUUID, int sharpAngle, float xSc, float ySc, float zSc, int hTexPeriod, int vTexPeriod) {
		super(pos, 2147483636);
		this.sharpAngle = sharpAngle;
		this.hTexPeriod = hTexPeriod;
		this.vTexPeriod = vTexPeriod;
		this.fullWidth = fullWidth;
		this.fullHeight = fullHeight;
		this.subW = subImageWidth;
		this.subH = subImageHeight;
		this.subX = subImageX;
		this.subY = subImageY;
		this.xScale = xSc;
		this.yScale = ySc;
		this.zScale = zSc;
		this.fullImageARGB = imageARGB;
		this.mapUUID = mapUUID;
		if(loadNow) genModels();
		World.me.addTerrain(this);
	}
	
	/**
	 * Writes the index list of the low-poly model at a stride of skip pixels, using the row-major
	 * vertex layout from genModels, where pixel (x, y) is vertex y*subW+x. Interior points on the
	 * skip grid become a series of triangle strips. The outer ring, skip pixels wide, is closed
	 * with fans, so every full-resolution edge vertex still joins the coarse interior. It records
	 * the skip power it used in mySkipPower.
	 */
	private void genLowPolyModelFaces(HPRI lowPolyModel) {
		mySkipPower = Main.gfxSettings.heightMapSkipPower;
		// Example: skip power 2 gives skip 4, so a 17-pixel-wide tile has strip columns 4, 8 and
		// 12, and columns 0 and 16 are left to the edge fans.
		final int skip = 1 << Main.gfxSettings.heightMapSkipPower;
		
		// Both sides minus one must divide by skip, otherwise the coarse grid would not land on
		// the last row and column; the exception aborts the build.
		if((subW-1)%skip != 0) throw new RuntimeException("Invalid image width for heightmap: "+subW+" with skip: "+skip);
		if((subH-1)%skip != 0) throw new RuntimeException("Invalid image height for heightmap: "+subH+" with skip: "+skip);
		
		/*
		 * so we're trying to write a strip optimized mesh....
		 * we go down and then back up (like a bar code)
		 */
		for(int j = skip; j+skip < subH-skip; j+=skip) {//careful, it doesn't write the last row
			if(j != skip) {
				lowPolyModel.addSequence(5);//primitive restart, shouldn't for the first
			}
			// zeroCount counts consecutive columns in this strip row that are judged empty.
			int zeroCount = 0;
			for(int i = skip; i < subW-skip; i+=skip) {
				// Because & binds tighter than |, this is zero only when the upper row's flag byte
				// is all zero and the lower row's byte lacks bit 2. From the third such column in
				// a run, the two indices added for the previous column are removed before the
				// current pair is added. A long empty run therefore keeps its first two column
				// pairs and the latest one.
				if( (inside[j*subW+i] | inside[(j+skip)*subW+i] & 0x2) == 0) {
					++zeroCount;
					if(zeroCount > 2) {
						lowPolyModel.removeIndex();
						lowPolyModel.removeIndex();
					}
				} else {
					zeroCount = 0;
				}
				// Lower row first, then upper row, so consecutive pairs form the strip's
				// alternating triangles.
				lowPolyModel.addIndex((j+skip)*subW+i);
				lowPolyModel.addIndex(j*subW+i);
			}
		}
		
		// Switches the rest of the index list to separate triangles; 4 and 5 match OpenGL's
		// GL_TRIANGLES and GL_TRIANGLE_STRIP values.
		lowPolyModel.addSequence(4);
		//now we do some specialized work for the edges
		for(int i = 0; i < subW-1; ++i) {
			// For the top row (y 0) and the bottom row (y subH-1), each one-pixel segment from i
			// to i+1 becomes a triangle whose third vertex is a coarse interior point. Segments
			// within skip of a corner use that corner's interior point, (skip, skip) or
			// (subW-1-skip, skip), or the matching point next to the bottom row.
			if(i < skip) {
				lowPolyModel.triangle(i, i+1, skip*subW+skip);
				lowPolyModel.triangle(
						(subH-1)*subW+i,
						(subH-1-skip)*subW+skip,
						(subH-1)*subW+i+1);
			} else if (i >= subW-1-skip) {
				lowPolyModel.triangle(i, i+1, skip*subW+subW-1-skip);
				lowPolyModel.triangle(
						(subH-1)*subW+i,
						(subH-1-skip)*subW+subW-1-skip,
						(subH-1)*subW+i+1);
			} else {
				// At each multiple of skip, a triangle joins two neighbouring coarse points on the
				// first or last interior row to the edge pixel below or above them, filling the
				// gap between the fans.
				if(i%skip == 0) {
					lowPolyModel.triangle(skip*subW+i, i, skip*subW+i+skip);
					lowPolyModel.triangle((subH-1-skip)*subW+i, (subH-1-skip)*subW+i+skip, (subH-1)*subW+i);
				}
				// Other segments fan to the next coarse column on their right. With skip 4, the
				// segment from 5 to 6 uses column 4*(5/4+1) = 8.
				lowPolyModel.triangle(
						i, i+1, skip*subW+skip*(i/skip+1)
						);
				lowPolyModel.triangle(
						(subH-1)*subW+i+1,
						(subH-1)*subW+i,
						(subH-1-skip)*subW+skip*(i/skip+1)
						);
			}
		}
		// The same scheme for the left column (x 0) and the right column (x subW-1), walking down
		// the rows.
		for(int j = 0; j < subH-1; ++j) {
			if(j < skip) {
				lowPolyModel.triangle(j*subW, skip*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1,
						(j+1)*subW+subW-1,
						skip*subW+subW-1-skip);
			} else if (j >= subH-1-skip) {
				lowPolyModel.triangle(j*subW, (subH-1-skip)*subW+skip, (j+1)*subW);
				lowPolyModel.triangle(j*subW+subW-1,
						(j+1)*subW+subW-1,
						(subH-1-skip)*subW+subW-1-skip);
			} else {
				if(j%skip == 0) {
					lowPolyModel.triangle(j*subW+skip, (j+skip)*subW+skip, j*subW);
					lowPolyModel.triangle(j*subW+subW-1, (j+skip)*subW+subW-1-skip, j*subW+subW-1-skip);
				}
				lowPolyModel.triangle(
						j*subW, skip*(j/skip+1)*subW+skip, (j+1)*subW
						);
				lowPolyModel.triangle(
						j*subW+subW-1,
						(j+1)*subW+subW-1,
						skip*(j/skip+1)*subW+subW-1-skip
						);
			}
		}
		lowPolyModel.end();
	}

	/**
	 * Copies a pw by ph window whose top-left is (tx, ty) out of a row-major image with four
	 * shorts per pixel, one row per arraycopy; the caller must keep the window inside the source.
	 * Example: srcWidth 10, tx 1, ty 2 starts the first row at short index (2*10+1)*4 = 84.
	 */
	protected static short[] getSubimage(short[] srcImage, int srcWidth, int tx, int ty, int pw, int ph) {
		short[] subImage = new short[pw*ph*4];
		for(int y = 0; y < ph; ++y) {
			final int srcBase = ((ty+y)*srcWidth+tx)*4;
			final int dstBase =   (y)*pw*4;
			final int len = pw*4;
			//need redundancy since this is a subimage...
			System.arraycopy(srcImage, srcBase, subImage, dstBase, len);
		}
		return subImage;
	}

	/**
	 * Cuts out the sub-image plus a one-pixel border wherever the full image has one. It then
	 * either loads both meshes from the cache file, or derives orientation bits, face normals,
	 * vertices and indices itself and saves them. Border pixels only inform normals and diagonal
	 * choice. Vertices are emitted only for the subW by subH window, so wx, wy are window
	 * positions and x, y are positions in the bordered copy.
	 */
	public void genModels() {
		if(fullImageARGB == null) throw new IllegalStateException("Cannot genModels() for "+this+" because it has no image data anymore(likely a duplicate call)");
		
		//first, get the subimage, which simulates knowing the entire image
		final byte hasLeftPixel = (byte)(subX > 0 ? 1 : 0);
		final byte hasTopPixel = (byte)(subY > 0 ? 1 : 0);
		// A right or bottom border pixel is taken only when subX+subW+1 is below fullWidth, and
		// likewise for the height. Example: fullWidth 100, subX 0, subW 50 gives 51 < 100, so
		// realSubW becomes 51.
		final byte hasRightPixel = (byte)(subX+subW+1 < fullWidth ? 1 : 0);
		final byte hasBottomPixel = (byte)(subY+subH+1 < fullHeight ? 1 : 0);
		
		// Example: subX 40 gives a left border, so the copy starts at column 39, and hasLeftPixel
		// shifts indices back to the window.
		final int realSubX = subX - hasLeftPixel;
		final int realSubY = subY - hasTopPixel;
		final int realSubW = subW + hasLeftPixel + hasRightPixel;
		final int realSubH = subH + hasTopPixel + hasBottomPixel;
		
		final short[] subImageARGB = getSubimage(fullImageARGB, fullWidth, realSubX, realSubY, realSubW, realSubH);
		
		//now we stop using the image ever, to make it hopefully garbage collectable.
		fullImageARGB = null;
		
		// A new flag array is made on every call; readFile fills it when the cache matches.
		inside = new byte[subW*subH];
		
		String imageChecksum = null;
		final File fd = new File("res/generated/maps");
		fd.mkdirs();
		final File f = new File(fd, mapUUID+".ponymap");
		
		//check if a saved map already exists
		if(usePonyMapFiles) {
			// The buffer holds two bytes per short and four shorts per pixel. A ByteBuffer
			// defaults to big-endian order, so the checksum input does not depend on the platform.
			final ByteBuffer buf =ByteBuffer.allocate(realSubW*realSubH*4*2);
			buf.asShortBuffer().put(subImageARGB);
			
			try {
				// The cache key combines the digest from Calc.SHAsum of the bordered window with
				// the three scales, the 3D-texture and short-vertex settings, and sharpAngle.
				// Changing any of them makes readFile reject the file, and the map is regenerated
				// and rewritten. If the digest cannot be computed, the key stays null and the
				// cache is neither read nor written.
				imageChecksum =
						new StringBuilder(String.valueOf(Calc.SHAsum(buf.array())))
						.append('(')
						.append(this.xScale)
						.append(',')
						.append(this.yScale)
						.append(',')
						.append(this.zScale)
						.append(')')
						.append(Main.gfxSettings.use3DTextures?"1":"0")
						.append(Main.gfxSettings.useShort() ? "S" : "F")
						.append(String.valueOf(sharpAngle))
						.toString();
			} catch (NoSuchAlgorithmException e1) {
				System.err.println("No SHA-1 algorithm available.");
			}
			if(imageChecksum != null && f.exists()) {
				
				//read contents
				
				if(readFile(f, imageChecksum)) {
					// When readFile returns true it has already filled inside and built both
					// models, so nothing below runs.
					return;
				}
			}
		}
		
		//no usable saved map, so generate it
		V3F[][] normalU = new V3F[realSubH-1][realSubW-1];
		V3F[][] normalD = new V3F[realSubH-1][realSubW-1];
		
		// First pass: choose a diagonal for the cell of every window pixel. Where all eight
		// neighbours exist, bit 4 is set when the centre height lies further from the average of
		// the NW and SE heights than from the average of the NE and SW heights. Example: centre
		// 100, NW and SE 0, NE and SW 200 gives distances of 100 and 100, so bit 4 stays clear. At
		// the edge of the bordered copy, a checkerboard on window position decides instead.
		for(int y = hasTopPixel; y < subH+hasTopPixel; ++y) {
			for(int x = hasLeftPixel; x < subW+hasLeftPixel; ++x) {
				final int wx = x - hasLeftPixel;
				final int wy = y - hasTopPixel;
				
				//first compute the +
				if(x > 0 && y > 0 && x < realSubW-1 && y < realSubH-1) {
					final int midh = subImageARGB[1+4*(x+realSubW*y)] & 0xffff;
					final int nwh = subImageARGB[1+4*(x-1+realSubW*(y-1))] & 0xffff;
					final int neh = subImageARGB[1+4*(x+1+realSubW*(y-1))] & 0xffff;
					final int swh = subImageARGB[1+4*(x-1+realSubW*(y+1))] & 0xffff;
					final int seh = subImageARGB[1+4*(x+1+realSubW*(y+1))] & 0xffff;
					final int exp1 = (nwh+seh)/2;
					final int exp2 = (neh+swh)/2;
					if(Math.abs(midh-exp1) > Math.abs(midh-exp2)) {
						inside[wy*subW+wx] |= 4;
					}
				} else {
					//weird, but have the checkerboard pattern depend on position
					if ( (wx%2 ==0) ^ (wy%2 == 0) ) {
						inside[wy*subW+wx] |= 4;
					}
				}
			}
		}
		
		
		// Second pass: two face normals per cell of the bordered copy, or null for both when any
		// of the cell's four corners has channel 0 equal to zero. Before normalizing, each normal
		// is (-dh/dx / xScale, -dh/dy / yScale, 1/zScale). This is the surface normal of z =
		// zScale*h divided through by zScale.
		for(int y = 0; y < realSubH-1; ++y) {
			for(int x = 0; x < realSubW-1; ++x) {
				
				if(
						subImageARGB[(x+y*realSubW)*4] == 0 ||
						subImageARGB[(x+1+y*realSubW)*4] == 0 ||
						subImageARGB[(x+(y+1)*realSubW)*4] == 0 ||
						subImageARGB[(x+1+(y+1)*realSubW)*4] == 0
						) { // one of the four is outside
					normalU[y][x] = null;
					normalD[y][x] = null;
					
				} else {
					
					// With the bit set, the diagonal runs from (x+1, y) to (x, y+1): normalU
					// belongs to the upper-left triangle and normalD to the lower-right one.
					// Otherwise the diagonal runs from (x, y) to (x+1, y+1): normalU is the
					// upper-right triangle and normalD the lower-left one. getHeight interpolates
					// over these same triangles.
					if(orientation(x-hasLeftPixel, y-hasTopPixel)) {
						normalU[y][x] = new V3F(
								-((subImageARGB[1+4*(x+1+realSubW* y   )] & 0xffff) - (subImageARGB[1+4*(x+realSubW* y)] & 0xffff))/xScale,
								-((subImageARGB[1+4*(x+(realSubW)*(y+1))] & 0xffff) - (subImageARGB[1+4*(x +realSubW*y)] & 0xffff))/yScale,
								1f/zScale);
						normalU[y][x].normalize();
						
						normalD[y][x] = new V3F(
								-((subImageARGB[1+4*(x+1+realSubW*(y+1))] & 0xffff) - (subImageARGB[1+4*(x+realSubW*(y+1))] & 0xffff))/xScale,
								-((subImageARGB[1+4*(x+1+realSubW*(y+1))] & 0xffff) - (subImageARGB[1+4*(x+1+realSubW*y)] & 0xffff))/yScale,
								1f/zScale
								);
						normalD[y][x].normalize();
					} else {
						normalU[y][x] = new V3F(
								-((subImageARGB[1+4*(x+1+realSubW*y)] & 0xffff) - (subImageARGB[1+4*(x+realSubW* y)] & 0xffff))/xScale,
								-((subImageARGB[1+4*(x+1+realSubW*(y+1))] & 0xffff) - (subImageARGB[1+4*(x+1+realSubW*y)] & 0xffff))/yScale,
								1f/zScale
								);
						normalU[y][x].normalize();
						
						normalD[y][x] = new V3F(
								-((subImageARGB[1+4*(x+1+realSubW*(y+1))] & 0xffff) - (subImageARGB[1+4*(x+realSubW*(y+1))] & 0xffff))/xScale,
								-((subImageARGB[1+4*(x+realSubW*(y+1))] & 0xffff) - (subImageARGB[1+4*(x+realSubW*y)] & 0xffff))/yScale,
								1f/zScale
								);
						normalD[y][x].normalize();
					}
				}
			}
		}
		
		// Frees any models from a previous build before new ones replace them.
		if(model != null)
			model.dispose(GFX.gl);
		if(lowPolyModel != null)
			lowPolyModel.dispose(GFX.gl);
		
		/* do the masks */
		final int NWDR = 0;
		// Slot ids name a cell around the vertex and one of its triangles: NW cells use 0 and 1,
		// NE 2 and 3, SW 4 and 5, SE 6 and 7. A cell whose diagonal leaves only one triangle
		// touching the vertex uses the first id of its pair, which is why the first four names
		// share values with the last eight.
		final int NEDL = 2;
		final int SWUR = 4;
		final int SEUL = 6;
		final int NWUR = 0;
		final int NWDL = 1;
		final int NEUL = 2;
		final int NEDR = 3;
		final int SWUL = 4;
		final int SWDR = 5;
		final int SEUR = 6;
		final int SEDL = 7;
		
		// Short vertices carry positions, normals, colors and texture coordinates as shorts;
		// otherwise floats are used. The detailed model is a plain triangle list and the low-poly
		// model a strip.
		if(Main.gfxSettings.useShort()) {
			model = GFX.genHPRS(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLES, true, true, false, true, true, toString());
			lowPolyModel = GFX.genHPRS(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLE_STRIP, true, true, false, true, true, toString()+"L");
		} else {
			model = GFX.genHPRF(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLES, true, true, false, true, true, toString());
			lowPolyModel = GFX.genHPRF(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLE_STRIP, true, true, false, true, true, toString()+"L");
		}
		// k is the index of the next vertex appended to the detailed model.
		int k = 0;
		// For each window pixel and slot id, this holds the index of the detailed-model vertex
		// used by that corner triangle. The values are read back once all four corners of a cell
		// have been visited.
		final int[][][] accumulatedOffset = new int[subH+hasTopPixel][subW+hasLeftPixel][8];
		V3F normal = new V3F();
		
		// Third pass, row by row over the window. It emits vertices and, at each pixel, the two
		// triangles of the cell whose lower-right corner that pixel is, because the row-major
		// order has recorded all four corners by then.
		for(int y = hasTopPixel; y < subH+hasTopPixel; ++y) {
			for(int x = hasLeftPixel; x < subW+hasLeftPixel; ++x) {
				// The smoothed normal sums face normals of the four surrounding cells and picks
				// triangles by this pixel's own bit: when the bit is set, one triangle from each
				// cell, otherwise both triangles of each. Null normals from holes are skipped.
				normal.set(0, 0, 0);
				
				//determine orientation
				if(orientation(x-hasLeftPixel, y-hasTopPixel)) {
					//down right section is USED
					if(x < realSubW-1 && y < realSubH-1) {
						normal.addAllowNull(normalU[y][x]);
					}
					if(x > 0 && y > 0) {
						normal.addAllowNull(normalD[y-1][x-1]);
					}
					if(x > 0 && y < realSubH-1) {
						normal.addAllowNull(normalU[y][x-1]);
					}
					if(x < realSubW-1 && y > 0) {
						normal.addAllowNull(normalD[y-1][x]);
					}
				} else {
					//down left section is USED
					if(x < realSubW-1 && y < realSubH-1) {
						normal.addAllowNull(normalD[y][x]).addAllowNull(normalU[y][x]);
					}
					if(x > 0 && y > 0) {
						normal.addAllowNull(normalD[y-1][x-1]).addAllowNull(normalU[y-1][x-1]);
					}
					if(x > 0 && y < realSubH-1) {
						normal.addAllowNull(normalD[y][x-1]).addAllowNull(normalU[y][x-1]);
					}
					if(x < realSubW-1 && y > 0) {
						normal.addAllowNull(normalD[y-1][x]).addAllowNull(normalU[y-1][x]);
					}
				}
				
				normal.normalize();
				
				// Offset of this pixel's four channels in the bordered copy.
				final int colorIndex = (x+(y)*realSubW)*4;
				
				final int wx = x-hasLeftPixel;
				final int wy = y-hasTopPixel;
				// Bits 1 and 2 are set here, after the orientation pass, so bit 4 from that pass
				// is kept.
				if(subImageARGB[colorIndex+0] != 0) inside[subW*wy+wx] |= 1;
				if(subImageARGB[colorIndex+1] != 0) inside[subW*wy+wx] |= 2;
				
				// One entry for each triangle of the four neighbouring cells that touches this
				// vertex. Each entry pairs the face normal with its slot id; the normal is null
				// outside the copy or in a hole.
				ArrayList<Pair<V3F, Integer>> normalis = new ArrayList<Pair<V3F, Integer>>();
				
				//upper left -1,-1
				if(orientation(wx-1, wy-1)) {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x-1, y-1), NWDR));
				} else {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x-1, y-1), NWUR));
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x-1, y-1), NWDL));
				}
				//upper right 0,-1
				if(!orientation(wx, wy-1)) {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x, y-1), NEDL));
				} else {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x, y-1), NEUL));
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x, y-1), NEDR));
				}
				//lower left -1,0
				if(!orientation(wx-1, wy)) {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x-1, y), SWUR));
				} else {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x-1, y), SWUL));
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x-1, y), SWDR));
				}
				//lower right 0,0
				if(orientation(wx, wy)) {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x, y), SEUL));
				} else {
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalU, x, y), SEUR));
					normalis.add(new Pair<V3F, Integer>(getOrNull(normalD, x, y), SEDL));
				}
				
				// Groups the slots whose normals may share a vertex. An entry with a null normal
				// means the smoothed normal serves every slot it lists.
				ArrayList<Pair<V3F, int[]>> split = partition(normalis);
				
				// The height channel is read into red. Positions use it only where bit 1 marks the
				// pixel solid; otherwise z is zero.
				final int red = subImageARGB[colorIndex+1] & 0xffff;
				// The square root of the shade channel, scaled to 0..1, is used as a grey vertex
				// color; getColorValue reads this value back.
				final float rampedBlue = (float)Math.sqrt((subImageARGB[colorIndex+3] & 0xffff) / 65535f);//if color shading code changes, change this too
				final int uGreen = (subImageARGB[colorIndex+2] & 0xffff)/2;

				// Halving channel 2 keeps it within 0..32767 before texGenZ mixes in the slope.
				final short texZ = texGenZ(uGreen, normal.z());
				if(model instanceof HPRS) {
					// Example: shade 0.75 gives (short)49151.25 = 49151, stored as a negative
					// short; getColorValue masks with 0xffff to recover 0.75.
					final short blue = (short) (65535f * rampedBlue);
					short[] color = {blue, blue, blue};
					
					short[] texCoord; 
					if(Main.gfxSettings.use3DTextures) {
						texCoord = new short[]{(short)wx, (short)wy, texZ};
					} else {
						texCoord = new short[]{texZ, 0, 0};
					}
					// X and Y are shifted by -32768 to fit the signed short range, and render
					// translates back by +32768.
					final short[] coord = {(short)(wx*xScale-32768), (short)(wy*yScale-32768), (short)((inside[subW*wy+wx]&1)*(zScale*red))};
					// lpv carries the smoothed normal scaled to the short range. It is appended
					// once to the low-poly model, whose vertices therefore follow row-major pixel
					// order. It is also reused for any detailed-model group that has no normal of
					// its own.
					final VertexS lpv = new VertexS(coord, normal.multiply(Short.MAX_VALUE).toShort(), color, texCoord, null);
					
					((HPRS)lowPolyModel).addVertex(lpv);
					
					// Each returned entry appends one detailed vertex at index k and records k in
					// every slot it lists; a later entry listing the same slot overwrites the
					// earlier index.
					for(Pair<V3F, int[]> e : split) {
						if(e.a == null) {
							((HPRS)model).addVertex(lpv);
						} else {
							((HPRS)model).addVertex(new VertexS(
									coord,
									e.a.multiply(Short.MAX_VALUE).toShort(),
									color, texCoord, null
									));
						}
						for(int id : e.b) {
							accumulatedOffset[wy][wx][id] = k;
						}
						++k;
					}
				} else {
					float[] color = {rampedBlue, rampedBlue, rampedBlue};
					
					float[] texCoord;
					if(Main.gfxSettings.use3DTextures) {
						texCoord = new float[]{wx, wy, texZ};
					} else {
						texCoord = new float[]{texZ, 0, 0};
					}
					
					// Float path: positions are wx*xScale and wy*yScale without the short offset,
					// so render translates by pos alone.
					final float[] coord = {wx*xScale, wy*yScale, (inside[subW*wy+wx]&1)*(red*zScale)};
					final VertexF lpv = new VertexF(coord, normal.toFloat(), color, texCoord, null);
					((HPRF)lowPolyModel).addVertex(lpv);
					
					for(Pair<V3F, int[]> e : split) {
						if(e.a == null) {
							((HPRF)model).addVertex(lpv);
						} else {
							((HPRF)model).addVertex(new VertexF(
									coord, e.a.toFloat(), color, texCoord, null
									));
						}
						for(int id : e.b) {
							accumulatedOffset[wy][wx][id] = k;
						}
						++k;
					}
				}
				
				//add the triangles
				if(!(wy > 0 && wx > 0))
					continue;
				
				//we make the sure all the slots are intact
				if( subImageARGB[(x-1+(y-1)*realSubW)*4] != 0 &&
						subImageARGB[(x+(y-1)*realSubW)*4] != 0 &&
						subImageARGB[(x-1+(y)*realSubW)*4] != 0 &&
						subImageARGB[(x+(y)*realSubW)*4] != 0
						) {
					// Triangles for the cell with corners (wx-1, wy-1) to (wx, wy) are added only
					// when all four corners are solid in channel 0, so cells with null normals are
					// never triangulated. Each corner index comes from the slot that the cell's
					// triangle occupies at that corner, matching the diagonal chosen in the first
					// pass.
					if(orientation(wx-1, wy-1)) {
						model.addIndex(accumulatedOffset[wy][wx-1][NEUL]);
						model.addIndex(accumulatedOffset[wy-1][wx-1][SEUL]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWUL]);

						model.addIndex(accumulatedOffset[wy][wx-1][NEDR]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWDR]);
						model.addIndex(accumulatedOffset[wy][wx][NWDR]);
					} else {
						model.addIndex(accumulatedOffset[wy][wx-1][NEDL]);
						model.addIndex(accumulatedOffset[wy-1][wx-1][SEDL]);
						model.addIndex(accumulatedOffset[wy][wx][NWDL]);

						model.addIndex(accumulatedOffset[wy-1][wx-1][SEUR]);
						model.addIndex(accumulatedOffset[wy-1][wx][SWUR]);
						model.addIndex(accumulatedOffset[wy][wx][NWUR]);
					}
				}
				
			}
		}
		
		// Finishes the detailed model before the low-poly faces are generated and before writeFile
		// reads the model's data back.
		model.end();
		genLowPolyModelFaces(lowPolyModel);
		
		// The file is written only when a cache key exists; failures inside writeFile are reported
		// and ignored.
		if(imageChecksum != null && usePonyMapFiles) {
			writeFile(f, imageChecksum);
		}
	}

	/**
	 * True selects the diagonal from (x+1, y) to (x, y+1) for the cell whose top-left pixel is
	 * (wx, wy). Inside the window it reads bit 4; outside it falls back to a checkerboard. For
	 * example, (-1, 0) gives false ^ true = true, since -1 % 2 is -1 in Java.
	 */
	public boolean orientation(int wx, int wy) {
		if(wx >= 0 && wy >= 0 && wx < subW && wy < subH) {
			if( (inside[wy*subW+wx] & 4) != 0) {
				return  true;
			} else {
				return false;
			}
		} else {
			//simulate another orientation check pattern
			return (wx%2 == 0) ^ (wy%2 == 0);
		}
	}

	/**
	 * Splits the slots around one vertex into groups whose face normals lie within sharpAngle of
	 * each other, and returns each group's averaged normal with its slot ids. Pairs under the
	 * threshold are taken in order of increasing angle. A slot with no group joins the other
	 * slot's group after checking only that pair, while two groups merge only if every cross pair
	 * is under the threshold.
	 */
	private ArrayList<Pair<V3F,int[]>> partition(ArrayList<Pair<V3F,Integer>> normalis) {
		if(sharpAngle >= 180) {
			return collapsedPartition(normalis);
		}
		// Converts degrees to radians; for example, 30 gives about 0.5236.
		final float THRESHOLD = (float)(Math.PI/180d)*sharpAngle;
		
		PriorityQueue<Triplet<Pair<V3F,Integer>, Pair<V3F,Integer>, Float>> minDiff = new PriorityQueue<Triplet<Pair<V3F,Integer>,Pair<V3F,Integer>,Float>>(8, new Comparator<Triplet<Pair<V3F,Integer>,Pair<V3F,Integer>,Float>> () {
			@Override
			public int compare(Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> o1, Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> o2) {
				// Orders pairs by ascending angle; signum keeps small float differences from
				// truncating to zero.
				return (int) Math.signum(o1.c - o2.c);
			}
		});
		
		/*
		 * fill the pq, and if nothing added, fallback
		 */
		boolean splitAny = false;
		for(int i = 0; i < normalis.size(); ++i) {
			Pair<V3F, Integer> v = normalis.get(i);
			// Null normals take part in no pair and are never grouped.
			if(v.a == null) continue;
			for(int j = i + 1; j < normalis.size(); ++j) {
				Pair<V3F, Integer> w = normalis.get(j);
				if(w.a == null) continue;
				final float diff =  w.a.angle(v.a);
				if(diff < THRESHOLD) {
					minDiff.add(new Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float>(v, w, diff));
				} else {
					splitAny = true;
				}
			}
		}
		// splitAny is set only by a pair at or above the threshold. When every pair is close
		// enough, one smoothed vertex serves all slots.
		if(!splitAny) return collapsedPartition(normalis);
		
		HashMap<Pair<V3F, Integer>, Set<Pair<V3F, Integer>>> groupies = new HashMap<Pair<V3F, Integer>, Set<Pair<V3F, Integer>>>();
		
		/*
		 * start popping from pq and group
		 */
		
		Triplet<Pair<V3F, Integer>, Pair<V3F, Integer>, Float> v; 
		pairs:
		while((v = minDiff.poll()) != null) {
			//check for sets of both
			Set<Pair<V3F, Integer>> s1 = groupies.get(v.a);
			Set<Pair<V3F, Integer>> s2 = groupies.get(v.b);
			// Three cases: neither slot grouped starts a new set, one grouped slot pulls in the
			// other, and two grouped slots may merge.
			if(s1 == null) {
				if(s2 == null) {
					//no set
					Set<Pair<V3F, Integer>> s = new IOrderHashSet<Pair<V3F, Integer>>();
					s.add(v.a);
					s.add(v.b);
					groupies.put(v.a, s);
					groupies.put(v.b, s);
				} else {
					s2.add(v.a);
					groupies.put(v.a, s2);
				}
			} else {
				if(s2 == null) {
					s1.add(v.b);
					groupies.put(v.b, s1);
				} else {
					//make sure all the points in s1 are fine with s2
					if(s1 == s2) continue;
					
					//all points in s1 must be fine with all points in s2.
					for(Pair<V3F, Integer> x : s1) {
						// Any cross pair at or above the threshold leaves both groups as they are
						// and moves on to the next queued pair.
						for(Pair<V3F, Integer> y : s2) {
							if(x.a.angle(y.a) >= THRESHOLD) {
								continue pairs;
							}
						}
					}
					//merge the sets
					
					s1.addAll(s2);
					// Repoints every member of the absorbed set, so later lookups find the merged
					// group.
					for(Pair<V3F, Integer> e: s2){
						groupies.put(e, s1);
					}
				}
			}
		}
		
		//handle the "loners"
		for(Pair<V3F, Integer> loner : normalis) {
			// Slots with a normal that joined no group become groups of one; null slots get no
			// entry and therefore no vertex.
			if(loner.a == null) continue;
			if(!groupies.containsKey(loner)) {
				Set<Pair<V3F, Integer>> s = Collections.singleton(loner);
				groupies.put(loner, s);
			}
		}
		
		ArrayList<Pair<V3F, int[]>> ret = new ArrayList<Pair<V3F, int[]>>();
		// Each group's normal is the normalized sum of its member normals.
		for(Set<Pair<V3F, Integer>> s : groupies.values()) {
			int[] ids = new int[s.size()];
			V3F normal = new V3F();
			int i = 0;
			for(Pair<V3F, Integer> val : s) {
				normal.add(val.a);
				ids[i] = val.b;
				++i;
			}
			ret.add(new Pair<V3F, int[]>(normal.normalize(), ids));
		}
		return ret;
	}

	/**
	 * Returns one entry with a null normal that lists every slot, including slots whose normal is
	 * null, so genModels reuses the smoothed vertex for all of them.
	 */
	private ArrayList<Pair<V3F, int[]>> collapsedPartition(
			ArrayList<Pair<V3F, Integer>> normalis) {
		ArrayList<Pair<V3F, int[]>> ret = new ArrayList<Pair<V3F,int[]>>();
		int[] inds = new int[normalis.size()];
		for(int i = 0; i < normalis.size(); ++i) {
			inds[i] = normalis.get(i).b;
		}
		ret.add(new Pair<V3F, int[]>((V3F)null, inds));
		return ret;
	}

	/**
	 * Bounds check for the face-normal arrays, which are indexed [y][x]; positions outside them
	 * give null.
	 */
	private V3F getOrNull(V3F[][] a, int x, int y) {
		
		if(x>=0 && y>=0 && y < a.length && x < a[y].length) {
			return a[y][x];
		} else {
			return null;
		}
	}
	
	/**
	 * Restores the inside flags and both models from a cache file written by writeFile. It returns
	 * false when the stored key differs or any step throws, and genModels then rebuilds. Sections
	 * are read in write order: key bytes, flags, detailed vertices, indices, face-mode end
	 * indices, face modes and low-poly vertices, and the end of the file must follow. The low-poly
	 * faces are not stored; they are regenerated for the current skip power.
	 */
	private boolean readFile(File f, String imageChecksum) {
		System.out.println("Reading ponymap: "+f.getName());
		
		// The key is compared as bytes in the platform default charset, the same encoding
		// writeFile produced.
		final byte[] checksumBytes = imageChecksum.getBytes();
		
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(new FileInputStream(f));
			
			byte[] array;
			ByteBuffer buf;
			
			/*
			 * check checksum
			 */
			array = new byte[checksumBytes.length];
			stream.readFully(array);
			
			if(!Arrays.equals(array, checksumBytes)) {
				return false;
			}
			
			/*
			 * read inside array
			 */
			array = upgrade(array, inside.length);
			stream.readFully(array);
			System.arraycopy(array, 0, inside, 0, inside.length);
			
			/*
			 * read vertex data
			 */
			int vertexDataSize = stream.readInt();
			// The element size follows the current short setting. The key includes that setting,
			// so a file of the other kind has already been rejected.
			array = upgrade(array, vertexDataSize * (Main.gfxSettings.useShort() ? 2 : 4));
			stream.readFully(array);
			// Wrapped buffers read big-endian, matching the big-endian puts in writeFile.
			buf = ByteBuffer.wrap(array);
			
			short[] vDataS = null;
			float[] vDataF = null;
			if(Main.gfxSettings.useShort()) {
				vDataS = new short[vertexDataSize];
				for(int i = 0; i < vDataS.length; ++i) {
					vDataS[i] = buf.getShort();
				}
			} else {
				vDataF = new float[vertexDataSize];
				for(int i = 0; i < vDataF.length; ++i) {
					vDataF[i] = buf.getFloat();
				}
			}
			
			/*
			 * read index data
			 */
			int hpIndexDataSize = stream.readInt();
			array = upgrade(array, hpIndexDataSize * 4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			
			int[] hpIndexData = new int[hpIndexDataSize];
			for(int i = 0; i < hpIndexData.length; ++i) {
				hpIndexData[i] = buf.getInt();
			}
			
			/*
			 * read hp face mode indices
			 */
			int hpFaceModeIndicesSize = stream.readInt();
			array = upgrade(array, hpFaceModeIndicesSize * 4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			
			int[] hpFaceModeIndices = new int[hpFaceModeIndicesSize];
			for(int i = 0; i < hpFaceModeIndices.length; ++i) {
				hpFaceModeIndices[i] = buf.getInt();
			}
			
			/*
			 * read hp face modes
			 */
			int hpFaceModesSize = stream.readInt();
			array = upgrade(array, hpFaceModesSize * 4);
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			
			int[] hpFaceModes = new int[hpFaceModesSize];
			for(int i = 0; i < hpFaceModes.length; ++i) {
				hpFaceModes[i] = buf.getInt();
			}
			
			/*
			 * read lp vdata
			 */
			int lpvertexDataSize = stream.readInt();
			array = upgrade(array, lpvertexDataSize * (Main.gfxSettings.useShort() ? 2 : 4));
			stream.readFully(array);
			buf = ByteBuffer.wrap(array);
			
			short[] lpvDataS = null;
			float[] lpvDataF = null;
			if(Main.gfxSettings.useShort()) {
				lpvDataS = new short[lpvertexDataSize];
				for(int i = 0; i < lpvDataS.length; ++i) {
					lpvDataS[i] = buf.getShort();
				}
			} else {
				lpvDataF = new float[lpvertexDataSize];
				for(int i = 0; i < lpvDataF.length; ++i) {
					lpvDataF[i] = buf.getFloat();
				}
			}
			
			/*
			 * verify end
			 */
			if(stream.read() != -1) {
				// Trailing bytes mean the file does not match this layout; the exception is caught
				// below and leads to regeneration.
				throw new RuntimeException("Should be end of map file, but wasn't for file: "+f.getName());
			}
			
			/*
			 * kay, lets handle the packed stuffs
			 */
			
			if(model != null)
				model.dispose(GFX.gl);
			if(lowPolyModel != null)
				lowPolyModel.dispose(GFX.gl);
			if(Main.gfxSettings.useShort()) {
				model = GFX.genHPRS(GL2ES2.GL_STATIC_DRAW, hpFaceModes[0], true, true, false, true, true, toString());
				((HPRS)model).setPrepackedVData(vDataS);
				lowPolyModel = GFX.genHPRS(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLE_STRIP, true, true, false, true, true, toString()+"L");
				((HPRS)lowPolyModel).setPrepackedVData(lpvDataS);
			} else {
				model = GFX.genHPRF(GL2ES2.GL_STATIC_DRAW, hpFaceModes[0], true, true, false, true, true, toString());
				((HPRF)model).setPrepackedVData(vDataF);
				lowPolyModel = GFX.genHPRF(GL2ES2.GL_STATIC_DRAW, GL2ES2.GL_TRIANGLE_STRIP, true, true, false, true, true, toString()+"L");
				((HPRF)lowPolyModel).setPrepackedVData(lpvDataF);
			}
			
			//index data
			model.setPrepackedIData(hpIndexData);
			
			//hp face modes
			for(int i = 0; i < hpFaceModes.length-1; ++i) {
				// Replays the recorded sequence boundaries: boundary i is paired with mode i+1,
				// because mode 0 was given when the model was created.
				model.addSequence(hpFaceModeIndices[i], hpFaceModes[i+1]);
			}
			model.end();
			// Low-poly faces depend on the current skip power, so they are rebuilt rather than
			// read.
			genLowPolyModelFaces(lowPolyModel);
			
			
			
			//everything should be loaded
			return true;
		} catch (Exception e) {
			// Any failure, including a truncated file or the trailing-data check, falls back to
			// regeneration by returning false.
			System.err.println("Fast map reader failed: "+e.getMessage());
			e.printStackTrace();
			
			return false;
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
					System.err.println("Couldn't close map reader input stream");
				}
			}
		}
	}

	/**
	 * Writes the cache in the layout readFile expects, with each count written as a big-endian int
	 * before its data. Errors are printed, and the map keeps working from its in-memory models.
	 */
	private void writeFile(File f, String imageChecksum) {
		System.out.println("Writing ponymap: "+f.getName());
		
		DataOutputStream stream = null;
		try {
			byte[] array;
			ByteBuffer buf;
			
			// Opening the stream truncates any older file for the same map id.
			stream = new DataOutputStream(new FileOutputStream(f));
			array = imageChecksum.getBytes();
			stream.write(array);
			/*
			 * Save array of "insideness"
			 */
			stream.write(inside);
			
			/*
			 * Save vertex data
			 */
			if(model instanceof HPRS) {
				// The vertex data reaches the byte array through a short view of the wrapped
				// buffer, which gives big-endian order.
				short[] vertexDataS = null;
				vertexDataS = ((HPRS)model).getVData();
				
				stream.writeInt(vertexDataS.length);
				array = upgrade(array, vertexDataS.length * 2);
				buf = ByteBuffer.wrap(array);
				buf.asShortBuffer().put(vertexDataS);
				stream.write(array);
			} else {
				float[] vertexDataF = null;
				vertexDataF = ((HPRF)model).getVData();
				
				stream.writeInt(vertexDataF.length);
				array = upgrade(array, vertexDataF.length * 4);
				buf = ByteBuffer.wrap(array);
				buf.asFloatBuffer().put(vertexDataF);
				stream.write(array);
			}
			
			/*
			 * Save index data
			 */
			int[] hpIndexData = model.getIData();
			stream.writeInt(hpIndexData.length);
			array = upgrade(array, hpIndexData.length * 4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpIndexData);
			stream.write(array);
			
			/*
			 * Save face modes
			 */
			int[] hpFaceModeIndices = model.getFaceModeEndIndices();
			// Face-mode end indices and face modes are stored as separate int lists; readFile
			// pairs end index i with mode i+1.
			stream.writeInt(hpFaceModeIndices.length);
			array = upgrade(array, hpFaceModeIndices.length*4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModeIndices);
			stream.write(array);
			int[] hpFaceModes = model.getFaceModes();
			stream.writeInt(hpFaceModes.length);
			array = upgrade(array, hpFaceModes.length*4);
			buf = ByteBuffer.wrap(array);
			buf.asIntBuffer().put(hpFaceModes);
			stream.write(array);
			
			/*
			 * save lp vertex data
			 */
			if(lowPolyModel instanceof HPRS) {
				short[] vertexDataS = null;
				vertexDataS = ((HPRS)lowPolyModel).getVData();
				
				stream.writeInt(vertexDataS.length);
				array = upgrade(array, vertexDataS.length * 2);
				buf = ByteBuffer.wrap(array);
				buf.asShortBuffer().put(vertexDataS);
				stream.write(array);
			} else {
				float[] vertexDataF = null;
				vertexDataF = ((HPRF)lowPolyModel).getVData();
				
				stream.writeInt(vertexDataF.length);
				array = upgrade(array, vertexDataF.length * 4);
				buf = ByteBuffer.wrap(array);
				buf.asFloatBuffer().put(vertexDataF);
				stream.write(array);
			}
		} catch (Exception e) {
			System.err.println("Fast map saver failed, continuing.");
			e.printStackTrace();
			
			return;
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(IOException e) {
					System.err.println("Couldn't close map saver output stream");
				}
			}
		}
	}
	
	/**
	 * Returns the given array if it is big enough for the desired length,
	 * otherwise a new array of exactly that length
	 */
	private byte[] upgrade(byte[] oldArray, int minSize) {
		if(oldArray == null || oldArray.length < minSize) {
			return new byte[minSize];
		}
		return oldArray;
	}

	/**
	 * Swaps in a new full image of the same dimensions, keeps the same window and rebuilds at
	 * once. The new id selects a different cache file.
	 */
	public void replaceData(short[] imageARGB, int fullWidth, int fullHeight, String mapUUID) throws IllegalArgumentException {
		if(fullWidth != this.fullWidth || fullHeight != this.fullHeight)
			throw new IllegalArgumentException("Could not use heightmap with size: "+fullWidth+", "+fullHeight+". Expected size: "+this.fullWidth+","+this.fullHeight+".");
		else {
			fullImageARGB = imageARGB;
			this.mapUUID = mapUUID;
			genModels();
		}
	}
	
	/**
	 * Builds the per-tile map id by appending (dx,dy) to the map data's string; for example, dx 2
	 * and dy 3 add "(2,3)". genModels uses this id as the cache file name.
	 */
	public static String getUUID(MapData d, int dx, int dy) {
		return d.toString()+'('+dx+','+dy+')';
	}

	//May return null to indicate that is void.
	@Override
	public Double getGround(V3D position) {
		// Null means there is no ground here: the position is off the map, over a hole, or more
		// than 352 units (11*32) below the surface. Example: a surface at 1000 and z 600 gives 600
		// < 648, so the result is null.
		if( !isValidPosition(position.p[0], position.p[1]) ) {
			return null;
		}
		final double height = getHeight(position.p[0], position.p[1]);
		if(position.p[2] < height - 11*32) {
			return null;
		}
		return height;
	}
	
	/**
	 * Test whether the x and y coordinates equals a non-void position
	 */
	public boolean isValidPosition(double x, double y) {
		// The upper bounds are exclusive at (subW-1)*xScale, because the last pixel column is the
		// far edge of the last cell.
		if (x <pos.x() || y <pos.y() || x >= pos.x()+(subW-1)*xScale || y >= pos.y()+(subH-1)*yScale) {
			return false;
		}
		return isNotInHole(x, y);
	}
	
	/**
	 * test whether within the dimensions of the map, where void would be valid.
	 */
	public boolean isInBounds(double x, double y) {
		// Unlike isValidPosition, this ignores holes.
		x-=pos.x();
		y-=pos.y();
		if(x>=0 && y>=0 && x < (subW-1)*xScale && y < (subH-1)*yScale) {
			return true;
		}
		return false;
	}
	
	/**
	 * For when isValidPosition((x, y)) passes, but you just want to know if
	 * it's not in a hole.
	 */
	public boolean isNotInHole(double x, double y) {
		// A position counts as solid only when all four corners of its cell have bit 1. Positions
		// off the window are clamped to the nearest edge pixel, so the ceiling index is clamped
		// together with the floor.
		x-=pos.x();
		y-=pos.y();
		int floorX = (int)(x/xScale);
		int floorY = (int)(y/yScale);
		int ceilX = floorX+1;
		int ceilY = floorY+1;
		
		//avoid fringe violation
		if(floorX < 0){ floorX=0; ceilX = 0;}
		// Example: subW 17, xScale 2 and x 32.5 give floorX 16 and ceilX 17, which exceeds 16, so
		// both become 16.
		if(floorY < 0){ floorY=0; ceilY = 0;}
		if(ceilX > subW-1) { floorX=subW-1; ceilX = subW-1;}
		if(ceilY > subH-1) { floorY=subH-1; ceilY = subH-1;}
		
		// Example: flags 3, 1, 7 and 5 AND together to 1, so the cell counts as solid; a single
		// corner with flags 2 would clear bit 1.
		return (inside[subW*floorY+floorX] & inside[subW*ceilY+floorX] & inside[subW*floorY+ceilX] & inside[subW*ceilY+ceilX] & 1) != 0;
	}
	
	/*
	 * TODO: make getHeight() sensitive to where the walkable terrain starts in a vertical line.
	 */
	
	public double getHeight(double x, double y) {
		// Interpolates the low-poly vertex heights over the same triangle split used when building
		// the mesh, then adds pos.z. Outside the map it returns -Double.MAX_VALUE.
		x-=pos.x();
		y-=pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) {
			return -Double.MAX_VALUE;
		}
		
		// xx, yy are the cell's top-left pixel, and fx, fy are the fractions across the cell, each
		// in 0..1.
		final int xx = (int)(x/xScale);
		final int yy = (int)(y/yScale);
		final double fx = x/xScale-xx;
		final double fy = y/yScale-yy;
		
		//since we are doing a hp model the dereferencing needs to be different,
		//as the uv stride isn't zero.
		if(lowPolyModel instanceof HPRS) {
			// Offset 2 within each vertex is read as the position's z, at vertex index xx +
			// yy*subW from the row-major layout.
			final short[] data = ((HPRS)lowPolyModel).getVData();
			
			if(orientation(xx, yy)) {
				// fx+fy < 1 puts the point in the upper-left triangle. The weights are
				// barycentric: fx 0.25 and fy 0.5 weight the corners (1,0), (0,1) and (0,0) by
				// 0.25, 0.5 and 0.25.
				if (fx + fy < 1) {
					return pos.z()+(
							fx       * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fy       * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(1 - fx - fy) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] );
				}
				else {
					// Lower-right triangle: fx 0.75 and fy 0.5 give weights 0.5, 0.25 and 0.25 for
					// (1,0), (0,1) and (1,1).
					return pos.z()+(
							(1 - fy) * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							(1 - fx) * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fx + fy - 1) * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] );
				}
			} else {
				// The other diagonal: fy < fx is the upper-right triangle of (0,0), (1,0) and
				// (1,1); otherwise it is the lower-left triangle of (0,0), (0,1) and (1,1).
				if (fy < fx) {
					return pos.z()+(
							(1 - fx) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fy       * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fx - fy) * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] );
				}
				else {
					return pos.z()+(
							(1 - fy) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fx       * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fy - fx) * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] );
				}
			}
		} else {
			// The same interpolation for float vertex data.
			final float[] data = ((HPRF)lowPolyModel).getVData();
			
			if(orientation(xx, yy)) {
				if (fx + fy < 1) {
					return pos.z()+(
							fx       * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fy       * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(1 - fx - fy) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] );
				}
				else {
					return pos.z()+(
							(1 - fy) * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							(1 - fx) * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fx + fy - 1) * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] );
				}
			} else {
				if (fy < fx) {
					return pos.z()+(
							(1 - fx) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fy       * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fx - fy) * data[( (xx+1) + (yy  )*subW)*lowPolyModel.getVStride()+2] );
				}
				else	{
					return pos.z()+(
							(1 - fy) * data[( (xx  ) + (yy  )*subW)*lowPolyModel.getVStride()+2] +
							fx       * data[( (xx+1) + (yy+1)*subW)*lowPolyModel.getVStride()+2] +
							(fy - fx) * data[( (xx  ) + (yy+1)*subW)*lowPolyModel.getVStride()+2] );
				}
			}
		}
	}

	public double getHeightOnImage(int xx, int yy) {
		if(xx < 0 || yy < 0 || xx >= subW || yy >= subH) {
			throw new ArrayIndexOutOfBoundsException(
					"Invalid subimage position: ("+xx+", "+yy+") / ("+subW+", "+subH+")"
					);
		}
		//since we are doing a hp model the dereferencing needs to be different,
		//as the uv stride isn't zero.
		if(lowPolyModel instanceof HPRS) {
			final short[] data = ((HPRS)lowPolyModel).getVData();
			
			// No interpolation: this is the z of the vertex at that window pixel plus pos.z;
			// positions outside the window throw.
			return pos.z()+data[(xx+yy*subW)*lowPolyModel.getVStride()+2];
		} else {
			final float[] data = ((HPRF)lowPolyModel).getVData();
			
			return pos.z()+data[(xx+yy*subW)*lowPolyModel.getVStride()+2];
		}
	}
	
	public float getColorValue(double x, double y) {
		x-=pos.x();
		y-=pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) {
			return 0;
		}
		final int xx = (int)(x/xScale);
		final int yy = (int)(y/yScale);
		// Index of the first color component of the cell's top-left vertex; colors are not
		// interpolated.
		final int ind = (yy*subW+xx)*lowPolyModel.getVStride()+lowPolyModel.getColorPointer();
		if(lowPolyModel instanceof HPRS) {
			final short b = ((HPRS)lowPolyModel).getVData()[ind];
			// Undoes the unsigned packing from genModels, giving a value in 0..1 again.
			return (b & 0xffff)/65535f;
		} else {
			return ((HPRF)lowPolyModel).getVData()[ind];
		}
	}
	
	/** gets the texture coordinate*/
	public float getTexZValue(double x, double y) {
		x-=pos.x();
		y-=pos.y();
		if(x < 0 || y < 0 || x >= (subW-1)*xScale || y >= (subH-1)*yScale) {
			return 0;
		}
		final int xx = (int)(x/xScale);
		final int yy = (int)(y/yScale);
		
		// The texGenZ value is the third texture coordinate with 3D textures and the first one
		// otherwise.
		final int uvInd = Main.gfxSettings.use3DTextures ? 2 : 0;
		final int ind = (yy*subW+xx)*lowPolyModel.getVStride()+lowPolyModel.getTexCoordPointer()+uvInd;
		
		if(lowPolyModel instanceof HPRS) {
			// Both paths divide by Short.MAX_VALUE, because the float path also stores the texGenZ
			// short value unchanged.
			return ((HPRS)lowPolyModel).getVData()[ind]/(float)Short.MAX_VALUE;
		} else {
			return ((HPRF)lowPolyModel).getVData()[ind]/(float)Short.MAX_VALUE;
		}
	}
	
	@Override
	public void render() {
		// A change of the skip setting rebuilds only the low-poly faces, on a replacement made
		// from the current low-poly model in strip mode 5. genLowPolyModelFaces updates
		// mySkipPower, so this runs once per change.
		if(mySkipPower != Main.gfxSettings.heightMapSkipPower) {
			final HPRI replacement;
			if(lowPolyModel instanceof HPRS) {
				replacement = GFX.genHPRSFrom((HPRS)lowPolyModel, 5, toString() + "L");
			} else {
				replacement = GFX.genHPRFFrom((HPRF)lowPolyModel, 5, toString() + "L");
			}
			genLowPolyModelFaces(replacement);
			// The old model is disposed only after the replacement has its faces.
			lowPolyModel.dispose(GFX.gl);
			lowPolyModel = replacement;
		}
		final GL2 gl = GFX.gl;
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glPushMatrix();
		//textures don't scale very nicely, so we pass them in as prescaled
		if(model instanceof HPRF) {
			// Float positions are relative to pos. Short positions carry the -32768 shift from
			// genModels, which the extra translation undoes.
			gl.glTranslated(pos.x(), pos.y(), pos.z());
		} else {
			gl.glTranslated(pos.x()+32768, pos.y()+32768, pos.z());
		}
		World.terrainTexture.enable(0);
		// The texture matrix is pushed and scaled so the stored coordinates reach texture space.
		// With 3D textures, x and y are pixel positions divided by the texture periods, and z is
		// the 0..32767 texGenZ value.
		gl.glMatrixMode(GL2.GL_TEXTURE);
		gl.glPushMatrix();
		//textures have to have different scales depending on whether or not they are vertical or not
		if(Main.gfxSettings.use3DTextures) {
			gl.glScalef(1f/hTexPeriod, 1f/vTexPeriod, 1f/Short.MAX_VALUE);
		} else {
			gl.glScalef(1f/Short.MAX_VALUE, 1f/Short.MAX_VALUE, 1f/Short.MAX_VALUE);
		}
		// Skip power 0 always draws the detailed model; otherwise the world's detail-range check
		// at the tile centre decides.
		if(mySkipPower == 0 || World.me.isInDetailRange(pos.x() + subW*xScale/2, pos.y() + subH*yScale/2, pos.z())) {
			model.render();
		} else {
			lowPolyModel.render();
		}
		// Pops the texture matrix before switching back to modelview, so the final pop restores
		// the translation pushed above.
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		World.terrainTexture.disable();
		gl.glPopMatrix();
	}

	/**
	 * The width spans subW-1 cells of xScale each; for example, 17 pixels at scale 2 give 32.
	 */
	public double getMapWidth() {
		return (subW-1)*xScale;
	}
	
	public double getMapHeight() {
		return (subH-1)*yScale;
	}

	@Override
	public boolean testCollision(SphereEntity entities, V3D atPos, byte passIndex) {
		return false;
	}
	
	/**
	 * computes the texture z coordinate from the given value and the slope
	 * of the surface: the steeper the surface, the more it is pulled towards
	 * a fixed value. The result is limited to the positive short range.
	 */
	public static short texGenZ(int uz, float normalZ) {
		if (normalZ > 1.1) {
			System.err.println("Non-normalized normal passed to texGenZ: "+normalZ);
		}
		float sqGradient;
		// A normalZ of zero or below, which means a vertical or downward face, counts as fully
		// steep.
		if (normalZ > 0f) {
			sqGradient = 1f-normalZ;
		} else {
			sqGradient = 1f;
		}
		// Example: uz 20000 on flat ground (normalZ 1) stays 20000, and 0.1*32767 + 0.8*20000 =
		// 19276.7 returns as 19276. At normalZ 0.5, uz first becomes 20000*0.5 + 22528*0.5 =
		// 21264, which gives 20287.
		uz = (int) (uz*(1f-sqGradient)+sqGradient*22528f);
		return (short) Calc.limit(Short.MAX_VALUE*0.10f + 0.8f*uz, 0f, Short.MAX_VALUE);
	}

	@Override
	public double getMinimumX() {
		return pos.x();
	}

	@Override
	public double getMinimumY() {
		return pos.y();
	}

	@Override
	public double getMinimumZ() {
		return pos.z();
	}

	@Override
	public double getMaximumX() {
		return pos.x()+getMapWidth();
	}

	@Override
	public double getMaximumY() {
		return pos.y()+getMapHeight();
	}

	@Override
	public double getMaximumZ() {
		// The height channel tops out at 65535, so this is the highest z the height data can give.
		return pos.z() + zScale*65535;
	}
	
	@Override
	public boolean hasDoubleSidedFaces(){
		return false;
	}
	
}

/*
 * Classifies textures into surface materials, each holding a sound index, a default colour and
 * breakage sound names. At class load, a map from texture name to constant is read from
 * res/sonancy.txt. registerTexture adds a guess, made from the texture's average colour, for any
 * name not yet mapped. allTexturesLoaded rewrites the whole file once guesses were added.
 * getSonancyFor looks up a texture by name and falls back to Default.
 */
package mechanics;

import graphics.GFX;
import graphics.Tex;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.Calc;

public enum Sonancy{
	
	Dirt(0, Calc.toFloat(0x655D44), "earth1", "earth7"),
	Rock(1, GFX.GRAY, "earth4", "earth5", "earth6"),
	Snow(2, GFX.WHITE, "sandlot"),
	Metal(3, GFX.mix4f(GFX.RUST, GFX.GRAY, 0.5f), "smash1", "smash2", "smash3", "smash4"),
	Cloud(4, GFX.WHITE, "sandlot"),
	Wood(5, GFX.GRAY, "earth4", "earth5", "earth6"),
	/**
	 * Sound indexes are not unique: Default reuses Rock's 1 and Ash reuses Cloud's 4.
	 */
	Default(1, GFX.GRAY, "explosion1", "explosion2", "explosion3", "explosion4"),
	Ash(4, GFX.mix4f(GFX.RUST, new float[]{0.125f, 0.125f, 0.125f, 1.0f}, 0.75f), "sandlot");
	
	public final float[] defaultColor;
	public final int soundIndex;
	public final String[] breakageSounds;
	
	private Sonancy(int soundIndex, float[] defaultColor, String... breakageSounds){
		this.soundIndex = soundIndex;
		this.defaultColor = defaultColor;
		this.breakageSounds = breakageSounds;
	}
	
	private static final String SETTINGS_FILE_NAME = "res/sonancy.txt";
	
	private static final HashMap<String, Sonancy> textureMap = new HashMap<String, Sonancy>();
	
	private static boolean sonancyChanged = false;
	
	static{
		File file = new File(SETTINGS_FILE_NAME);
		if(!file.exists()){
			System.err.println("Warning: sonancy file does not exist...");
		}else{
			BufferedReader br = null;
			try{
				br = new BufferedReader(new FileReader(file));
				// The first line is a header and is skipped, so the counter used in error messages
				// starts at 2.
				br.readLine();
				String text;
				int line = 2;
				while((text = br.readLine()) != null){
					if(!text.isEmpty()){
						// Lines must be exactly name:Constant; a texture name that contains a
						// colon, or an unknown constant name, is rejected.
						String[] split = text.split(":");
						if(split.length == 2 && Arrays.stream(values()).anyMatch(s -> s.name().equals(split[1]))){
							textureMap.put(split[0], Sonancy.valueOf(split[1]));
						}else{
							System.err.println("Error in sonancy file at line: " + line + ": " + text + " is not a valid key:value pair...");
						}
					}
					++line;
				}
			}catch(IOException e){
				System.err.println("Could not read sonancy file...");
				e.printStackTrace();
			}finally{
				if(br != null){
					try{ br.close(); }catch(Exception e){}
				}
			}
		}
	}
	
	public static void registerTexture(String textureName, byte[] data, int glFormat){
		// Names already mapped, from the file or an earlier call, keep their mapping, so hand
		// edits in the file survive.
		if(textureMap.containsKey(textureName)) return;
		
		int bpp;
		if(glFormat == 6406 || glFormat == 6409 || glFormat == 6403){ // GL_ALPHA, GL_LUMINANCE, GL_RED
			bpp = 1;
		}else if(glFormat == 6407){ // GL_RGB
			bpp = 3;
		}else if(glFormat == 6408){ // GL_RGBA
			bpp = 4;
		}else{
			throw new IllegalArgumentException("Unsupported glFormat " + glFormat);
		}
		
		
		double[] average = new double[3];
		double totalAlpha = 0.0;
		
		// Channels are summed weighted by alpha and later divided by total alpha, so transparency
		// weights a pixel without darkening it. For example, one RGBA pixel (255, 0, 0, 128) adds
		// about 0.502 to both red and totalAlpha, giving an average red of 1.0. One-byte formats
		// never advance index, so the single byte stands for all three channels.
		for(int i = 0; i < data.length; i += bpp){
			double alpha = (bpp == 4 ? ((data[i + 3] & 0xFF) / 255.0) : 1.0);
			totalAlpha += alpha;
			int index;
			average[0] += ((data[index = i] & 0xFF) * alpha) / 255;
			average[1] += ((data[bpp > 1 ? ++index : index] & 0xFF) * alpha) / 255;
			average[2] += ((data[bpp > 1 ? ++index : index] & 0xFF) * alpha) / 255;
		}
		
		data = null; // get out of the way of the GC
		
		// A texture with no pixels, or one that is fully transparent, has no colour to guess from
		// and stays unmapped.
		if(totalAlpha == 0) return;
		average[0] /= totalAlpha;
		average[1] /= totalAlpha;
		average[2] /= totalAlpha;
		
		// The averages are in 0..1 and are scaled back to 0..255 for the HSB conversion, which
		// gives hue, saturation and brightness each in 0..1.
		float[] hsb = Color.RGBtoHSB((int)Math.round((average[0] * 255)), (int)Math.round((average[1] * 255)), (int)Math.round((average[2] * 255)), null);
		
		float hue = hsb[0];
		float saturation = hsb[1];
		float brightness = hsb[2];
		
		Sonancy sonancy;
		// Near-grey colours go by brightness alone; for example, (128, 128, 128) has saturation 0
		// and brightness about 0.50, so Rock. Hues near red, below 0.1 or above 0.9, split on
		// saturation and then brightness: (200, 60, 40) has hue about 0.02, saturation 0.8 and
		// brightness about 0.78, so Dirt. Hues from 0.1 up to 0.5 go by saturation, and the rest
		// go to Default.
		if(saturation < 0.1){
			if(brightness < 0.1){
				sonancy = Metal;
			}else if(brightness < 0.8){
				sonancy = Rock;
			}else{
				sonancy = Snow;
			}
		}else{
			if(hue < 0.1 || hue > 0.9){
				if(saturation > 0.55){
					if(brightness > 0.5){
						sonancy = Dirt;
					}else{
						sonancy = Metal;
					}
				}else{
					if(brightness > 0.6){
						sonancy = Metal;
					}else{
						sonancy = Wood;
					}
				}
			}else{
				if(hue < 0.5){
					if(saturation < 0.185){
						sonancy = Rock;	
					}else{
						if(saturation < 0.7){
							sonancy = Metal;
						}else{
							sonancy = Dirt;
						}
					}
				}else{
					sonancy = Default;
				}
			}
		}
		System.out.print(" guess: " + sonancy);
		
		textureMap.put(textureName, sonancy);
		
		sonancyChanged = true;
	}
	
	public static void allTexturesLoaded(){
		// Writes only when registerTexture added a mapping. The file is overwritten with a header
		// line listing the constants, then one name:Constant line per entry in HashMap order.
		if(!sonancyChanged) return;
		
		System.out.print("Sonancy index changed, writing to file... ");
		
		File file = new File(SETTINGS_FILE_NAME);
		PrintWriter pw = null;
		try{
			pw = new PrintWriter(file);
			
			pw.println("Texture Name to Sonancy mapping - " + Arrays.toString(Sonancy.values()));
			for(Map.Entry<String, Sonancy> e : textureMap.entrySet()){
				pw.println(e.getKey() + ":" + e.getValue().name());
			}
			System.out.println("done.");
		}catch(IOException e){
			System.err.println("Could not write sonancy file...");
			e.printStackTrace();
		}finally{
			if(pw != null){
				try{ pw.close(); }catch(Exception e){}
			}
		}
	}
	
	public static Sonancy getSonancyFor(Tex tex){
		if(tex == null) return Default;
		
		Sonancy s = textureMap.get(tex.name);
		if(s == null) return Default;
		
		return s;
	}
	
}

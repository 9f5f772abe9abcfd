/*
 * Loads books from a folder tree into a static, insertion-ordered registry and, on request, builds
 * and uploads shrunken page preview textures. scanForBooks hands each subdirectory to addBook,
 * which parses that folder's layout text file. Header lines set book-wide defaults and flags until
 * the first page line; after that, each line either adjusts the current page or is added to its
 * text. Renderer and logic classes named in the layout are loaded by reflection.
 * generateAndLoadPreviews looks a book up by key, so it only works after that book is registered,
 * and it needs a usable GL2 because it creates textures and registers them with GFX.
 */
package mechanics.books;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.GLBuffers;

import graphics.BufferedImageUtil;
import graphics.GFX;
import graphics.Tex;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import main.Main;

import util.Calc;
import util.Compass;
import util.Pair;

public class BookCollection {
	/**
	 * Divisor applied to both width and height when a preview is first generated; with 4, a
	 * 2048x1536 page image gives a 512x384 preview, and integer division rounds down, so a
	 * 1023-pixel side becomes 255.
	 */
	public static final int PREVIEW_DOWNSCALE = 4;
	
	/**
	 * Keywords are matched with startsWith in the order of the if-chains in addBook. The
	 * default-prefixed ones and the two tags are only recognized in the header, before the first
	 * page line, and a tag must match a whole trimmed line. The plain page prefixes only apply
	 * after the first page line.
	 */
	private static final String
		PREFIX_PAGE = "page:",
		PREFIX_RENDERER = "renderer:",
		PREFIX_AUX = "aux:",
		PREFIX_KEY = "key:",
		PREFIX_TYPE = "type:",
		PREFIX_IMAGE_ALIGNMENT = "imageAlignment:",
		PREFIX_TEXT_ALIGNMENT = "textAlignment:",
		PREFIX_SCALE = "scale:",
		TAG_GENERATE_PREVIEWS = "generatePreviews",
		TAG_HIDE_MISSING_PAGES = "hideMissingPages",
		PREFIX_BOOK_LOGIC = "bookLogic:",
		PREFIX_DEFAULT_RENDERER = "defaultRenderer:",
		PREFIX_DEFAULT_TYPE = "defaultType:",
		PREFIX_DEFAULT_IMAGE_ALIGNMENT = "defaultImageAlignment:",
		PREFIX_DEFAULT_TEXT_ALIGNMENT = "defaultTextAlignment:",
		PREFIX_DEFAULT_SCALE = "defaultScale:";
	
	/**
	 * Keyed by book folder name. Putting a name that is already present replaces the value but
	 * keeps its original position, so getBooks follows the order in which names were first added.
	 */
	private static LinkedHashMap<String, Book> books = new LinkedHashMap<String, Book>();

	/**
	 * A missing folder is created with its parents and then scanned. Failure to create it, a path
	 * that is not a directory, or a folder that cannot be listed each log a warning and leave the
	 * registry unchanged. Plain files inside the folder are ignored.
	 */
	public static void scanForBooks(File folder){
		if(!folder.exists() && !folder.mkdirs()){
			System.err.println("Warning: Book folder \""+folder+"\" did not exist and could not be created!");
			return;
		}
		if(!folder.isDirectory()){
			System.err.println("Warning: Book folder \""+folder+"\" exists, but is not a directory!");
			return;
		}
		File[] children=folder.listFiles();
		if(children==null){
			System.err.println("Warning: Could not list files in book folder \""+folder+"\"!");
			return;
		}
		for(File f:children){
			if(f.isDirectory())addBook(f);
		}
	}
	
	/**
	 * Returns a book in this book folder by name, or null if it does not exist
	 */
	public static Book getBook(String name){
		return books.get(name);
	}
	
	public static Book[] getBooks(){
		// Builds a new array on each call, in registry order; changing the array does not change
		// the registry.
		return books.values().toArray(new Book[books.size()]);
	}
	
	/**
	 * Registers the book under the folder's name only if the whole layout file is read without an
	 * IOException; on such an error, or when no layout file is found, nothing is registered.
	 */
	public static void addBook(File folder){
		String bookName=folder.getName();
		Pair<File,String> file=Calc.findTextFile(folder,"layout");
		File layout=file.a;
		String encoding=file.b;
		// Calc.findTextFile signals a missing layout with a null encoding, so the File half of the
		// pair is not checked.
		if(encoding==null){
			System.err.println("Warning: Book layout file for book "+bookName+" is missing!");
			return;
		}
		BufferedReader br=null;
		
		try{
			Reader reader=new InputStreamReader(new FileInputStream(layout),Charset.forName(encoding));
			br=new BufferedReader(reader);
			
			boolean header=true;
			
			// Fallbacks used when the header leaves a setting out. Each Page receives the defaults
			// in effect when its page line is read, and default keywords only work in the header,
			// so every page starts from the same values.
			boolean hideMissingPages=false;
			boolean generatePreviews=false;
			Page.Type defaultType=Page.Type.PAPERCLIP;
			Compass defaultImageAlignment=Compass.NORTHWEST;
			Compass defaultTextAlignment=Compass.SOUTHWEST;
			PageRenderer defaultRenderer=PageRenderer.instance();
			BookLogic bookLogic=BookLogic.instance();
			float defaultScale=1;
			
			ArrayList<Page> pages=new ArrayList<Page>();
			
			Page currentPage=null;
			StringBuilder pageText=null;
			String in;
			while((in=br.readLine())!=null){
				// A page line ends the header and the previous page, then starts a new page built
				// from the current defaults.
				if(in.startsWith(PREFIX_PAGE)){
					header=false;
					// Stores the previous page's text; a page with no text lines keeps whatever
					// its constructor set.
					if(currentPage!=null&&pageText.length()!=0){
						currentPage.text=pageText.toString();
					}
					currentPage=new Page(
							bookName,
							pages.size(),
							defaultType,
							defaultImageAlignment,
							defaultTextAlignment,
							defaultRenderer,
							defaultScale);
					// Pages are numbered from zero in file order, the same value passed to the
					// constructor.
					currentPage.index=pages.size();
					String image=in.substring(PREFIX_PAGE.length());
					// Only the null check trims, so "page:null" or "page: null " leaves the page
					// without an image, while any other value is stored exactly as written after
					// the prefix.
					if(!image.trim().equals("null"))currentPage.image=image;
					pages.add(currentPage);
					pageText=new StringBuilder();
				}else if(header){
					if(in.startsWith(PREFIX_BOOK_LOGIC)){
						String className=in.substring(PREFIX_BOOK_LOGIC.length());
						BookLogic bl=bookLogic(bookName,layout,className);
						if(bl!=null)bookLogic=bl;
					}else if(in.startsWith(PREFIX_DEFAULT_RENDERER)){
						String className=in.substring(PREFIX_DEFAULT_RENDERER.length());
						PageRenderer pr=pageRenderer(bookName,layout,className);
						if(pr!=null)defaultRenderer=pr;
					}else if(in.startsWith(PREFIX_DEFAULT_TYPE)){
						String typeStr=in.substring(PREFIX_DEFAULT_TYPE.length()).trim();
						try{
							Page.Type type=Page.Type.valueOf(Page.Type.class,typeStr);
							defaultType=type;
						}catch(IllegalArgumentException e){
							System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+typeStr+" is not a valid paper type!");
						}
					}else if(in.startsWith(PREFIX_DEFAULT_IMAGE_ALIGNMENT)){
						String alignmentStr=in.substring(PREFIX_DEFAULT_IMAGE_ALIGNMENT.length()).trim();
						try{
							Compass alignment=Compass.valueOf(alignmentStr);
							defaultImageAlignment=alignment;
						}catch(IllegalArgumentException e){
							System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+alignmentStr+" is not a valid compass alignment!");
						}
					}else if(in.startsWith(PREFIX_DEFAULT_TEXT_ALIGNMENT)){
						String alignmentStr=in.substring(PREFIX_DEFAULT_TEXT_ALIGNMENT.length()).trim();
						try{
							Compass alignment=Compass.valueOf(alignmentStr);
							defaultTextAlignment=alignment;
						}catch(IllegalArgumentException e){
							System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+alignmentStr+" is not a valid compass alignment!");
						}
					}else if(in.startsWith(PREFIX_DEFAULT_SCALE)){
						String scaleStr=in.substring(PREFIX_DEFAULT_SCALE.length());
						try{
							float scale=Float.parseFloat(scaleStr);
							defaultScale=scale;
						}catch(NumberFormatException e){
							System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+scaleStr+" is not a floating point number!");
						}
					}else{
						String trimmed=in.trim();
						if(trimmed.equals(TAG_HIDE_MISSING_PAGES)){
							hideMissingPages=true;
						}else if(trimmed.equals(TAG_GENERATE_PREVIEWS)){
							generatePreviews=true;
						}else if(!trimmed.isEmpty()){
							System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" Contained the unrecognized non-empty line "+in+" in the header (before the first page)");
						}
					}
				}else if(in.startsWith(PREFIX_KEY)){
					currentPage.key=in.substring(PREFIX_KEY.length());
				}else if(in.startsWith(PREFIX_AUX)){
					currentPage.aux=in.substring(PREFIX_AUX.length());
				}else if(in.startsWith(PREFIX_RENDERER)){
					String className=in.substring(PREFIX_RENDERER.length());
					PageRenderer pr=pageRenderer(bookName,layout,className);
					if(pr!=null)currentPage.renderer=pr;
				}else if(in.startsWith(PREFIX_SCALE)){
					String scaleStr=in.substring(PREFIX_SCALE.length());
					try{
						float scale=Float.parseFloat(scaleStr);
						currentPage.scale=scale;
					}catch(NumberFormatException e){
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+scaleStr+" is not a floating point number!");
					}
				}else if(in.startsWith(PREFIX_TYPE)){
					String typeStr=in.substring(PREFIX_TYPE.length()).trim();
					try{
						Page.Type type=Page.Type.valueOf(Page.Type.class,typeStr);
						currentPage.type=type;
					}catch(IllegalArgumentException e){
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+typeStr+" is not a valid paper type!");
					}
				}else if(in.startsWith(PREFIX_IMAGE_ALIGNMENT)){
					String alignmentStr=in.substring(PREFIX_IMAGE_ALIGNMENT.length()).trim();
					try{
						Compass alignment=Compass.valueOf(alignmentStr);
						currentPage.imageAlignment=alignment;
					}catch(IllegalArgumentException e){
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+alignmentStr+" is not a valid compass alignment!");
					}
				}else if(in.startsWith(PREFIX_TEXT_ALIGNMENT)){
					String alignmentStr=in.substring(PREFIX_TEXT_ALIGNMENT.length()).trim();
					try{
						Compass alignment=Compass.valueOf(alignmentStr);
						currentPage.textAlignment=alignment;
					}catch(IllegalArgumentException e){
						System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - "+alignmentStr+" is not a valid compass alignment!");
					}
				}else{
					// Any unrecognized line after the first page, including empty lines and
					// default-prefixed keywords, becomes page text with a newline added; the lines
					// "Hello" and "World" give "Hello\nWorld\n".
					pageText.append(in);
					pageText.append('\n');
				}
			}
			// The last page has no page line after it, so its text is stored here once the loop
			// ends.
			if(currentPage!=null&&pageText.length()!=0){
				currentPage.text=pageText.toString();
			}
			Book book=new Book(
					folder,
					bookName,
					bookLogic,
					hideMissingPages,
					generatePreviews,
					pages.toArray(new Page[pages.size()]));
			books.put(bookName,book);
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			// br stays null when the file could not be opened, and then there is nothing to close.
			if(br!=null)try{
				br.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * A helper method for finding and instantiating a book logic;
	 * prints warnings if the class is nonexistent, is not a subclass of BookLogic, or does not have a no-args constructor
	 * @return the BookLogic, or null if it failed to load
	 */
	private static BookLogic bookLogic(String bookName,File layout,String className){
		// Every failure path prints a warning and a stack trace, then falls through to return
		// null, so the caller keeps its current logic.
		try{
			Class<?> type=Class.forName(className);
			// asSubclass throws ClassCastException for a class that is not a BookLogic, which
			// makes a type mismatch one of the handled cases.
			Class<? extends BookLogic> prType=type.asSubclass(BookLogic.class);
			return BookLogic.instance(prType);
		}catch(ClassNotFoundException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - the class \""+className+"\" could not be found!");
			e.printStackTrace();
		}catch(ClassCastException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - \""+className+"\" is not a subclass of "+BookLogic.class.getName()+"!");
			e.printStackTrace();
		}catch(InstantiationException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		}catch(IllegalAccessException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * A helper method for finding and instantiating a PageRenderer;
	 * prints warnings if the class is nonexistent, is not a subclass of PageRenderer, or does not have a no-args constructor
	 * @return the PageRenderer, or null if it failed to load
	 */
	private static PageRenderer pageRenderer(String bookName,File layout,String className){
		// Same pattern as bookLogic; a null result makes callers keep their current renderer.
		try{
			Class<?> type=Class.forName(className);
			Class<? extends PageRenderer> prType=type.asSubclass(PageRenderer.class);
			return PageRenderer.instance(prType);
		}catch(ClassNotFoundException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - the class \""+className+"\" could not be found!");
			e.printStackTrace();
		}catch(ClassCastException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - \""+className+"\" is not a subclass of "+PageRenderer.class.getName()+"!");
			e.printStackTrace();
		}catch(InstantiationException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		}catch(IllegalAccessException e){
			System.err.println("Warning: Book layout file \""+layout+"\" for book "+bookName+" - Failed to invoke the no-args constructor for \""+className+"\"!");
			e.printStackTrace();
		}
		return null;
	}
	
	public static String getPagePreviewTextureName(Book b,Page p){
		// Key under which generateAndLoadPreviews registers a page's preview texture: the book
		// name, an underscore, then the page image name passed through Calc.stripExtension.
		// generateAndLoadPreviews only calls it for pages that have an image.
		return b.getName()+"_"+Calc.stripExtension(p.getImage());
	}
	
	@SuppressWarnings("deprecation")
	public static void generateAndLoadPreviews(GL2 gl,String bookKey){
		Book b=getBook(bookKey);
		if(b==null){
			new Throwable("Warning: "+bookKey+" book does not exist!").printStackTrace();
			return;
		}
		File previewDir=new File(b.folder,"previews");
		// Only the previews folder itself is created; mkdir does not create missing parents.
		if(!previewDir.exists()&&!previewDir.mkdir()){
			new Throwable("Could not create page preview directory "+previewDir).printStackTrace();
			return;
		}
		for(int i=0;i<b.size();i++){
			Page p=b.getPage(i);
			if(p.getImage()!=null){
				try{
					File preview=new File(previewDir,p.getImage());
					BufferedImage previewImage;
					// An existing preview file is used as it is, without comparing it to the
					// original, so deleting the file forces the preview to be generated again.
					if(!preview.exists()){
						File original=new File(b.folder,p.getImage());
						// The page's own renderer decodes the original; a null result skips the
						// page, so it gets no preview file and no texture.
						BufferedImage orig=p.getPageRenderer().readImage(original);
						if(orig==null)continue;
						Image tmp=orig.getScaledInstance(
								orig.getWidth()/PREVIEW_DOWNSCALE,
								orig.getHeight()/PREVIEW_DOWNSCALE,
								Image.SCALE_AREA_AVERAGING);
						// getScaledInstance returns a plain Image, so it is copied into a
						// BufferedImage when it is not one already, because the writer and the
						// raster copy below work on a BufferedImage.
						if(tmp instanceof BufferedImage)previewImage=(BufferedImage)tmp;
						else previewImage=BufferedImageUtil.make4ByteCopy(tmp);
						// The full-size image's resources are released before writing, since only
						// the preview is kept.
						orig.flush();
						orig=null;
						// Written as PNG under the original image's file name, whatever that
						// name's extension is.
						BufferedImageUtil.write(previewImage,"PNG",preview);
					}else{
						previewImage=BufferedImageUtil.read(preview);
					}
					String name=getPagePreviewTextureName(b,p);
					previewImage=BufferedImageUtil.ensureSupported(name,previewImage);
					int format=BufferedImageUtil.getGLTransferFormat(name,previewImage);
					int internalFormat=BufferedImageUtil.getGLInternalFormat(name,previewImage);
					// Bytes per pixel come from the GL transfer format; a 512x384 preview with
					// four components needs 512*384*4 = 786432 bytes.
					int components=GLBuffers.componentCount(format);
					
					int width=previewImage.getWidth();
					int height=previewImage.getHeight();
					byte[] bytes=new byte[width*height*components];
					// Copies the pixels into the byte array, which is wrapped as it is for
					// glTexImage2D, so the converted image must hold one byte per component in the
					// order the transfer format names.
					previewImage.getRaster().getDataElements(0,0,width,height,bytes);
					previewImage.flush();
					previewImage=null;
					ByteBuffer buf=ByteBuffer.wrap(bytes);
					
					int[] ints=new int[1];
					// Creates one texture name and binds it, so the upload and the parameter calls
					// that follow apply to it; the bind must come first.
					gl.glGenTextures(1,ints,0);
					gl.glBindTexture(GL2.GL_TEXTURE_2D,ints[0]);
					// Only mipmap level 0 is uploaded; the min filter set below uses no mipmaps,
					// so the texture is complete without further levels.
					gl.glTexImage2D(GL2.GL_TEXTURE_2D,0,internalFormat,width,height,0,format,GL2.GL_UNSIGNED_BYTE,buf);
					//set opengl parameters
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,GL2.GL_TEXTURE_MIN_FILTER,(Main.gfxSettings.bilinear?GL2.GL_LINEAR:GL2.GL_NEAREST));
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,GL2.GL_TEXTURE_MAG_FILTER,(Main.gfxSettings.bilinear?GL2.GL_LINEAR:GL2.GL_NEAREST));
					// Clamping to the edge keeps linear filtering from sampling the opposite
					// border.
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,GL2.GL_TEXTURE_WRAP_S,GL2.GL_CLAMP_TO_EDGE);
					gl.glTexParameteri(GL2.GL_TEXTURE_2D,GL2.GL_TEXTURE_WRAP_T,GL2.GL_CLAMP_TO_EDGE);
					
					Tex previewTexture=new Tex(name,ints,GL2.GL_TEXTURE_2D,width,height,1,width,height,1);
					GFX.registerTexture(previewTexture);
				}catch(IOException e){
					System.err.println("Could not generate or load preview for page "+p+" in book "+b);
					e.printStackTrace();
				}
			}
		}
	}
	
}

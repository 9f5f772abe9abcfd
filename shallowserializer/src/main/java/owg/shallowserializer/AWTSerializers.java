/*
 * Registers a text serializer and a matching parser with ShallowSerializer and TypeParser for each
 * of three AWT types: Rectangle, Point and Dimension. Each value is written as its integer fields
 * joined by commas. Each parser reads the text back through a GenericArrayParser of Integer that
 * demands a minimum element count. All registration happens in the static block, so it runs once,
 * when the class is first initialized.
 */
package owg.shallowserializer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A class to register serializers and parsers for AWT related classes.
 */

public class AWTSerializers {
	
	
	static{
		
		// Rectangles are written as "x,y,width,height", e.g. a rectangle at 3,4 of size 10x20
		// becomes "3,4,10,20"; the parser below reads the same order back.
		ShallowSerializer.registerInternalSerializer(Rectangle.class, new ShallowSerializer.ToString<Rectangle>(){

			public String toString(Rectangle r){
				return new StringBuilder().append(r.x).append(',').append(r.y).append(',').append(r.width).append(',').append(r.height).toString();
			}
		});
	
		// The array parser accepts the numbers with or without surrounding square brackets, so
		// "3,4,10,20" and "[3,4,10,20]" both give Rectangle(3,4,10,20). "1,2,3" fails with a "Too
		// few elements" error. Any elements after the fourth are ignored.
		TypeParser.registerParser(Rectangle.class, new Parser<Rectangle>(){
			
			GenericArrayParser<Integer> iArrayParser = new GenericArrayParser<Integer>(Integer.class, TypeParser.intParser, 4);
			
			public Rectangle parse(Class<Rectangle> type, String str, Rectangle def) throws IllegalArgumentException{
				
				Integer[] a = iArrayParser.parse(Integer[].class, str, null);
				
				// The array parser returns null for the text "null", and that null is passed
				// straight through.
				if(a==null){
					return null;
				}
				
				return new Rectangle(a[0], a[1], a[2], a[3]);
				
			}
			
		});
	
		// Points are written as "x,y". For example, a point at 5,7 becomes "5,7".
		ShallowSerializer.registerInternalSerializer(Point.class, new ShallowSerializer.ToString<Point>(){

			public String toString(Point r){
				return new StringBuilder().append(r.x).append(',').append(r.y).toString();
			}
		});
		
		// Needs at least two integers, read as x then y.
		TypeParser.registerParser(Point.class, new Parser<Point>(){
		
			GenericArrayParser<Integer> iArrayParser = new GenericArrayParser<Integer>(Integer.class, TypeParser.intParser, 2);
			
			public Point parse(Class<Point> type, String str, Point def) throws IllegalArgumentException{
				
				Integer[] a = iArrayParser.parse(Integer[].class, str, null);
				
				if(a==null){
					return null;
				}
				
				return new Point(a[0], a[1]);
				
			}
			
		});
		
		// Dimensions are written as "width,height", in the same two-number form the parser below
		// expects.
		ShallowSerializer.registerInternalSerializer(Dimension.class, new ShallowSerializer.ToString<Dimension>(){

			public String toString(Dimension r){
				return new StringBuilder().append(r.width).append(',').append(r.height).toString();
			}
		});
		
		TypeParser.registerParser(Dimension.class, new Parser<Dimension>(){
		
			GenericArrayParser<Integer> iArrayParser = new GenericArrayParser<Integer>(Integer.class, TypeParser.intParser, 2);
			
			public Dimension parse(Class<Dimension> type, String str, Dimension def) throws IllegalArgumentException{
				
				Integer[] a = iArrayParser.parse(Integer[].class, str, null);
				
				if(a==null){
					return null;
				}
				
				return new Dimension(a[0], a[1]);
				
			}
			
		});
		
	}
	
	/**
	 * The body is empty. Calling this static method makes the JVM initialize the class, which runs
	 * the static block above one time.
	 */
	public static void register(){}
	
	
}

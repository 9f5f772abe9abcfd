/*
 * Wraps one array of runtime annotations and answers questions about it. The annotation types it
 * checks for are declared inside: markers, plus a few that carry values. The constructor caches
 * the value of the first PN annotation as the parameter name. Each lookup method scans the array
 * in order and reads from the first annotation of the wanted type. When the array is null or holds
 * no such annotation, a lookup gives null, or true for shouldRetainEmptyStrings.
 */
package mechanics;

import java.lang.annotation.Annotation;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SP{
	
	@Retention(RetentionPolicy.RUNTIME) public @interface Angle{}
	@Retention(RetentionPolicy.RUNTIME) public @interface BVH{}
	@Retention(RetentionPolicy.RUNTIME) public @interface Color{}
	@Retention(RetentionPolicy.RUNTIME) public @interface Normalized{}
	@Retention(RetentionPolicy.RUNTIME) public @interface NonNull{}
	@Retention(RetentionPolicy.RUNTIME) public @interface NonPlaceable{}
	@Retention(RetentionPolicy.RUNTIME) public @interface HPRF{}
	@Retention(RetentionPolicy.RUNTIME) public @interface OBJ{}
	@Retention(RetentionPolicy.RUNTIME) public @interface Python{}
	@Retention(RetentionPolicy.RUNTIME) public @interface Texture{}
	
	/**
	 * Its three members are read separately by getSplitDelimiter, getDisplayDelimiter and
	 * shouldRetainEmptyStrings, each time from the first Delimiters in the array.
	 */
	@Retention(RetentionPolicy.RUNTIME) public @interface Delimiters{
		String split();
		String display();
		boolean retainEmptyStrings();
	}
	
	@Retention(RetentionPolicy.RUNTIME) public @interface FileList{
		/**
		 * Each constant states which entry kinds are allowed: FILES allows files only, FOLDERS
		 * allows folders only, and FILES_AND_FOLDERS allows both.
		 */
		public enum FileTypes{
			FILES(true, false),
			FOLDERS(false, true),
			FILES_AND_FOLDERS(true, true);
			final boolean files;
			final boolean folders;
			private FileTypes(boolean files, boolean folders){
				this.files = files;
				this.folders = folders;
			}
			public boolean allowFiles(){ return files; }
			public boolean allowFolders(){ return folders; }
		}
		String folder();
		FileTypes fileTypes();
	}
	
	@Retention(RetentionPolicy.RUNTIME) public @interface Filter{
		public String value();
	}
	
	@Retention(RetentionPolicy.RUNTIME) public @interface Locked{
		public String value();
	}
	
	
	/**
	 * Holds an empty array, so contains is false for any type and every getter gives its default.
	 */
	public static final SP EMPTY = new SP(new Annotation[] {});
	
	private Annotation[] annotationSet;
	private String parameterName;
	
	/**
	 * The given array reference is stored as is. A null array is allowed and makes every lookup
	 * fall through to its default. Only the first PN sets the name; later ones are ignored.
	 */
	public SP(Annotation[] annotations){
		this.annotationSet = annotations;
		if(annotations == null) return;
		for(int i = 0; i < annotationSet.length; ++i){
			Annotation annotation = annotationSet[i];
			if(annotation instanceof PN){
				parameterName = ((PN)annotation).value();
				break;
			}
		}
	}
	/**
	 * Matches with isInstance, so spType is expected to be one of the annotation interfaces; for
	 * example, contains(Angle.class) is true when an Angle annotation is in the array.
	 */
	public boolean contains(Class<?> spType){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				if(spType.isInstance(annotationSet[i])) return true;
			}
		}
		return false;
	}
	public String getParameterName(){
		return parameterName;
	}
	
	public String getFolder(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof FileList){
					return ((FileList)annotation).folder();
				}
			}
		}
		return null;
	}
	
	/**
	 * getFolder and getFileTypes both read the first FileList, so they always describe the same
	 * annotation.
	 */
	public FileList.FileTypes getFileTypes(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof FileList){
					return ((FileList)annotation).fileTypes();
				}
			}
		}
		return null;
	}
	
	public String getFilter(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof Filter){
					return ((Filter)annotation).value();
				}
			}
		}
		return null;
	}
	
	public String getLockedValue(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof Locked){
					return ((Locked)annotation).value();
				}
			}
		}
		return null;
	}
	
	public String getSplitDelimiter(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof Delimiters){
					return ((Delimiters)annotation).split();
				}
			}
		}
		return null;
	}
	
	public String getDisplayDelimiter(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof Delimiters){
					return ((Delimiters)annotation).display();
				}
			}
		}
		return null;
	}
	
	/**
	 * Unlike the other getters, which give null, this one defaults to true when no Delimiters
	 * annotation is present.
	 */
	public boolean shouldRetainEmptyStrings(){
		if(annotationSet != null){
			for(int i = 0; i < annotationSet.length; ++i){
				Annotation annotation = annotationSet[i];
				if(annotation instanceof Delimiters){
					return ((Delimiters)annotation).retainEmptyStrings();
				}
			}
		}
		return true;
	}
	
}

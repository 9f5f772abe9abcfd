/*
 * Stores a game checkpoint as a Kryo-serialised file, and lists, caches and rotates those files.
 * save picks the folder: manual saves go under save, and autosaves go under save/autosaves or an
 * episode subfolder of it. It then records the state as the last saved one and hands the write to
 * Main.fileWriteThreadPool. Each write task first waits for the one queued before it, so writes
 * run one after another. loadList waits for the pending write, reads every .dat file under save
 * recursively, sorts them newest first and caches the newest for getLastSavedState.
 */
package mechanics;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

import game.WorldEditor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import main.Main;

import util.Calc;
import util.VersionStringUtil;

public class SaveState{
	
	private static final String SAVE_EXT = ".dat";
	
	private static final File SAVE_DIR = new File("save");
	private static final File AUTOSAVE_DIR = new File(SAVE_DIR, "autosaves");
	private static final int MAX_AUTOSAVES = 16;
	public static final String FIRST_AUTOSAVE_NAME = "autosave";
	
	private static Future<Exception> pendingSaveOp = null;
	private static File pendingSaveFile = null;
	/**
	 * Returns the Future at once. It yields null when the write succeeded and the caught exception
	 * when it failed. lastSavedState already points at this state before the file is written.
	 */
	private static Future<Exception> save(SaveState save, String fname){
		final File saveDir;
		if(save.autoSave){
			if(save.episodeFolder == null) saveDir = AUTOSAVE_DIR;
			else saveDir = new File(AUTOSAVE_DIR, save.episodeFolder);
		}else saveDir = SAVE_DIR;
		
		final File file = new File(saveDir, fname + SAVE_EXT);
		lastSavedState = save;
		lastSavedStateInitd = true;
		save.file = file;
		
		// The previous op and file are captured here because pendingSaveOp and pendingSaveFile are
		// replaced right after submitting, before the task runs.
		final Future<Exception> oldOp = pendingSaveOp;
		final File oldFile = pendingSaveFile;
		
		pendingSaveOp = Main.fileWriteThreadPool.submit(new Callable<Exception>(){
			
			@Override
			public Exception call() throws Exception{
				// let the previous save finish first
				completePendingSaveOp(oldOp, oldFile);
				
				// Slots are shifted before the file is opened, so an autosave written under
				// FIRST_AUTOSAVE_NAME does not overwrite the previous one, which has moved to slot
				// 2.
				if(save.isAutoSave()) shuntAutosaves(save.episodeFolder);
				
				OutputStream os = null;
				Output output = null;
				
				try{
					System.out.println("Saving \"" + file + "\"...");
					Calc.ensureWritable(file);
					os = new FileOutputStream(file);
					// Version header 1 is written ahead of the Kryo data; loadList reads it to
					// choose the Kryo setup.
					VersionStringUtil.writeVersionString(os, 1);
					
					Kryo kryo = WorldEditor.getKryo(true, true, true);
					
					output = new Output(os);
					kryo.writeClassAndObject(output, save);
				}catch(Exception e){
					System.err.println("Failed to save \"" + file + "\"!");
					e.printStackTrace();
					return e;
				}finally{
					Calc.forceClose(output);
					Calc.forceClose(os);
				}
				
				return null;
			}
			
		});
		pendingSaveFile = file;
		
		return pendingSaveOp;
	}
	
	private static boolean lastSavedStateInitd = false;
	private static SaveState lastSavedState;
	
	public static SaveState[] loadList(){
		// A save still in flight is waited for; one that failed or did not finish within 10
		// seconds gives an empty list instead of a partial read.
		if(!completePendingSaveOps()){
			return new SaveState[0];
		}

		if(!SAVE_DIR.exists()){
			return new SaveState[0];
		}
		ArrayList<SaveState> states = new ArrayList<>();
		loadList(SAVE_DIR, states, false);
		
		SaveState[] ret = states.toArray(new SaveState[states.size()]);
		// Sorts by descending timeStamp, so ret[0] is the newest save; for example, stamps 100,
		// 300, 200 sort to 300, 200, 100.
		Arrays.sort(ret, new Comparator<SaveState>(){
			@Override
			public int compare(SaveState o1, SaveState o2){
				if(o1.timeStamp < o2.timeStamp){
					return 1;
				}else if(o1.timeStamp > o2.timeStamp){
					return -1;
				}
				return 0;
			}
		});
		lastSavedState = (ret.length == 0 ? null : ret[0]);
		lastSavedStateInitd = true;
		return ret;
	}
	
	public static boolean completePendingSaveOps(){
		return completePendingSaveOp(pendingSaveOp, pendingSaveFile);
	}
	
	/**
	 * An op that is already done counts as success without its result being checked. Otherwise it
	 * is true only when the op finishes within 10 seconds with a null result, and false for a
	 * returned exception, a timeout or an interruption.
	 */
	private static boolean completePendingSaveOp(Future<Exception> pendingSaveOp, File pendingSaveFile){
		if(pendingSaveOp == null) return true;
		
		// make sure the pending op has completed, and wait if it hasn't yet
		if(pendingSaveOp.isDone()){
			// already finished
			pendingSaveOp = null;
			pendingSaveFile = null;
			return true;
		}
		
		try{
			Exception err = pendingSaveOp.get(10000, TimeUnit.MILLISECONDS);
			pendingSaveOp = null;
			pendingSaveFile = null;
			return err == null;
		}catch(Exception err){
			System.err.println("Failed to complete pending save op for \"" + pendingSaveFile + "\":");
			err.printStackTrace();
			return false;
		}
	}
	
	private static void loadList(File saveDir, ArrayList<SaveState> states, boolean autosave){
		for(final File file : saveDir.listFiles()){
			if(file.isDirectory()){
				// Anything at or below save/autosaves is flagged as an autosave.
				loadList(file, states, autosave || file.equals(AUTOSAVE_DIR));
				continue;
			}
			
			if(!file.getName().endsWith(SAVE_EXT)){
				// wrong file
				continue;
			}
			
			FileInputStream fin = null;
			Input in = null;
			try{
				in = new Input(new FileInputStream(file));
				int version = 0;
				try{
					// Files without the header are read again from the start with version 0, which
					// makes the third getKryo flag false.
					version = VersionStringUtil.readVersionString(in);
				}catch(VersionStringUtil.MissingVersionStringException e){
					// no version header, so read again from the start
					in.close();
					in = new Input(new FileInputStream(file));
				}
				
				Kryo kryo = WorldEditor.getKryo(true, true, version >= 1);
				
				Object o = kryo.readClassAndObject(in);
				if(!(o instanceof SaveState)){
					// wrong file format
					throw new IOException("Read " + o + ", expected " + SaveState.class.getSimpleName() + "!");
				}
				SaveState s = (SaveState)o;
				
				// file and autoSave are transient, so they are filled in from where the file was
				// found rather than from its contents.
				s.file = file;
				s.autoSave = autosave;
				states.add(s);
			}catch(Exception e){
				System.err.println("Failed to read " + file + "!");
				e.printStackTrace();
			}finally{
				Calc.forceClose(in);
				Calc.forceClose(fin);
			}
		}
	}
	
	/**
	 * Scans the save folder only on first use. After that, save and loadList keep the cache
	 * current, and delete resets it when the cached state is removed.
	 */
	public static SaveState getLastSavedState(){
		if(!lastSavedStateInitd){
			loadList();
		}
		return lastSavedState;
	}
	
	public String saveName;
	public long timeStamp;
	public String episodeFolder;
	public PonyData episodePlayer;
	public String episodeTitle;
	public String mapName;
	public String checkpointName;
	public GlobalKeys.GlobalKeysState keySets;
	
	private transient boolean autoSave;
	private transient File file;
	
	private SaveState(){}
	public SaveState(boolean autoSave, String saveName, long timeStamp, String episodeFolder, PonyData episodePlayer, String episodeTitle, String mapName, String checkpointName, GlobalKeys.GlobalKeysState keys){
		this.autoSave = autoSave;
		this.saveName = saveName;
		this.timeStamp = timeStamp;
		this.episodeFolder = episodeFolder;
		this.episodePlayer = episodePlayer;
		this.episodeTitle = episodeTitle;
		this.mapName = mapName;
		this.checkpointName = checkpointName;
		this.keySets = keys;
	}
	
	@Override
	public String toString(){
		return getHumanReadableDate() + " - " + getHumanReadableName();
	}
	
	/**
	 * Uses English month abbreviations whatever the default locale and shows no year; for example,
	 * a stamp in March gives "Mar 05 14:30".
	 */
	public String getHumanReadableDate(){
		Date d = new Date(timeStamp);
		return new SimpleDateFormat("MMM dd HH:mm", Locale.ENGLISH).format(d);
	}
	
	/**
	 * Rotates up to 16 autosave slots. autosave16 is deleted, then autosave15 moves to 16, and so
	 * on down to autosave2 moving to 3 and the unnumbered autosave moving to 2, which leaves the
	 * first slot free. A failed move is logged and the loop goes on.
	 */
	public static void shuntAutosaves(String episodeFolder){
		File saveDir;
		if(episodeFolder == null){
			saveDir = AUTOSAVE_DIR;
		}else{
			saveDir = new File(AUTOSAVE_DIR, episodeFolder);
		}
		
		if(!saveDir.isDirectory()){
			return;
		}
		
		File dst = new File(saveDir, FIRST_AUTOSAVE_NAME + "16" + SAVE_EXT);
		if(dst.exists()){
			dst.delete();
		}
		for(int i = MAX_AUTOSAVES - 1; i > 0; --i){
			File src;
			if(i == 1){
				src = new File(saveDir, FIRST_AUTOSAVE_NAME + SAVE_EXT);
			}else{
				src = new File(saveDir, FIRST_AUTOSAVE_NAME + i + SAVE_EXT);
			}
			if(src.exists()){
				try{
					Calc.move(src, dst);
				}catch(IOException e){
					System.err.println("Failed to move autosave from " + src + " to " + dst);
					e.printStackTrace();
				}
			}
			dst = src;
		}
	}
	
	public void setName(String saveName){
		this.saveName = saveName;
	}
	
	public Future<Exception> save(String fname){
		return save(this, fname);
	}
	
	/**
	 * Checks only manual saves in the save folder, not autosaves.
	 */
	public static boolean exists(String saveName){
		return new File(SAVE_DIR, saveName + SAVE_EXT).exists();
	}
	
	/**
	 * Compares only checkpoint, map and key state; name, time stamp and episode are ignored.
	 */
	public boolean matches(SaveState other){
		if(other == null) return false;
		if(!other.checkpointName.equals(this.checkpointName)) return false;
		if(!other.mapName.equals(this.mapName)) return false;
		if(!other.keySets.equals(this.keySets)) return false;
		return true;
	}
	
	public String details(){
		return episodeFolder + "." + mapName + "." + checkpointName + ":\n" + keySets;
	}
	
	public String getHumanReadableName(){
		return (autoSave ? "Auto" + ": " + saveName : saveName);
	}
	
	public boolean isAutoSave(){
		return autoSave;
	}
	
	/**
	 * Waits up to 10 seconds for the queued write before deleting. Returns false when the state
	 * was never saved or loaded, because then no file is known.
	 */
	public boolean delete(){
		if(file == null) return false;
		completePendingSaveOps();
		if(this == lastSavedState){
			lastSavedState = null;
			lastSavedStateInitd = false;
		}
		return file.delete();
	}
	
}

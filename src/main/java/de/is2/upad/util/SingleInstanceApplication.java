/*
 * Keeps one running instance per user temp folder by means of a shared lock file. On init each
 * instance writes its own startup time into the lock file, then watches the folder for
 * modifications on a daemon thread. When a change shows a lock-file content other than its own
 * time, a newer instance has started, so this one exits. The overwrite must come before the watch
 * is registered.
 */
package de.is2.upad.util;

import de.is2.upad.iface.UPadBridge;
import de.is2.upad.logging.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class SingleInstanceApplication {
    
    @Autowired @Qualifier("exitManager") private ExitManager exitManager;
	
	/**
	 * Holds the startup time of the most recently started instance; each start overwrites it.
	 */
	final static File lockFile = new File(UPadBridge.UPAD_FOLDER_TEMP, "insign-upadbridge.lock");
	/**
	 * Identifies this instance; compared as its decimal string with the lock file's text.
	 */
	final static long startupTime = System.currentTimeMillis();
	private Thread thread;
	private Path myDir;
	private WatchService watcher;
	
	/**
	 * Set true only on the newer-instance path, just before exit; the error path leaves it false.
	 */
	public static boolean shutdownbySingleInstanceApplication = false;
	 
	/**
	 * Overwrites rather than appends, so the file holds exactly this instance's timestamp and
	 * every watching instance sees a mismatch.
	 */
	public static void quitOthers() throws IOException{
		FileUtils.writeStringToFile(lockFile, String.valueOf(startupTime), Charset.defaultCharset(), false);
	}

	public void init(){
		myDir = Paths.get(UPadBridge.UPAD_FOLDER_TEMP.getPath());
		
	    System.setSecurityManager(exitManager); // install the exit manager; the original one is restored before exiting
	    try {
	    	// quit other instances
	    	quitOthers();
	    	try {
				// Short pause after the write; an interrupt is ignored and startup continues.
				Thread.sleep(300);
			} catch (InterruptedException e) {
			} 
	    	this.watcher  = myDir.getFileSystem().newWatchService(); // creates event list
	    	myDir.register(watcher, StandardWatchEventKinds.ENTRY_MODIFY); // register creates one watchkey in event list
	    	
	    } catch (IOException e) {
	    	Log.jlog.error("Write to lockfile failed",e);
	    }
	    startListener();
	}
	
	public void startListener() {
		thread = new Thread(){
			public void run() {
				while(!isInterrupted()){
					try {
						WatchKey key;
						key = watcher.take(); // blocks until a watchkey is in the list, retrieves and removes the key.
																	  		  
					    List<WatchEvent<?>> events = key.pollEvents();
					    
					    for (WatchEvent<?> event: events) {
						    if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
						    	// Any modified entry in the folder leads here, not only the lock
						    	// file, so the file is re-read on each event.
						    	String tstamp = FileUtils.readFileToString(lockFile, Charset.defaultCharset());
						    	// Equal text, such as this instance's own write, means it is still
						    	// the newest and keeps running.
						    	if(false == String.valueOf(startupTime).equals(tstamp)){//exit instance if there is a new one
						    		Log.jlog.error("SingleInstanceApplication detected new App Start ==> quit");
						    		
						    		shutdownbySingleInstanceApplication = true;
                                    System.setSecurityManager(exitManager.getOriginalSecurityManager());
						    		System.exit(0);
						    	}
						    }
					    }
					    key.reset(); // reactivate key in event list
					} catch (IOException | InterruptedException e) {
						Log.jlog.error("Read lockfile failed.",e);
						
						// better quit on error else we will get stuck
						System.setSecurityManager(exitManager.getOriginalSecurityManager());
					    System.exit(0);
					} 				
				}
			}
		};
		thread.setName("SingleInstanceApplication");
		// Daemon, so this listener never keeps the JVM alive on its own.
		thread.setDaemon(true);
		thread.start();
	}

}

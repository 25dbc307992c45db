package com.elretor.destinations.utils;

import android.os.Environment;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utilities for the debug backdoor settings, read from a file called 
 * jupiterBackdoor.txt with one "key = value" entry per line.
 */
@Singleton
public class BackdoorUtils {
	
	/**
	 * File path to the backdoor file
	 */
	private static final String BACKDOOR_FILE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separatorChar + "jupiterBackdoor.txt";
	
	/**
	 * Map of settings
	 */
	private Map<String, String> _settings = new HashMap<String, String>();
	
	/**
	 * Whether or not the Backdoor File has been loaded
	 */
	private AtomicBoolean _isLoaded = new AtomicBoolean(false);
		
	/**
	 * Constructor
	 */
	@Inject
	public BackdoorUtils(){}
	
	/**
	 * Loads the backdoor file (once)
	 */
	public synchronized void loadBackdoorFile(){
		//Try once
		if(!_isLoaded.compareAndSet(false, true)){
			return;
		}
		
		try {
		    File backdoorFile = new File(BACKDOOR_FILE_PATH);
		    
		    if(backdoorFile.exists()){
			    FileReader filereader = new FileReader(backdoorFile);
	
			    // Always wrap FileReader in BufferedReader.
			    BufferedReader br = new BufferedReader(filereader);
			     
			    try {
					String sCurrentLine = br.readLine();
					String key = null;
					String value = null;
					
					while(sCurrentLine != null){
						//Update the settings map
						key = getKeyFromLineEntry(sCurrentLine);
						value = getValueFromLineEntry(sCurrentLine);
						if(key != null && value != null){
							_settings.put(key.toLowerCase(), value);
							DpsLog.d(DpsLogCategory.BACKDOOR, key + " : " + value);
						}															
						
						//Read the next line
						sCurrentLine = br.readLine();
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					br.close();
				}
		    }
	    } catch (FileNotFoundException e){
	    	e.printStackTrace();
	    } catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	//A line entry looks like "<key> = <value>".  This grabs the key
	private String getKeyFromLineEntry(String input){
		String key = null;
		
		int delimeterIndex = input.indexOf("=");
		if(delimeterIndex > -1){
			key = input.substring(0, delimeterIndex).trim();
		}
		
		return key;
	}
	
	//A line entry looks like "<key> = <value>".  This grabs the value
		private String getValueFromLineEntry(String input){
			String value = null;
			
			int delimeterIndex = input.indexOf("=");
			if(delimeterIndex > -1 && delimeterIndex < input.length()){
				value = input.substring(delimeterIndex + 1).trim();
			}
			
			return value;
		}
}

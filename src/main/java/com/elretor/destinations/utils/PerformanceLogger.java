/*
 * Records start and end timestamps in a static two-level table keyed by description and then by
 * action, and mirrors each event to the debug log. The table is serialized to performance_log.xml
 * in the app's external files directory. A separate list of network log strings is written to
 * network_log.txt. init must supply a Context before any file method runs, because those methods
 * resolve the directory through it; startTimeStamp and endTimeStamp pair up by matching
 * description and action.
 */
package com.elretor.destinations.utils;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlSerializer;

public class PerformanceLogger  {
    private static Context context;

    // URL and ENTITY_ID tags for performance log serialization
    public static String URL = "url=";
    /**
     * Markers that writeXml splits descriptions on, producing a separate entity_id or url element.
     */
    public static String ENTITY_ID = "entityID=";

    private static PerformanceLogger instance = null;
    /**
     * Gates only the three timestamp methods; addNetworkLog and the writers ignore it.
     */
    public static boolean isPerformanceLogEnabled = true;

    /**
     * Each put replaces the whole inner table for a description, so only the latest action per
     * description survives. For example, starting "load" and then "parse" under the same
     * description leaves no "load" entry for endTimeStamp to find.
     */
    private static Hashtable<String, Hashtable<String, PerformanceLogMessage>> _hashTable = new Hashtable<String, Hashtable<String, PerformanceLogMessage>>();
    private static List<String> networkLog = new ArrayList<String>();

    private PerformanceLogger()
    {
    }

    public static void init(Context c)
    {
    	context = c;
    }

    /**
     * Calls start and end back to back, so both times are equal to within a millisecond and the
     * entry records a single instant.
     */
    public static void timeStamp(String action,String description)
    {
    	if(isPerformanceLogEnabled)
    	{
    		PerformanceLogMessage plm = new PerformanceLogMessage(action, description);
    		plm.start();
    		plm.end();

    		Hashtable<String, PerformanceLogMessage> logsByAction =  new Hashtable<String, PerformanceLogMessage>();
        	logsByAction.put(action, plm);
        	_hashTable.put(description, logsByAction);

        	DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s timestamp %s", action, description, plm.getEndTime());
    	}
    }

    /**
     * The entry is stored before start() runs, and a later endTimeStamp with the same pair
     * completes it.
     */
    public static void startTimeStamp(String action,String description)
    {
    	if(isPerformanceLogEnabled)
    	{
    		PerformanceLogMessage plm = new PerformanceLogMessage(action, description);
    		Hashtable<String, PerformanceLogMessage> logsByAction =  new Hashtable<String, PerformanceLogMessage>();
        	logsByAction.put(action, plm);
        	_hashTable.put(description, logsByAction);

    		plm.start();

    		DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s start %s", action, description, plm.getStartTime());
    	}
    }

    public static void endTimeStamp(String action,String description)
    {
        if(isPerformanceLogEnabled)
        {
            // An unknown description or action is silently ignored; ending the same pair twice
            // overwrites the earlier end time.
            if(_hashTable.containsKey(description))
            {
                Hashtable<String, PerformanceLogMessage> logsByAction = _hashTable.get(description);
                if(logsByAction.containsKey(action))
                {
                    PerformanceLogMessage plm = logsByAction.get(action);

                    plm.end();
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, description, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, description, plm.getTotalTime());
                }
            }
        }
    }

    /**
     * Also stores the cache value and response code, which writeXml emits only when the cache
     * value is non-empty.
     */
    public static void endTimeStamp(String action,String description, String xCache, int responseCode)
    {
        if(isPerformanceLogEnabled)
        {
            if(_hashTable.containsKey(description))
            {
                Hashtable<String, PerformanceLogMessage> logsByAction = _hashTable.get(description);

                if(logsByAction.containsKey(action))
                {
                    PerformanceLogMessage plm = logsByAction.get(action);

                    plm.end(xCache, responseCode);
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s end %s", action, description, plm.getEndTime());
                    DpsLog.d(DpsLogCategory.PERFORMANCE, "%s %s total %s", action, description, plm.getTotalTime());
                }
            }
        }
    }

	public static void addNetworkLog(String data)
	{
		networkLog.add(new String(data));
	}

    public static void deletePerformanceMetricFile() {
        try
        {
            // The table is cleared only when no exception occurs, because the clear sits inside
            // the try.
            File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");

            if(file.exists())
            {
                file.delete();
            }
            _hashTable.clear();
        }
        catch (Exception e)
        {
            Log.e("PerformanceLogger", "Exception:", e);
        }
    }

    public static void writePerformanceMetricToFile() {
		try
		{
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "performance_log.xml");
			// createNewFile returns false for an existing file, but FileOutputStream still
			// truncates it before writing.
			file.createNewFile();

			// writeXml wraps its failures in a RuntimeException, which the last catch absorbs; the
			// table is cleared afterwards either way.
			byte[] data = new String(writeXml(_hashTable)).getBytes();
			FileOutputStream fos = new FileOutputStream(file);

			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}
		}
		catch (FileNotFoundException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (IOException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}

		_hashTable.clear();
    }

	public static void writeNetworkLog() {
		try
		{
			File file = new File(context.getExternalFilesDir(null).getAbsolutePath(), "network_log.txt");
			file.createNewFile();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(baos);

			for(String entry : networkLog)
			{
				// writeUTF prefixes each entry with a two-byte length and uses modified UTF-8, so
				// the file holds length-prefixed records rather than text lines.
				out.writeUTF(entry);
			}

			byte[] data =  baos.toByteArray();
			FileOutputStream fos = new FileOutputStream(file);

			try {
				fos.write(data);
				fos.flush();
			} finally {
				fos.close();
			}

		}
		catch (FileNotFoundException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (IOException e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}
		catch (Exception e)
		{
			Log.e("PerformanceLogger", "Exception:", e);
		}

		// Runs after the catches, so the list is emptied even when writing failed.
		networkLog.clear();
	}

    private static String writeXml(Hashtable<String, Hashtable<String, PerformanceLogMessage>> hashTable)
    {
    	 XmlSerializer serializer = Xml.newSerializer();
         StringWriter writer = new StringWriter();

         try {
        	  serializer.setOutput(writer);

        	  serializer.startDocument("UTF-8", true);

        	  serializer.startTag("", "performance");
    			for (Map.Entry<String, Hashtable<String, PerformanceLogMessage>> descriptionEntry : hashTable.entrySet())
    			{
    				Hashtable<String, PerformanceLogMessage> action_hash = descriptionEntry.getValue();
    				for (Map.Entry<String, PerformanceLogMessage> actionEntry : action_hash.entrySet())
    				{
    					PerformanceLogMessage plm = actionEntry.getValue();
    					if(plm.getEndTime().isEmpty())
        				{
        				     plm._endTime = plm._startTime;
                		}
    					serializer.startTag("", "logs");

    					serializer.startTag("", "action");
        			    serializer.text(plm.getAction());
        			    serializer.endTag("", "action");

                        String desc = plm.getDescription();
                        // An entity ID marker takes precedence over a URL marker. Splitting with
                        // limit -1 keeps trailing empty parts, so index 1 always exists: "open
                        // entityID=42" gives description "open " and entity_id "42".
                        if(desc.contains(PerformanceLogger.ENTITY_ID))
                        {
                            serializer.startTag("", "description");
                            serializer.text(desc.split(PerformanceLogger.ENTITY_ID, -1)[0]);
                            serializer.endTag("", "description");

                            serializer.startTag("", "entity_id");
                            serializer.text(desc.split(PerformanceLogger.ENTITY_ID, -1)[1]);
                            serializer.endTag("", "entity_id");

                        } else if (desc.contains(PerformanceLogger.URL))
                        {
                            serializer.startTag("", "description");
                            serializer.text(desc.split(PerformanceLogger.URL, -1)[0]);
                            serializer.endTag("", "description");

                            serializer.startTag("", "url");
                            serializer.text(desc.split(PerformanceLogger.URL, -1)[1]);
                            serializer.endTag("", "url");
                        }
                        else
                        {
                            serializer.startTag("", "description");
                            serializer.text(desc);
                            serializer.endTag("", "description");
                        }

                        String x_cache = plm.getXCache();
                        if(x_cache != null && !x_cache.isEmpty())
                        {
                            serializer.startTag("", "x_cache");
                            serializer.text(x_cache);
                            serializer.endTag("", "x_cache");
                        }

                        // Written only under the same non-empty cache condition, so entries closed
                        // by the plain end() have neither element.
                        String response_code = Integer.toString(plm.getResponseCode());
                        if(x_cache != null && !x_cache.isEmpty()) {
                            serializer.startTag("", "response_code");
                            serializer.text(response_code);
                            serializer.endTag("", "response_code");
                        }


        			    serializer.startTag("", "time_stamp_start");
        			    serializer.text(plm.getStartTime());
        			    serializer.endTag("", "time_stamp_start");

        			    serializer.startTag("", "time_stamp_end");
        			    serializer.text(plm.getEndTime());
        			    serializer.endTag("", "time_stamp_end");

        			    serializer.startTag("", "total_time");
        			    serializer.text(plm.getTotalTime());
        			    serializer.endTag("", "total_time");

        				serializer.endTag("", "logs");
    				}
    			}
                serializer.endTag("", "performance");
                serializer.endDocument();

                return writer.toString();

         } catch (Exception e) {
        	 Log.e("PerformanceLogger", "Exception:", e);
            // Logs and then rethrows as a RuntimeException, so callers get no partial XML.
            throw new RuntimeException(e);
         }
    }

    /**
     * One timed entry. Times are kept as millisecond-precision strings, and _endTime holds the
     * sentinel "Empty" until an end method runs.
     */
    static class PerformanceLogMessage
    {

        String _startTime;
        String _endTime;
        String _action;
        String _description;
        String _xCache;
        int _responseCode;

        PerformanceLogMessage(String action, String description){
            this._action = action;
            this._description = description;
            _endTime = "Empty";
        }
        
        void start() {
            // A new formatter is built on each call and uses the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date dt = new Date();
            this._startTime =  format.format(dt);
        }
        
        void end() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS"); 

            Date dt = new Date();
            this._endTime =  format.format(dt);
        }

        /**
         * Overwrites any earlier end time and attaches the response details.
         */
        void end(String xCache, int responseCode) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

            Date dt = new Date();
            this._endTime =  format.format(dt);
            this._xCache = xCache;
            this._responseCode = responseCode;
        }

        String getAction() {
            return this._action;
        }

        String getStartTime(){
            return this._startTime;
        }

        String getEndTime(){
            return this._endTime;
        }

        /**
         * Parses both strings back into dates and returns the absolute difference with an " ms"
         * suffix, or "0" while the end time is still "Empty", or "" if parsing fails. For example,
         * 10:00:00.250 to 10:00:01.000 gives "750 ms".
         */
        String getTotalTime(){
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            Date startDate;
            Date endDate;
            String strTime = "";
            try {
                startDate = formatter.parse(this._startTime);
                if(this._endTime.equals("Empty"))
                    strTime = "0";
                else{
                    endDate = formatter.parse(this._endTime);
                    long diff = Math.abs(startDate.getTime() - endDate.getTime());
                    strTime = diff + " ms";
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return strTime;
        }

        String getDescription() {
            return this._description;
        }

        String getXCache() {
            return _xCache;
        }

        int getResponseCode() {
            return _responseCode;
        }
    }
}

/*
 * Sends log text to Android logcat under the tag "weather", prefixed with the module name. The
 * static block registers the class with LogFactory when it loads. If registration fails, the error
 * is logged to logcat and loading continues.
 */
package com.pririlio.weather;

import android.util.Log;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Loggable;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class Blog implements Loggable {
    private static final String     TAG = "weather";
    private static int              v = 0;
    private static final String     PLATFORM = "Android";
    private String                  module = null;
    private boolean                 mod_disabled = false;
    private boolean                 tofile = false;
    public static boolean            flagDate = true;

    static {
        try {
            LogFactory.register(Blog.class);
        } catch(Exception e) {
            Log.d(TAG, "can't register at LogFactory", e);
        }
    }

    public Blog() {
        module = null;
        mod_disabled = false;
    }

    public void setModule(String m) {
        module = m;
    }

    public void disable() {
        mod_disabled = true;
    }

    public void enable() {
        mod_disabled = false;
    }

    /**
     * Writes at debug level. With module "ANDNet" and text "hi" the line reads "[ANDNet] hi"; with
     * no module set it reads "[UNKNOWN] hi".
     */
    public void log(String text) {
		Log.d(TAG,
			  "["+(module == null ? "UNKNOWN" : module)+"] "+text);
    }

	public void log(Throwable e) {
	       
	}

	public void log(String text, Throwable e) {
	      
	}

    public String platform() {
        return PLATFORM;
    }
    
    public void toFile(boolean enable) {
    	tofile = enable;
    }
    
    /**
     * Appends one line to sdcard/weatherlog.txt, creating the file first if needed. The path is
     * relative, so it resolves against the process working directory. Each call opens and closes
     * the file, and errors are only printed.
     */
    private void appendLog(String text)       
    {     
    	final File logFile = new File("sdcard/weatherlog.txt");
    	if (!logFile.exists())
    	{
    		try
	       		{
	       		   logFile.createNewFile();
	       	} catch (IOException e)
	       	{
	       		e.printStackTrace();
	       	}
    	}
	   	try
    	{
	       	final BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true), 1024);
	       	buf.append(text);
	       	buf.newLine();
	       	buf.flush();
	       	buf.close();
    	}
    	catch (IOException e)
    	{
    		e.printStackTrace();
    	}
	} 
    
}

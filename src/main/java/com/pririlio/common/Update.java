/*
 * Asks a server whether a newer build exists by requesting upd.php under the MIDlet-Info-URL
 * property, sending version, name, screen width, variant, platform and store. The reply is split
 * into a version string ending at '*', an update link ending at a newline, and release notes, with
 * at most 4096 characters read. Results and any error stay in fields that the getters return after
 * isNewVersion().
 */
package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Netable;

import java.io.InputStream;

public class Update {
public static final String INFO = "upd.php";
  private static Loggable log = null;
    private int mwidth = 0;
    private String error = null;
    private String nver = null;
    private String relnotes = null;
    private String updurl = null;
    private Netable net;
    private Appable app;


    /**
     * The network object comes from the app once and is fetched again in isNewVersion() if still
     * null.
     */
    public Update(int mw,Appable a) {
	mwidth = mw;
	app=a;
	if(net==null)net=app.getNet();
    }
    
    public static void setLog(Loggable lg){log=lg;}

    public String lastError() {
	return error;
    }

    /**
     * Returns the previous width so a caller can restore it.
     */
    public int setWidth(int mw) {
	int ret = mwidth;
	mwidth = mw;
	return ret;
    }

    public String getRelnotes() {
	return relnotes;
    }

    public String getNewVersion() {
	return nver;
    }

    public String getUpdURL() {
	return updurl;
    }

    /**
     * Returns true if program version is old
     */
    public boolean isNewVersion() {
	StringBuffer b = new StringBuffer();
	String upd = null;
	
	if(net==null)net=app.getNet();

	error = null;
	nver = null;
	relnotes = null;
	String ver = new String("v" + app.getProperty("MIDlet-Version"));
	String cver = app.getProperty("gg-version");
	if (cver == null) {
	    cver = "generic";
	}
	String inf = app.getProperty("MIDlet-Info-URL");
	String nam = app.getProperty("MIDlet-Name");
	String platform = app.getProperty("gg-platform");
	if(platform==null)platform="__UNKNOWN";
	String store=app.getProperty("android_target_store");
	if(store==null)store="other";
	String url = new String(inf + INFO + "?v=" + ver + "&" + "m=" + nam + "&w=" + Integer.toString(mwidth) + "&c=" + cver+"&p="+platform+"&s="+store);
	try {
	    net.connect(url);
	    InputStream is = net.getInputStream();

	    int ch = 0;
	    int len = 4096;
	    int l = 0;
	    int mode = 0;

	    // The mode value moves from 0 (version) to 1 (link) to 2 (notes), each step triggered by
	    // the delimiter, which is not kept.
	    while ((ch = is.read()) != -1 && l < len) {
		if (mode == 0) {
		    if ('*' == ch) {
			nver = b.toString();
			b = new StringBuffer();
			mode++;
		    } else {
			b.append((char)ch);
		    }
		} else if (mode == 1) {
		    if ('\n' == ch) {
			upd = new String(b.toString());
			b = new StringBuffer();
			mode++;
		    } else {
			b.append((char)ch);
		    }
		} else {
		    b.append((char)ch);
		}
		l++;
	    }
	    if (is != null) {
		is.close();
	    }
	    net.disconnect();
	} catch (Exception e) {
	    // On failure, fields parsed before the exception are kept and the notes still take
	    // whatever the buffer held.
	    error = new String(e.toString());
	}
	if (nver != null) {
	    // The server answers "ok" when the current version is up to date, which clears nver and
	    // makes the result false.
	    if (nver.compareTo("ok") == 0) //No new version available
	    {
		nver = null;
	    }
	}
	// If no '*' arrived, the buffer still holds the whole reply, so it becomes the notes and nver
	// stays null.
	relnotes = new String(b.toString());
	updurl = upd;

	return nver != null;
    }
}

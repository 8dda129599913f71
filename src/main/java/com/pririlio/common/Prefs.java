/*
 * Holds the application's settings as static fields shared by all code, so one Prefs instance
 * fills state that other classes read directly (Meteo uses gmtshift, Tick uses auto and
 * lastfetch). The constructor first applies defaults derived from system and application
 * properties, then overlays the saved string kept as record 1 under "prefs". That string is
 * versioned by its first letter: each later letter adds fields at the end, so older records still
 * parse. Saving always writes the newest layout, and store() writes only after invalidate() has
 * been called.
 */
package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Storeable;

public class Prefs {
    private static Appable app;
    private static final String name = "prefs";
    private static boolean valid;
    public static boolean metric;
    public static int currcity;
    public static char dispmode;
    public static int gmtshift;
    public static int version;
    public static int auto;
    public static boolean sound;
    public static boolean splash;
    public static boolean builtinfont;
    public static int fullscreen;
    public static boolean hotkeys;
    public static boolean transparency;
    public static String msgmd5;

    public static int lastbuild = 0;
    public static boolean rim;
    public static boolean bbmds;
    public static boolean isCLDC11;
    public static boolean isloc;
    public static boolean firstrun;
    public static long lastfetch = -1;
    public static boolean debug;
    public static boolean wind = true;
    public static int variant = 0;
    public static int build = 0;
    public static char datasource;//a,b,c,...
    public static String lastverwarn;
    public static boolean isgpsfix = false;
    public static int density1000;
    public static int dpi;
    public static boolean isAndroid;
    public static int lat;
    public static int lon;

    /**
     * Default constructor.
     *
     * @param md Represents Midlet class instance.
     */
    public Prefs(Appable md) {
	// setdef() sets valid back to true, so a freshly built object counts as unchanged unless the
	// check below invalidates it.
	valid = false;
	app = md;
	setdef();
	load();
	// A missing record or one older than format 'm' leaves lastbuild at 0, so the settings are
	// marked for writing and the current build is recorded.
	if (lastbuild <= 0) {
	    invalidate();
	    lastbuild = build;
	}
    }

    private void setdef() {
	debug = false;
	metric = true;
	currcity = 0;
	dispmode = 'a';
	gmtshift = 0;
	version = 0;
	auto = 3;
	lastfetch = -1;
	builtinfont = false;
	fullscreen = 0;
	hotkeys = true;
	sound = true;
	firstrun = true;
	bbmds = true;
	isCLDC11 = false;
	isloc = false;
	valid = true;
	splash = true;
	transparency = true;
	variant = 0;
	msgmd5 = "00000000";
	lastbuild = 0;
	wind = true;
	build = 0;
	datasource = 'a';
	lastverwarn = "000000";
	isAndroid = false;

	String prop = System.getProperty("microedition.configuration");
	if (prop != null) {
	    if (prop.indexOf("CLDC-1.1") != -1) {
		isCLDC11 = true;
	    }
	}
	if (System.getProperty("microedition.location.version") != null) {
	    isloc = true;
	    isCLDC11 = true;
	}
	if (app != null) {
	    prop = app.getProperty("gg-type");
	    // Debug comes on when gg-type starts with "debug", or when the last dot segment of
	    // MIDlet-Version is odd: "1.4.7" gives 7, so debug is on.
	    if (prop != null && prop.startsWith("debug")) {
		debug = true;
	    } else {
		debug = false;
	    }
	    prop = app.getProperty("gg-version");
	    if (prop != null) {
		variant = Integer.valueOf(prop).intValue();
	    }
	    prop = app.getProperty("gg-build");
	    if (prop != null) {
		build = Integer.valueOf(prop).intValue();
	    }
	    prop = app.getProperty("MIDlet-Version");
	    if (prop != null) {
		int i = prop.lastIndexOf('.');
		if (-1 != i) {
		    if (Integer.valueOf(prop.substring(i + 1)).intValue() % 2 != 0) {
			debug = true;
		    }
		}
	    }
	    prop = app.getProperty("gg-type");
	    if (prop != null && prop.compareTo("debug") == 0) {
		debug = true;
	    }
	}
	prop = System.getProperty("java.runtime.name");
	if (prop != null) {
	    prop = prop.toLowerCase();
	    if (prop.indexOf("android") >= 0) {
		isAndroid = true;
	    }
	}
	// Android is treated as having location support regardless of the location property.
	if (isAndroid) {
	    isloc = true;
	}
    }

    public static void invalidate() {
	valid = false;
    }

    public static String getCurrBuild() {
	// Adding 1000000 zero-pads to six digits: build 42 gives "1000042", and characters 1 to 7 give
	// "000042".
	int b = build + 1000000;
	String s = String.valueOf(b);
	return new String(s.substring(1, 7));
    }

    /**
     * Loads App state from given string.
     *
     * @see save
     */
    public boolean load(String s) {
	boolean res = false;
	if (s != null) {
	    int i = 0;
	    // Letters compare by code, so a record starting 'n' passes every check below and an older
	    // letter stops early; the index i walks the fixed-width fields in order. The letter 'i'
	    // adds no field of its own.
	    if (s.charAt(0) >= 'a') {
		metric = s.charAt(1) == 'f' ? false : true;
		currcity = s.charAt(2) - '0';
		dispmode = s.charAt(3);
		i = 4;
	    }
	    if (s.charAt(0) >= 'b') {
		// The shift is stored plus 2440 in exactly four characters: a shift of -120 is saved as
		// "2320" and read back as 2320 - 2440 = -120.
		gmtshift = Integer.parseInt(s.substring(i, i + 4)) - 2440;
		i += 4;
	    }
	    if (s.charAt(0) >= 'c') {
		version = Integer.parseInt(s.substring(i, i + 1));
		// Records older than 'i' used another numbering, so stored values above 2 move up by one:
		// a 3 becomes 4.
		if (s.charAt(0) < 'i' && version > 2) {
		    version++;
		}
		i++;
	    }
	    if (s.charAt(0) >= 'd') {
		auto = Integer.parseInt(s.substring(i, i + 1));
		i++;
	    }
	    if (s.charAt(0) >= 'e') {
		builtinfont = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    if (s.charAt(0) >= 'f') {
		fullscreen = s.charAt(i) == '1' ? 1 : 0;
		i++;
	    }
	    if (s.charAt(0) >= 'g') {
		hotkeys = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    if (s.charAt(0) >= 'h') {
		sound = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    if (s.charAt(0) >= 'j') {
		bbmds = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    if (s.charAt(0) >= 'k') {
		splash = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    if (s.charAt(0) >= 'l') {
		msgmd5 = new String(s.substring(i, i + 8));
		i += 8;
		datasource = s.charAt(i);
		i++;
		lastverwarn = new String(s.substring(i, i + 6));
		i += 6;
	    }
	    if (s.charAt(0) >= 'm') {
		lastbuild = Integer.parseInt(s.substring(i, i + 6)) - 100000;
		i += 6;
	    }
	    if (s.charAt(0) >= 'n') {
		wind = s.charAt(i) == 'f' ? false : true;
		i++;
	    }
	    // A missing record leaves firstrun true.
	    firstrun = false;
	    res = true;
	}
	return res;
    }

    /**
     * Loads preferences from the record store.
     */
    public boolean load() {
	boolean ret = false;
	if (app != null) {
	    ret = load(app.getStore().getRecord(name, 1));
	}
	return ret;
    }

    /**
     * Store App State in string.
     */
    public String save() {
	if (lastverwarn.length() != 6) {
	    lastverwarn = "000000";
	}
	char c = (char)(currcity + '0');
	// Field order and widths must match load(): the leading 'n' makes load read every field.
	// lastbuild is written from the current build plus 100000, so build 42 appears as "100042" and
	// is read back as 42. currcity, version, auto and fullscreen each take one character, and
	// msgmd5 must hold at least 8 characters.
	String s = new String("n" + (metric ? "t" : "f") + c + dispmode + Integer.toString(gmtshift + 2440) + Integer.toString(version) + Integer.toString(auto) + (builtinfont ? "t" : "f") + Integer.toString(fullscreen) + (hotkeys ? "t" : "f") + (sound ? "t" : "f") + (bbmds ? "t" : "f") + (splash ? "t" : "f") + msgmd5.substring(0, 8) + datasource + lastverwarn.substring(0, 6) + Integer.toString(build + 100000) + (wind ? "t" : "f"));
	return s;
    }

    /**
     * Stores current state into Record Store.
     */
    public boolean store() {
	boolean ret = false;
	// Returns false without writing while valid is true, so callers must call invalidate() after
	// changing a setting.
	if (!valid && app != null) {
	    Storeable sto = app.getStore();
	    ret = sto.setRecord(name, 1, save());
	}
	return ret;
    }

}

package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Storeable;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

/**
 * City contains all the info needed for a
 * city to get forecast data and display it
 */
public class City {
  /** the database name in which city infos are saved */
  public static final String DBNAME = "cities";
  /** invalid timezone means that city object is empty (or string parsing failed) */
  public static final int INVALID_TZ = 9999;
  /** maximum len we allow */
  public static final int MAX_LEN = 16;
  /** the logging interface */
  private static Loggable log = null;
  /** the enabled status hint. Maybe I want to disable
   * a city but not remove from list */
  private boolean enabled = false;
  /** the latitude and longitude of this city */
  private int lat, lon;
  /** city name */
  private String name;
  /** city text note */
  private String note = null;
  /** city dst string rule, not the true dst, check dat for that */
  private Dst cdst = null;
  /** is it dst now? */
  private boolean dst = false;
  /** city currency if known */
  private String currency = null;
  /** the city country name if known */
  private String countryname = null;
  /** the city country code if known */
  private String countrycode = null;
  /** city time zone from GMT in minutes, INVALID_TZ invalid */
  private int tz;
  /** this is a current location, so it is saved as 'Dl' without
   * timezone and position. In this case gps coordinates are taken
   * from Prefs. */
  private boolean curr_loc;
  /** the date used for dst calculation */
  private Date dat;
  /** the position is dynamic gps'ed? */
  private boolean gps;

  /** Creates new City object, which is empty, synonymous with isExists()
   * equals false. */
  public City() {
    dat = null;
    clear();
  }

  /**
   * City copy constructor - see clone
   * @param other the source to clone.
   */
  public City(City other) {
    dat = null;
    clone(other);
  }

  /**
   * Constructor
   * @param db the database where city is stored
   * @param id the id of record which must be retrieved
   */
  public City(Storeable db, int id) {
    dat = null;
    parseStr(db.getRecord(DBNAME, id));
  }

  /**
   * City constructor - see parseStr
   * @param s input string as in file
   */
  public City(String s) {
    dat = null;
    parseStr(s);
  }

  /**
   * City constructor - like the previous, note property is set
   * @param s input string as in file
   * @param n the note string
   */
  public City(String s, String n) {
    this(s);
    note = n;
  }

  /**
   * City constructor
   * @param n the name
   * @param la the latitude
   * @param lo the longitude
   * @param t the time zone
   */
  public City(String n, String la, String lo, int t) {
    this();
    tz = t;
    name = new String(n.substring(0, n.length() <= MAX_LEN ? n.length() : MAX_LEN));
    setPos(la, lo);
    enabled = true;
  }

  /**
   * Set the log interface
   * @param lg the log interface
   */
  public static void setLog(Loggable lg) {
    log = lg;
  }

  /**
   * Constructor
   * @param n the name
   * @param la the latitude
   * @param lo the longitude
   * @param t the time zone
   * @param ds the daylight savings
   */
  public City(String n, String la, String lo, int t, String ds) {
    this(n, la, lo, t);
    cdst = new Dst(ds);
  }

  /**
   * Constructor
   * @param n the name
   * @param la the latitude
   * @param lo the longitude
   * @param t the time zone
   * @param ds the daylight savings
   * @param cr the currency
   */
  public City(String n, String la, String lo, int t, String ds, String cr) {
    this(n, la, lo, t, ds);
    currency = new String(cr);
  }

  /**
   * Constructor
   * @param n the name
   * @param la the latitude
   * @param lo the longitude
   * @param t the time zone
   * @param ds the daylight savings
   * @param cr the currency
   * @param cn the country code
   * @param st the country name
   */
  public City(String n, String la, String lo, int t, String ds, String cr, String cn, String st) {
    this(n, la, lo, t, ds, cr);
    countrycode = new String(cn);
    countryname = new String(st);
  }

  /**
   * Copy constructor
   * @param other the src for copy
   */
  public void clone(City other) {
    clear();
    curr_loc = other.curr_loc;
    tz = other.tz;
    lat = other.lat;
    lon = other.lon;
    name = other.name;
    enabled = other.enabled;
    note = other.note;
    dst = other.dst;
    cdst = other.cdst;
    currency = other.currency;
    countrycode = other.countrycode;
    countryname = other.countryname;
    dat = other.dat;
    gps = other.gps;
  }

  /**
   * Parses line and sets properties.
   * An optional leading t/f sets the enabled flag, then one of:
   * Dl  - current location
   * Dttttlatlatlonlon name:ccountry:rule:currency (6 digit coords)
   * Cttttlatlon name:ccountry:rule:currency (4 digit coords)
   * attttlatlon name
   * bttttlatlon[S] name
   * ttlatlon name
   * @param s line to parse
   */
  public void parseStr(String s) {
    parseStr(s, 0);
  }

  /**
   * parse str with enabled mode
   * @param s string to parse
   * @param partial 0 if whole string must be parsed, 1 to keep the position
   */
  public void parseStr(String s, int partial) {
    int o, v;
    if (0 == partial) {
      // A full parse resets every field but keeps the previous name. The short, null and '0' cases
      // depend on this.
      String oldname = name;
      clear();
      if (null != oldname) {
        name = oldname;
      }
    }
    if (s != null && s.length() >= 2 && s.charAt(0) != '0') {
      // the enabled flag is the optional first item
      boolean isLongCoords = false;
      o = 0;
      char f = Character.toUpperCase(s.charAt(o));
      if (f == 'T' || f == 'F') {
        enabled = (f == 'T');
        o++;
      }
      v = s.charAt(o);
      if (v == 'D') {
        char ch = s.charAt(o + 1);
        if (ch == 'l') {
          // In partial mode a 'Dl' line only sets the enabled flag and keeps the existing zone and
          // flags.
          if (0 == partial) {
            curr_loc = true;
            tz = 0;
          }
          // there is no more tz and latlon in this
          // current location line, and further this
          // line is complete
          return;
        }
        else {
          isLongCoords = true;
          v = 'C';
        }
      }
      if (v == 'C') {
        // time
        tz = Integer.parseInt(s.substring(o + 1, o + 5));
        if (tz != 0) {
          // Offset encoding: the four digits hold hours*100+2500, so "2600" gives (100*60)/100 =
          // 60 minutes and "2350" gives -90. A literal 0 is kept as 0 rather than decoded to
          // -1500.
          tz = (tz - 2500) * 60;
          tz /= 100;
        }
        o += 5;
        if (isLongCoords) {
          // Partial mode 1 skips the coordinates so the current position survives. The offset
          // still advances past them.
          if (1 != partial) {
            lat = Integer.parseInt(s.substring(o + 0, o + 6));
            // Six-digit coords are stored with offsets so they stay non-negative: 190000 for lat
            // and 280000 for lon, in thousandths of a degree. "224022" gives 34022, that is
            // 34.022.
            lat -= 190000;
            lon = Integer.parseInt(s.substring(o + 6, o + 12));
            lon -= 280000;
          }
          o += 12;
        }
        else {
          if (1 != partial) {
            lat = Integer.parseInt(s.substring(o + 0, o + 4));
            lat -= 1900;
            lon = Integer.parseInt(s.substring(o + 4, o + 8));
            lon -= 2800;
            // Four-digit coords are in tenths of a degree after removing the 1900/2800 offsets;
            // multiplying by 100 brings them to the thousandths unit used everywhere else. "2240"
            // gives 340 and then 34000.
            lat *= 100;
            lon *= 100;
          }
          o += 8;
        }
        // name
        String n = s.substring(o, s.indexOf(':', o));
        name = new String(n.substring(0, n.length() > MAX_LEN ? MAX_LEN : n.length()));
        o += n.length() + 1;
        // countrycode
        countrycode = new String(s.substring(o, o + 2));
        o += 2;
        // country
        countryname = new String(s.substring(o, s.indexOf(':', o)));
        o += countryname.length() + 1;
        // dst
        cdst = new Dst(s.substring(o, o + 10));
        // The rule takes 10 characters and is followed by a one-character separator, so the offset
        // skips 11.
        o += 11;
        // currency
        currency = new String(s.substring(o, o + 3));
      }
      else {
        if (v == 'a') {
          tz = Integer.parseInt(s.substring(o + 1, o + 5));
          tz = (tz - 2500) * 60;
          tz /= 100;
          o += 5;
          // lat
          lat = Integer.parseInt(s.substring(o + 0, o + 4));
          lat -= 1900;
          lon = Integer.parseInt(s.substring(o + 4, o + 8));
          lon -= 2800;
          lat *= 100;
          lon *= 100;
          o += 8;
        }
        else if (v == 'b') {
          tz = Integer.parseInt(s.substring(o + 1, o + 5));
          tz = (tz - 2500) * 60;
          tz /= 100;
          o += 5;
          // lat
          lat = Integer.parseInt(s.substring(o + 0, o + 4));
          lat -= 1900;
          lon = Integer.parseInt(s.substring(o + 4, o + 8));
          lon -= 2800;
          lat *= 100;
          lon *= 100;
          o += 8;
          // dst
          char ch = s.charAt(o);
          if (ch == 'S')
            dst = true;
          o += 1;
        }
        else {
          // Short form: two digits hold hours+22 and three digits per coordinate hold whole
          // degrees plus 190/280. "23" gives 60 minutes, and lat "224" gives 34000.
          tz = Integer.parseInt(s.substring(o + 0, o + 2)) - 22;
          tz *= 60;
          o += 2;
          // lat
          lat = Integer.parseInt(s.substring(o + 0, o + 3));
          lat -= 190;
          lat *= 1000;
          lon = Integer.parseInt(s.substring(o + 3, o + 6));
          lon -= 280;
          lon *= 1000;
          o += 6;
        }
        // name
        String n = s.substring(o);
        name = new String(n.substring(0, n.length() <= MAX_LEN ? n.length() : MAX_LEN));
      }
      // Any zone outside ±12 hours, including a failed decode, is marked invalid. An invalid zone
      // always leaves the city disabled.
      if (tz < -12*60 || tz > 12*60) {
        tz = INVALID_TZ;
      }
      if (tz == INVALID_TZ) {
        enabled = false;
      }
    }
    else {
      // A null, too short or '0'-led line leaves the object cleared apart from a kept name, but
      // the name is then replaced with the coordinate text, which is "0,0" after clear.
      name = new String(getLatS() + "," + getLonS());
    }
  }

  /**
   * Clears the object, it becomes empty
   */
  private void clear() {
    curr_loc = false;
    tz = INVALID_TZ;
    lon = lat = 0;
    // Name becomes empty, not null, so getName and getFloatCoord callers never see null after
    // clear.
    name = new String("");
    enabled = false;
    note = null;
    cdst = null;
    currency = null;
    dst = false;
    gps = false;
    countrycode = countryname = currency = null;
    dat = null;
  }

  /** is city from gps */
  public boolean isGPS() {
    return gps;
  }

  /** get note for city or empty string */
  public String getNote() {
    return note == null ? "" : note;
  }

  /**
   * Get 2 char country code
   * @return 2 char country code
   */
  public String getCountryCode() {
    return (countrycode == null ? "--" : countrycode);
  }

  /**
   * Get country name
   * @return country name string
   */
  public String getCountryName() {
    return (countryname == null ? "" : countryname);
  }

  /**
   * Get 3 char currency string
   * @return 3 char currency string, XXX if unknown
   */
  public String getCurrency() {
    return new String(currency == null ? "XXX" : currency);
  }

  /** 
   * set the time zone for city
   * @param t in minutes from 0 in case of GMT.
   */
  public void setTimezone(int t) {
    tz = t;
  }

  /**
   * is object "current location"
   * @param l true to set current location flag. If flag is
   * true, timezone is 0
   */
  public void setCurrLoc(boolean l) {
    if (l) {
      clear();
      enabled = true;
      tz = 0;
      curr_loc = true;
    } else {
      curr_loc = false;
    }
  }

  /**
   * Is the position known. This is true for enabled cities and
   * for an enabled current location once it has a position.
   */
  public boolean isPosFix() {
    boolean ret = false;
    if (enabled) {
      // A current location at exactly 0,0 counts as having no fix yet, so a real position at 0,0
      // would also count as unknown.
      if (curr_loc && lat == 0 && lon == 0) {
        // we do not have yet gps fix so position does not exists
      }
      else {
        ret = true;
      }
    }
    return ret;
  }

  /** 
   * reset object to empty
   */
  public void reset() {
    clear();
  }

  /**
   * is object "current location"
   * @return true if object represents "current location"
   */
  public boolean isCurrLoc() {
    return curr_loc;
  }

  /**
   * Get the time zone value
   * @return the time zone in minutes used by city
   */
  public int getTimezone() {
    return tz;
  }

  /**
   * Set daylight savings time usage. This is switched automatically
   * so user would not want to set it manually.
   * @param d true to switch daylight savings on
   */
  public void setDst(boolean d) {
    dst = d;
  }

  /**
   * Ask if city uses daylight savings time in given
   * time of year.
   * @return true if city is in dst period
   */
  public boolean getDst() {
    resetDate();
    return dst;
  }

  /**
   * Set the daylight savings time rule. Eg standard US or EU
   * daylight savings rules. resets date.
   * @param ds the daylight savings rule string
   */
  public void setDstRule(String ds) {
    cdst = new Dst(ds);
    resetDate();
  }

  /** get the DST rule for this city, or 0 string */
  public String getDstRule() {
    return (cdst != null ? cdst.getRule() : "0---------");
  }

  /**
   * Get the timezone as string eg. "-1234"
   * @return timezone string for GMT
   */
  public String getTimezoneStr() {
    // Gives hours, then the two minute digits without a sign. 330 gives "530", and -90 gives
    // "-130". A zone between -59 and -1 loses its minus sign, because tz/60 is 0.
    return new String(Integer.toString(tz / 60) + Integer.toString(Math.abs((tz % 60) / 10)) +
                      Integer.toString(Math.abs((tz % 60)) % 10));
  }

  /**
   * Set the timezone from eg. "-1234"
   * @param s timezone string for GMT
   */
  public void setTimezoneStr(String s) {
    int sz = 1;
    int o = 0;
    if (s.charAt(0) == '-') {
      o++;
      sz = -1;
    }
    // "-1234" gives -(12*60+34) = -754 minutes. A sign inside the digits is not expected.
    int n = Integer.parseInt(s.substring(o));
    int h = n / 100;
    int m = n % 100;
    tz = (h * 60 + m) * sz;
  }

  /**
   * Get the latitude
   * @return the latitude from -90.000 .. 90.000 multiplied by 1000
   */
  public int getLat() {
    return lat;
  }

  /**
   * Get the longitude
   * @return the longitude from -180.000 .. 180.000 multiplied by 1000
   */
  public int getLon() {
    return lon;
  }

  /**
   * Get the latitude as a string
   * @return the latitude as a -90.000 .. 90.000 string
   */
  public String getLatS() {
    return getFloatCoord(getLat());
  }

  /**
   * Get the longitude as a string
   * @return the longitude as a -180.000 .. 180.000 string
   */
  public String getLonS() {
    return getFloatCoord(getLon());
  }

  /**
   * Get the status hint. Could I want to disable a city but
   * not remove from list.
   * @return the use flag of this city, false if it is disabled
   */
  public boolean isEnabled() {
    return enabled;
  }

  /** Set if city is enabled */
  public void enable(boolean en) {
    enabled = en;
  }

  /**
   * Convert onetousand multiplied coord to float string
   * @param c the coord to convert
   * @return the normal coord with up to 3 decimals eg.-1.234,
   * or 0 if coord is 0
   */
  private static String getFloatCoord(int c) {
    StringBuffer sb = new StringBuffer("");
    if (c < 0) {
      sb.append('-');
      c *= -1;
    }
    // Zero prints as a bare "0" with no decimal point.
    if (c != 0) {
      int d = c / 1000;
      sb.append(d);
      // decimals follow
      sb.append('.');
      d = c % 1000;
      // first decimal
      if (d < 100)
        sb.append('0');
      else
        sb.append(d / 100);
      // second and third decimals, trailing zeros omitted
      int ch1;
      if (d < 10)
        ch1 = 0;
      else
        ch1 = (d / 10) % 10;
      int ch2 = d % 10;
      if (ch1 != 0 || ch2 != 0) {
        sb.append(ch1);
        if (ch2 != 0)
          sb.append(ch2);
      }
    } else {
      sb.append('0');
    }
    return new String(sb);
  }

  /** Translate float string to 1000 multiplied int value
   * String can be either
   @verbatim
   -0.123 0.123 .123
   @endverbatim
   * @param n string to translate
   * @return the int value of string, rounded to 3 decimals
   */
  private static int parseFloat(String n) {
    int ret = 0;
    if (n != null) {
      int mode = 0, cnt = 0, sign = 1;
      boolean valid = true;
      for (int i = 0; i < n.length(); i++) {
        char ch = n.charAt(i);
        if (mode == 0) {
          if (ch != ' ') {
            if (ch == '-') {
              sign = -1;
            }
            else if (Character.isDigit(ch)) {
              // first digit precedes decimal point
              mode++;
              ret = Character.digit(ch, 10);
            }
            else if (ch == '.') {
              // going to decimals
              mode = 2;
              ret = 0;
            }
            else {
              // not a number initial character
              valid = false;
              break;
            }
          }
        }
        else if (mode == 1) {
          // precede decimal point
          if (ch != '.') {
            if (Character.isDigit(ch)) {
              ret *= 10;
              ret += (Character.digit(ch, 10));
            }
            else {
              // not a number
              valid = false;
              break;
            }
          }
          else {
            mode = 2;
          }
        }
        else if (mode == 2) {
          // after decimal point
          if (cnt == 3) {
            // round on the fourth decimal digit and stop
            if (Character.isDigit(ch) && Character.digit(ch, 10) >= 5) {
              ret++;
            }
            break;
          }
          else {
            if (Character.isDigit(ch)) {
              cnt++;
              ret *= 10;
              ret += (Character.digit(ch, 10));
            }
            // other characters are skipped
          }
        }
      }
      // Scales to thousandths using the number of decimals read. "1.2" has cnt 1, so 12*100 =
      // 1200. Any invalid character makes the whole value 0.
      ret = (ret * zeros[cnt]) * sign;
      if (!valid)
        ret = 0;
    }
    return ret;
  }

  /** the factor tabel for 1000-1 digits */
  private static final int[]zeros = {1000, 100, 10, 1};

  /** set position from correctly formatted strings
   * @param la latitudes
   * @param lo longitude
   */
  public void setPos(String la, String lo) {
    lat = parseFloat(la);
    lon = parseFloat(lo);
  }

  /**
   * Set the display position
   * @param la the latitude
   * @param lo the logitude
   */
  private void setPos(int la, int lo) {
    lat = la;
    lon = lo;
  }

  /** set the name for the city
   * if string is longer than MAX_LEN it is simple truncated
   * @param n the new name
   */
  public void setName(String n) {
    name = new String(n.substring(0, n.length() <= MAX_LEN ? n.length() : MAX_LEN));
  }

  /**
   * Get the name to display for this city
   * @return the displayable name
   */
  public String getName() {
    String ret;
    if (curr_loc && name == null) {
      ret = "";
    }
    else if (name == null) {
      ret = "";
    }
    else {
      if (curr_loc) {
        ret = name;
      }
      else {
        ret = name;
      }
    }
    return ret;
  }

  /**
   * Prepare the city before a fetch: a current location
   * takes the gps position from Prefs if there is a fix
   */
  public void prepareFetch() {
    gps = false;
    // Coordinates are taken from Prefs only for a current location while a gps fix exists.
    // Otherwise gps stays false and the stored position is kept.
    if (Prefs.isloc && curr_loc) 
      if (Prefs.isgpsfix) {
        setPos(Prefs.lat, Prefs.lon);
        if (Prefs.isgpsfix) {
          gps = true;
        }
      }
  }

  /**
   * Set the time for which we want summer winter time and time
   * shift from GMT
   * @param dt the date
   * @param localtime true if date is local time
   */
  public void setDate(Date dt, boolean localtime) {
    dat = new Date(dt.getTime());
    if (localtime) {
      // convert local time to gmt time
      dat.setTime(dat.getTime() - (long)tz * 60 * 1000);
    }
    resetDate();
  }

  /**
   * According to changes reset all the date related members
   */
  private void resetDate() {
    // dst can only be computed when both date and rule are known
    if (dat != null && cdst != null) {
      dst = cdst.isDst(dat);
    }
  }

  /**
   * Get the difference of this cities time zone from time zone of 
   * GMT in minutes
   */
  public int getShift() {
    resetDate();
    // DST always adds exactly one hour, whatever the rule.
    int t = (dst ? 60 : 0);
    return (tz + t);
  }

  /**
   * Get just the daylight savings shift, eg 60 or 0
   */
  public int getShiftNodst() {
    resetDate();
    return (dst ? 60 : 0);
  }

  /**
   * save city into string
   */
  public String save() {
    String s;
    if (!curr_loc) {
    s = new String
           ((enabled ? "t" : "f") +
            "D" +
            (new Integer(tz * 100 / 60 + 2500).toString()) +
            (new Integer(lat + 190000).toString()) +
            (new Integer(lon + 280000).toString()) +
            name
            + ":"
            + getCountryCode() + getCountryName()
            + ":"
            + getDstRule()
            + ":"
            + getCurrency()
            );
    }
    else {
    s = new String
           ((enabled ? "t" : "f") +
            "Dl"
            );
    }
    if (s == null)
      s = new String("");
    return s;
  }

  /** store city into record */
  public void store(Storeable db, int id) {
    db.setRecord(DBNAME, id, save());
  }

  /**
   * Get the x coordinate of this city on the given
   * width. This position must lie on cartographic image.
   * @param width a width of image
   * @return x coordinate of this city in [0..width]
   */
  public int getX(int width) {
    int l = lon;
    if (Prefs.isAndroid)
      l -= 11500;
    // Maps -180..180 degrees onto 0..width-1. Integer division truncates the longitude to tenths
    // first.
    return (width - 1) * (l / 100 + 1800) / 3600;
  }

  /**
   * Get the y coordinate of this city on the given
   * height. This position must lie on cartographic image.
   * @param height a height of image
   * @return y coordinate of this city in [0..height]
   */
  public int getY(int height) {
    int l = lat;
    if (Prefs.isAndroid) {
      l = l *132 / 100 - 19000;
    }
    // Y is inverted so that north is at the top. Latitude 90 maps to row 0.
    return height -1 - (height - 1) * (l / 100 + 900) / 1800;
  }

  /**
   * Find out if current object contains consistent data
   */
  public boolean isExists() {
    return enabled;
  }

  /**
  ** get a calendar value in city's local time
  * @see Calendar
  */
  public int getCal(Date dt, int type) {
    setDate(dt, false);
    Date d = new Date();
    // The local time is built by adding the shift to GMT. The calendar is in the device zone:
    // callers first take Prefs.gmtshift (the device clock less the server's GMT) off the time,
    // which cancels the device zone's own offset.
    d.setTime(dt.getTime() + ((long)getShift()) * 60 * 1000);
    Calendar cal = Calendar.getInstance();
    cal.setTime(d);
    return cal.get(type);
  }

  /**
   * Get a hour in city's local time for GMT time in dt
   * @return hour of day in 0..23
   */
  public int getHour(Date dt) {
    return getCal(dt, Calendar.HOUR_OF_DAY);
  }

  /**
   * Get a minute in city's local time for GMT time in dt
   * @return minute of hour in 0..59
   */
  public int getMinute(Date dt) {
    return getCal(dt, Calendar.MINUTE);
  }

  /**
   * Format a time in hh:mm [ampm] format
   * @param dt time in date format
   * @return the formatted string
   */
  public static String formatTime(Date dt) {
    String s;
    if (dt == null)
      s = new String("");
    else {
      Calendar cal =
        Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      cal.setTime(dt);
      int h = cal.get(Calendar.HOUR_OF_DAY);
      int m = cal.get(Calendar.MINUTE);
      if (! Prefs.metric) {
        // 12-hour clock: 0 becomes 12am, 12 stays 12pm, and 13 becomes 1pm.
        s = new String((h > 12 ? h - 12 : h == 0 ? 12 : h) +
                        ":" +
                        (m > 9 ? "" : "0") + m +
                        (h >= 12 ? "pm" : "am")
                        );
      }
      else {
        s = new String((h) +
                        ":" +
                        (m > 9 ? "" : "0") + m
                        );
      }
    }
    return s;
  }

  /** 
   * Get time or date in local time
   * for this city in format
   @verbatim
   time city
   city time
   @endverbatim
   * @param dt date in GMT
   * @param right true to ouput right aligned
   * @return the label for this city in given date
   */
  public String getLabel(Date dt, boolean right) {
    setDate(dt, false);
    Date d = new Date();
    d.setTime(dt.getTime() + ((long)getShift()) * 60 * 1000);
    return (right ? new String(getName() + " " + formatTime(d)) :
                    new String(formatTime(d) + " " + getName()));
  }

  /**
   * Get a clock value in city's local time
   * @param dt the date to convert
   * @return the clock string
   */
  public String getClock(Date dt) {
    setDate(dt, false);
    Date d = new Date();
    d.setTime(dt.getTime() + ((long)getShift()) * 60 * 1000);
    return formatTime(d);
  }

  /**
   * Create 5 new cities here to populate empty list
   * @param ap the main interface to manage lists
   */
  public static void defaultCities(Appable ap) {
    Vector cities = ap.getCities();
    Vector fcasts = ap.getFcasts();
    // LA
    cities.removeAllElements();
    cities.addElement(new City
      ("Los Angeles", "34.022369", "-118.285297", -8*60, "1bKD11CD21", "USD", "US", "CA"));
    cities.addElement(new City
      ("Stilli", "47.519474", "8.231199", 1*60, "1cJDa1CDa1", "CHF", "CH", "Aargau"));
    cities.addElement(new City
      ("Budapest", "47.498648", "19.063339", 1*60, "1cJDa1CDa1", "HUF", "HU", "Budapest"));
    cities.addElement(new City
      ("Roma", "41.882806", "12.514511", 1*60, "1cJDa1CDa1", "EUR", "IT", "Lazio"));
    cities.addElement(new City
      ("Mission", "39.021063", "-94.653922", -6*60, "1bKD11CD21", "USD", "US", "KS"));
    // nulling forecast
    fcasts.removeAllElements();
    for (int i = 0; i < cities.size(); i++) {
      fcasts.addElement(new Forecast(ap, (City)cities.elementAt(i)));
    }
    // save cities
    saveCities(-1, ap);
  }

  /** save cities or one of them to file
   * @param id city number counted from 1, or -1 to save all
   * @param ap the main interface to manage lists
   */
  public static boolean saveCities(int id, Appable ap) {
    boolean b = true;
    Vector cities = ap.getCities();
    // Record ids are list positions counted from 1. An id outside the list saves nothing, and the
    // method still returns true.
    for (int i = 0; i < cities.size(); i++) {
      if ((id < 0) || (id == i + 1)) {
        City cy = (City)cities.elementAt(i);
        cy.store(ap.getStore(), i + 1);
      }
    }
    return b;
  }

}

package com.pririlio.common;

import com.pririlio.port.Appable;
import com.pririlio.port.Loggable;
import com.pririlio.port.Netable;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/** query gc.g for city names by
 * given substring
 * response format:
 * count<space>server_clock\n
 * city_str\n
 * ...
 * city_str\n
 */
public class CitySearch {
  /** invalid result from query */
  public static final int INVALID = 999;
  /** log interface */
  private static Loggable log = null;
  /** the network interface I use */
  private static Netable net = null;
  /** difference in clock on server side in
   * method query */
  private static int clkdif = INVALID;
  /** the Appable instance */
  private Appable app = null;
  /** the list of found cities */
  private Vector cities = new Vector(5, 5);
  /** what is chosen */
  private int chosen;
  /** the last error from query, null is no error */
  private String error = null;

  /** Constructor */
  public CitySearch(Appable a) {
    app = a;
    if (null == net) {
      net = app.getNet();
    }
    chosen = -1;
  }

  /** Set the log interface */
  public static void setLog(Loggable lg) {
    log = lg;
  }

  /**
   * Get the last returned error on query from
   * gc.g or null.
   * @return last returned error on query
   * or null
   */
  public String lastError() {
    return error;
  }

  /**
   * URL encode a string
   * @param s string to encode
   * @return the encoded string
   */
  public static String URLencode(String s) {
    String ret;
    if (s == null) {
      ret = "";
    }
    else {
      StringBuffer tmp = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
        int b = s.charAt(i);
        // Only ASCII letters and digits pass unchanged. Every other character up to 0xFF becomes
        // '%' followed by its char value in two hex digits; one above 0xFF becomes its UTF-8
        // bytes, each escaped so.
        if ((b >= '0' && b <= '9')
        ||  (b >= 'A' && b <= 'Z')
        ||  (b >= 'a' && b <= 'z')
        ){
          tmp.append((char)b);
        }
        else if (b > 0xFF) {
          try {
            byte[] u = s.substring(i, i + 1).getBytes("UTF-8");
            for (int j = 0; j < u.length; j++) {
              tmp.append("%" + Integer.toHexString(u[j] & 0xFF));
            }
          }
          catch (java.io.UnsupportedEncodingException e) {
          }
        }
        else {
          tmp.append("%");
          if (b <= 0xF) {
            tmp.append("0");
          }
          tmp.append(Integer.toHexString(b));
        }
      }
      ret = tmp.toString();
    }
    return ret;
  }

  /**
   * Query city names.
   * @param n the substring of city name to query
   *
   * @return 0 if exactly one city was found, 1 if the number of
   * received cities matches the announced count, or -1
   */
  public int query(String n) {
    StringBuffer b = new StringBuffer();
    int anum = -1;
    int clk = -1;
    error = null;
    {
      cities.removeAllElements();
      chosen = -1;
      String inf = app.getProperty("MIDlet-Info-URL");
      String url = new String(inf + "gc.g?v=5&c=" + URLencode(n));
      try {
        net.connect(url);
        {
          InputStream is = net.getInputStream();
          {
          int l = 0, len = 4096, mode = 0;
          int ch;
          // At most 4096 characters of the response are read. Anything beyond that is ignored
          // silently.
          while (-1 != (ch = is.read()) && l < len) {
            if (mode == 0) {
              // The header is "count clock\n": a space ends the count and a newline ends the clock
              // digits.
              if (' ' == ch) {
                String numstr = b.toString();
                anum = Integer.parseInt(numstr);
                b.setLength(0);
              }
              else {
                if ('\n' == ch) {
                  String clkstr = b.toString();
                  clk = Integer.parseInt(clkstr);
                  b.setLength(0);
                  mode++;
                }
                else
                  b.append((char)ch);
              }
            }
            else if (1 == mode) {
              if ('\n' == ch) {
                // not to parse empty city strings
                if (b.length() <= 6) {
                  break;
                }
                cities.addElement
                  (new City(b.toString()));
                b.setLength(0);
              }
              else {
                b.append((char)ch);
              }
            }
            l++;
          }
          if (null != is) {
            is.close();
          }
          }
        }
        net.disconnect();
      }
      catch (Exception e) {
        // On any failure the cities, count and clock are reset, so the result is -1 and clkdif is
        // left unchanged.
        anum = -1;
        cities.removeAllElements();
        clk = -1;
        error = new String(e.toString());
      }
    }
    if (clk >= 0) {
      clkdif = INVALID;
      Date dat = new Date();
      Calendar cal = Calendar.getInstance();
      cal.setTime(dat);
      // The server clock is given as hhmm. Both times are turned into minutes of the day.
      int cln = ((clk / 100) * 60) + (clk % 100);
      int tim = ((cal.get(Calendar.HOUR_OF_DAY) * 60) + cal.get(Calendar.MINUTE));
      int cd = cln - tim;
      // The difference is wrapped into roughly ±13 hours across midnight, then truncated toward
      // zero to a multiple of 30 minutes and negated. A server 95 minutes ahead gives -90.
      if (cd > 13*60) {
        cd = (cln - tim) - 24*60;
      }
      if (cd < -13*60) {
        cd = (cln - tim) + 24*60;
      }
      clkdif = -((cd / 30) * 30);
    }
    // The result is -1 whenever the number of cities received differs from the announced count,
    // including on error.
    return (anum != cities.size() ? -1 : (anum == 1 ? 0 : 1));
  }

  /**
   * Query last server clock difference from last query.
   * @return clock difference in minutes
   */
  public int getClkdif() {
    return clkdif;
  }

  /** get number of cities In list */
  public int getCount() {
    return cities.size();
  }

  /** get city from list of found cities, null if none */
  public City getCity(int idx) {
    return ((idx < 0 || idx >= cities.size() ? null : (City)cities.elementAt(idx)));
  }

  /** set chosen */
  public void setChosen(int i) {
    if (i < 0 || i >= cities.size())
      chosen = -1;
    else
      chosen = i;
  }

  /**
   * Get chosen city.
   * @return null if no chosen or chosen city is not valid. Use
   * setChosen(int) method to set city from list of found cities
   * @see setChosen(int)
   */
  public City getChosen() {
    return (chosen < 0 ? null : (City)cities.elementAt(chosen));
  }

}

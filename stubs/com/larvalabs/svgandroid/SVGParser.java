/*
 * Records the SVG into a Picture while the XML is pulled: svg sets the recording size, each g
 * saves the canvas and applies its translate and scale, and rect, circle and path are filled with
 * their fill colour. svg-android also draws strokes, reads fill and stroke from the style
 * attribute and handles gradients. This stub draws fills only, so a shape coloured only through
 * style is drawn black.
 */
package com.larvalabs.svgandroid;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Picture;
import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the svg-android library, which no registry serves: parses the SVG subset the app
 * draws into a Picture. It knows the svg's width and height, g with translate and scale
 * transforms, rect, circle, and path with M, L, H, V, C, S and Z (absolute and relative), filled
 * with #rgb or #rrggbb colours. A missing resource throws Resources.NotFoundException.
 */
public class SVGParser {
    private static final Pattern TOKEN = Pattern.compile("[MmLlHhVvCcSsZz]|[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    private static final Pattern TRANSFORM = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)");
    private static boolean log = false;

    /** Logs the elements that are skipped. */
    public static void setLog() {
        log = true;
    }

    public static SVG getSVGFromResource(Resources resources, int resId) throws Exception {
        return getSVGFromInputStream(resources.openRawResource(resId));
    }

    public static SVG getSVGZFromResource(Resources resources, int resId) throws Exception {
        return getSVGFromInputStream(new GZIPInputStream(resources.openRawResource(resId)));
    }

    public static SVG getSVGFromString(String svg) throws Exception {
        return getSVGFromInputStream(new ByteArrayInputStream(svg.getBytes("UTF-8")));
    }

    public static SVG getSVGFromInputStream(InputStream is) throws Exception {
        XmlPullParser xp = Xml.newPullParser();
        xp.setInput(is, null);
        Picture picture = new Picture();
        Canvas canvas = null;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        for (int ev = xp.next(); ev != XmlPullParser.END_DOCUMENT; ev = xp.next()) {
            if (ev == XmlPullParser.END_TAG && xp.getName().equals("g")) {
                canvas.restore();
            }
            if (ev != XmlPullParser.START_TAG) {
                continue;
            }
            String name = xp.getName();
            if (name.equals("svg")) {
                canvas = picture.beginRecording((int)Math.ceil(num(xp, "width")), (int)Math.ceil(num(xp, "height")));
            } else if (name.equals("g")) {
                canvas.save();
                transform(canvas, xp.getAttributeValue(null, "transform"));
            } else if (name.equals("rect") || name.equals("circle") || name.equals("path")) {
                String fill = xp.getAttributeValue(null, "fill");
                if ("none".equals(fill)) {
                    continue;
                }
                paint.setColor(color(fill));
                if (name.equals("rect")) {
                    float x = num(xp, "x"), y = num(xp, "y");
                    canvas.drawRect(x, y, x + num(xp, "width"), y + num(xp, "height"), paint);
                } else if (name.equals("circle")) {
                    canvas.drawCircle(num(xp, "cx"), num(xp, "cy"), num(xp, "r"), paint);
                } else {
                    canvas.drawPath(path(xp.getAttributeValue(null, "d")), paint);
                }
            } else if (log) {
                Log.d("SVGParser", "skipped <" + name + ">");
            }
        }
        picture.endRecording();
        return new SVG(picture);
    }

    /** A length attribute, 0 when missing; a unit after the number is ignored. */
    private static float num(XmlPullParser xp, String attr) {
        String v = xp.getAttributeValue(null, attr);
        if (v == null) {
            return 0;
        }
        Matcher m = TOKEN.matcher(v);
        m.find();
        return Float.parseFloat(m.group());
    }

    /** #rgb or #rrggbb (or a colour name); no fill attribute means black, as in SVG. */
    private static int color(String fill) {
        if (fill == null) {
            return Color.BLACK;
        }
        if (fill.length() == 4 && fill.charAt(0) == '#') {
            fill = new String(new char[] {'#', fill.charAt(1), fill.charAt(1), fill.charAt(2), fill.charAt(2), fill.charAt(3), fill.charAt(3)});
        }
        return Color.parseColor(fill);
    }

    private static void transform(Canvas canvas, String t) {
        if (t == null) {
            return;
        }
        Matcher m = TRANSFORM.matcher(t);
        while (m.find()) {
            String[] a = m.group(2).trim().split("[\\s,]+");
            float v0 = Float.parseFloat(a[0]);
            float v1 = a.length > 1 ? Float.parseFloat(a[1]) : Float.NaN;
            if (m.group(1).equals("translate")) {
                canvas.translate(v0, Float.isNaN(v1) ? 0 : v1);
            } else if (m.group(1).equals("scale")) {
                canvas.scale(v0, Float.isNaN(v1) ? v0 : v1);
            }
        }
    }

    private static Path path(String d) {
        List<String> tok = new ArrayList<String>();
        Matcher m = TOKEN.matcher(d);
        while (m.find()) {
            tok.add(m.group());
        }
        Path p = new Path();
        char cmd = 'M';
        float x = 0, y = 0, sx = 0, sy = 0, lcx = 0, lcy = 0;
        boolean lastCubic = false;
        int t = 0;
        while (t < tok.size()) {
            String s = tok.get(t);
            if (Character.isLetter(s.charAt(0))) {
                cmd = s.charAt(0);
                t++;
                if (cmd == 'Z' || cmd == 'z') {
                    p.close();
                    x = sx;
                    y = sy;
                    lastCubic = false;
                    continue;
                }
            }
            boolean rel = Character.isLowerCase(cmd);
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
            case 'M':
                x = ox + Float.parseFloat(tok.get(t++));
                y = oy + Float.parseFloat(tok.get(t++));
                p.moveTo(x, y);
                sx = x;
                sy = y;
                // further pairs after a moveto are linetos
                cmd = rel ? 'l' : 'L';
                lastCubic = false;
                break;
            case 'L':
                x = ox + Float.parseFloat(tok.get(t++));
                y = oy + Float.parseFloat(tok.get(t++));
                p.lineTo(x, y);
                lastCubic = false;
                break;
            case 'H':
                x = ox + Float.parseFloat(tok.get(t++));
                p.lineTo(x, y);
                lastCubic = false;
                break;
            case 'V':
                y = oy + Float.parseFloat(tok.get(t++));
                p.lineTo(x, y);
                lastCubic = false;
                break;
            case 'C':
            case 'S':
                float x1, y1;
                if (Character.toUpperCase(cmd) == 'C') {
                    x1 = ox + Float.parseFloat(tok.get(t++));
                    y1 = oy + Float.parseFloat(tok.get(t++));
                } else {
                    // the first control point mirrors the previous curve's second one
                    x1 = lastCubic ? 2 * x - lcx : x;
                    y1 = lastCubic ? 2 * y - lcy : y;
                }
                lcx = ox + Float.parseFloat(tok.get(t++));
                lcy = oy + Float.parseFloat(tok.get(t++));
                x = ox + Float.parseFloat(tok.get(t++));
                y = oy + Float.parseFloat(tok.get(t++));
                p.cubicTo(x1, y1, lcx, lcy, x, y);
                lastCubic = true;
                break;
            default:
                throw new IllegalArgumentException("path command " + cmd);
            }
        }
        return p;
    }
}

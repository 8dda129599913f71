/*
 * Loads raw resources, drawables and SVG or SVGZ images for the Android app. res2and turns
 * resource-style paths into identifier-safe names. Rendered images are cached twice: in memory in
 * htb, keyed by cacheName, and as PNG files in the external or internal cache directory. getImage
 * with sizes and fetchSVGZ both look in memory, then on disk, then at the source, and store any
 * new result in both caches. fetchSVGZ also keeps the downloaded svgz file itself in the file
 * cache. clearCache empties both directories and the memory cache.
 */
package com.pririlio.weather;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Graphicsable;
import com.pririlio.port.Imageable;
import com.pririlio.port.Resourceable;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

public class ANDResource implements Resourceable {
	private Context     ctx;
	/**
	 * Memory cache from cacheName strings to ANDImage objects; clearMemCache calls forgetBitmap on
	 * each entry before clearing it.
	 */
	private Hashtable   htb;
	private Blog        log;

	public ANDResource(Context c) {
		ctx = c;
		htb = new Hashtable(20);
		log = (Blog)LogFactory.getLog(getClass().getName(),LogFactory.DISABLED);
	}

	public AssetManager getAssets() {
		return ctx.getAssets();
	}

	public static String res2and(String name) {
		return res2and(name,null);
	}

	/**
	 * Trace for "/Wind-N.png" with ext "svgz": the slash is dropped and the text lowercased to
	 * "wind-n.png". Because it is longer than 4 chars and starts with "wi", it becomes
	 * "wjnd-n.png". Dots, slashes and dashes then become underscores, giving "wjnd_n_png", and the
	 * ext adds "_svgz". A null or empty name gives null.
	 */
	public static String res2and(String name,String ext) {
		String s;
		if (name != null && name.length() > 0) {
			String n;
			if (name.charAt(0) == '/') {
				n = new String(name.toLowerCase().substring(1));
			} else {
				n = name.toLowerCase();
			}
			if (n.length() > 4 && n.startsWith("wi")) {
				n = new String("wj" + n.substring(2));
			}
	        final char[] c = n.toCharArray();
	        for (int i = 0; i < n.length(); i++) {
	            if (c[i] == '.') {
	                c[i] = '_';
	            } else if (c[i] == '/') {
	                c[i] = '_';
	            } else if (c[i] == '-') {
	            	c[i] = '_';
	            }
	        }
	        s = new String(new String(c)+(ext==null?"":"_"+ext.toLowerCase()));
		} else {
			s = null;
		}
		return s;
	}
	
	public void clearMemCache() {
		if (htb != null) {
			final Enumeration e = htb.keys();
			while(e.hasMoreElements()) {
				final ANDImage img = (ANDImage)htb.get(e.nextElement());
				if (img != null) {
					img.forgetBitmap();
				}
			}
			htb.clear();
		} else {
			htb = new Hashtable(20);
		}
	}
	
	/**
	 * Each directory has its own try, so a failure on the external cache still lets the internal
	 * one and the memory cache be cleared.
	 */
	public void clearCache() {
		try {
			emptyDir(ctx.getExternalCacheDir());
		} catch (Exception e) {
			
		}
		try {
			emptyDir(ctx.getCacheDir());
		} catch (Exception e) {
			
		}
		clearMemCache();
	}

	/**
	 * Looks the name up as a raw resource of package com.pririlio.weather. A name with no such
	 * resource gets identifier 0, which openRawResource rejects with Resources.NotFoundException.
	 */
	public InputStream getResource(String name) {
		InputStream ret = null;
		String cn = res2and(name);
		if( cn != null) {
			ret = ctx.getResources().openRawResource(ctx.getResources().getIdentifier(cn,"raw","com.pririlio.weather"));
		}
		return ret;
	}
	
	/**
	 * Unlike res2and, this only strips a leading slash and lowercases the name. It returns null
	 * when the identifier is 0.
	 */
	public Imageable getImage(String name,String type) {
    	int rid;
    	String s = name.startsWith("/") ? name.substring(1) : name;
		rid = ctx.getResources().getIdentifier(s.toLowerCase(),type,"com.pririlio.weather");
    	return (rid != 0 ? new ANDImage(BitmapFactory.decodeResource(ctx.getResources(),rid)) : null);
	}
	
	public String readRawTextFile(int resId) {
		return readRawTextFile(ctx,resId);
	}
	
	/**
	 * Appends '\n' after every line, so the result ends with a newline even when the resource
	 * doesn't. It returns null if reading throws.
	 */
	public static String readRawTextFile(Context ct,int resId) {
		final InputStream inputStream = ct.getResources().openRawResource(resId);
		final InputStreamReader inputreader = new InputStreamReader(inputStream);
		final BufferedReader buffreader = new BufferedReader(inputreader);
		String line;
		final StringBuilder text = new StringBuilder();
		String s = null;
		try {
			while (( line = buffreader.readLine()) != null) {
				text.append(line);
				text.append('\n');
			}
        } catch (IOException e) {
            return s;
        } finally {
            try {
                buffreader.close();
            } catch (IOException e) {
            }
        }
        s = text.toString();
        return s;
	}

	/**
	 * Recurses into subdirectories and deletes each one once it is empty; the given directory
	 * itself is kept.
	 */
	public static void emptyDir(File path) {
        if (path.exists()) {
        	final File[] files = path.listFiles();
        	for (int i=0; i<files.length; i++) {
	          	if (files[i].isDirectory()) {
	          		emptyDir(files[i]);
	          	}
		        files[i].delete();
        	}
        }
	}
	
	// Looks in the external cache first, then in the internal one
	private ANDImage loadImage(String nam,int w,int h) {
		// The name passed in is a cacheName and is converted by res2and. Zero-length files are
		// deleted and treated as missing. The external copy is used only while the storage state
		// starts with "mounted", which also matches the read-only state.
		ANDImage ret = null;
		File dir1 = null;
		File dir2 = null;

		String name = res2and(nam);

		try {
			dir1 = ctx.getExternalCacheDir();
		} catch (Exception e) {
		}
		try {
			dir2 = ctx.getCacheDir();
		} catch (Exception e) {
		}

		if ((dir1 != null || dir2 != null) && name != null) {
			if (dir1 != null && Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED)) {
				final File file = new File(dir1,name);
	            if (file.exists()) {
	            	if (file.length() > 0) {
	            		try {
		       				final FileInputStream fis = new FileInputStream(file);
		       				final Bitmap bmp = BitmapFactory.decodeStream(fis);
		       				fis.close();
		       				ret = new ANDImage(bmp,w,h);
	            		} catch (Exception e) {
	            		}
	            	} else {
	            		file.delete();
	            	}
	            }
			}
			if (ret == null && dir2 != null) {
				final File file = new File(dir2,name);
	            if (file.exists()) {
	            	if (file.length() > 0) {
	            		try {
		       				final FileInputStream fis = new FileInputStream(file);
		       				final Bitmap bmp = BitmapFactory.decodeStream(fis);
		       				fis.close();
		       				ret = new ANDImage(bmp,w,h);
	            		} catch (Exception e) {
	            		}
	            	} else {
	            		file.delete();
	            	}
	            }
			}
		}
		return ret;
	}
	
	/**
	 * Writes the bitmap as PNG to the external cache only when storage is exactly MEDIA_MOUNTED,
	 * and otherwise to the internal cache. On an IOException the partial file is deleted so
	 * loadImage won't find it.
	 */
	private void saveImage(ANDImage img,String nam) {
		File dir = null;
		String name = res2and(nam);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				dir = ctx.getExternalCacheDir();
			} catch (Exception e) {
				
			}
		}
    	if (dir == null) {
    		try {
				dir = ctx.getCacheDir();
			} catch (Exception e) {

			}
    	}

		if (img != null && name != null && dir != null) {
			final Bitmap bmp = (Bitmap)img.getSpecificImage();
			if (bmp != null) {
				File file = new File(dir,name);
				if (file != null) {
			        try {
			            final FileOutputStream out = new FileOutputStream(file);
			            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			            out.flush();
			            out.close();
			        } catch (IOException e) {
			        	file.delete();
			        }
				}
			}
		}
	}

	/**
	 * Copies the stream in 1024-byte chunks into the same directory that saveImage would choose.
	 * On error the partial file is removed. The input stream is left open for the caller to close.
	 */
	private void saveFile(InputStream is,String nam) {
		final byte[] buffer = new byte[1024];
		File dir = null;
		String name = res2and(nam);
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				dir = ctx.getExternalCacheDir();
			} catch (Exception e) {
				
			}
		}
    	if (dir == null) {
    		try {
				dir = ctx.getCacheDir();
			} catch (Exception e) {

			}
    	}

    	File file = new File(dir,name);
		if (file != null) {
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(file);
				while (true) {
					final int bytesRead = is.read(buffer);
					if (bytesRead == -1) {
						break;
					}
			        output.write(buffer,0,bytesRead);
				}
	            output.flush();
	            output.close();
			} catch (Exception e) {
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException x) {
				}
	        	file.delete();
			}
		}
	}

	// Looks in the external cache first, then in the internal one
	private InputStream loadFile(String nam) {
		// The caller owns the returned stream and must close it. The lookup order and the
		// empty-file handling match loadImage.
		File dir1 = null;
		File dir2 = null;
		InputStream ret = null;
		File file;
		
		String name = res2and(nam);

		try {
			dir1 = ctx.getExternalCacheDir();
		} catch (Exception e) {
		}
		try {
			dir2 = ctx.getCacheDir();
		} catch (Exception e) {
		}

		if ((dir1 != null || dir2 != null) && name != null) {
			if (dir1 != null && Environment.getExternalStorageState().startsWith(Environment.MEDIA_MOUNTED)) {
				file = new File(dir1,name);
	            if (file.exists()) {
	            	if (file.length() > 0) {
	            		try {
		       				ret = new FileInputStream(file);
	            		} catch (Exception e) {
	            		}
	            	} else {
	            		file.delete();
	            	}
	            }
			}
			if (ret == null && dir2 != null) {
				file = new File(dir2,name);
	            if (file.exists()) {
	            	if (file.length() > 0) {
	            		try {
		       				ret = new FileInputStream(file);
	            		} catch (Exception e) {
	            		}
	            	} else {
	            		file.delete();
	            	}
	            }
			}
		}
		return ret;
	}

	/**
	 * For key 'a', size 32x32 and screen width 480, the download is kept as "key_a.svgz" and the
	 * rendered image as "keya_32x32_480". The URL is fetched only when neither the rendered image
	 * nor the svgz file is cached. Any failure leaves img null, and nothing is stored.
	 */
	public ANDImage fetchSVGZ(String u,char key,Graphicsable g,int w,int h) {
		final String nam = new String("key_"+String.valueOf(key)+".svgz");
		final String cnam = cacheName("key",String.valueOf(key),w,h,g.getScreenWidth());
		ANDImage img = (ANDImage)htb.get(cnam);
		if (img == null) {
			img = loadImage(cnam,w,h);
			if (img == null) {
				try {
					final URL url = new URL(u);
					InputStream is = loadFile(nam);
					// On a miss the download is saved to the file cache and then read back from
					// there. If saving failed, the reopened stream is null and the parse throws
					// inside the try.
					if (is == null) {
						is = url.openStream();
						saveFile(is,nam);
						is.close();
						is = loadFile(nam);
					}
					final SVG svg = SVGParser.getSVGFromInputStream(new GZIPInputStream(is));
					is.close();
					img = new ANDImage(svg.getPicture());
				} catch (Exception e) {
				}
				if (img != null) {
					img.setDimensions(g,w,h);
					saveImage(img,cnam);
					htb.put(cnam,img);
				}
			}
		}
		
		return img;
	}
	
	/**
	 * For "img", "sun", 64, 64 and 720 this yields "imgsun_64x64_720". Because the screen width is
	 * part of the key, each screen width keeps its own render.
	 */
	private String cacheName(String prefix,String name,int w,int h,int scrw) {
		return new String(prefix + name + "_" + String.valueOf(w) + "x" + String.valueOf(h) + "_" + String.valueOf(scrw));
	}

	/**
	 * The graphics argument is not used; the name is looked up as a plain drawable.
	 */
	public Imageable getImage(Graphicsable g,String name) {
		return getImage(name,"drawable");
	}

	public Imageable getImage(Graphicsable g,String name,int w,int h) {
		return getImage(g,name,w,h,null);
	}

	/**
	 * Tries, in order, the memory cache, the disk PNG, the raw svgz resource, the raw svg
	 * resource, svgstr and finally a drawable. Each later source is tried only when the one before
	 * it threw. The cache key uses ANDGraphics.getLastScreenWidth, not g.
	 */
	public Imageable getImage(Graphicsable g,String name,int w,int h,String svgstr) {
		ANDImage img;
		if (name == null) {
			img = null;
		} else {
			String cnam = cacheName("img",name,w,h,ANDGraphics.getLastScreenWidth());
			img = (ANDImage)htb.get(cnam);
			if (img == null) {
				img = loadImage(cnam,w,h);
				if (img != null) {
					htb.put(cnam,img);
				} else {
					boolean retry = false;
					int rid;
					// For "sun" this gives the raw name "sun_svgz"; the next fallback uses
					// "sun_svg".
					String n = res2and(name,"svgz");
					rid = ctx.getResources().getIdentifier(n,"raw","com.pririlio.weather");
					img = null;
					try {
						final SVG svg = SVGParser.getSVGZFromResource(ctx.getResources(),rid);
						img = new ANDImage(svg.getPicture());
					} catch (Exception e) {
						retry = true;
					}
					if (retry) {
						retry = false;
						n = res2and(name,"svg");
						rid = ctx.getResources().getIdentifier(n,"raw","com.pririlio.weather");
						img = null;
						try {
							final SVG svg = SVGParser.getSVGFromResource(ctx.getResources(),rid);
							img = new ANDImage(svg.getPicture());
						} catch (Exception e) {
							retry = true;
						}
					}
					if (retry && svgstr != null) {
						retry = false;
						img = null;
						try {
							final SVG svg = SVGParser.getSVGFromString(svgstr);
							img = new ANDImage(svg.getPicture());
						} catch (Exception e) {
							retry = true;
						}
					}
					// Reached when every SVG source failed or svgstr was null; the result is null
					// if there is no such drawable either.
					if (retry) {
						img = (ANDImage)getImage(name,"drawable");
					}
					if (img != null) {
						// With no graphics context the image is sized to w and h directly.
						if (g != null) {
							img.setDimensions(g,w,h);
						} else {
							img.setDimensions(w,h);
						}
						saveImage(img,cnam);
						htb.put(cnam,img);
					}
				}
			}
		}
		return img;
	}
}

/*
 * Provides network access in two styles. There are one-shot HTTP calls: httpGetLine, httpGet and
 * httpPostData each open, read and release their own connection. There is also a stateful link,
 * either an HTTP GET or a raw socket, opened by connect and then used by write and readLine. The
 * stateful link lives in sck, huc and connected, so connect must succeed before write or readLine
 * return anything but false or null. openHttpConnection is shared by the GET helpers and
 * connect(url), and it hands back only connections whose status is 200.
 */
package com.pririlio.weather;

import com.pririlio.common.LogFactory;
import com.pririlio.port.Netable;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ANDNet implements Netable {
	private Socket      sck;
	/**
	 * True after either connect succeeds and false after disconnect; write and readLine check only
	 * this flag.
	 */
	private boolean     connected;
	private HttpURLConnection huc;
	private Blog        log;

	public ANDNet() {
		sck = null;
		connected = false;
		huc = null;
		log = (Blog)LogFactory.getLog(getClass().getName(),LogFactory.FILE);
	}
	
	/**
	 * Any status other than 200 disconnects and throws; a 404, for example, gives the message
	 * "HttpConnection response=404". The catch wraps every exception, so that IOException is
	 * wrapped again and its message becomes the inner exception's toString.
	 */
	private HttpURLConnection openHttpConnection(String urlString) throws IOException {
		URL url = new URL(urlString);
        URLConnection conn = url.openConnection();
        if (!(conn instanceof HttpURLConnection))
            throw new IOException("Not an HTTP connection");

        try{
            HttpURLConnection hc = (HttpURLConnection) conn;
            hc.setAllowUserInteraction(false);
            hc.setInstanceFollowRedirects(true);
            hc.setRequestMethod("GET");
        	hc.connect();
            int response = hc.getResponseCode();
            if (response == HttpURLConnection.HTTP_OK) {
            	return hc;
            } else {
                hc.disconnect();
                throw new IOException("HttpConnection response=" + response);
            }
        } catch (Exception ex) {
            throw new IOException(ex.toString());
        }
	}
	
	/**
	 * Returns the body up to its first '\n', without the newline. A body of "12.5\nrain" gives
	 * "12.5" and a body starting with '\n' gives "". An empty body or any failure gives null.
	 */
	public String httpGetLine(String url) {
		String          ret = null;
		StringBuffer    b = new StringBuffer();
		HttpURLConnection hc = null;
		
		try {
			hc = openHttpConnection(url);
			InputStream ish = hc.getInputStream();
	    	// Decodes with the platform default charset.
	    	InputStreamReader is = new InputStreamReader(ish);
	    	int l = 0;
	    	String line = null;
	    	while (true) {
	    		final int ch = is.read();
	    		if (ch == -1) {
	    			break;
	    		}
	    		if ('\n' == ch) {
	    			line = new String(b.toString());
	    			break;
	    		}
	    		b.append((char)ch);
	    		l++;
	    	}
	    	if (line == null) {
	    		// The stream ended without a newline, so whatever was buffered becomes the line;
	    		// with nothing buffered the result stays null.
	    		if (l > 0) {
	    			try {
	    				line = new String(b.toString());
	    			} catch (Exception e) {
	    			}
	    		}
			}
	    	ret = line;
	    	if (is != null) {
	    		is.close();
	    	}
	    	if (ish != null) {
	    		ish.close();
	    	}
		} catch(Exception e) {
		}
		// also on a read error: the connection and its streams are let go
		if (hc != null) {
			hc.disconnect();
		}
    	return ret;
	}

	/**
	 * Reads the whole body into one string; it returns null when the body is empty or any step
	 * throws.
	 */
	public String httpGet(String url) {
		String          ret = null;
		StringBuffer    b = new StringBuffer();
		HttpURLConnection hc = null;
		
		try {
			hc = openHttpConnection(url);
			InputStream ish = hc.getInputStream();
	    	InputStreamReader is = new InputStreamReader(ish);
	    	int l = 0;
	    	while (true) {
	    		final int ch = is.read();
	    		if (ch == -1) {
	    			break;
	    		}
	    		b.append((char)ch);
	    		l++;
	    	}
	    	if (l > 0) {
	    		ret = new String(b.toString());
	    	}
	    	if (is != null) {
	    		is.close();
	    	}
	    	if (ish != null) {
	    		ish.close();
	    	}
		} catch(Exception e) {
		}
		if (hc != null) {
			hc.disconnect();
		}
    	return ret;
	}

	/**
	 * Posts the raw bytes with a new DefaultHttpClient and returns the reply up to its first '\n',
	 * keeping at most 4096 chars. A reply of "OK\n" gives "OK" and an empty reply gives "". If the
	 * request or the read throws, the result is null.
	 */
	public String httpPostData(String url, byte[] data) {
		String          ret = null;
		StringBuffer    b = new StringBuffer();
		
        HttpClient client = new DefaultHttpClient();
        HttpPost method = new HttpPost(url);
        ByteArrayEntity entity = new ByteArrayEntity(data);
        method.setEntity(entity);
        int l = 0;
        try {
	        HttpResponse resp = client.execute(method);
			InputStream is = resp.getEntity().getContent();
	    	int len = 4*1024;
	    	while (true) {
	    		final int ch = is.read();
	    		// The limit is tested after a read, so once 4096 chars are buffered the next char
	    		// is read and not kept.
	    		if (ch == -1 || l >= len) {
	    			break;
	    		}
	    		if ('\n' == ch) {
	    			ret = new String(b.toString());
	    			break;
	    		}
	    		b.append((char)ch);
	    		l++;
	    	}
		} catch (Exception e) {
    		return ret;
    	} finally {
    		// closes the connection that the response stream reads from
    		client.getConnectionManager().shutdown();
    	}
		// From here on only chars already buffered are used, since the client has been shut down.
		try {
	    	if (ret == null) {
	    		if (l > 0) {
	    			ret = new String(b.toString());
		    	}
			}
	    	if (ret == null) {
	    		ret = new String("");
	    	}
    	} catch (Exception e) {
    	}
    	return ret;
	}

	/**
	 * Drops any earlier link first. When the GET does not return 200, the failure is rethrown as a
	 * plain Exception carrying the same message, and connected stays false.
	 */
	public boolean connect(String url) throws Exception {
		if (connected) {
			disconnect();
		}
    	try {
    		huc = openHttpConnection(url);
    		connected = true;
		} catch(Exception e) {
			throw new Exception(e.getMessage());
		}
    	return connected;
	}
	
	/**
	 * Unlike connect(url), errors are swallowed here, and the result is false when the socket
	 * can't be opened.
	 */
	public boolean connect(String host, int port) throws Exception {
		if (connected) {
			disconnect();
		}
    	try {
			sck = new Socket(host, port);
			connected = true;
		} catch(Exception e) {
		}
    	return connected;
	}

	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * Only the socket is closed; the HTTP connection reference is just cleared.
	 */
	public void disconnect() {
    	try {
    		if (sck != null) {
    			sck.close();
    		}
		} catch(Exception e) {
		}
		sck = null;
		huc = null;
   		connected = false;
	}
	
	/**
	 * Sends the string's bytes in the default charset and flushes them. It returns false when not
	 * connected, when no stream is available or when the write throws.
	 */
	public boolean write(String d) {
    	boolean ret = false;
    	if (connected) {
    		final OutputStream ost = getOutputStream();
    		if (ost != null) {
    			try {
    				ost.write(d.getBytes());
    				ost.flush();
    				ret = true;
    			} catch(Exception e) {
    			}
    		}
    	}
    	return ret;
	}

	public String readLine() {
		return readLine(2048);
	}

	/**
	 * Casts each byte to a char, so multibyte text is not decoded. With maxLen 3 on "abcdef\n" it
	 * returns "abc" and leaves the rest unread. If the stream ends at once the result is "". It
	 * returns null when not connected or when a read throws.
	 */
	public String readLine(int maxLen) {
		String          ret = null;
		StringBuffer    b = new StringBuffer();
		
    	if (connected) {
    		final InputStream ist = getInputStream();
    		if (ist != null) {
    			int l = 0;
    			String line = null;
    			try {
    				// the cap is checked before a read, so no byte is read and dropped
    				while (l < maxLen) {
    					final int ch = ist.read();
    					if (ch == -1) {
    						break;
    					}
    					if ('\n' == ch) {
    						line = new String(b.toString());
    						break;
    					}
    					b.append((char) ch);
    					l++;
    				}
    			} catch (Exception e) {
    				return ret;
    			}
    			try {
    				if (line == null) {
    					if (l > 0) {
    						line = new String(b.toString());
    					}
    				}
    				if (line == null) {
    					line = new String("");
    				}
    				ret = line;
    			} catch (Exception e) {
    			}
    		}
    	}
		return ret;
	}

	/**
	 * When both links are set, the HTTP stream replaces the socket's. The result is null if
	 * neither link is set or the stream can't be obtained.
	 */
	public InputStream getInputStream() {
		InputStream ret = null;
		if (sck != null) {
			try {
				ret = sck.getInputStream();
			} catch (Exception e) {
			}
		}
		if (huc != null) {
			try {
				ret = huc.getInputStream();
			} catch (Exception e) {
			}
		}
		return ret;
	}
	
	public OutputStream getOutputStream() {
		OutputStream ret = null;
		if (sck != null) {
			try {
				ret = sck.getOutputStream();
			} catch (Exception e) {
			}
		}
		if (huc != null) {
			try {
				ret = huc.getOutputStream();
			} catch (Exception e) {
			}
		}
		return ret;
	}
}

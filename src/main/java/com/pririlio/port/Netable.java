/*
 * Network access in two styles: single HTTP calls that return the response as a String, and a
 * persistent connection driven by connect, readLine, write and disconnect or by raw streams.
 */
package com.pririlio.port;

import java.io.InputStream;
import java.io.OutputStream;

/*
 * Network abstraction
 */
public interface Netable {
	public String httpPostData(String urlx, byte[] data);
	public String httpGetLine(String urlx);
	public String httpGet(String urlx);
	public boolean connect(String h) throws Exception;
	public boolean connect(String h,int p) throws Exception;
	public void disconnect();
	public String readLine() throws Exception;
	public boolean write(String s);
	public boolean isConnected();
	public InputStream getInputStream();
	public OutputStream getOutputStream();
}

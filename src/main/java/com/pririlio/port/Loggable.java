/*
 * Logging sink that can be switched on or off, tagged by module and optionally written to file.
 */
package com.pririlio.port;

public interface Loggable {
	public void log(String s);
	public void log(String s,Throwable t);
	public void log(Throwable t);
	public void enable();
	public void disable();
	public void setModule(String s);
	public String platform();
	public void toFile(boolean en);
}

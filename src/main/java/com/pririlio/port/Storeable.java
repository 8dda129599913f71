/*
 * Persistent string records addressed by store name and integer index, with a per-store count.
 */
package com.pririlio.port;

/*
 * Persistent storage abstraction
 */
public interface Storeable {
	public int recordCount(String storeName);
	public boolean setRecord(String storeName,int index,String data);
	public String getRecord(String storeName, int index);
}

package com.pririlio.port;

/*
 * Network and cell management abstraction
 */
public interface Cellable {
	/**
	 * Return cell ID.
	 * If no cell information is available, return null.
	 * @return cell ID in the format: mnc-mcc-lac-cid
	 */
	public String getCellId();
}

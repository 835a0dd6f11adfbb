/*
 * Holds one transfer's idPerson, file path and name, byte counts and a state taken from the
 * constants below; negative states mean cancelled or error.
 */
package com.brivaria.gochat;

public class FileTransfer {
	public String idPerson;
	public String path;
	public String fileName;
	public long bytesTotal;
	public long bytesSent;
	public int state;
	
	public static final int IN_PROGRESS = 0; 
	public static final int PENDING = 1; 
	public static final int COMPLETED = 2; 
	
	public static final int CANCELLED = -2; 
	public static final int ERROR = -3; 
}

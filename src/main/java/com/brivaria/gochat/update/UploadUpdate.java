/*
 * Reports upload progress as bytes uploaded out of bytesTotal, along with a final URL.
 */
package com.brivaria.gochat.update;

public class UploadUpdate {

	public long bytesTotal;

	public long bytesUploaded;

	public String finalURL;

}

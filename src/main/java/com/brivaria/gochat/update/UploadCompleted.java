/*
 * Carries a single string, finalURL, for an upload that has completed.
 */
package com.brivaria.gochat.update;

public class UploadCompleted {

	public String finalURL;

}

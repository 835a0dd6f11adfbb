package com.brivaria.http;

/**
 * Told of the progress of a request body as it is written.
 */
public interface OnWriteListener {

	/**
	 * @param written Bytes of the body written so far.
	 */
	void onWrite(long written);
}

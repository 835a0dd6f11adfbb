package com.brivaria.http;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * A multipart request body that tells its OnWriteListener how many bytes have been written after
 * every write. Each time the body is sent the count starts again from 0.
 */
public class MultipartEntityProgressBar extends MultipartRequestEntity {
	private OnWriteListener mListener;

	public MultipartEntityProgressBar(Part[] parts, HttpMethodParams params) {
		super(parts, params);
	}

	public void setOnWriteListener(OnWriteListener listener) {
		mListener = listener;
	}

	@Override
	public void writeRequest(OutputStream out) throws IOException {
		super.writeRequest(new CountingOutputStream(out));
	}

	private class CountingOutputStream extends FilterOutputStream {
		private long mWritten = 0;

		public CountingOutputStream(OutputStream out) {
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			out.write(b, off, len);
			count(len);
		}

		@Override
		public void write(int b) throws IOException {
			out.write(b);
			count(1);
		}

		private void count(int len) {
			mWritten += len;
			if (mListener != null) {
				mListener.onWrite(mWritten);
			}
		}
	}
}

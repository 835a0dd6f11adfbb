/*
 * Static logging facade whose addLog body is empty, so addLog and addOutstandingLog accept entries
 * and drop them. initDebug only creates the private singleton. The nested stream appends raw bytes
 * to a file through RandomAccessFile.
 */
package com.brivaria.gochat.tools;

import com.brivaria.gochat.tools.WorkerThread;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class DebugLog {
	
	
	/**
	 * OutputStream that sends every write straight to a RandomAccessFile, so bytes land wherever
	 * the file pointer is, after any existing content.
	 */
	private class AppendFileStream extends OutputStream{
		RandomAccessFile fd;
		
		public AppendFileStream(File file) throws FileNotFoundException {
			// Mode "rw" creates the file if it is missing and throws FileNotFoundException if it
			// cannot be opened.
			fd = new RandomAccessFile(file, "rw");
			// First seek to the end of the file.
			try {
				fd.seek(fd.length());
			} catch (IOException e) {
				// If seeking fails, the error is only printed and the pointer stays at 0, so later
				// writes overwrite the file from its start.
				e.printStackTrace();
			}
		}

		@Override
		public void write(byte[] buffer) throws IOException {
			fd.write(buffer);
		}

		@Override
		public void write(byte[] buffer, int offset, int count)
				throws IOException {
			fd.write(buffer, offset, count);
		}

		@Override
		public void write(int oneByte) throws IOException {
			fd.write(oneByte);
		}

		@Override
		public void close() throws IOException {
			fd.close();
		}
		
	}
	
    private static DataOutputStream mWriter;
    private static DebugLog mInstance = null;
    private static WorkerThread mThread;
    
    private DebugLog() {
    }
    
    private static DebugLog getInstance() {
    	if(mInstance == null)
    		mInstance = new DebugLog();
    	return mInstance;
    }

	public static void initDebug()
	{
		getInstance();
	}

    // Logging is disabled; entries are discarded.
    public static void addLog(String str) {
    }
    
    public static void addOutstandingLog(String log){
    	// Wraps the entry in three newlines on each side plus a space and three tabs, to set it
    	// apart from its neighbours.
    	addLog("\n\n\n \t\t\t" + log + "\n\n\n");
    }

}

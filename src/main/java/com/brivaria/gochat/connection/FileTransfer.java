package com.brivaria.gochat.connection;

/**
 * States are plain ints: negatives are failures, 0 to 2 are progress; bytesSent out of bytesTotal
 * is only meaningful while IN_PROGRESS.
 */
public class FileTransfer {

    /**
     * States of a transfer
     */
    public static final int CANCELLED = -2;
    /**
     * Error when initiating or transferring a file
     */
    public static final int ERROR = -3;
    /**
     * Transfer was completed
     */
    public static final int COMPLETED = 2;
    /**
     * Transfer is in progress, and the bytes transfered are available
     */
    public static final int IN_PROGRESS = 0;
    /**
     * Transfer is pending, the request could or could have not been sent
     */
    public static final int PENDING = 1;

    /**
     * The id of the person from/to whom we are transferring the file.
     */
    public String idPerson;

    /**
     * The path where the file is located.
     */
    public String path;

    /**
     * The name of the file being transfered.
     */
    public String fileName;

    /**
     * The total number of bytes that will be transferred.
     */
    public long bytesTotal;

    /**
     * How many bytes have been transferred so far.
     */
    public long bytesSent;

    /**
     * The state numeric representation
     * Use this to perform pattern matching to the different states
     */
    public int state;

}

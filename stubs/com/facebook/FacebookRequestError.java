// Stand-in for the Facebook Android SDK 3.x: FacebookRequestError, the error a Graph request answered with.
package com.facebook;

public class FacebookRequestError {

	private final int mRequestStatusCode;
	private final int mErrorCode;
	private final String mErrorType;
	private final String mErrorMessage;

	FacebookRequestError(int requestStatusCode, int errorCode, String errorType, String errorMessage) {
		mRequestStatusCode = requestStatusCode;
		mErrorCode = errorCode;
		mErrorType = errorType;
		mErrorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "{HttpStatus: " + mRequestStatusCode + ", errorCode: " + mErrorCode + ", errorType: "
				+ mErrorType + ", errorMessage: " + mErrorMessage + "}";
	}
}

/*
 * Static entry point that sends each reporting call to ReportBasic when GtokApplication.SDK_INT is
 * 3 or lower, and to ReportExtended otherwise. ReportExtended declares only init(Activity,int), so
 * its other static calls resolve to the inherited ReportBasic methods. On newer devices the
 * activity-based init is therefore the only call whose behaviour differs.
 */
package com.brivaria.gochat.reports;

import android.app.Activity;

import com.brivaria.gochat.GtokApplication;

public class Report {
	
    public static void init (int app_id) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.init(app_id);
		} else {
			ReportExtended.init(app_id);
		}
    }
    
    /**
     * Call this before reporting errors, because only this form collects the device fields that
     * postMessage attaches to error codes.
     */
    public static void init(Activity activity,int app_id) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.init(activity, app_id);
		} else {
			ReportExtended.init(activity, app_id);
		}
	}
    
    public static void loginCompleted(String username) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.loginCompleted(username);
		} else {
			ReportExtended.loginCompleted(username);
		}
    }
    
    public static void loginError(String username) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.loginError(username);
		} else {
			ReportExtended.loginError(username);
		}
    }
    
    /**
     * Sends the report synchronously on the caller's thread and ignores the server reply, with no
     * daily limit.
     */
    public static void postMessage(int msg_code, String username) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.postMessage(msg_code, username);
		} else {
			ReportExtended.postMessage(msg_code, username);
		}
    }
    
    public static void messageSent(String username) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.messageSent(username);
		} else {
			ReportExtended.messageSent(username);
		}
    }
    
    public static void friendListOpened(String username) {
		if (GtokApplication.SDK_INT <= 3) {
			ReportBasic.friendListOpened(username);
		} else {
			ReportExtended.friendListOpened(username);
		}
    }
    
}

/*
 * Drives a home-screen widget that shows the last chat event and the number of friends, favourites
 * and new messages. A framework update becomes a broadcast that asks for data when the application
 * is authenticated; otherwise the empty layout is shown. performUpdate and notifyChange take the
 * service's state, build RemoteViews and hand them to pushUpdate, which targets the given widget
 * ids or every instance when ids are null. Tapping the widget opens a chat with the given person,
 * or the login screen when there is none.
 */
package com.brivaria.gochat;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.brivaria.gochat.activity.FriendListActivity;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.themes.ThemesHelper;
import com.brivaria.gochat.themes.ThemesLoader;

/**
 * Provide control of the last status appwidget
 */
public class LastStatusWidgetProvider extends AppWidgetProvider {
    
	/**
	 * Component name that addresses every instance of this widget at once. It is built from the
	 * application's package name when the class is first loaded.
	 */
	final static ComponentName THIS_APPWIDGET = new ComponentName(GtokApplication.getInstance().
    		getApplicationPackageName(), "com.brivaria.gochat.LastStatusWidgetProvider");
	
    private static LastStatusWidgetProvider mInstance;  
    
    /**
     * Returns mInstance when it is set, otherwise a new provider on each call. The provider has no
     * instance fields, so its widget state lives only in the statics and the pushed views.
     */
    public static LastStatusWidgetProvider getInstance(){
    	return mInstance == null ? new LastStatusWidgetProvider() : mInstance;
    }
    
    /**
     * Updates all the widget instances.
     * @param context The Context in which this receiver is running.
     * @param appWidgetManager A AppWidgetManager 
     * @param appWidgetIds The appWidgetIds for which an update is needed.  Note that this
     * may be all of the AppWidget instances for this provider, or just a subset of them.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, 
    		int[] appWidgetIds) {
    	GtokApplication application = GtokApplication.getInstance();
    	if (application.authenticated) {
    		// The cmd extra and widget ids tell the listener what to refresh.
    		// FLAG_RECEIVER_REGISTERED_ONLY restricts delivery to receivers registered at runtime,
    		// not ones declared in the manifest.
    		Intent updateIntent = new Intent(GtokService.ACTION_WIDGET_UPDATE);
    		updateIntent.putExtra("cmd", "cmd_last_event");
    		updateIntent.putExtra("appWidgetIds", appWidgetIds);
    		updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
    		context.sendBroadcast(updateIntent);
        }
        else {
        	performEmptyUpdate(context);
        }
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
        final Bundle extras = intent.getExtras();
		// Deletion broadcasts reach onDeleted only when they carry a valid widget id. Every other
		// action goes to the default dispatch, which routes updates to onUpdate.
		if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
                this.onDeleted(context, new int[] { appWidgetId });
            }
        } else {
            super.onReceive(context, intent);
        }
	}
	
	public void pushUpdate(Context context, RemoteViews updateViews, int[] widgetIds) {
		final AppWidgetManager mgr = AppWidgetManager.getInstance(context);

		// Only update these specific widgets if provided
		if (widgetIds != null) {
			// Null ids, as passed by notifyChange and performEmptyUpdate, mean every placed
			// instance is refreshed.
			mgr.updateAppWidget(widgetIds, updateViews);
		} else {
			mgr.updateAppWidget(THIS_APPWIDGET, updateViews);
		}
	}
	
    public boolean hasInstances(Context context) {
        // True when at least one instance of this widget is placed.
        return (AppWidgetManager.getInstance(context).getAppWidgetIds(THIS_APPWIDGET).length > 0);
    }
    
	/**
	 * Shows the empty layout unless the application is authenticated. Otherwise the text is the
	 * service's last event, or a no-recent-events text when there is none. The message count is
	 * read only when an event exists, so it shows 0 otherwise. The avatar is the supplied bitmap,
	 * then the theme's default avatar, then the built-in default resource.
	 */
	public void performUpdate(GtokService service, int[] appWidgetIds, Bitmap bitmap, Person person) {
		if (!GtokApplication.getInstance().authenticated){
			performEmptyUpdate(service);
		}
		else{
	        final Resources res = service.getResources();
	        final RemoteViews updateViews = new RemoteViews(service.getPackageName(), R.layout.widget_last_event_1_4);
	        String eventDescription;
	        int numMessages = 0;
	        // The application flag and the service state are checked separately. While the service
	        // is not authenticated the text is blank and the logo replaces the avatar.
	        if (service.isAuthenticated()){
		        eventDescription = service.getLastEventDescription();
		        if (eventDescription == null){
		        	eventDescription = res.getString(R.string.no_recent_events);
		        }
		        else{
		        	numMessages = service.getNumNewMessages();
		        }
		        if (bitmap != null){
		        	updateViews.setImageViewBitmap(R.id.avatar, bitmap);
		        }else{
		        	//set default avatar
		        	try {
		        		// The cast throws if the themed drawable is not a BitmapDrawable, and the
		        		// catch then falls back to the resource id.
		        		updateViews.setImageViewBitmap(R.id.avatar, ((BitmapDrawable)ThemesHelper.get_ic_default_avatar()).getBitmap());
		        	} catch(Exception e) {
		        		updateViews.setImageViewResource(R.id.avatar, ThemesLoader.RES_IC_DEFAULT_AVATAR);
		        	}
		        }
	        }
	        else{
	        	eventDescription = "";
	        	updateViews.setImageViewResource(R.id.avatar, R.drawable.gochat_ic_logo);
	        }
	        updateViews.setTextViewText(R.id.text_event_description, eventDescription);
	        // Counts are boxed only to get their decimal text, so 3 online friends shows as "3".
	        updateViews.setTextViewText(R.id.text_friend_count, ((Integer)service.getNumFriendsOnline()).toString());
	        updateViews.setTextViewText(R.id.text_favorite_count, ((Integer)service.getNumFavoritesOnline()).toString());
	        updateViews.setTextViewText(R.id.text_message_count, ((Integer)numMessages).toString());
	        linkButtons(service, updateViews, person);
	        setSmallProtocolIcon(updateViews);
	        pushUpdate(service, updateViews, appWidgetIds);
		}
	}
	
	/**
	 * A tap opens a chat with the person's id, or the login activity when person is null. Request
	 * code 0 with FLAG_UPDATE_CURRENT reuses the matching pending intent and replaces its extras,
	 * so the contact id is always the latest one passed.
	 */
	private void linkButtons(Context service, RemoteViews updateViews, Person person) {
		Intent intent;
		if (person != null){
			intent = new Intent(service, GtokApplication.getInstance().getFriendListActivityClass());
			intent.setAction(FriendListActivity.ACTION_LAUNCH_CHAT);
			intent.putExtra("contact", person.getId());
		}
		else {
			intent = new Intent(service, GtokApplication.getInstance().getLoginActivityClass());
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(
				service, 0 /* no requestCode */, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		updateViews.setOnClickPendingIntent(R.id.layout_widget_info, pendingIntent);
	}
	
	/**
	 * Called with new data from the service. Null ids make the refresh reach every widget
	 * instance.
	 */
	public void notifyChange(GtokService service, Bitmap bitmap, Person person) {
		if (GtokApplication.getInstance().authenticated){
			performUpdate(service, null, bitmap, person);
		}
		else{
			performEmptyUpdate(service);
		}     
		
	}

	/**
	 * Uses the empty layout with the large protocol icon, and passes a null person so a tap opens
	 * the login screen.
	 */
	public void performEmptyUpdate(Context service) {
		RemoteViews updateViews = new RemoteViews(service.getPackageName(), R.layout.widget_1_4_empty);
        setAppIcon(updateViews);
        linkButtons(service, updateViews, null);
        pushUpdate(service, updateViews, null);
	}
	
	public void setAppIcon(RemoteViews views){
		views.setImageViewResource(R.id.avatar, R.drawable.gochat_ic_protocol_big);
	}
	
	public void setSmallProtocolIcon(RemoteViews views){
		views.setImageViewResource(R.id.image_protocol, R.drawable.gochat_ic_logo);
	}
}

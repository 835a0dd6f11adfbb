/*
 * Fetches data from the Facebook Graph API through the SDK's active session: friend-list
 * memberships, inbox message threads and the current user. Avatars come over plain HTTP instead.
 * Graph calls go through request, which turns an empty batch or a Graph error into an IOException.
 * addMembers and getLastMessages retry on such failures, and the other entry points return null.
 * Message timestamps are parsed from UTC strings and shifted by a server clock offset that is
 * fetched on first use and then cached in a static field. Avatars are written to the avatar cache
 * directory, then decoded and resized from that file.
 */
package com.solritix.gtok;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.NoExternalStorageException;
import com.brivaria.gochat.message.RawMessage;
import com.brivaria.gochat.message.RawMessageSet;
import com.brivaria.gochat.tools.AvatarHelper;
import com.brivaria.gochat.tools.CacheHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utilities to connect with Facebook's GraphAPI.
 * 
 */
public class GraphAPITools {

    /**
     * Plain http base used only to build picture URLs; every other query goes through the SDK
     * Request.
     */
    private static final String GRAPH_API_URL = "http://graph.facebook.com/";
    private static final String QUERY_LISTS = "me/friendlists";
    private static final String QUERY_INBOX = "me/inbox";
    private static final String MEMBERS = "members";
    private static final String QUERY_PICTURE = "picture";
    
    private static final String LIST_NAME = "name";
    private static final String LIST_TYPE = "list_type";
    private static final String LIST_TYPE_USER_CREATED = "user_created";
    private static final String DATA = "data";
    private static final String ID = "id";
    private static final String LIMIT = "limit";
    private static final String PARAM_SINCE = "since"; //Used in getLastMessages

    /**
     * Sent as the limit parameter to request everything in one response; later pages are never
     * requested.
     */
    private static final int PAGING_LIMIT_LISTS = 5000;
    private static final int PAGING_LIMIT_MEMBERS_LIST = 5000;
    /**
     * Extra attempts after the first, so getLastMessages tries three times in all.
     */
    private static final int NUM_RETRIES_INBOX_QUERY = 2;

    /**
     * Milliseconds: the read timeout here and the connect timeout below apply only to avatar
     * downloads.
     */
    private static final int TIMEOUTSOCKET = 5000;
    private static final int TIMEOUTCONNECTION = 1000;

    /**
     * Difference between Facebook's server timestamps and our device time. This will be
     * initially set to -1, and then initialized to its proper value in the first request to the
     * servers.
     */
    private static long DELTA_FACEBOOK_SERVERS_TIME = -1;

    /**
     * Download a user avatar to a local file. Creates a local cache over a temporal file.
     * 
     * @param username
     * @return The resized avatar bitmap, or null if it could not be retrieved.
     */
    public static Bitmap downloadAvatar(String username) throws FileNotFoundException {
        Bitmap resizedBitmap;
        String filepath;
        try {
            // The username itself is the cache file name. If external storage is missing, null is
            // returned before any download.
            filepath = GtokApplication.getAvatarsCacheDir() + username;
        } catch (NoExternalStorageException e) {
            e.printStackTrace();
            return null;
        }
        File file = new File(filepath);
        // A cached file is decoded with no network call.
        if (file.exists()) {
            resizedBitmap = AvatarHelper.getResizedBitmap(BitmapFactory.decodeFile(filepath));
        } else {
            // Called only before a download, never on a cache hit.
            CacheHelper.deleteFirstAvatar();
            HttpResponse response ;
            DefaultHttpClient httpclient;
            try {
            	HttpGet httpget = new HttpGet(getSmallPictureUrl(username));
            	HttpParams httpParameters = new BasicHttpParams();
                HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUTCONNECTION);
        		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUTSOCKET);
            	httpclient = new DefaultHttpClient(httpParameters);

            	response = httpclient.execute(httpget);
			} catch (IOException e) {
				e.printStackTrace();
				file.delete();
				return null;
			}
            // The status line must contain "200", as in "HTTP/1.1 200 OK". Otherwise the client is
            // shut down and FileNotFoundException is thrown rather than returning null.
            if (!response.getStatusLine().toString().matches(".*200.*")) {
                file.delete();
                httpclient.getConnectionManager().shutdown();
                throw new FileNotFoundException();
            }
            HttpEntity entity = response.getEntity();
            FileOutputStream fos = null;
            
            if (entity != null) {
				try {
					InputStream instream = entity.getContent();

					fos = new FileOutputStream(filepath);
					// Copies the body to the cache file in 5000-byte chunks until read returns -1
					// or 0. The bitmap is then decoded from the written file, not from the stream.
					byte[] temp = new byte[5000];
					int numRead=0;
					while (fos != null && (numRead = instream.read(temp, 0 , temp.length )) > 0) {
						if ( numRead > 0 ) fos.write(temp,0,numRead);
					}
					fos.close();
					fos = null;
					Bitmap b = BitmapFactory.decodeFile(filepath);
					resizedBitmap = AvatarHelper.getResizedBitmap(b);
					
				} catch (IOException e) {
					e.printStackTrace();
					if ( fos != null )
						try {
							fos.close();
						} catch (IOException e1) {
							
						}
					// The partial file is removed so a later call does not treat it as a cached
					// avatar.
					file.delete();
					resizedBitmap = null;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
					// Decoding a large picture can run out of memory. Here the downloaded file
					// stays in the cache and null is returned.
					resizedBitmap = null;
				} finally {
					// Runs after success and after both failures, so every path that reached the
					// copy releases the connection manager.
					httpclient.getConnectionManager().shutdown();
				}
                
			} else {
				// A response with no body leaves no file behind and yields null.
				httpclient.getConnectionManager().shutdown();
				file.delete();
				resizedBitmap = null;
			}
        }

        return resizedBitmap;
    }

    public static String getSmallPictureUrl(String username) {
        // Create URL.
        int endIndex = username.indexOf('@');
        if (endIndex < 0) {
            endIndex = username.length();
        }
        String userId = username.substring(username.indexOf('-') + 1, endIndex);
        int minAvatarPxDimenDP = GtokApplication.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.avatar_height);

        String query = userId + "/" + QUERY_PICTURE;
        String size = "?width=" + minAvatarPxDimenDP + "&height=" + minAvatarPxDimenDP;
        return GRAPH_API_URL + query + size;
    }

    // Return a hashMap with users as keys and a list of their groups as value.
    public static ListsInfo getLists() {
        try {
            Bundle params = new Bundle();
			params.putString(LIMIT, PAGING_LIMIT_LISTS + "");

            // Only lists whose list_type is user_created are counted and expanded. An entry
            // missing its type, name or id is skipped by the inner catch without stopping the
            // loop.
            JSONArray objectsArray = new JSONObject(request(QUERY_LISTS, params)).getJSONArray(DATA);
            HashMap<String, ArrayList<String>> listsMap = new HashMap<String, ArrayList<String>>();
            int groupCount = 0;
            for (int i = 0; i < objectsArray.length(); i++) {
                JSONObject jsonList = objectsArray.getJSONObject(i);

                String listType;
                try {
                    listType = jsonList.getString(LIST_TYPE);
                    String listName = jsonList.getString(LIST_NAME);
                    if (listType.equals(LIST_TYPE_USER_CREATED)) {
                        String listId = jsonList.getString(ID);

                        // Enter all members of this list in the HashMap.
                        addMembers(listId, listName, listsMap);
                        groupCount++;
                    }
                } catch (JSONException e) {
                    continue;
                }
            }
            // The count includes every user-created list seen, even one whose member fetch failed,
            // because addMembers only prints its errors.
            return new ListsInfo(groupCount, listsMap);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // A failure of the list query itself returns null, which the roster constructor
            // catches and handles by dropping its cache.
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*
     * Enters all members of a list into a HashMap<String userId,ArrayList<String> groups>. Amount
     * of members retrieved from facebook is set in PAGING_LIMIT_MEMBERS_LIST.
     */
    private static void addMembers(String listId, String listName,
            HashMap<String, ArrayList<String>> listsMap) {
        addMembers(listId, listName, listsMap, true);
    }

    private static void addMembers(String listId, String listName,
            HashMap<String, ArrayList<String>> listsMap, boolean tryAgainOneMore) {
        try {
            Bundle params = new Bundle();
            params.putString(LIMIT, PAGING_LIMIT_MEMBERS_LIST + "");
            JSONArray jsonMembers = new JSONObject(request(listId + "/" + MEMBERS,
                    params)).getJSONArray(DATA);

            for (int i = 0; i < jsonMembers.length(); i++) {
                JSONObject friend = jsonMembers.getJSONObject(i);
                String userId = "-" + friend.getString(ID) + "@chat.facebook.com";
                ArrayList<String> myList = listsMap.get(userId);
                if (myList == null) {
                    myList = new ArrayList<String>();
                    listsMap.put(userId, myList);
                }
                // A member of two lists ends up with both names, in the order the lists were
                // processed.
                myList.add(listName);
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            if (tryAgainOneMore) {
                addMembers(listId, listName, listsMap, false);
            }
        }
    }

    /**
     * Return Facebook chat messages since a specific time milliseconds
     * 
     * @param since Last query in milliseconds
     */
    public static ArrayList<RawMessageSet> getLastMessages(String userId, long since) {
        return getLastMessages(userId, since, NUM_RETRIES_INBOX_QUERY);
    }

    /**
     * Makes up to numRetries + 1 attempts, sleeping 2 seconds after each JSON or I/O failure. It
     * returns null when every attempt fails.
     */
    private static ArrayList<RawMessageSet> getLastMessages(String userId, long since,
            int numRetries) {
        for (int j = 0; j <= numRetries; j++) {
            ArrayList<RawMessageSet> rawMessageSets = new ArrayList<RawMessageSet>();
            if (userId.startsWith("-")) {
                userId = userId.substring(1);
            }
            int atIndex = userId.indexOf('@');
            if (atIndex >= 0) {
                userId = userId.substring(0, atIndex);
            }
            try {
                Bundle params = new Bundle();
                // The Graph parameter is in seconds, so 1500000 ms becomes "1500". A negative
                // since omits the parameter.
                if ( since >= 0 )
                	params.putString(PARAM_SINCE, (since / 1000) + "");

                JSONArray objectsArray = new JSONObject(request(QUERY_INBOX, params))
                        .getJSONArray(DATA);
                for (int i = 0; i < objectsArray.length(); i++) {
                    RawMessageSet requestMessages;
                    try {
                        JSONObject inboxJson = objectsArray.getJSONObject(i);
                        // A thread that getThread rejects (more than two participants or no one
                        // but the user) or that is malformed is skipped, and the rest are still
                        // returned.
                        requestMessages = getThread(inboxJson, userId);
                        rawMessageSets.add(requestMessages);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                return rawMessageSets;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception skips the retry and returns null at once.
                e.printStackTrace();
                return null;
            }
            try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

        }
        return null;
    }

    /**
     * Builds one thread from an inbox entry. The participant whose id differs from userId becomes
     * from; more than two participants, or none but userId, raises IllegalArgumentException.
     */
    private static RawMessageSet getThread(JSONObject inboxJson, String userId)
            throws JSONException {
        RawMessageSet rawThread = new RawMessageSet();
        rawThread.from = null;
        rawThread.updatedTimeMillis = getTimeMillisFromUTCDateStr(inboxJson
                .getString("updated_time"));
        rawThread.unreadCount = inboxJson.getInt("unread");
        JSONArray jsonTo = inboxJson.getJSONObject("to").getJSONArray(DATA);
        if (jsonTo.length() > 2) {
            throw new IllegalArgumentException();
        }
        String fromId = null;

        for (int i = 0; i < jsonTo.length(); i++) {
            JSONObject personJson = jsonTo.getJSONObject(i);
            // fromId keeps the last id read. If every participant is userId, from stays null and
            // the check below throws.
            fromId = personJson.getString("id");
            if (!fromId.equals(userId)) {
                rawThread.from = getFacebookChatId(fromId);
                rawThread.fromName = personJson.getString("name");
                break;
            }
        }
        if (rawThread.from == null) {
            throw new IllegalArgumentException();
        }
        
        JSONObject comments = inboxJson.getJSONObject("comments");
        JSONArray commentsArray = comments.getJSONArray(DATA);

        rawThread.messages = getMessages(commentsArray, userId, fromId);
        return rawThread;
    }

    /**
     * Messages from the other participant carry their chat id; any other sender, including the
     * user, gets a null from. A comment with no message text is skipped without dropping the
     * thread.
     */
    private static ArrayList<RawMessage> getMessages(JSONArray jsonMessages,
            String userId, String fromId) throws JSONException {
        ArrayList<RawMessage> rawMessages = new ArrayList<RawMessage>();
        for (int i = 0; i < jsonMessages.length(); i++) {
            RawMessage rawMessage = new RawMessage();
            JSONObject jsonMessage = jsonMessages.getJSONObject(i);

            String from = jsonMessage.getJSONObject("from").getString("id");
            if (from.equals(fromId)) {
                rawMessage.from = getFacebookChatId(fromId);
            } else {
                rawMessage.from = null;
            }
            try {
                rawMessage.text = jsonMessage.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            rawMessage.createdTimeMillis = getTimeMillisFromUTCDateStr(jsonMessage
                    .getString("created_time"));
            rawMessages.add(rawMessage);
        }

        return rawMessages;
    }

    // Return time in milliseconds from a UTC date string
    private static long getTimeMillisFromUTCDateStr(String dateUTCStr) {
    	long timeMillis;
    	// Parses times with a numeric zone offset such as "+0000". A string that fails to parse
    	// yields 0.
    	SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        try {
			// Subtracting the server offset maps server time onto the device clock. The first call
			// may make a network query.
			timeMillis = utcFormat.parse(dateUTCStr).getTime() - getDeltaFacebookServersTime();
		} catch (ParseException e) {
			e.printStackTrace();
			timeMillis = 0;
		}
       
        return timeMillis;
    }

    // Return difference in milliseconds from facebook's time servers and our device time
    private static long getDeltaFacebookServersTime() {
		
        // -1 means not yet fetched. A failed fetch stores 0, so the lookup is attempted only once
        // while the class stays loaded.
        if (DELTA_FACEBOOK_SERVERS_TIME != -1) {
            return DELTA_FACEBOOK_SERVERS_TIME;
        } else {
            Bundle params = new Bundle();
            // FQL query whose single row holds the server's current time in seconds under the key
            // "anon", read below.
            params.putString("q", "SELECT now() FROM link_stat WHERE url = '1.2'");
            try {
            	JSONObject now = new JSONObject(request("/fql", params))
                .getJSONArray("data").getJSONObject(0);
            	
                long timeMillFacebookServers = now.getLong("anon") * 1000;
                // Positive when the server clock is ahead. For example, a server at 1000 s and a
                // device at 999000 ms give 1000 ms.
                DELTA_FACEBOOK_SERVERS_TIME = timeMillFacebookServers
                        - Calendar.getInstance().getTimeInMillis();
                return DELTA_FACEBOOK_SERVERS_TIME;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch ( Exception e ) {
            	e.printStackTrace();
            }
            DELTA_FACEBOOK_SERVERS_TIME = 0;
            return 0;
                    
        }
    }

    private static String getFacebookChatId(String fromID) {
        return '-' + fromID + "@chat.facebook.com";
    }

    public static String getMe() throws FacebookException, IOException {
        return request("me",new Bundle());
    }

    /**
     * Runs one GET through the active Facebook session and returns the JSON body as a string. An
     * empty response list or a Graph error becomes an IOException with no message; the error is
     * only logged.
     */
    private static String request(String operation, Bundle parameters) throws IOException, FacebookException {
    	Request request = new Request(Session.getActiveSession(), operation, parameters, HttpMethod.GET);
    	// Blocks the calling thread until the request completes.
    	List<Response> responses = Request.executeBatchAndWait(request);  
    	if ( responses.size() == 0 ) {
    		throw new IOException();
    	}
    	Response response = responses.get(0);
    	
    	if (response.getError() != null) {
    		Log.d("Go!Chat", response.getError().toString());
    		throw new IOException();
	    }
    	
    	return response.getGraphObject().getInnerJSONObject().toString();
    }
    
    /**
     * Result of getLists: the number of user-created lists and the map from member chat id to list
     * names.
     */
    public static class ListsInfo {
        public int listsCount;
        public HashMap<String, ArrayList<String>> listsMap;
        
        public ListsInfo(int listsCount, HashMap<String, ArrayList<String>> listsMap) {
            this.listsCount = listsCount;
            this.listsMap = listsMap;
        }
    }

}

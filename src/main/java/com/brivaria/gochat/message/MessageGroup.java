/*
 * Holds one chat bubble: either consecutive text messages from one author joined by newlines, or a
 * single special-data item such as an image, video, voice, location, file transfer or buzz.
 * addMessage appends text until needsNewCardMessage reports the group full by time, count, length
 * or special type, and the caller then starts a new group. The special type and URL are worked out
 * lazily from the text by searching for "media.example", and getMessages returns that URL ahead of
 * the raw text. Custom serialization keeps only the last date and the text, and restores the host
 * as the author.
 */
package com.brivaria.gochat.message;

import android.content.Context;
import android.content.res.Resources;

import com.brivaria.gochat.GtokApplication;
import com.brivaria.gochat.R;
import com.brivaria.gochat.contact.Person;
import com.brivaria.gochat.tools.GoChatShareTools;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class MessageGroup implements Serializable{
	private static final long serialVersionUID = 4064077827355342869L;
	private static final String TAG = GtokApplication.getDebugTag(MessageGroup.class);
	/**
	 * Resolved once when the class loads, so the application instance and its resources must exist
	 * before MessageGroup is first used.
	 */
	private static final String ME = GtokApplication.getInstance().getResources().getString(R.string.me);
	/**
	 * 60,000 ms, measured from the group's first message, not its last one.
	 */
	public static final int TIME_SEPARATE_MESSAGE_GROUPS = 60*1000; // 1 min
	/**
	 * Checked with a strict greater-than after each add. Counts run 1 to 7, so a group takes 7
	 * messages and rejects the 8th.
	 */
	private static final byte MAX_NUM_MESSAGES_BLOCK = 6;
	/**
	 * Characters of the joined text. Once the text passes 80 characters, for example 81, the next
	 * message goes to a new group.
	 */
	private static final byte MAX_LENGTH_BLOCK = 80;
	
	private byte mNumMessages = 0;
	
	public Byte specialData = null;
	/**
	 * saveLog stores plain text only when this is 1; readObject sets 0 on groups it restores.
	 */
	public byte deliveryStatus = 1;
	
	public Long idFileTransfer = null;
	/**
	 * When set, saveLog stores the special-data URL instead of the text.
	 */
	public String uploadId = null;
	
	/**
	 * Type codes for specialData. NO_SPECIAL_DATA means plain text, while a null specialData means
	 * the type has not been worked out yet.
	 */
	public static final byte NO_SPECIAL_DATA = 1;
	public static final byte LOCATION_DATA = 2;
	public static final byte IMAGE_DATA = 3;
	public static final byte VOICE_DATA = 4;
	public static final byte VIDEO_DATA = 5;
	public static final byte FILE_TRANSFER = 6;
	public static final byte ERROR_MESSAGE = 7;
	public static final byte BUZZ = 8;
	public static final byte INFO_JOINED = 9;
	public static final byte INFO_LEFT = 10;
	
	private String mMessages="";
	private Person mAuthor;
	private long mFirstMessageDate = 0;
	private long mLastMessageDate = 0;
	/**
	 * Once true, needsNewCardMessage returns true for this group from then on.
	 */
	public boolean isComplete = false;
	private String mSpecialDataURL = null;
	
	/**
	 * File-transfer group: because the type is FILE_TRANSFER, needsNewCardMessage is always true
	 * for it.
	 */
	public MessageGroup(Person from, long date, Context parent, Long idRequest){
		mAuthor = from;
		mFirstMessageDate = date;
		mLastMessageDate = date;
		specialData = FILE_TRANSFER;
		idFileTransfer = idRequest;
	}
	
	public MessageGroup(Person from, Context parent){
		mAuthor = from;
	}
	
	public MessageGroup(Person from, Context parent, long date){
		mAuthor = from;
		mFirstMessageDate = date;
		mLastMessageDate = date;
	}
	
	public MessageGroup(Person from, String message, long date, Context parent){
		mAuthor = from;
		mMessages = message;
		mFirstMessageDate = date;
		mLastMessageDate = date;
	}
	
	/**
	 * Rebuilds a stored group. A non-empty message that comes with an upload id is also taken as
	 * the URL. A type of 0 means unknown: specialData is cleared, and containsSpecialData then
	 * derives the type and URL from the text.
	 */
	public MessageGroup(Person from, String message, long date, Context parent, 
			long id, byte dataByte, String uploadIdString){
		mAuthor = from;
		mFirstMessageDate = date;
		mLastMessageDate = date;
		if (uploadIdString != null && message != null && message.length() > 0){
			mSpecialDataURL = message;
		}
		mMessages = message;
		uploadId = uploadIdString;
		specialData = dataByte;
		
		if (specialData == null || specialData == (byte)0){
			specialData = null;
			containsSpecialData();
		}
	}
	public MessageGroup(Person from, long date, Context parent, 
			long id, byte dataByte, String uploadIdString){
		this(from, "", date, parent, id, dataByte, uploadIdString);
	}
			
	/**
	 * Appends a message to this group unless a new group card is needed.
	 *  
	 * @param message
	 * @return true if the message was added to this group, false if it
	 *          must go in a new group card
	 */
	public boolean addMessage (String message, long date){
		boolean toReturn;
		// -1 stands for the current time.
		if (date == -1) date = Calendar.getInstance().getTimeInMillis();
		// An empty text means the group has no message yet, so the first message is always taken,
		// whatever its time or the group's type.
		if (mMessages.length() > 0){
			//Add new message to this message group if:
			if (!needsNewCardMessage(date)){
				mMessages = mMessages + "\n" + message;
				mLastMessageDate = date;
				
				mNumMessages ++;
				toReturn = true;
			}else // If not, creates a new message group
			{
				isComplete = true;
				toReturn = false;
			}
		}else{//first message of this group
			mMessages = mMessages + message;
			mFirstMessageDate = date;
			mLastMessageDate = date;
			mNumMessages ++;
			toReturn = true;
		}
		return toReturn;
	}
	public int getNumMessages(){
		return mNumMessages;
	}
	 /**
	  * Any one condition is enough: more than a minute since the first message, more than
	  * MAX_NUM_MESSAGES_BLOCK messages, text longer than MAX_LENGTH_BLOCK with at least one
	  * message, the complete flag, or a special type other than plain text.
	  */
	 public boolean needsNewCardMessage(long currentTimeMillis){
	
		return currentTimeMillis - mFirstMessageDate > TIME_SEPARATE_MESSAGE_GROUPS ||
				mNumMessages > MAX_NUM_MESSAGES_BLOCK ||
				(mMessages.length() > MAX_LENGTH_BLOCK && mNumMessages > 0)||
				isComplete ||
				(specialData != null && specialData != NO_SPECIAL_DATA);
	}
	 /**
	  * Sets a special data message in this MessageGroup
	  * 
	  * @param dataString Url or data
	  * @param type Type of the data
	  * @param date Date of the new message 
	  * @return always true
	  */
	public boolean addMessage (String dataString, byte type, long date){
		// Replaces any text with the data string and sets both dates to one moment, so the group
		// holds just this item. Any type other than NO_SPECIAL_DATA makes needsNewCardMessage true
		// from then on.
		mMessages = dataString;
		specialData = type;
		if (date == -1)
			mLastMessageDate = Calendar.getInstance().getTimeInMillis();
		else mLastMessageDate = date;
		mFirstMessageDate = mLastMessageDate;
		mNumMessages ++;
		return true;
	}
	public Person getAuthor(){
		return mAuthor;
	}
	public long getDate(){
		return mLastMessageDate;
	}
	public String getDateString(){
		long currentDate = Calendar.getInstance().getTimeInMillis();
		String dateString;
		// Picks the format by age: under 12 hours dateFormatHour, under 7 days dateFormatHourWeek,
		// and dateFormatHourDayMonth for anything older.
		if (currentDate - mLastMessageDate < 1000 * 60 * 60 * 12){//12 hours
			dateString = GtokApplication.dateFormatHour.format(new Date(mLastMessageDate));
		}else if (currentDate - mLastMessageDate < 1000 * 60 * 60 * 24 * 7){//1 week
			dateString = GtokApplication.dateFormatHourWeek.format(new Date(mLastMessageDate));
		}else{
			dateString =  GtokApplication.dateFormatHourDayMonth.format(new Date (mLastMessageDate));
		}
		return dateString;
	}
	public String getAuthorName(){
		// Messages from the host show the localized ME string in place of a name.
		return (mAuthor.isHost()?ME:mAuthor.getName());
		
	}
	public String toString(){
		return mMessages;
	}
	public void setMessages (String message){
		mMessages = message;
		// Clearing the type makes the next containsSpecialData call derive it from the new text.
		// mSpecialDataURL is left as it is, and getMessages still returns it when set.
		specialData = null;
	}
	
	public String getMessages(){ 
		return (mSpecialDataURL != null)?mSpecialDataURL:mMessages;
	}
	
	public byte containsSpecialData (){
		// The URL is extracted first. The stored type is returned if there is one; otherwise the
		// type is derived from the text and cached.
		setSpecialDataURL();
		return (specialData != null)?specialData:(specialData = getTypeSpecialDataContained(mMessages));
	}
	public String getSpecialDataURL(){
		// An unknown type means the URL may not have been extracted yet, so that is done first.
		if (specialData == null) containsSpecialData();
		return mSpecialDataURL;
	}
	public void setSpecialDataURL(String specialDataURL) {
		mSpecialDataURL = specialDataURL;
	}
	public void setSpecialDataURL(String specialDataURL, byte type) {
		mSpecialDataURL = specialDataURL;
		specialData = type;
	}
	private void setSpecialDataURL (){
		if (mSpecialDataURL == null && mMessages != null && (specialData == null || specialData != NO_SPECIAL_DATA)){
			
			int i = mMessages.indexOf("http://");
			String messageString = mMessages;
			if (i != -1){
				messageString = messageString.substring(i + "http://".length());
			}
	
			i = messageString.indexOf("media.example");
			try{
				if (i > 0){ // include the two characters before the host
					mSpecialDataURL = "http://" +
							messageString.substring(i - 2, i + "media.example".length() + 16 + 2);
				}else if (i == 0){
					mSpecialDataURL = "http://" +
							messageString.substring(i, i + "media.example".length() + 16 + 2);
				}
			}catch (StringIndexOutOfBoundsException e){/* Maybe it is not an url: continue*/ mSpecialDataURL = null;}
		}
	}
	/**
	 * Classifies by the two characters right after "media.example": "/p" or "/o" mean image, "/v"
	 * or "/f" video, "/a" or "/s" voice. For example, "x.media.example/v123" gives VIDEO_DATA.
	 * Location is tested only when the host is absent or too near the end, and anything else is
	 * plain text.
	 */
	public static byte getTypeSpecialDataContained(String dataString){ 
		byte type;
		int i = dataString.indexOf("media.example");
		String str;
		if (i >=0 && dataString.length() > i + "media.example".length() + 2 &&
				((str = dataString.substring(i+"media.example".length(), i+"media.example".length() + 2)).equals("/p") ||
					str.equals("/o"))){
			type = IMAGE_DATA;
		}else if (i >=0 && dataString.length() > i + "media.example".length() + 2 &&
				((str = dataString.substring(i+"media.example".length(), i+"media.example".length() + 2)).equals("/v") ||
					str.equals("/f"))){
			type = VIDEO_DATA;
		}else if (i >=0 && dataString.length() > i + "media.example".length() + 2 &&
				((str = dataString.substring(i+"media.example".length(), i+"media.example".length() + 2)).equals("/a") ||
					str.equals("/s"))){
			type = VOICE_DATA;
		}else if ((i < 0 || dataString.length() <= i + "media.example".length() + 2) &&
				GoChatShareTools.isLocationMessage(dataString)){
			type = LOCATION_DATA; 
		} 
		else {
			type = NO_SPECIAL_DATA;
		}
		return type;
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException{
		// Only the last date and the text are written; author, type, URL, upload id and counts are
		// not kept.
		oos.writeLong(mLastMessageDate);
		oos.writeObject(mMessages);
	}
	private void readObject(ObjectInputStream ois) throws ClassNotFoundException, IOException {
		// The host becomes the author and deliveryStatus is 0. With uploadId left null, saveLog
		// skips such a group.
		mAuthor = GtokApplication.getInstance().getContactListInstance().getHost(); //id_host
		mLastMessageDate = ois.readLong();
		mFirstMessageDate = mLastMessageDate; 
		mMessages = (String)ois.readObject();
		deliveryStatus = 0;
	}
	public String getSpecialDataString(){
		return getSpecialDataString(specialData,mAuthor.isHost);
	}
	
	public static String getSpecialDataString(Byte specialData){
		return getSpecialDataString(specialData,false);
	}
	/**
	 * Returns a localized phrase for image, video, voice, location or buzz, worded by whether the
	 * host sent it. Other special types give null, and so do null and NO_SPECIAL_DATA.
	 */
	public static String getSpecialDataString(Byte specialData, boolean fromHost){
		if (specialData != null && specialData != NO_SPECIAL_DATA){
			String message = null;
			Resources res = GtokApplication.getInstance().getResources();
			if (specialData == IMAGE_DATA){
				message = res.getString((fromHost?R.string.you_sent_image:R.string.sent_you_image));
			}else if (specialData == VIDEO_DATA){
				message = res.getString((fromHost?R.string.you_sent_video:R.string.sent_you_video));
			}else if (specialData == VOICE_DATA){
				message = res.getString((fromHost?R.string.you_sent_audio:R.string.sent_you_audio));
			}else if (specialData == LOCATION_DATA){
				message = res.getString((fromHost?R.string.you_sent_location:R.string.sent_you_location));
			}else if (specialData == BUZZ){
				message = res.getString((fromHost?R.string.buzz:R.string.buzz));
			}
			return message;
		}else{
			return null;
		}
	}
	
	public boolean isUploadingFile (){
		// Called first so that any URL in the text is found. An upload counts as in progress only
		// while no URL exists and the host is the author.
		containsSpecialData();
		return uploadId != null && mSpecialDataURL == null && mAuthor.isHost;
	}

	
	@Override
	public boolean equals(Object o) {
		// Two groups are equal when their first-message dates match, whatever their text or
		// author.
		MessageGroup msg = (MessageGroup)o;
		return msg.mFirstMessageDate == mFirstMessageDate;
	}
}

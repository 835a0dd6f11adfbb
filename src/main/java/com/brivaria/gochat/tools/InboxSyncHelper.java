/*
 * Finds the thread index where a run of message texts begins by hashing each text and joining the
 * hashes with a separator, for both the thread and the searched texts. A substring search over the
 * joined thread string finds the run, and a map from character offsets to message indexes turns
 * the match position back into an index.
 */
package com.brivaria.gochat.tools;

import com.brivaria.gochat.message.RawMessage;
import com.brivaria.gochat.message.RawMessageSet;
import com.brivaria.tools.JavaTools;

import java.util.HashMap;

public class InboxSyncHelper {
	
	private static final char SEPARATOR = (char)255;
	
	private static class RawMessageSetSummary{
		public String messagesSum;
		public HashMap<Integer, Integer> messagesDictionary;
	}
	
	private static RawMessageSetSummary getMessagesSummary(RawMessageSet inboxThread){
		String messagesSum = "";
		HashMap<Integer, Integer> messagesDict = new HashMap<Integer, Integer>();
		int pointer = 0;
		for(int i=0; i<inboxThread.messages.size(); i++)
		{
			RawMessage rawMsg = inboxThread.messages.get(i); 
			messagesSum += "" + JavaTools.getHash(rawMsg.text)+SEPARATOR;
			messagesDict.put(pointer, i);
			
			pointer=messagesSum.length();
		}
		RawMessageSetSummary summary = new RawMessageSetSummary();
		summary.messagesSum = messagesSum;
		summary.messagesDictionary = messagesDict;
		return summary;
	}
	
	public static Integer getFirstNewMessageIndex(RawMessageSet inboxThread, String[] msgs){
		String msgSum = "";
		for(int i=0; i<msgs.length; i++)
		{
			msgSum += "" + JavaTools.getHash(msgs[i])+SEPARATOR;
		}
		RawMessageSetSummary inboxSummary = getMessagesSummary(inboxThread);
		
		int index = inboxSummary.messagesSum.indexOf(msgSum);
		// A first match that falls inside a message's hash has no map entry and yields null; an
		// empty msgs array matches offset 0, giving 0 when the thread has messages.
		return index==-1?null:inboxSummary.messagesDictionary.get(index);
	}

}

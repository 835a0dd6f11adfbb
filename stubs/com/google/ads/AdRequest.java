// Stand-in for the legacy AdMob SDK: AdRequest keeps the keywords of an ad request.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {

	private final Set<String> mKeywords = new HashSet<String>();

	public AdRequest addKeyword(String keyword) {
		mKeywords.add(keyword);
		return this;
	}

	public Set<String> getKeywords() {
		return mKeywords;
	}
}

package com.melrarex.stringoptimize;

import android.util.Log;

import com.melrarex.utils.LavaUtils;

/**
 * Produces lowercase ASCII letters and digits separated by single spaces, for search matching.
 */
public final class StringOptimize {
	
	private static final java.lang.String TAG = "STRING_OPTIMIZE";
	
	/***
	 * remove website names like www. and @
	 * @param str - input string
	 * @return string without website name
	 */
	private java.lang.String removeWebsiteName(java.lang.String str) {
		// The patterns are greedy, so each removes from its start to the last dot-suffix on the
		// line.
		java.lang.String str1 = str.replaceAll("@.*\\.[a-z0-9]+", " ");
		java.lang.String str2 = str1.replaceAll("(www|WWW)..*\\.[a-z0-9]+", " ");
		java.lang.String str3 = str2.replaceAll("\\W\\w*\\.[a-z0-9]+", " ");
		return str3;
	}
	
	/***
	 * remove special characters
	 * @param str ~ string from previous process
	 * @return string without special characters
	 */
	private java.lang.String removeSpecialCharacters(java.lang.String str) {
		java.lang.String str1 = str.replaceAll("[\\W_]", " ");
		// Needs the earlier lowercasing; otherwise capitals would be blanked here.
		java.lang.String str2 = str1.replaceAll("[^a-z0-9]", " ");
		return str2;
	}
	
	private java.lang.String removeNumbers(java.lang.String str) {
		java.lang.String str1 = str.replaceAll("[0-9]", " ");
		return str1;
	}
	
	private java.lang.String removeWhiteSpaces(java.lang.String str) {
		// Collapsing first leaves at most one leading and one trailing space, which the next two
		// steps strip. For example, "  a  b " becomes " a b " and then "a b".
		java.lang.String str1 = str.replaceAll("\\x20{2,}", " ");
		java.lang.String str2 = str1.replaceAll("\\A\\x20", "");
		java.lang.String str3 = str2.replaceAll("\\x20\\Z", "");
		return str3;
	}
	
	/***
	 * optimize input string for efficient search
	 * Currently we have the following steps -
	 * 1) simple conversion of characters to lower case
	 * 2) remove website names
	 * 3) remove special characters
	 * 4) remove numbers
	 * 5) collapse and trim white spaces
	 * @param str - input string
	 * @return optimized string
	 */
	public java.lang.String optimizeStringSimple(java.lang.String str) {
		// Never returns null. Null, empty input or any exception gives "".
		java.lang.String resultStr = "";
		if(str != null && !str.isEmpty()) {
			java.lang.String str1;
			try {
				str1 = str.toLowerCase(java.util.Locale.ENGLISH);
				java.lang.String str2 = removeWebsiteName(str1);
				java.lang.String str3 = removeSpecialCharacters(str2);
				java.lang.String str4 = removeNumbers(str3);
				resultStr = removeWhiteSpaces(str4);
			} catch (java.lang.Exception e) {
				e.printStackTrace();
				if(LavaUtils.ERROR) Log.e(TAG, "something is wrong");
			}
		} else {
			if(LavaUtils.ERROR) Log.e(TAG, "input string is empty");
		}
		return resultStr;
	}
}

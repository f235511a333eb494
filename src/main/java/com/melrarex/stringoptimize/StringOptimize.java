package com.melrarex.stringoptimize;

import android.util.Log;

import com.melrarex.utils.LavaUtils;

import java.util.Locale;

/**
 * Produces lowercase ASCII letters and digits separated by single spaces, for search matching.
 */
public final class StringOptimize {
	
	private static final String TAG = "STRING_OPTIMIZE";
	
	/***
	 * remove website names like www. and @
	 * @param str - input string
	 * @return string without website name
	 */
	private String removeWebsiteName(String str) {
		// The patterns are greedy, so each removes from its start to the last dot-suffix on the
		// line.
		String withoutEmails = str.replaceAll("@.*\\.[a-z0-9]+", " ");
		String withoutWww = withoutEmails.replaceAll("(www|WWW)..*\\.[a-z0-9]+", " ");
		return withoutWww.replaceAll("\\W\\w*\\.[a-z0-9]+", " ");
	}
	
	/***
	 * remove special characters
	 * @param str ~ string from previous process
	 * @return string without special characters
	 */
	private String removeSpecialCharacters(String str) {
		String withoutSymbols = str.replaceAll("[\\W_]", " ");
		// Needs the earlier lowercasing; otherwise capitals would be blanked here.
		return withoutSymbols.replaceAll("[^a-z0-9]", " ");
	}
	
	private String removeNumbers(String str) {
		return str.replaceAll("[0-9]", " ");
	}
	
	private String removeWhiteSpaces(String str) {
		// Collapsing first leaves at most one leading and one trailing space, which the next two
		// steps strip. For example, "  a  b " becomes " a b " and then "a b".
		String collapsed = str.replaceAll("\\x20{2,}", " ");
		String withoutLeading = collapsed.replaceAll("\\A\\x20", "");
		return withoutLeading.replaceAll("\\x20\\Z", "");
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
	public String optimizeStringSimple(String str) {
		// Never returns null. Null, empty input or any exception gives "".
		String resultStr = "";
		if(str != null && !str.isEmpty()) {
			String lowerCase;
			try {
				lowerCase = str.toLowerCase(Locale.ENGLISH);
				String withoutWebsites = removeWebsiteName(lowerCase);
				String lettersAndDigits = removeSpecialCharacters(withoutWebsites);
				String withoutNumbers = removeNumbers(lettersAndDigits);
				resultStr = removeWhiteSpaces(withoutNumbers);
			} catch (Exception e) {
				e.printStackTrace();
				if(LavaUtils.ERROR) Log.e(TAG, "something is wrong");
			}
		} else {
			if(LavaUtils.ERROR) Log.e(TAG, "input string is empty");
		}
		return resultStr;
	}
}

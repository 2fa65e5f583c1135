package com.welsazo.android.common.util;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.CharacterStyle;

public final class StringUtil {

    /**
     * Returns true if the given string is null, or empty after trim-ing white space.
     */
    public static boolean isBlank(String inContent) {
        // trim removes all characters up to and including the space, so control characters also
        // count as blank.
        boolean isBlank = inContent == null ? true : inContent.trim().length() == 0;
        return isBlank;
    }
    
    /**
     * Returns true if the given string has length > 0 after trim-ing white space.
     */
    public static boolean isNotBlank(String inContent) {
   		return !isBlank(inContent);
    }

    /**
     * Apply the CharacterStyle(s) to the text between the first inBeginToken and the following inEndToken,
     * and remove both tokens from the result.
     * For example given "Hello *World*" with the tokens "*" and "*" and a StyleSpan(Typeface.BOLD),
     * "World" is shown in bold.
     * 
     * If either token is not found, the message is returned untouched.
     */
    public static CharSequence applyStyleBetween(CharSequence inMsg , String inBeginToken, String inEndToken, CharacterStyle... inStyles) {
    	CharSequence aResult = inMsg;
    	
    	// inMsg must not be null. Only the first pair of tokens is styled.
    	int aStartIndex = inMsg.toString().indexOf(inBeginToken);
    	if (aStartIndex >= 0) {
    		int aBeginTokenLen = inBeginToken.length();
    		int aSpanStartIdx = aStartIndex + aBeginTokenLen;
    		// The end token is searched after the begin token, so the same token can serve as
    		// both.
    		int aEndIndex = inMsg.toString().indexOf(inEndToken, aSpanStartIdx);
    		if (aEndIndex >= 0) {
	    		int aEndTokenLen = inEndToken.length();
	    		SpannableStringBuilder aMsgStyled = new SpannableStringBuilder(inMsg);
	    		for(CharacterStyle aStyle : inStyles) {
	    			aMsgStyled.setSpan(aStyle, aSpanStartIdx, aEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    		}
	    		// The end token is deleted first so the begin-token indices stay valid. The
	    		// builder shifts the spans on each delete. Example: "Hello *World*" spans 7 to 12,
	    		// then becomes "Hello World" spanning 6 to 11.
	    		aMsgStyled.delete(aEndIndex, aEndIndex + aEndTokenLen);
	    		aMsgStyled.delete(aSpanStartIdx - aBeginTokenLen, aSpanStartIdx);
	    		aResult = aMsgStyled;
    		} 
    	} // otherwise return the entire string untouched
    	return aResult;
    }
    
}

/*
 * Stream copying and email validation helpers. isValidEmail first requires the whole trimmed
 * address to match a pattern of local part, dot-separated domain labels and a 2 to 4 letter final
 * label. It then checks the local part against SPECIAL_CHARS. Last, it rejects the address if the
 * same '.', '%' or '+' appears twice in a row in the local part.
 */
package com.welsazo.android.api;

import com.welsazo.android.common.util.StringUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

public final class TextUtils2 {

    private static final String[] SPECIAL_CHARS = {
            "~", "!", "@", "#", "$", "^", "&", "*", "(", ")", "=", "|", "\\", "}", "{", "]",
            "[", ":", ",", "\"", "/", ",", "`"
    };
    private static final char[] LOCAL_PART_CHARS = {'.', '%', '+'};

    /**
     * Copies in 1024-byte chunks until end of stream. Any exception ends the copy silently,
     * possibly with partial output. Neither stream is closed, so the caller owns both.
     */
    public static void copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            for (int readLen = in.read(buffer, 0, 1024); readLen != -1; readLen = in.read(buffer, 0, 1024)) {
                out.write(buffer, 0, readLen);
            }
        } catch (Exception ignored) {}
    }

    public static boolean isValidEmail(String emailAddress) {
        if(StringUtil.isNotBlank(emailAddress)){
            Pattern emailFormat = Pattern.compile("\\b[a-zA-Z0-9._%+-]+@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,4}\\b");
            if(!emailFormat.matcher(emailAddress.trim()).matches())
                return false;

            boolean hasSpecialCharacter = false;
            // Cut from the untrimmed address up to the first '@', unlike the trimmed text given to
            // the pattern.
            String localPart = emailAddress.substring(0, emailAddress.indexOf("@"));
            for(int i = 0 ; i < SPECIAL_CHARS.length; i++){
                if(localPart.indexOf(SPECIAL_CHARS[i]) > 0){
                    hasSpecialCharacter = true;
                    break;
                }
            }
            if(hasSpecialCharacter)
                return false;

            // check for consecutive '.', '%' or '+' characters in the local part
            char[] chars = emailAddress.substring(0, emailAddress.indexOf("@")).toCharArray();
            int count = 0;
            boolean hasRedundantChars = false;

            for(int i = 0 ; i < LOCAL_PART_CHARS.length; i++) {
                count = 0;
                for(int j = 0; j < chars.length; j++) {
                    if(chars[j] == LOCAL_PART_CHARS[i]){
                        count++;
                        if(count > 1){
                            hasRedundantChars = true;
                            break;
                        }
                    }
                    else{
                        count = 0;
                    }
                }
            }

            return hasRedundantChars ? false : true;
        }
        // Blank input is never a valid address.
        return false;
    }



}

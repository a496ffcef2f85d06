/*
 * Extracts an activation code from SMS text: the first standalone run of four or more digits,
 * unless Operators lists it as a short code.
 */
package com.lanrarix.android.app.sms;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * extract activation key
 * 
 */
public class ActivationCodeExtractor {

    private static final Pattern pattern = Pattern.compile("\\b(\\d{4,})\\b", Pattern.MULTILINE | Pattern.DOTALL | Pattern.UNICODE_CASE);

    /**
     * extract activation code
     * @param message String
     * @return String
     */
    public static String extractActivationCode(String message) {
        String res = "";
        if (message != null) {
            Matcher m = pattern.matcher(message);
            // Only the first match counts: in "send to 1376 code 7066" it is 1376, a short code,
            // so the result is empty.
            if (m.find()) {
                res = m.group(1);
		if (Operators.isShortCode(res))
			res = "";
            }
        }
        return res;
    }
    
    public static void main(String args[]) {
	    System.out.println(ActivationCodeExtractor.extractActivationCode("احضر استكانة عبر الرابط http://link.example/or بالكود 7066"));
    }
    
}

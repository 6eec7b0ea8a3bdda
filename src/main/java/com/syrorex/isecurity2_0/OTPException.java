/*
 * Turns an OTP error message into a short code string by substring search; the class holds only
 * this static helper.
 */
package com.syrorex.isecurity2_0;

public class OTPException {
    public static String errorCode(String msg) {
        // The tests run in the order shown and the first matching phrase wins; for example, a
        // message containing "seed already verified!" returns "3". A null msg throws
        // NullPointerException at this call.
        if (msg.indexOf("passwordCount can't set bigger than") > -1) {
            return "1";
        } else if (msg.indexOf("db already had enough passwords!") > -1) {
            return "2";
        } else if (msg.indexOf("seed already verified!") > -1) {
            return "3";
        } else if (msg.indexOf("password keep second must bigger than 0!") > -1) {
            return "4";
        } else if (msg.indexOf("seed is null or seed length") > -1) {
            return "5";
        } else if (msg.indexOf("charCount must between 0 and password length") > -1) {
            return "6";
        } else if (msg.indexOf("password length must between 1 and") > -1) {
            return "7";
        } else if (msg.indexOf("password create try case already to limit try case") > -1) {
            return "8";
        }

        // An unmatched message returns "9999," followed by the full original text, so the caller
        // gets both the code and the detail in one string.
        return "9999," + msg;
    }
}

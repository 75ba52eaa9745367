/*
 * Checks user input against a fixed set of rules and pairs each rule with the string resource of
 * its error message. A caller picks a constant and calls validate; on false it shows getMessage,
 * which reads the string through the application context.
 */
package com.fendenia.eblagh.util;

import android.util.Patterns;

import com.fendenia.eblagh.R;
import com.fendenia.eblagh.app.ProjApp;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public enum TextValidator {
    TEXT(null, R.string.message_complete_input),
    /**
     * DOTALL lets the dot match line breaks, so any text of one or more characters passes,
     * including a single newline.
     */
    TEXT_NOT_NULL(Pattern.compile(".+", Pattern.DOTALL), R.string.message_complete_input),
    NUMBER(Pattern.compile("[0-9]+"), R.string.message_enter_valid_number),
    /**
     * An optional leading plus, then 10 to 13 digits: a plus followed by 12 digits passes, 9
     * digits fail, and spaces or dashes fail.
     */
    PHONE_NUMBER(Pattern.compile("^[+]?[0-9]{10,13}$"), R.string.message_enter_valid_phone_number),
    /**
     * Exactly 10 digits; only the length and the digits are checked.
     */
    NATIONALITY_CODE(Pattern.compile("^[0-9]{10}$"), R.string.message_enter_valid_nationality_code),
    EMAIL(android.util.Patterns.EMAIL_ADDRESS, R.string.message_enter_valid_email),
    URL(android.util.Patterns.WEB_URL, R.string.message_enter_valid_url);

    TextValidator(Pattern pattern, int messageResId) {
        this.pattern = pattern;
        this.messageResId = messageResId;
    }

    private Pattern pattern = null;
    private int messageResId;

    /**
     * With a non-null pattern the text must not be null, since matcher(null) throws.
     */
    public boolean validate(CharSequence text) {
        // A null pattern (TEXT) accepts any text. matches() asks the pattern of the whole input,
        // not of a part of it.
        return (pattern == null || StringUtils.isEmpty(pattern.pattern())) ? true : pattern.matcher(text).matches();
    }

    public int getMessageResId() {
        return messageResId;
    }

    public String getMessage() {
        return ProjApp.getContext().getString(messageResId);
    }
}

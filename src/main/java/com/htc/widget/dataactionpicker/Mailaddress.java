/*
 * Splits a string of e-mail recipients into display-name and address pairs. parse walks the input
 * one character at a time and cuts it at commas or semicolons, then hands each piece to
 * parseInternal. parseInternal runs the LOOSE_MAILBOX regex repeatedly over the piece.
 * getMailaddress turns each match into an entry; when no quoted name was captured, it uses the
 * text before the match as the display name. stripDisplayName and trim remove surrounding
 * whitespace and quotes, and all entries go into one shared list in input order.
 */
package com.htc.widget.dataactionpicker;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Mailaddress {
    /**
     * Set from a quoted name or from the text before the address, so entries built by parse never
     * leave it null; only a directly constructed instance does.
     */
    public String mDisplayName;
    public String mEmail;
    
    /**
     * Group numbering across these patterns: group 1 is a quoted display name, group 2 an address
     * inside angle brackets, and group 3 a bare address without brackets.
     */
    private static final String LOOSE_ANGLE_EMAILADDRESS_PATTERN = "\\s*<\\s*" + "([^ <>]+)" + "\\s*>\\s*";
    private static final String LOOSE_EMAILADDRESS_PATTERN = "[^\\s<]+@[^\\s>]+";
    /**
     * The quoted name must itself contain something shaped like an address. A plain quoted name
     * such as "John" is not captured here and reaches getMailaddress as preceding text instead.
     */
    private static final String LOOSE_DISPLAYNAME_PATTERN = "(?:\\s+\"|^\")(.*" + LOOSE_EMAILADDRESS_PATTERN + ".*[^\\\\])\"\\s*";
    private static final String LOOSE_NAME_ADDRESS_PATTERN = "(?:" + LOOSE_DISPLAYNAME_PATTERN + ")*\\s*" + LOOSE_ANGLE_EMAILADDRESS_PATTERN;
    private static final String LOOSE_MAILBOX = LOOSE_NAME_ADDRESS_PATTERN + "|\\s*(" + LOOSE_EMAILADDRESS_PATTERN + ")\\s*";
    
    
    public Mailaddress () {
        mDisplayName = null;
        mEmail = "";
    }
    
    private static int getMailaddress(String str, int startIdx, Matcher mailboxMatcher, ArrayList<Mailaddress> mailAddresslist) {
        int start = mailboxMatcher.start();
        int end = mailboxMatcher.end();
        String addrStr2 = mailboxMatcher.group(3);
        // For a bare address, any words since the last match become the display name.
        if( addrStr2 != null) {
            String displayName = stripDisplayName(str.substring(startIdx, start));
            Mailaddress mailAddress = new Mailaddress();
            mailAddress.mDisplayName = displayName;
            mailAddress.mEmail = addrStr2;
            mailAddresslist.add(mailAddress);
            return end;
        } else {
            String displayName = mailboxMatcher.group(1);
            String addrStr1 =  mailboxMatcher.group(2);
            // No quoted name was captured, so fall back to the preceding text, as in the bare
            // case.
            if (displayName == null) {
                displayName = stripDisplayName(str.substring(startIdx, start));
                Mailaddress mailAddress = new Mailaddress();
                mailAddress.mDisplayName = displayName;
                mailAddress.mEmail = addrStr1;
                mailAddresslist.add(mailAddress);
                return end;
            }
            Mailaddress mailAddress = new Mailaddress();
            mailAddress.mDisplayName = stripDisplayName(displayName);
            mailAddress.mEmail = addrStr1;
            mailAddresslist.add(mailAddress);
            return end;
        }
    }
    
    
    
    /**
     * parse email string array to Mailaddress array list
     * 
     * @param str
     * @return Mailaddress array list
     */
    public static ArrayList<Mailaddress> parse(String str) {
        ArrayList<Mailaddress> mailaddresslist = new ArrayList<Mailaddress>();
        StringReader strReader = new StringReader(str);
        StringWriter tokenWriter = new StringWriter();
        int preCharRead = -1;
        int curCharRead = -1;
        // Toggles on each double quote not preceded by a backslash and is not reset between
        // tokens.
        boolean isInDoubleQuote = false;
        boolean hasLeftAngleBracket = false;
        boolean hasRightAngleBracket = false;
        boolean hasAt = false;
        do {
            try {
                curCharRead = strReader.read();
                if (curCharRead == -1)
                    break;
                switch (curCharRead) {
                case '<':
                    hasLeftAngleBracket = true;
                    break;
                case '>':
                    hasRightAngleBracket = true;
                    break;
                case '@':
                    hasAt = true;
                    break;
                }
                if (preCharRead != '\\') {
                    if (curCharRead == '"') {
                        if (isInDoubleQuote == false)
                            isInDoubleQuote = true;
                        else
                            isInDoubleQuote = false;
                    }
                }
                // A separator inside quotes still splits once the current token has shown '<', '>'
                // and '@', so an unbalanced quote cannot absorb the rest of the list. The three
                // flags are reset for each new token.
                if ((!isInDoubleQuote || (hasLeftAngleBracket && hasRightAngleBracket && hasAt))
                        && (curCharRead == ',' || curCharRead == ';')) {
                    parseInternal(tokenWriter.toString(), mailaddresslist);
                    tokenWriter = new StringWriter();
                    hasLeftAngleBracket = hasRightAngleBracket = hasAt = false;
                } else
                    tokenWriter.write(curCharRead);
                preCharRead = curCharRead;
            } catch (IOException ioExcept) {
                // On a read failure, the list collected so far is returned and the pending token
                // is dropped.
                ioExcept.printStackTrace();
                return mailaddresslist;
            }
        } while (curCharRead != -1);
        String lastToken = tokenWriter.toString();
        // Input ending in a separator leaves an empty last token, which is skipped here; empty
        // tokens between separators are skipped inside parseInternal.
        if (lastToken.length() > 0)
            parseInternal(lastToken, mailaddresslist);
        return mailaddresslist;
    }

    private static void parseInternal(String str, ArrayList<Mailaddress> mailAddresslist) {
        if (str == null || str.length() == 0) {
            return;
        }
        Pattern nameAddressPattern = Pattern.compile(LOOSE_MAILBOX);

        Matcher mailboxMatcher = nameAddressPattern.matcher(str);
        if (mailboxMatcher.find()) {
            int lastInx = 0;
            lastInx = getMailaddress(str, 0, mailboxMatcher, mailAddresslist);

            while (mailboxMatcher.find()) {
                lastInx = getMailaddress(str, lastInx, mailboxMatcher, mailAddresslist);
            }

            // Text after the last match is kept untrimmed as an extra address with an empty
            // display name.
            if (lastInx < str.length()) {
                Mailaddress mailAddress = new Mailaddress();
                mailAddress.mDisplayName = "";
                mailAddress.mEmail = str.substring(lastInx, str.length());
                mailAddresslist.add(mailAddress);
            }
        } else {
            // With no match at all, the whole token, trimmed, is kept as the address.
            String addr = trim(str);
            if (addr.length() > 0) {
                Mailaddress mailAddress = new Mailaddress();
                mailAddress.mDisplayName = "";
                mailAddress.mEmail = addr;
                mailAddresslist.add(mailAddress);
            }
        }
    }

    /**
     * Returns "" for null or empty input. Otherwise it trims and removes one pair of enclosing
     * double quotes, so "Ann" surrounded by spaces becomes Ann, while a lone quote stays as it is.
     */
    private static String stripDisplayName(String displayName) {
        if (displayName == null) {
            return "";
        }
        if (displayName.length() == 0) {
            return "";
        }

        displayName = trim(displayName);
        int length = displayName.length();

        if (length < 2)
            return displayName;

        if (displayName.charAt(0) == '\"' && displayName.charAt(length - 1) == '\"') {
            return displayName.substring(1, length - 1);
        }

        return displayName;
    }


    /**
     * Trims the value only when its first or last character is whitespace.
     */
    private static String trim(String value) {
        if (value == null) {
            return null;
        }

        int length = value.length();
        if (length == 0) {
            return value;
        }

        // A leading character with code at or below space triggers a full String.trim; a trailing
        // one is checked next.
        if (value.charAt(0) <= ' ') {
            return value.trim();
        }

        if (length >= 2 && value.charAt(length - 1) <= ' ') {
            return value.trim();
        }

        return value;
    }

}

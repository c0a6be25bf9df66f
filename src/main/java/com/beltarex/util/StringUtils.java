package com.beltarex.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;

/**
 * Misc utility functions
 */
public class StringUtils {
    

    public static String escapeSpecialsAndAddQuotes(PString ps) {
        // Uses the held string's own length as the clip limit, so only a fullLen larger than it
        // adds the length suffix.
        if (ps == null || ps.s == null)
            return "null";
        else
            return escapeSpecialsAndAddQuotes(ps.s, ps.s.length(), ps.fullLen);
    }
    
    
    /** Replaces special characters with their escaped versions and encloses the result in quotes.
     * If maxLen > 0 and len > maxLen, clips to maxLen and appends the full length. */
    public static String escapeSpecialsAndAddQuotes(String s, int maxLen, int len) {
        if (s == null)
            return "null";
        String clipped = s;
        // len is the caller's full length, which may exceed s.length(); maxLen <= 0 disables
        // clipping.
        if (maxLen > 0 && len > maxLen)
            clipped = ((s.length() > maxLen) ? s.substring(0, maxLen) : s) + " ...[length " + len + "]";
    
        // if there are no "escape candidate" characters, there's no reason to search char by char
        if (clipped.indexOf('\n') == -1 && clipped.indexOf('\r') == -1)
            return "\"" + clipped + "\"";
        
        // the longest replacement string (\n) is 2 times the length of '\n';
        // with that, + 1 char start + 1 char end
        char[] rep = new char[clipped.length() * 2 + 2];
        
        char c;
        int repI = 0;
        rep[repI] = '"';
        repI++;
        
        for (int i = 0; i < clipped.length(); i++) {
            c = clipped.charAt(i);
            if (c == '\n') {
                rep[repI] = '\\';
                rep[repI + 1] = 'n';
                repI += 2;
            } else if (c == '\r') {
                rep[repI] = '\\';
                rep[repI + 1] = 'r';
                repI += 2;
            } else {
                rep[repI] = c;
                repI++;
            }
        }
        rep[repI] = '"';
        repI++;
        
        return new String(rep, 0, repI);                
    }
    

    public static String indentNewLines(final String s, final String indBy) {
        // Prefixes the first line too, since only the newlines are replaced.
        return indBy + s.replace("\n", "\n" + indBy);
    }
    

    public static String mkString(final List l, final String start, final String delim, final String end) {
        return mkString(l, start, delim, end, Integer.MAX_VALUE, "");
    }
    

    public static String mkString(final List l, final String start, final String delim, final String end, int maxN, String ellipsis) {
        final StringBuilder sb = new StringBuilder(100);
        sb.append(start);
        // maxN below 1 lists no elements; the ellipsis is appended only if the list was truncated.
        final int toProc = Math.min(maxN, l.size());
        for (int i = 0; i < toProc; i++) {
            sb.append(l.get(i));
            sb.append(delim);
        }
        if (toProc > 0)
            sb.setLength(sb.length() - delim.length());
        if (l.size() > toProc)
            sb.append(ellipsis);
        sb.append(end);
        return sb.toString();
    }
    

    public static String stackTraceString(Throwable t) {
        final StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
    

	public static String toHMS(long ms) {
        // Hours wrap at 24, so days are dropped: 90061000 ms gives "1h 1m 1s".
        final int s = (int)(ms / 1000) % 60;		
        final int m = (int)(ms / (60 * 1000) % 60);
        final int h = (int)(ms / (3600 * 1000) % 24);
        if (h > 0)
            return String.format("%dh %dm %ds", h, m, s);
        else
            return String.format("%dm %ds", m, s);
    }


    public static String formatByteArrAsCharsIfPossible(byte[] b, int maxLen, MutableInteger totChars) {
        // empty arrays are handled here, as removing the last separator below needs at least one element
        if (b.length == 0)
            return "";
        
        final StringBuilder res = new StringBuilder(b.length * 4);

        // if half or more characters are representable...
        int n = 0;
        for (final byte bb : b) {
            if ((bb >= 32 && bb <= 126) || bb == 0)
                n++;
        }
        // Zero bytes count as representable here but are still printed as numbers below. Example:
        // 10 bytes with 5 representable pass, since 5 >= 10 / 2.
        if (n >= b.length / 2) {
            int totLen = 0;
            int nChars = 0;
            
            final StringBuilder chunk = new StringBuilder();            
            for (final byte bb : b) {                
                if (bb >= 32 && bb <= 126) {
                    // repr-able char ...                    
                    chunk.append((char)bb);
                    
                    // Clipping is checked as soon as a printable char is added, because totLen
                    // counts only flushed output and the pending chunk would otherwise grow
                    // without bound.
                    if (totLen + chunk.length() >= maxLen)
                        break;
                } else {
                    // non-repr-able char
                    
                    if (chunk.length() >= 3) {
                        // if we were building a literal, we re-use a buffer and don't even care to escape apostrophes:
                        // (hopefully no one needs/tries to parse the arrays...)
                        res.append('\'').append(chunk).append('\'').append(", ");
                        totLen += chunk.length();
                        nChars += chunk.length();
                        chunk.setLength(0);
                    }
                    else if (chunk.length() > 0) {
                        // if we were building a literal, but of very little length we treat those chars as non-repr chars after all:
                        for (int i = 0; i < chunk.length(); i++) {
                            res.append('\'').append(chunk.charAt(i)).append('\'').append(", ");
                            // 4 is a flat estimate per element ("'x', "), not the exact output
                            // length; the same estimate is used for numeric bytes.
                            totLen += 4;
                            nChars++;
                        }
                        chunk.setLength(0);
                    }
                    res.append(bb).append(", ");
                    totLen += 4;
                    nChars++;
                    
                }
                
                if (totLen >= maxLen)
                    break;
            }
            
            if (chunk.length() > 0) {
                // terminate string literal:
                res.append('\'').append(chunk).append('\'');
                nChars += chunk.length();
            }
            else
                // remove last separator:
                res.setLength(res.length() - 2);
            
            // we have an exact number of char
            totChars.i = nChars;                        
            return res.toString();
        }
        else {
            // mostly unprintable array
            // we keep at most maxLen / 4 bytes, allowing up to 4 output chars per byte
            int maxTolerableAbsLen = maxLen / 4;                    
            if (b.length > maxTolerableAbsLen)
                b = Arrays.copyOf(b, maxTolerableAbsLen);
            String res2 = Arrays.toString(b);
            // we have an exact number of char
            totChars.i = b.length;
            // drop surrounding brackets '[' and ']'
            return res2.substring(1, res2.length() - 1);
        }                
    }


    
    /**
     * Checks whether a string at a certain position looks like a stack trace line. Does *not* ensure
     * that it's an exception or otherwise contains a stack trace.
     * Expects optional leading spaces or tabs, then "at ", a (possibly qualified) Java identifier,
     * an open brace '(', a source reference containing ".java" or ".scala", a ':' and digits,
     * followed by a close brace ')'.
     */
    public static boolean isStackTraceString(String s) {
        return isStackTraceString(s, 0);
    }

    
    public static boolean isStackTraceString(String s, int startAt) {        
        int posInMatch = 0;
        
        // A state machine where posInMatch is the step reached; a case that decrements it before
        // the shared increment stays on the same step, which is how runs of whitespace, identifier
        // chars and digits are consumed.
        for (int i = startAt; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (posInMatch) {
                case 0: 
                    if (c == ' ' || c == '\t') {
                        // skip leading whitespace
                        posInMatch--;
                        break;
                    }
                    else if (c == 'a')
                        break;
                    else
                        return false;
                case 1: 
                    if (c == 't')
                        break;
                    else
                        return false;
                case 2: 
                    if (c == ' ')
                        break;
                    else
                        return false;
                case 3: 
                    if (Character.isJavaIdentifierStart(c))
                        break;
                    else
                        return false;
                case 4: 
                    if (Character.isJavaIdentifierPart(c) || c == '.') {
                        posInMatch--;
                        break;
                    }
                    else if (c == '(')
                        break;
                    else
                        return false;
                // This step ignores c and jumps i to the last char of the first ".java" anywhere
                // later in s, else ".scala", so the source reference is not checked character by
                // character.
                case 5:
                    // skip to the end of the ".java" or ".scala" source file name
                    int j = s.indexOf(".java", i);
                    if (j != -1) {
                        // j + 4 points at the 'a' of ".java"; after i++ the scan is on the char
                        // that should be ':'.
                        i = j + 4;    // i++ will shift to the next position
                        break;
                    }
                    int k = s.indexOf(".scala", i);
                    if (k != -1) {                                                
                        i = k + 5;    // i++ will shift to the next position
                        break;
                    }
                    else
                        return false;
                                                
                case 6: 
                    if (c == ':')
                        break;
                    else
                        return false;
                case 7: 
                    if (Character.isDigit(c))
                        break;
                    else
                        return false;
                case 8: 
                    if (Character.isDigit(c)) {
                        posInMatch--;
                        break;
                    }
                    else if (c == ')')
                        return true;
                    else
                        return false;
            }
            
            posInMatch++;
        }
        
        // Running out of input before the closing ')' is a non-match, and so is an empty string or
        // a startAt at or past the end.
        return false;
    }
    

    /**
     * Checks whether the String contains a stack trace. Only a cheap heuristics is applied, it *doesn't* parse it.
     */
    public static boolean containsStackTrace(String s) { 
        int startIdx = 0;
        int atIdx;
        while (true) {
            atIdx = s.indexOf("at ", startIdx);
            if (atIdx == -1)
                return false;
            
            if (isStackTraceString(s, atIdx))
                return true;

            // Skipping past "at " guarantees progress, so the loop always ends with false once no
            // later "at " is found.
            startIdx = atIdx + 3;        
        }        
    }
}

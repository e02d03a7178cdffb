/*
 * Rewrites every six-digit hex colour such as #1A2B3C in a string to its inverse, channel by
 * channel, and copies the rest of the text unchanged. All three public static methods run the same
 * steps. A regex finds each candidate, and its red, green and blue pairs are parsed from hex. Each
 * pair is subtracted from 255, and the Matcher's append calls stitch the result back together.
 */
package com.melvenia.simplefeed;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlRegex {
    
    public static String inverseHexColor(String sText) {
        // The class also admits the '|' character, so a run such as #12|456 matches too. A match
        // can also be the first seven characters of a longer hex run, in which case the remaining
        // characters stay as plain text.
        String p_str     = "#[0-9|A-F|a-f]{6}";
        
        StringBuffer    sb = new StringBuffer();
        Pattern         p = Pattern.compile(p_str);
        Matcher         m = p.matcher(sText);
        
        // define variable for inverted color
        int      R,G,B;
        String   replace_str;
        
        while (m.find()) {
            String colorStr = m.group();
            if (colorStr.length() != 7)
                continue;
            // For #1A2B3C the pairs parse to 26, 43 and 60, which invert to 229, 212 and 195 and
            // are written in lower case as #e5d4c3; %02x keeps each channel two digits wide, so
            // 255-240 gives 0f.
            try {
                // parse color in 0~255
                R = Integer.parseInt(colorStr.substring(1,3), 16);
                G = Integer.parseInt(colorStr.substring(3,5), 16);
                B = Integer.parseInt(colorStr.substring(5,7), 16);
                // invert color
                replace_str = String.format("#%02x%02x%02x", 255-R, 255-G, 255-B);
                // append 
                m.appendReplacement(sb, replace_str);  
            } catch (NumberFormatException e) {
                // A pair holding '|' makes parseInt throw; skipping appendReplacement leaves that
                // match as it was, because the next append call copies all text since the last
                // replacement.
                ; /* nothing operation */
            }
        }
        
        // Copies everything after the last replaced match, including any skipped matches there;
        // without it the end of the text would be lost.
        m.appendTail(sb);
        return sb.toString();
    } 
    
    
    /**
     * Inverts matched colours exactly as inverseHexColor does.
     */
    public static String addTranslateText(String sText) {
        String p_str     = "#[0-9|A-F|a-f]{6}";
        
        StringBuffer    sb = new StringBuffer();
        Pattern         p = Pattern.compile(p_str);
        Matcher         m = p.matcher(sText);
        
        // define variable for inverted color
        int      R,G,B;
        String   replace_str;
        
        while (m.find()) {
            String colorStr = m.group();
            if (colorStr.length() != 7)
                continue;
            try {
                // parse color in 0~255
                R = Integer.parseInt(colorStr.substring(1,3), 16);
                G = Integer.parseInt(colorStr.substring(3,5), 16);
                B = Integer.parseInt(colorStr.substring(5,7), 16);
                // invert color
                replace_str = String.format("#%02x%02x%02x", 255-R, 255-G, 255-B);
                // append 
                m.appendReplacement(sb, replace_str);  
            } catch (NumberFormatException e) {
                ; /* nothing operation */
            }
        }
        
        m.appendTail(sb);
        return sb.toString();
    } 
    
    
    /**
     * Returns orginalHtml with every matched colour inverted by the same steps as inverseHexColor;
     * it builds no other markup.
     */
    public static String makeTwitterLink(final String orginalHtml) {
        String p_str     = "#[0-9|A-F|a-f]{6}";
        
        StringBuffer    sb = new StringBuffer();
        Pattern         p = Pattern.compile(p_str);
        Matcher         m = p.matcher(orginalHtml);
        
        // define variable for inverted color
        int      R,G,B;
        String   replace_str;
        
        while (m.find()) {
            String colorStr = m.group();
            if (colorStr.length() != 7)
                continue;
            try {
                // parse color in 0~255
                R = Integer.parseInt(colorStr.substring(1,3), 16);
                G = Integer.parseInt(colorStr.substring(3,5), 16);
                B = Integer.parseInt(colorStr.substring(5,7), 16);
                // invert color
                replace_str = String.format("#%02x%02x%02x", 255-R, 255-G, 255-B);
                // append 
                m.appendReplacement(sb, replace_str);  
            } catch (NumberFormatException e) {
                ; /* nothing operation */
            }
        }
        
        m.appendTail(sb);
        return sb.toString();
    }
    
}

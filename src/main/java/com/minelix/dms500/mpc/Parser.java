/*
 * Turns one response line into a Parser object whose mResult says what the line was: OK or list_OK
 * gives success, a line starting with ACK gives an error with its code, command-list index,
 * command and message, and any other line with a colon gives a name/value pair. Callers then read
 * the pair back through getIntValue or getStringValue, which answer only when the requested name
 * matches the parsed one.
 */
package com.minelix.dms500.mpc;

import java.io.Serializable;

public class Parser implements Serializable {

    /**
     * The ACK fields are filled only by parserFeed's ACK branch and keep 0 or null for every other
     * result.
     */
    public int mCode = 0;
    public int mCommandListAt = 0;
    public String mCommand = null;
    public String mMessage = null;
    public String mName = null;
    public String mValue = null;
    public ParserResult mResult;

    public enum ParserResult{
        MPD_PARSER_MALFORMED,
        MPD_PARSER_SUCCESS,
        MPD_PARSER_ERROR,
        MPD_PARSER_PAIR,
    }

    /**
     * Returns -1 both for a name mismatch and for a non-numeric value, so a real value of -1
     * cannot be told from either.
     */
    public int getIntValue(String name){
        if(mName != null && name != null && mName.compareTo(name) == 0){
            try{
                int ret = Integer.valueOf(mValue);
                return ret;
            }catch (Exception e){

            }
        }
        return -1;
    }

    public String getStringValue(String name){
        if(mName != null && name != null && mName.compareTo(name) == 0){
            return mValue;
        }

        return null;
    }

    /**
     * Removes at most one leading space, so "name:  x" keeps one space in the value; trailing
     * spaces and other whitespace are left alone, unlike trim.
     */
    public static String TrimLeft(String s){
        if(s.startsWith(" ")){
            s = s.substring(1, s.length());
        }

        return s;
    }

    /**
     * Returns null for null or empty input, otherwise a new Parser.
     */
    static public Parser parserFeed(String feed)
    {
        if(feed == null || feed.isEmpty()){
            return null;
        }

        Parser parser = new Parser();
        ParserResult result = ParserResult.MPD_PARSER_MALFORMED;
        if(feed.compareTo("OK") == 0 || feed.compareTo("list_OK") == 0){
            result = ParserResult.MPD_PARSER_SUCCESS;
        }else if(feed.startsWith("ACK")){
            // The line is read as "ACK [code@index] {command} message"; for example "ACK [50@0]
            // {play} No such song" gives mCode 50, mCommandListAt 0, mCommand "play" and mMessage
            // "No such song".
            int bt = feed.indexOf('[');
            int maohao = feed.indexOf('@');
            // Without a '[' after the first character and an '@' after it, the line is still
            // reported as an error, with mCode left at 0.
            if(!(maohao > bt && bt > 0)){
                result = ParserResult.MPD_PARSER_ERROR;
            }else{
                String sCode = feed.substring(bt + 1, maohao);
                parser.mCode = Integer.valueOf(sCode);
                bt = feed.indexOf(']', maohao);
                if(bt < 0){
                    result = ParserResult.MPD_PARSER_MALFORMED;
                }else {
                    String commandAt = feed.substring(maohao + 1, bt);
                    parser.mCommandListAt = Integer.valueOf(commandAt);
                    bt = feed.indexOf('{');
                    maohao = feed.indexOf('}');
                    if(maohao > bt && bt > 0){
                        parser.mCommand = feed.substring(bt + 1, maohao);
                    }
                    // maohao now holds the index of '}' or -1 when there is none, in which case
                    // the whole line becomes the message.
                    if(maohao < feed.length()){
                        parser.mMessage = feed.substring(maohao + 1).trim();
                    }
                    result = ParserResult.MPD_PARSER_ERROR;
                }
            }
        }else{
            // The split is at the first colon, so "time: 12:219" gives name "time" and value
            // "12:219".
            int bt = feed.indexOf(':');
            if(bt >= 0){
                parser.mName = feed.substring(0, bt).trim();
                parser.mValue = TrimLeft(feed.substring(bt + 1));
                result =ParserResult.MPD_PARSER_PAIR;
            }else{
                result = ParserResult.MPD_PARSER_MALFORMED;
            }
        }
        parser.mResult = result;
        return parser;
    }


    /**
     * Returns -1 for null or non-numeric text.
     */
    static public int string2Int(String src){
        try{
            int result = Integer.valueOf(src).intValue();
            return result;
        }catch (Exception e) {
           return -1;
        }
    }

}

/*
 * Classifies a file name as audio by its extension, compared case-insensitively against one of
 * three fixed lists: a general list, a phone list, and the general-list extensions that the phone
 * list lacks. Each method takes the text after the last dot, and a name with no dot returns false.
 */
package com.minelix.ams501.util;

public class MusicSuffix {
    private static final String[] MUSIC_SUFFIX = {"ape","flac","dff","dsf","wav","aif","aiff","alac","m4a","mv","mp3","aac","wma","ogg"};
    private static final String[] MUSIC_SUFFIX_PHONE = {"aac","flac","mp3","midi","ogg","wav"};
    /**
     * Holds exactly the general-list entries absent from the phone list, so it must follow any
     * change to either list.
     */
    private static final String[] MUSIC_SUFFIX_MPD_EXCEPT_PHONE = {"ape","dff","dsf","aif","aiff","alac","m4a","mv","wma"};
    public static boolean isMusicFile(String fileName){
        // For "a.Tar.FLAC" the last dot gives suffix "FLAC", which matches "flac". A trailing dot
        // leaves an empty suffix that matches nothing.
        int lastdot = fileName.lastIndexOf('.');
        if(lastdot!= -1){
            String suffix = fileName.substring(lastdot+1,fileName.length());
            if(suffix != null ){    
                for(String str:MUSIC_SUFFIX){
                    if(suffix.compareToIgnoreCase(str)==0){
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    public static boolean isMusicFilePhone(String fileName){
        int lastdot = fileName.lastIndexOf('.');
        if(lastdot!= -1){
            String suffix = fileName.substring(lastdot+1,fileName.length());
            if(suffix != null ){
                // "midi" passes here though the general list rejects it.
                for(String str:MUSIC_SUFFIX_PHONE){
                    if(suffix.compareToIgnoreCase(str)==0){
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
    public static boolean isMusicFileMpdExceptPhone(String fileName){
        int lastdot = fileName.lastIndexOf('.');
        if(lastdot!= -1){
            String suffix = fileName.substring(lastdot+1,fileName.length());
            if(suffix != null ){
                for(String str:MUSIC_SUFFIX_MPD_EXCEPT_PHONE){
                    if(suffix.compareToIgnoreCase(str)==0){
                        return true;
                    }
                }
            }
        }
        
        return false;
    }
}

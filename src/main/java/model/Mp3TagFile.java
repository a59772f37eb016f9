package model;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.IOException;

/**
 * An mp3 file read with mp3agic, seen through its ID3v2 tag. save(path) (from Mp3File) writes a
 * copy with the current tag to another path.
 */
public class Mp3TagFile extends Mp3File {

    public Mp3TagFile(String path) throws IOException, UnsupportedTagException, InvalidDataException {
        super(path);
    }

    public boolean hasTag() {
        return hasId3v2Tag();
    }

    /**
     * The file's ID3v2 tag, or null when it has none. Changes go to the same tag, so they are
     * written by the next save.
     */
    public ID3Tag getTag() {
        if (getId3v2Tag() == null) {
            return null;
        }
        return new ID3Tag(getId3v2Tag());
    }

    public void setTag(ID3Tag tag) {
        setId3v2Tag(tag.getId3v2());
    }
}

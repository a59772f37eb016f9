package model;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2UrlFrameData;
import com.mpatric.mp3agic.InvalidDataException;

import java.io.ByteArrayOutputStream;
import java.util.Iterator;

/**
 * The ID3v2 tag of an mp3 file (an mp3agic ID3v2 tag underneath). Besides the usual text fields
 * it writes the file type (frame TFLT) and a cover picture address, kept as a user-defined URL
 * frame (WXXX) described "cover".
 */
public class ID3Tag {
    /** Description of the WXXX frame that holds the cover address. */
    public static final String COVER_URL_DESCRIPTION = "cover";

    public ID3v2 tag;

    public ID3Tag(ID3v2 tag) {
        this.tag = tag;
    }

    public ID3v2 getId3v2() {
        return tag;
    }

    public String getVersion() {
        return tag.getVersion();
    }

    public String getTrack() {
        return tag.getTrack();
    }

    public void setTrack(String track) {
        tag.setTrack(track);
    }

    public String getArtist() {
        return tag.getArtist();
    }

    public void setArtist(String artist) {
        tag.setArtist(artist);
    }

    public String getTitle() {
        return tag.getTitle();
    }

    public String getAlbum() {
        return tag.getAlbum();
    }

    public void setAlbum(String album) {
        tag.setAlbum(album);
    }

    public String getYear() {
        return tag.getYear();
    }

    public int getGenre() {
        return tag.getGenre();
    }

    public String getGenreDescription() {
        return tag.getGenreDescription();
    }

    public String getComment() {
        return tag.getComment();
    }

    public String getComposer() {
        return tag.getComposer();
    }

    public String getPublisher() {
        return tag.getPublisher();
    }

    public String getOriginalArtist() {
        return tag.getOriginalArtist();
    }

    public String getAlbumArtist() {
        return tag.getAlbumArtist();
    }

    public String getCopyright() {
        return tag.getCopyright();
    }

    public String getAudioSourceUrl() {
        return tag.getAudioSourceUrl();
    }

    public String getUrl() {
        return tag.getUrl();
    }

    public String getEncoder() {
        return tag.getEncoder();
    }

    public byte[] getAlbumImage() {
        return tag.getAlbumImage();
    }

    public String getAlbumImageMimeType() {
        return tag.getAlbumImageMimeType();
    }

    /**
     * Text frame TFLT ("TFT" in a v2.2 tag), e.g. "mp3". Null removes the frame.
     */
    public void setFileType(String fileType) {
        String id = tag.getObseleteFormat() ? "TFT" : "TFLT";
        tag.clearFrameSet(id);
        if (fileType == null) {
            return;
        }
        EncodedText text = new EncodedText(fileType);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(text.getTextEncoding());
        byte[] bytes = text.toBytes(true, false);
        data.write(bytes, 0, bytes.length);
        ID3v2FrameSet frameSet = new ID3v2FrameSet(id);
        frameSet.addFrame(new ID3v2Frame(id, data.toByteArray()));
        tag.getFrameSets().put(id, frameSet);
    }

    /**
     * Replaces the WXXX frame described "cover" (other WXXX frames stay). Null only removes it.
     */
    public void setCoverUrl(String coverUrl) {
        String id = tag.getObseleteFormat() ? "WXX" : "WXXX";
        ID3v2FrameSet frameSet = tag.getFrameSets().get(id);
        if (frameSet != null) {
            Iterator<ID3v2Frame> frames = frameSet.getFrames().iterator();
            while (frames.hasNext()) {
                ID3v2Frame frame = frames.next();
                try {
                    ID3v2UrlFrameData urlData = new ID3v2UrlFrameData(tag.hasUnsynchronisation(), frame.getData());
                    if (urlData.getDescription() != null
                            && COVER_URL_DESCRIPTION.equals(urlData.getDescription().toString())) {
                        frames.remove();
                    }
                } catch (InvalidDataException e) {
                    // a frame that cannot be read is not ours: keep it
                }
            }
        }
        if (coverUrl == null) {
            if (frameSet != null && frameSet.getFrames().isEmpty()) {
                tag.clearFrameSet(id);
            }
            return;
        }
        EncodedText description = new EncodedText(COVER_URL_DESCRIPTION);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(description.getTextEncoding());
        byte[] bytes = description.toBytes(true, true);
        data.write(bytes, 0, bytes.length);
        // the URL itself is always ISO-8859-1 and unterminated
        bytes = new EncodedText(EncodedText.TEXT_ENCODING_ISO_8859_1, coverUrl).toBytes(true, false);
        data.write(bytes, 0, bytes.length);
        if (frameSet == null) {
            frameSet = new ID3v2FrameSet(id);
            tag.getFrameSets().put(id, frameSet);
        }
        frameSet.addFrame(new ID3v2Frame(id, data.toByteArray()));
    }
}

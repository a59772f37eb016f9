/*
 * Builds one embedded cover picture from a stream of key/value lines. The raw image bytes follow
 * the "Data" key. parse records the metadata keys, then reads exactly Length bytes and stores them
 * in the app-wide AppContext buffer. getBitmapFromData later decodes that shared buffer,
 * optionally downsampled to a size set through the static setters. Because the buffer is shared,
 * it always holds the bytes of whichever cover last completed a Data read.
 */
package com.minelix.dms500.mpc;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minelix.ams501.util.AppLog;
import com.minelix.dms500.AppContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import com.minelix.library.util.ValueParser;

// format
// Type: 0
// MIME: image/jpeg
// Description:  专辑电子版
// Width: 1280
// Height: 1280
// Depth: 0
// Colors: 0
// Length: 1429368
// Data: {raw file}
public class Cover implements Serializable {
    /**
     * Display names indexed by the numeric type field, 0 through 20. Values outside that range are
     * reported as "unknown" by getTypeName.
     */
    static final String[] CoverTypeName = new String[]{
            "Other",
            "file icon",
            "Other file icon",
            "Front cover",
            "Back cover",
            "Leaflet page",
            "Media",
            "Lead artist/lead performer/soloist",
            "Artist/performer",
            "Conductor",
            "Band/Orchestra",
            "Composer",
            "Lyricist/text writer",
            "Recording Location",
            "During recording",
            "During performance",
            "Movie/video screen capture",
            "A bright coloured fish",
            "Illustration",
            "Band/artist logotype",
            "Publisher/Studio logotype"
    };
    public int type;
    public String mimeType;
    public String description;
    public int width;
    public int height;
    public int depth;
    public int colors;
    public long dataLength;
    /**
     * Bytes actually received in the last Data read. getBitmapFromData decodes only when this
     * equals dataLength, so a short read is never decoded.
     */
    private int readedDataLength;
    /**
     * Static, so one target size applies to every Cover. The default of zero in either dimension
     * turns downsampling off.
     */
    private static int desiredBitmapWidth;
    private static int desiredBitmapHeight;

    public static void setDesiredBitmapHeight(int desiredBitmapHeight) {
        Cover.desiredBitmapHeight = desiredBitmapHeight;
    }

    public static void setDesiredBitmapWidth(int desiredBitmapWidth) {
        Cover.desiredBitmapWidth = desiredBitmapWidth;
    }

    public Cover() {
    }

    /**
     * Returns null unless the shared buffer exists, Length was positive and the whole image was
     * read. The shared buffer is whatever the last successful Data read stored, so the bytes may
     * belong to a different Cover than this one.
     */
    public Bitmap getBitmapFromData() {
        Bitmap bitmap = null;
        byte[] data = AppContext.getInstance().data;
        if (data != null && dataLength > 0 && readedDataLength == dataLength) {
            // When the header gave no dimensions, a bounds-only decode measures the image without
            // allocating pixels. With inJustDecodeBounds set, the returned bitmap is null.
            if (width == 0 || height == 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();

                opts.inJustDecodeBounds = true;

                try {
                    // 通过具体图片数据拿到图片大小，不把把整个图片加载到内存中
                    bitmap = BitmapFactory.decodeByteArray(data, 0, (int) dataLength, opts);

                    // outWidth and outHeight stay -1 when the bytes cannot be decoded, and in that
                    // case the previous values are kept.
                    if (opts.outWidth != -1) {
                        width = opts.outWidth;
                    }
                    if (opts.outHeight != -1) {
                        height = opts.outHeight;
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A fresh Options object, so the real decode is not bounds-only.
            BitmapFactory.Options opts = new BitmapFactory.Options();

            if (desiredBitmapWidth != 0 && desiredBitmapHeight != 0) {
                // Integer ratios, taking the smaller one so both sides stay at least the desired
                // size. Example: 1280x1280 with a desired size of 200x200 gives min(6, 6) = 6,
                // which highestOneBit lowers to 4, producing 320x320. An image smaller than the
                // target, or with width -1, gives 0 or less, which is clamped to 1.
                int s = Math.min(width / desiredBitmapWidth, height / desiredBitmapHeight);
                if (s > 1) {
                    AppLog.info("Cover", String.format("bitmap ori scale = %d", s));
                }
                if (s > 1) {
                    // set scale to power of 2
                    s = Integer.highestOneBit(s);
                }
                if (s < 1) {
                    s = 1;
                }
                opts.inSampleSize = s;
                if (s > 1) {
                    AppLog.info("Cover", String.format("bitmap final scale = %d", s));
                }
            } else {
                opts.inSampleSize = 1;
            }

            try {
                // If decoding fails or runs out of memory, the error is printed and bitmap stays
                // null.
                bitmap = BitmapFactory.decodeByteArray(data, 0, (int) dataLength, opts);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        return bitmap;
    }

    /**
     * Matches case-insensitively anywhere in the MIME string, so "image/JPEG" gives "jpeg".
     * Anything other than jpeg or png, including a null MIME type, gives null.
     */
    String getImageFormat() {
        String m = this.mimeType;
        String f = null;
        if (this.mimeType == null) {
            return f;
        }
        m = m.toLowerCase();
        int n = m.indexOf("jpeg");
        if (n != -1) {
            f = "jpeg";
            return f;
        } else {
            n = m.indexOf("png");
            if (n != -1) {
                f = "png";
                return f;
            }
        }
        return f;
    }

    /**
     * A type left at -1 by a failed parse also reports "unknown".
     */
    public String getTypeName() {
        if (type < 0 || type >= CoverTypeName.length)
            return "unknown";
        return this.CoverTypeName[this.type];
    }

    /**
     * Takes one key per call, matched exactly and case-sensitively. Length must arrive before
     * Data, because Data reads exactly dataLength bytes from inputStream. Unknown keys and
     * incomplete reads return false.
     */
    public boolean parse(String keyStr, String valueStr, InputStream inputStream) {
        if (keyStr == null || keyStr.isEmpty())
            return false;
        boolean res = true;
        if (keyStr.compareTo("Type") == 0) {
            type = ValueParser.parseInt(valueStr, -1);
        }
        else if (keyStr.compareTo("MIME") == 0) {
            mimeType = valueStr;
        }
        else if (keyStr.compareTo("Description") == 0) {
            description = valueStr;
        }
        else if (keyStr.compareTo("Width") == 0) {
            width = ValueParser.parseInt(valueStr, -1);
        }
        else if (keyStr.compareTo("Height")== 0) {
            height = ValueParser.parseInt(valueStr, -1);
        }
        else if (keyStr.compareTo("Depth")== 0) {
            depth = ValueParser.parseInt(valueStr, 0);
        }
        else if (keyStr.compareTo("Colors")== 0) {
            colors = ValueParser.parseInt(valueStr, 0);
        }
        else if (keyStr.compareTo("Length")== 0) {
            dataLength = ValueParser.parseLong(valueStr, 0);
        }
        else if (keyStr.compareTo("Data")== 0) {
            // Data: {raw file}
            readedDataLength = 0;
            // Lengths that are missing, zero or beyond int range are rejected before any byte is
            // read, because the buffer and the decode use int sizes.
            if (dataLength <= 0 || dataLength > Integer.MAX_VALUE) {
                return false;
            }
            // Reads in chunks of at most 8192 bytes. For Length 1429368 that is at least 175
            // reads: 174 full chunks (1425408 bytes) and a last one of 3960 bytes.
            int chunkSize = (int) Math.min(dataLength, 8192);
            byte[] chunk = new byte[chunkSize];
            ByteArrayOutputStream readBuf = new ByteArrayOutputStream(chunkSize);
            int lengthReaded = 0;
            int l = 0;
            try {
                do {
                    // Each read is capped at the bytes still owed, so no byte past the image is
                    // taken from the stream and the caller can keep reading key lines after it.
                    l = inputStream.read(chunk, 0, (int) Math.min(chunk.length, dataLength - lengthReaded));
                    if (l == -1 || l == 0) {
                        break;
                    }
                    readBuf.write(chunk, 0, l);
                    lengthReaded += l;
                } while (lengthReaded < dataLength);
            } catch (IOException e) {
                e.printStackTrace();
            }
            readedDataLength = lengthReaded;
            AppLog.info("Cover", String.format("read=%d,total=%d", readedDataLength, dataLength));
            // On a short read the shared buffer is not replaced. The mismatch recorded in
            // readedDataLength makes getBitmapFromData return null for this cover.
            if (lengthReaded != dataLength) {
                AppLog.info("Cover", "read data error :"+"lengthReaded="+lengthReaded);
                res = false;
                return res;
            }
            // Replaces the single app-wide buffer, which drops any earlier cover's bytes.
            AppContext.getInstance().data = readBuf.toByteArray();
        }
        else {
            res = false;
            AppLog.info("Cover", "Cover parse err :"+keyStr+" "+valueStr);
        }
        return res;
    }
}

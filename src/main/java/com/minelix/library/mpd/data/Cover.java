/*
 * Parses one embedded picture from a key/value response: metadata lines first, then a raw binary
 * payload read straight from the stream, which is decoded into a Bitmap on demand. parse must see
 * "Length" before "Data", because the payload read uses dataLength as its byte count.
 * getBitmapFromData returns null unless the whole payload was read. A desired size set through the
 * two setters picks a power-of-two sample size that shrinks large images.
 */
package com.minelix.library.mpd.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.minelix.ams501.util.AppLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import com.minelix.library.util.ValueParser;

public class Cover implements Serializable{
    private static final String TAG = "Cover";

    public int type; //（描述封面）类型
    public int width;
    public int height;
    public int depth;
    public int colors;  //索引图片的颜色个数
    public long dataLength;
    public byte[] data; //二进制流 图片+文字
    public Bitmap bitmap;
    public String mimeType; //image/jpeg
    public String description;

    /**
     * Zero in either desired dimension turns off downscaling in getBitmapFromData.
     */
    private int desiredBitmapWidth=0; //bitmap最终宽度
    private int desiredBitmapHeight=0;
    /**
     * Bytes actually read by the last Data pair; it is compared with dataLength to reject partial
     * payloads.
     */
    private int readedDataLength; //当前读取的数据长度


    public final static String[] CoverTypeName=new String[]
            {
                    "Other",//            0       Other
                    "file icon",//        1       32x32 pixels 'file icon' (PNG only)
                    "Other file icon",//  2       Other file icon
                    "Front cover",//      3       Cover (front)
                    "Back cover",//       4       Cover (back)
                    "Leaflet page",//     5       Leaflet page
                    "Media",//            6       Media (e.g. label side of CD)
                    "Lead artist/lead performer/soloist",//7       Lead artist/lead performer/soloist
                    "Artist/performer",// 8       Artist/performer
                    "Conductor",//        9       Conductor
                    "Band/Orchestra",//   10      Band/Orchestra
                    "Composer",//         11      Composer
                    "Lyricist/text writer",//12      Lyricist/text writer
                    "Recording Location",//13      Recording Location
                    "During recording",// 14      During recording
                    "During performance",//15      During performance
                    "Movie/video screen capture",//16      Movie/video screen capture
                    "A bright coloured fish",//17      A bright coloured fish
                    "Illustration",//     18      Illustration
                    "Band/artist logotype",//19      Band/artist logotype
                    "Publisher/Studio logotype",//20      Publisher/Studio logotype
            };

    //bitmap 从二进制数据读取
    //注意：
    //1.读取过程有可能会出现 out of memory
    //2.data不能释放，不然读取失败
    public Bitmap getBitmapFromData()
    {
        // There is nothing to decode unless the full declared payload is present; a short read
        // leaves readedDataLength below dataLength.
        if(data==null||dataLength<=0||readedDataLength!=dataLength)
            return null;
        if(width==0||height==0)
        {
            BitmapFactory.Options options=new BitmapFactory.Options();
            // A bounds-only decode fills outWidth and outHeight without allocating pixels. A value
            // of -1 means the bytes were not understood, and the old width or height is kept.
            options.inJustDecodeBounds = true;
            try {
                BitmapFactory.decodeByteArray(data,0, (int) dataLength, options);
                if(options.outWidth!=-1)
                    width=options.outWidth;
                if(options.outHeight!=-1)
                    height=options.outHeight;
            }catch (OutOfMemoryError error)
            {
                error.printStackTrace();
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        BitmapFactory.Options options=new BitmapFactory.Options();
        if(desiredBitmapWidth!=0&&desiredBitmapHeight!=0)
        {
            // Uses the smaller ratio so neither side ends up below the target. Integer division is
            // used, so a 1000x600 image with a 300x300 target gives min(3,2)=2.
            int scale=Math.min(width/desiredBitmapWidth,height/desiredBitmapHeight);
            if(scale>1)
            {
                AppLog.d(TAG,String.format("bitmap ori scale = %d",scale));

            }
            if(scale>1)
            {

                // Rounds up to the next power of two, so 3 becomes 4 and 6 becomes 8.
                scale = (int) Math.pow(2, Math.ceil(Math.log(scale) / Math.log(2)));
            }
            // Integer division yields 0 when the image is smaller than the target; this keeps the
            // decode at full size.
            if(scale<1)
                scale = 1;

            options.inSampleSize=scale;
            if(scale>1)
            {
                AppLog.d(TAG,String.format("bitmap final scale = %d",scale));
            }
        }else
        {
            options.inSampleSize=1;
        }


        Bitmap bitmap=null;
        try {
            // Decode failures, including running out of memory, are printed and yield null instead
            // of propagating.
            bitmap=BitmapFactory.decodeByteArray(data,0, (int) dataLength, options);
        }catch (OutOfMemoryError error)
        {
            error.printStackTrace();
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Matches by substring on the lowercased MIME type, so "image/JPEG" gives "jpeg". Other types,
     * and null, give null.
     */
    public String getImageFormat()
    {
        if(mimeType==null)
            return null;
        String format=mimeType.toLowerCase();
        if(format.indexOf("jpeg")!=-1)
            return "jpeg";
        else if(format.indexOf("png")!=-1)
            return "png";
        else
            return null;
    }
    public String getTypeName(){
        // A negative type, or one past the end of CoverTypeName, maps to "unknown".
        if(type>=0&&type<CoverTypeName.length) {
            return CoverTypeName[type];
        }else {
            return "unknown";
        }
    }

    /**
     * Applies one key/value pair. Any key not handled below is logged and rejected with false, and
     * "Data" also consumes dataLength bytes from inputStream.
     */
    public boolean parse(String key,String value,InputStream inputStream)
    {
        if(key==null||key.isEmpty())
            return false;

        if(key.compareTo("Type")==0)
        {
            type= ValueParser.parseInt(value,-1);
        }else if(key.compareTo("MIME")==0)
        {
            mimeType=value;
        }else if(key.compareTo("Description")==0)
        {
            description=value;
        }else if(key.compareTo("Width")==0)
        {
            width= ValueParser.parseInt(value,-1);
        }else if(key.compareTo("Height")==0)
        {
            height= ValueParser.parseInt(value,-1);
        }else if(key.compareTo("Depth")==0)
        {
            depth= ValueParser.parseInt(value, 0);
        }else if(key.compareTo("Colors")==0)
        {
            colors= ValueParser.parseInt(value, 0);
        }else if(key.compareTo("Length")==0)
        {
            dataLength= ValueParser.parseLong(value, 0);
        }else if(key.compareTo("Data")==0)
        {
            //从二进制读取前面已获取的长度
            readedDataLength=0;
            // The payload must have been announced by an earlier Length that fits in an int, since
            // it is buffered in one byte array.
            if(dataLength<=0||dataLength>Integer.MAX_VALUE)
                return false;
            // Reads in chunks of at most 8192 bytes, so a 20000-byte cover takes reads of 8192,
            // 8192 and 3616.
            int chunkSize=(int) Math.min(dataLength, 8192);
            ByteArrayOutputStream dataBuffer=new ByteArrayOutputStream(chunkSize);
            byte[] chunk=new byte[chunkSize];
            int lengthReaded=0;
            int ret=-1;
            try {
                do
                {
                    // Never requests more than what remains, so no bytes beyond the payload are
                    // taken by the loop.
                    ret= inputStream.read(chunk,0, (int) Math.min(chunkSize, dataLength -lengthReaded));
                    // End of stream, or a zero-length read, ends the loop early and leaves the
                    // payload short.
                    if( ret==-1 || ret==0)
                        break;
                    dataBuffer.write(chunk,0,ret);
                    lengthReaded+=ret;
                }
                while (lengthReaded<dataLength);
                // Reads and discards one further byte that follows the payload.
                inputStream.read(new byte[1]);
            }catch (IOException e){
                e.printStackTrace();
            }
            readedDataLength=lengthReaded;
            AppLog.d(TAG,String.format("read=%d,total=%d",lengthReaded,dataLength));
            if(lengthReaded!=dataLength)
            {
                AppLog.d(TAG,"read data error :lengthReaded=" + lengthReaded);
                return false;
            }
            // data is replaced only after a complete read. After a failed read the old array
            // stays, but readedDataLength already marks it incomplete.
            data=dataBuffer.toByteArray();
        } else {
            AppLog.d(TAG,"Cover parse err :"+key+" "+value);
            return false;
        }
        return true;
    }

    public void setDesiredBitmapHeight(int desiredBitmapHeight) {
        this.desiredBitmapHeight = desiredBitmapHeight;
    }

    public void setDesiredBitmapWidth(int desiredBitmapWidth) {
        this.desiredBitmapWidth = desiredBitmapWidth;
    }
}

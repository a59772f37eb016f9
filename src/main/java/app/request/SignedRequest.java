/*
 * Builds a signed query URL from the request's params. An apikey entry carrying deviceNumber is
 * added, the entries are sorted by name and URL-encoded into a query string, and that string is
 * stripped of punctuation and signed with HMAC-SHA1 keyed by apiKey. The stripped Base64 result is
 * appended as signature. deviceNumber and apiKey are static, so one pair set through the setters
 * serves every request.
 */
package app.request;

import com.minelix.ams501.R;
import com.minelix.dms500.AppContext;

import app.net.HttpRequest;
import com.minelix.ams501.util.AppLog;

import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 处理签名算法的请求
 */
public abstract class SignedRequest extends HttpRequest {


    public static String deviceNumber;
    public static String apiKey;

    /**
     * Removes every whitespace character and each ASCII or full-width punctuation mark listed in
     * the class, e.g. "apikey=D1&b=x%2B" becomes "apikeyD1bx2B".
     */
    public static String stripPunctuation(String s) {
        String regex = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\\s*|\t|\r|\n]";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(s);
        String after = m.replaceAll("");
        return after.trim();
    }

    public static String hmacSha1(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), "HmacSHA1");
            mac.init(secretKey);

            // String.getBytes() uses the platform default charset for both key and data; the
            // 20-byte SHA-1 digest becomes 28 Base64 characters ending in one '='.
            byte[] digest = mac.doFinal(data.getBytes());

            return new String(Base64Encoder.encode(digest));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Problems calculating HMAC", e);
        } catch (InvalidKeyException iKe) {
            throw new RuntimeException("Problems calculating HMAC", iKe);
        }
    }

    /**
     * 设置设备号。
     *
     * @param key
     */
    public static void setDeviceNumber(String key) {
        SignedRequest.deviceNumber = key;
    }

    /**
     * 设置apikey号。
     *
     * @param key
     */
    public static void setApiKey(String key) {
        SignedRequest.apiKey = key;
    }

    public String buildSignedUrl() throws Exception {
        if (this.unsignedUrl == null) {
            throw new Exception(AppContext.getInstance().getString(R.string.website_is_empty));
        }
        if (SignedRequest.apiKey == null) {
            throw new Exception(AppContext.getInstance().getString(R.string.key_is_empty));
        }
        if (SignedRequest.deviceNumber == null) {
            throw new Exception(AppContext.getInstance().getString(R.string.device_number_is_empty));
        }
        ArrayList<NameValuePair> list = null;
        if (this.params != null) {
            // Both names are added by this method, so params may not bring their own; get returns
            // null for an absent key, so only a non-null value is rejected.
            if (this.params.get("apikey") != null) {
                throw new Exception(AppContext.getInstance().getString(R.string.should_not_contain_key_apikey));
            }
            if (this.params.get("signature") != null) {
                throw new Exception(AppContext.getInstance().getString(R.string.should_not_contain_key_signature));
            }
            list = toNameValueList(this.params);
        } else {
            list = new ArrayList<NameValuePair>();
        }

        list.add(new NameValuePair("apikey", SignedRequest.deviceNumber));

        // Sorting by String.compareTo fixes the parameter order, which HashMap iteration does not,
        // so equal params always give the same signed string and query.
        Collections.sort(list, new Comparator<NameValuePair>() {
            @Override
            public int compare(NameValuePair o1, NameValuePair o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        boolean first = true;
        StringBuilder stringBuilder = new StringBuilder();
        for (NameValuePair item : list) {
            if (!first)
                stringBuilder.append("&");
            stringBuilder.append(item.name);
            stringBuilder.append("=");
            String encodedString = item.value.toString();
            try {
                encodedString = URLEncoder.encode(encodedString, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            stringBuilder.append(encodedString);
            first = false;
        }
        String urlGetPars = stringBuilder.toString();

        String gen2 = stripPunctuation(urlGetPars);
        String secret = SignedRequest.apiKey;
        String signString = null;
        try {
            signString = hmacSha1(gen2, secret);
            // The same stripping drops '+', '/' and '=' from the Base64 signature, leaving only
            // letters and digits in the URL.
            signString = stripPunctuation(signString);
            AppLog.debug("HttpUtil", "gen2=" + signString);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, params {b: "2"} with deviceNumber D1 give unsignedUrl +
        // "?apikey=D1&b=2&signature=" + signature, where the signed text was "apikeyD1b2".
        StringBuilder stringBuilderFull = new StringBuilder();
        stringBuilderFull.append(this.unsignedUrl);
        stringBuilderFull.append("?");
        stringBuilderFull.append(urlGetPars);
        stringBuilderFull.append("&");
        stringBuilderFull.append("signature=");
        stringBuilderFull.append(signString);
        return stringBuilderFull.toString();

    }
}

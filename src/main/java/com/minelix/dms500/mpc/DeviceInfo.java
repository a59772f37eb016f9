/*
 * Holds one device's address and identity, and fills them in from a block of newline-separated
 * name/value lines. setData passes each line to Parser.parserFeed and hands every parsed pair to
 * parse. It stops at the first line the parser reports as success, so any lines after that one are
 * ignored.
 */
package com.minelix.dms500.mpc;

public class DeviceInfo {

    public String ip;
    public int port;
    public String product;
    public String sn;
    public String version;
    public String alias_name;

    public DeviceInfo() {
        ip = "0.0.0.0";
        port = Mpdp.getPort();
        product = "";
        sn = "";
        version = "";
        alias_name = "";
    }

    public void setIP(String ip_addr) {
        ip = ip_addr;
    }

    public void setData(String data) {
        Parser mParser;
        String[] lines = data.split(String.valueOf('\n'));
        for (String line : lines) {
            mParser = Parser.parserFeed(line);
            if (mParser != null) {
                if (mParser.mResult == Parser.ParserResult.MPD_PARSER_PAIR) {
                    parse(mParser.mName, mParser.mValue);
                } else if (mParser.mResult == Parser.ParserResult.MPD_PARSER_SUCCESS) {
                    return;
                }
            }
        }
    }

    /**
     * Returns false only for a null or empty name; an unknown name changes nothing but still
     * returns true. A "port" value goes through Utils.toInt, so non-numeric text such as "abc"
     * sets port to -1.
     */
    public boolean parse(String name, String value) {
        boolean result = true;
        if (name != null && !name.isEmpty()) {
            if (name.compareTo("product") == 0) {
                product = value;
            } else if (name.compareTo("sn") == 0) {
                sn = value;
            } else if (name.compareTo("version") == 0) {
                version = value;
            } else if (name.compareTo("port") == 0) {
                port = Utils.toInt(value);
            } else if (name.compareTo("alias_name") == 0) {
                alias_name = value;
            }
        } else {
            result = false;
        }

        return result;
    }

}

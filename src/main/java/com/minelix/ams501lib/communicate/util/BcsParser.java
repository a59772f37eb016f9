/*
 * Splits a line into name=value pairs, each closed by ':', passes every pair to the subclass's
 * checkPair, and stops at the first problem, leaving the outcome in result and a message in error.
 */
package com.minelix.ams501lib.communicate.util;

public abstract class BcsParser {
    public enum PARSER_RESULT {
        OK,
        BAD_FORMAT,
        BAD_VALUE_PAIR
    }

    public PARSER_RESULT result;
    public String error;
    public abstract boolean checkPair(String name, String value);

    public void parse(String str) {
        result = PARSER_RESULT.OK;
        int ps = 0;
        do {
            int posSemicolon = str.indexOf(':', ps);
            // Empty segments from a leading or doubled ':' are skipped, so a string made only of
            // ':' ends as OK.
            if (ps == posSemicolon) {
                ps++;
                if (ps < str.length()) {
                    continue;
                }
                break;
            }

            // Text after the last ':' has no terminator, so "a=1:b=2" fails here; an empty string
            // fails here too.
            if (posSemicolon < 0) {
                result = PARSER_RESULT.BAD_FORMAT;
                error = "格式错误:缺少':'" + str.substring(ps);
                break;
            }

            int posEq = str.indexOf('=', ps);
            // The first '=' splits name from value, so a value may hold '=' but never ':'.
            if (posEq < 0 || posEq > posSemicolon) {
                result = PARSER_RESULT.BAD_FORMAT;
                error = "格式错误:缺少'='" + str.substring(ps);
                break;
            }
            String name = str.substring(ps, posEq);
            String value = str.substring(posEq + 1, posSemicolon);
            if (false == checkPair(name, value)) {
                result = PARSER_RESULT.BAD_VALUE_PAIR;
                error = "参数不符合格式:" + "name=" + name + ",value=" + value;
                break;
            }
            ps = posSemicolon + 1;
        } while (ps < str.length());
    }
}

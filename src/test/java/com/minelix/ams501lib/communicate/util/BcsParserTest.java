package com.minelix.ams501lib.communicate.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The query service's reply-line rules: "name=value:" pairs, stopping at the first bad one. */
public class BcsParserTest {

    /** Keeps the pairs it is given; refuses an empty name. */
    static final class Collecting extends BcsParser {
        final List<String> pairs = new ArrayList<>();

        @Override
        public boolean checkPair(String name, String value) {
            pairs.add(name + "|" + value);
            return !name.isEmpty();
        }
    }

    private static Collecting parse(String line) {
        Collecting p = new Collecting();
        p.parse(line);
        return p;
    }

    @Test
    public void pairsArriveInOrderAndEmptySegmentsAreSkipped() {
        Collecting p = parse(":lineindelay=12:result=ok::");

        assertEquals(BcsParser.PARSER_RESULT.OK, p.result);
        assertEquals(List.of("lineindelay|12", "result|ok"), p.pairs);
    }

    @Test
    public void badPairsStopTheLine() {
        Collecting noColon = parse("a=1:b=2");
        assertEquals(BcsParser.PARSER_RESULT.BAD_FORMAT, noColon.result);
        assertEquals(List.of("a|1"), noColon.pairs);

        Collecting refused = parse("a=1:=x:c=3:");
        assertEquals(BcsParser.PARSER_RESULT.BAD_VALUE_PAIR, refused.result);
        assertEquals(List.of("a|1", "|x"), refused.pairs);
    }

    @Test
    public void segmentWithoutEqualsSignIsBadFormatEvenWhenALaterPairHasOne() {
        // "ok:" has no '='; the '=' searched for belongs to the next pair.
        Collecting p = parse("ok:result=ok:");

        assertEquals(BcsParser.PARSER_RESULT.BAD_FORMAT, p.result);
        assertEquals(List.of(), p.pairs);
    }
}

/*
 * Checks how SortModel.init turns a name into one sort letter, and how the two comparators place
 * letters. Row only exposes init. HashRow changes the default letter for names with no letter to
 * "#", where plain Row gets "@". order() sorts copies of the rows and joins their letters, so a
 * whole ordering fits in one string.
 */
package com.minelix.library.sortlistview;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class PinyinComparatorTest {
    static class Row extends SortModel {
        Row(String name) {
            init(name);
        }
    }

    /**
     * Names like "", "?" or "1" take this method's letter, so a HashRow sorts as "#".
     */
    static class HashRow extends Row {
        HashRow(String name) {
            super(name);
        }

        @Override
        protected String getDefaultMessSortLetters() {
            return "#";
        }
    }

    /**
     * Copies the rows into a mutable list first, because Arrays.asList alone has a fixed size.
     */
    private static String order(Comparator<SortModel> c, SortModel... rows) {
        List<SortModel> list = new ArrayList<>(Arrays.asList(rows));
        Collections.sort(list, c);
        StringBuilder sb = new StringBuilder();
        for (SortModel m : list) {
            sb.append(m.getSortLetters());
        }
        return sb.toString();
    }

    @Test
    public void sortLetterComesFromFirstLetterOrPinyinInitial() {
        assertEquals("Z", new Row("周杰伦").getSortLetters());
        assertEquals("A", new Row("阿杜").getSortLetters());
        // The leading space is skipped and the lowercase b comes out as "B".
        assertEquals("B", new Row(" beyond").getSortLetters());
        assertEquals("@", new Row("123").getSortLetters());
        assertEquals("#", new HashRow("").getSortLetters());
    }

    @Test
    public void firstComparatorPutsHashFirstAndAtLast() {
        // PinyinComparator sorts "#" before A to Z and "@" after them.
        assertEquals("#ABZ@", order(new PinyinComparator(),
                new Row("9"), new Row("zoo"), new HashRow("?"), new Row("bee"), new Row("ant")));
    }

    @Test
    public void secondComparatorPutsHashLast() {
        // PinyinComparator2 reverses the two: "@" first, "#" last.
        assertEquals("@ABZ#", order(new PinyinComparator2(),
                new HashRow("1"), new Row("zoo"), new Row("!"), new Row("bee"), new Row("ant")));
    }
}

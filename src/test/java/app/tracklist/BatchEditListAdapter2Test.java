package app.tracklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.minelix.ams501.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fileops.FileItem;

/**
 * The device batch-edit list: rows as DeviceBatchEditFragment builds them (a letter
 * header before each letter, tracks type 0, folders type 1, a count row at the end), the selection
 * kept by BatchEditListAdapter2 and the letter jump of IndexedListAdapter.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchEditListAdapter2Test {

    private static BatchEditListAdapter2 adapter() {
        List<PhoneListItem> rows = Arrays.asList(
                new PhoneListItem("A"),
                new PhoneListItem(0, "Aurora Lane - Morning Road.mp3", "Aurora Lane", "First Light",
                        R.drawable.icon_list_music, "/InternalStorage/Aurora Lane - Morning Road.mp3"),
                new PhoneListItem("J"),
                new PhoneListItem(1, "Jazz", null, null, R.drawable.icon_list_folder, "/InternalStorage/Jazz"),
                new PhoneListItem(2));
        return new BatchEditListAdapter2(RuntimeEnvironment.getApplication(), rows);
    }

    /** Checked items as "type path title", in path order. */
    private static List<String> picked(BatchEditListAdapter2 a) {
        TreeMap<String, String> m = new TreeMap<>();
        for (FileItem f : a.getCheckedItems()) {
            m.put(f.path, f.type + " " + f.path + " " + f.title);
        }
        return new ArrayList<>(m.values());
    }

    @Test
    public void selectionCountsAndReturnsOnlyContentRows() {
        BatchEditListAdapter2 a = adapter();

        a.toggleChecked(3);
        assertEquals(1, a.countChecked());
        assertFalse(a.isAllChecked());
        a.toggleChecked(1);
        assertTrue(a.isAllChecked());
        assertEquals(Arrays.asList(
                "0 /InternalStorage/Aurora Lane - Morning Road.mp3 Aurora Lane - Morning Road.mp3",
                "1 /InternalStorage/Jazz Jazz"), picked(a));
        a.toggleChecked(3);
        assertEquals(1, a.countChecked());

        a.clearSelection();
        assertEquals(0, a.countChecked());
        assertFalse(a.isAllChecked());
        assertTrue(a.getCheckedItems().isEmpty());

        a.selectAll();
        assertEquals(2, a.countChecked());
        assertTrue(a.isAllChecked());
        assertEquals(2, picked(a).size());
    }

    @Test
    public void letterJumpFindsTheHeaderOrTheNextOne() {
        BatchEditListAdapter2 a = adapter();

        assertEquals(0, a.getPositionForSection('A'));
        assertEquals(2, a.getPositionForSection('J'));
        assertEquals(2, a.getPositionForSection('B'));       // no B: the next letter's header
        assertEquals(0, a.getPositionForSection('#'));       // before every letter
        assertEquals(4, a.getPositionForSection('Z'));       // past the last: the count row
    }
}

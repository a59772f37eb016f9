package com.minelix.ams501.fragment;

import static org.junit.Assert.assertEquals;

import com.minelix.ams501.util.AlbumComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.tracklist.CoverItem;

/**
 * The composer filter of the device library, on the list showComposers builds from the
 * device's answer (sorted, with the count row at the end), with the comparator and adapter the
 * screen sets up.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceComposerListFragmentTest {

    private static List<String> shown(DeviceComposerListFragment f) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < f.adapter.getCount(); i++) {
            names.add(((CoverItem) f.adapter.getItem(i)).getName());
        }
        return names;
    }

    @Test
    public void filterKeepsMatchingComposersAndEmptyTextRestoresTheList() {
        DeviceComposerListFragment f = new DeviceComposerListFragment();
        f.composers = new ArrayList<>();
        f.sortComparator = new AlbumComparator();
        f.adapter = f.new ComposerListAdapter(RuntimeEnvironment.getApplication(), f.composers);
        f.showComposers(Arrays.asList("Mozart", "bach", "Beethoven", "Barber"));

        f.filterComposers("BA");
        assertEquals(Arrays.asList("bach", "Barber"), shown(f));

        f.filterComposers("");
        assertEquals(Arrays.asList("bach", "Beethoven", "Barber", "Mozart", null), shown(f));
    }
}

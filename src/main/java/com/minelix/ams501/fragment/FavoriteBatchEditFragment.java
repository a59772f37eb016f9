/*
 * Handles the favorites batch edit: after the base unfavorite step runs, it removes the checked
 * content rows from sourceItems and redisplays the remaining list.
 */
package com.minelix.ams501.fragment;

import app.tracklist.TrackListItem;

import com.minelix.ams501.adapter.ListItemType;

public class FavoriteBatchEditFragment extends CommonBatchEditFragment {


    @Override
    public String getFragmentName() {
        return "FavoriteBatchEditFragment";
    }

    @Override
    public void unfavoriteSelected() {
        super.unfavoriteSelected();
        // drop every checked content item from the source list, then redisplay it
        for (TrackListItem item : items) {
            // Only rows that are both checked and of type CONTENT are removed; rows of other types
            // stay in the list.
            if(item.type==ListItemType.CONTENT&&item.checked){
                sourceItems.remove(item);
            }
        }
        refreshList(sourceItems);
    }
}

/*
 * A SortModel list item whose name is passed to SortModel.init when it is built.
 */
package com.minelix.dms500phone;

import com.minelix.library.sortlistview.SortModel;

public class SortableListItemInfo extends SortModel {

    public SortableListItemInfo(String strName) {
        init(strName);
    }

}

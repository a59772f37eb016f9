/*
 * Row model for ModelListAdapter with one constructor per row shape: no arguments for the header,
 * an int total for the footer, a single string for an index label, and a name with otherValue, the
 * count shown on content rows.
 */
package com.minelix.ams501.adapter;

public class ModelListItemInfo extends ComplexListItemInfo{
	public String strIndex;
	public int otherValue;
	public int total;

   public ModelListItemInfo(
	        String strName, int otherValue )
	    {
	        super(strName);
	        this.otherValue = otherValue;
	    }

	public ModelListItemInfo()
    {
        super(ListItemType.TOP);
    }

    public ModelListItemInfo(int total )
    {
        super(ListItemType.BOTTOM);
        this.total = total;
    }

    public ModelListItemInfo( String strIndex )
    {
        super(strIndex);

        // INDEX is set after super(strIndex) so it replaces whatever type the String superclass
        // constructor assigns.
        this.setType(ListItemType.INDEX);
        this.strIndex = strIndex;
    }


}

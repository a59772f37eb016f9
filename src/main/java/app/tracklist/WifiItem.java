package app.tracklist;

import com.minelix.ams501.adapter.ListItemType;

/**
 * Wi-Fi list entry: a TOP header when built empty, or a named network with its signal strength.
 */
public class WifiItem extends ListItem
{
	public int itemCount;
	
	public int signalStrength;
	
	public WifiItem()
	{
		super(ListItemType.TOP);
	}
	
	public WifiItem(String groupName, int signalStrength)
	{
		super(groupName);
		this.signalStrength = signalStrength;
	}
}

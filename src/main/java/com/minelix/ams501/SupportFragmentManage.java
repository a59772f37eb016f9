/*
 * Declares, on top of the library's fragment-manager base typed to BaseSupportFragment, the
 * services an implementer gives its fragments: three Toast overloads plus toast, access to the
 * bottom, off-car-mode and title bar fragments, switching between content and menu, and changing
 * the background image.
 */
package com.minelix.ams501;

import com.minelix.ams501.fragment.BaseSupportFragment;
import com.minelix.ams501.fragment.BottomBarFragment;
import com.minelix.ams501.fragment.OffCarModeBarFragment;
import com.minelix.ams501.fragment.TitleBarFragment;
import com.minelix.library.framework.SupportFragmentManageBase;

public interface SupportFragmentManage extends SupportFragmentManageBase<BaseSupportFragment> 
{
	public void Toast(String string, int length);
	public void Toast(int string_id, String string, int length);
	public void Toast(int string_id, int length);

	public BottomBarFragment getBottomBar();
	public OffCarModeBarFragment getOffCarModeBar();
	public TitleBarFragment getTitleBar();

	public void toast(String string);
	
	//切换中间内容
	public void showContent();
	//显示菜单
	public void showMenu();
	
	public void changeBackgroundImage(int id);
}

/*
 * Builds a themed screen with an action bar at the top or bottom, a FrameLayout filling the
 * remaining space, and a shadow along the bar's edge. The root is wrapped through PopupEngine;
 * that wrapper is exposed by getPopupWrapper, given to the action bar, and checked on Back so an
 * open popup can take the key. Subclasses supply the menu listener and add views to mContainer.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

abstract public class ActionBarFrameActivity extends ActivityWithLoader
{
	/**
	 * Id the container and the shadow use to place themselves relative to the bar.
	 */
	public static final int	ID_ACTION_BAR			= 10000;
	
	public ActionBarEx		mActionBar;
	public RelativeLayout		mMainLayout;
	protected View			mContentView;
	protected FrameLayout		mContainer;

	/**
	 * The PopupEngine wrapper set as the activity's content view, not the inner RelativeLayout.
	 */
	public View 			getPopupWrapper() { return mContentView; }

	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		ThemePrefs theme = ThemePrefs.getInstance(this); 
		// When set, the dark variant of each theme is used even if the theme is light.
		boolean darkBgFix = Prefs.getInstance(ActionBarFrameActivity.this).getBoolean("appDarkBgFix");
		
		if (!darkBgFix) {
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(theme.isLight() ? android.R.style.Theme_DeviceDefault_Light : android.R.style.Theme_DeviceDefault);
			else
			if (Utils.isAPI(11))
				setTheme(theme.isLight() ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);
			else
				setTheme(theme.isLight() ? android.R.style.Theme_Light : android.R.style.Theme_Black);
		} else {
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(android.R.style.Theme_DeviceDefault);
			else
			if (Utils.isAPI(11))
				setTheme(android.R.style.Theme_Holo);
			else
				setTheme(android.R.style.Theme_Black);
		}
		
	    // Has to precede setContentView, or Android throws on the window feature request.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		mMainLayout = new RelativeLayout(this);
		mContentView = PopupEngine.wrapContentView(mMainLayout);
		
		setContentView(mContentView);
		
		
		// A stored value of 0 means top; any other value places the bar at the bottom.
		boolean actionBarOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		mActionBar = new ActionBarEx(this, mContentView, actionBarOnTop, prepareMenuListener());
		RelativeLayout.LayoutParams menuLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(menuLayout);
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);
		
		RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Bar on top: the container lies below it and reaches the parent's bottom; bar at the
		// bottom: it lies above it and reaches the parent's top.
		containerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		containerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		
		// A FrameLayout stacks its children in the same area, so later views cover earlier ones.
		mContainer = new FrameLayout(this);
		mContainer.setLayoutParams(containerLayout);
		
		mContainer.setBackgroundColor(theme.getColor(1));
		mMainLayout.addView(mContainer);
		
		
		ShadowView shadowView = new ShadowView(this, actionBarOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
		// Added last so it is drawn over the bar and the container.
		mMainLayout.addView(shadowView);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Consumes the Menu key by opening the action bar menu.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			mActionBar.showMenu();
			return true;
		} // if
		
		return super.onKeyUp(keyCode, event);
	} // onKeyUp	
	
	abstract protected PopupEngine.MenuListener	prepareMenuListener();
	
	/**
	 * True only if a popup container exists in the wrapper and it handled Back; otherwise the
	 * activity's default Back runs.
	 */
	protected boolean processBackButton()
	{
	    PopupEngine.PopupContainer popup = PopupEngine.getContainerFromWrapper(mContentView);
	    if (popup != null)
	    	return popup.onBackPressed();
	    
	    return false;
	}
	
	@Override
	public void onBackPressed()
	{
	    if (processBackButton())
	        return;
	    
		super.onBackPressed();
	}
}

/*
 * Builds a themed screen with an action bar at the top or bottom, a RelativeLayout container
 * filling the rest of the screen, and a shadow along the bar's edge. The root is wrapped through
 * PopupEngine; the wrapper is public, exposed by getPopupWrapper, handed to the action bar, and
 * searched on Back so an open popup can consume the key. Subclasses supply the menu listener and
 * lay out their views inside mContainer.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.RelativeLayout;

import net.ixsaza.pi3.compatibility.loader.ActivityWithLoader;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

abstract public class ActionBarRelativeActivity extends ActivityWithLoader
{
	public static final int		ID_ACTION_BAR			= 10000;
	
	public ActionBarEx 			mActionBar;
	public RelativeLayout 		mMainLayout;
	public View					mContentView;
	protected RelativeLayout	mContainer;

	/**
	 * Returns the PopupEngine wrapper used as the content view, not the inner RelativeLayout.
	 */
	public View 			getPopupWrapper() { return mContentView; }

	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

	    ThemePrefs theme = ThemePrefs.getInstance(this); 
	    // When this preference is set, the dark theme is chosen regardless of the light setting.
	    boolean darkBgFix = Prefs.getInstance(ActionBarRelativeActivity.this).getBoolean("appDarkBgFix");
		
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
		
	    // Must be called before setContentView; Android refuses feature requests after content is
	    // added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		mMainLayout = new RelativeLayout(this);
		mContentView = PopupEngine.wrapContentView(mMainLayout);
		
		setContentView(mContentView);
		
		
		// 0 places the bar at the top; any other stored value places it at the bottom.
		boolean actionBarOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		mActionBar = new ActionBarEx(this, mContentView, actionBarOnTop, prepareMenuListener());
		RelativeLayout.LayoutParams menuLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(menuLayout);
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);
		
		RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Bar on top: the container goes below it and reaches the parent's bottom; bar at the
		// bottom: above it, reaching the parent's top.
		containerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		containerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		
		// A RelativeLayout, so subclasses can position their children with relative layout rules.
		mContainer = new RelativeLayout(this);
		mContainer.setLayoutParams(containerLayout);
		
		mContainer.setBackgroundColor(theme.getColor(1));
		mMainLayout.addView(mContainer);
		
		
		ShadowView shadowView = new ShadowView(this, actionBarOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
		// Added last so it is drawn over the action bar and the container.
		mMainLayout.addView(shadowView);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The Menu key opens the action bar menu and is consumed; any other key goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			mActionBar.showMenu();
			return true;
		} // if
		
		return super.onKeyUp(keyCode, event);
	} // onKeyUp
	
	abstract protected PopupEngine.MenuListener	prepareMenuListener();
	
	/**
	 * True only if the wrapper holds a popup container that handled Back; false lets onBackPressed
	 * fall through to the default behaviour.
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

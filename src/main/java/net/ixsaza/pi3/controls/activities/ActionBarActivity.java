/*
 * Builds a themed screen with an action bar pinned to the top or bottom, a scrolling vertical
 * content area filling the rest, and a shadow strip along the bar's edge. The root layout is
 * wrapped through PopupEngine, and that wrapper is given to the action bar and searched again on
 * Back so an open popup can take the key first. Subclasses supply the menu listener and add their
 * views to getContainer().
 */
package net.ixsaza.pi3.controls.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.ShadowView;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

abstract public class ActionBarActivity extends BaseActivity
{
	/**
	 * Id of the action bar, so the scroller and the shadow can be placed relative to it.
	 */
	public static final int		ID_ACTION_BAR		= 10000;

	protected ActionBarEx 		mActionBar;
	RelativeLayout				mMainLayout;
	protected View				mContentView;
	protected LinearLayout		mContainer;
	ScrollView					mScroller;
	
	public LinearLayout			getContainer()	{	return mContainer;	}
	
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);

		ThemePrefs theme = ThemePrefs.getInstance(this); 
		// When this preference is set, the dark theme variant is used whether or not the theme is
		// light.
		boolean darkBgFix = Prefs.getInstance(ActionBarActivity.this).getBoolean("appDarkBgFix");
		
		if (!darkBgFix) {
			// The theme is set before any view is built below, so those views pick it up.
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(theme.isLight() ? android.R.style.Theme_DeviceDefault_Light : android.R.style.Theme_DeviceDefault);
			else
			if (Utils.isAPI(11))
				setTheme(theme.isLight() ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo);
			else
			{		
				setTheme(theme.isLight() ? android.R.style.Theme_Light : android.R.style.Theme_Black);
			}
		} else {
			if (Utils.isAPI(14) && !Utils.isKindle())
				setTheme(android.R.style.Theme_DeviceDefault);
			else
			if (Utils.isAPI(11))
				setTheme(android.R.style.Theme_Holo);
			else
				setTheme(android.R.style.Theme_Black);
		}

	    // Must come before setContentView, because Android rejects window feature requests once
	    // content has been added.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    
		mMainLayout = new RelativeLayout(this);
		mContentView = PopupEngine.wrapContentView(mMainLayout);
		
		setContentView(mContentView);
		
		
		// A stored position of 0 puts the bar at the top; any other value, such as 1, puts it at
		// the bottom.
		boolean actionBarOnTop = Prefs.getInstance(this).getInt("abActionBarPos") == 0;
		mActionBar = new ActionBarEx(this, mContentView, actionBarOnTop, prepareMenuListener()); 
		RelativeLayout.LayoutParams menuLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		menuLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActionBar.setLayoutParams(menuLayout);
		mActionBar.setId(ID_ACTION_BAR);
		mMainLayout.addView(mActionBar);
		
		// Calls onScrollerTap on each touch-down, then passes the event on unchanged, so scrolling
		// still works.
		mScroller = new ScrollView(this){
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					onScrollerTap();
				return super.onTouchEvent(event);
			}
		};
		mContainer = new LinearLayout(this);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		
		
		RelativeLayout.LayoutParams scrollerLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// With the bar on top, the scroller sits below it and reaches the parent's bottom;
		// otherwise it sits above it and reaches the top.
		scrollerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.BELOW : RelativeLayout.ABOVE, ID_ACTION_BAR);
		scrollerLayout.addRule(mActionBar.isOnTop() ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		mScroller.setLayoutParams(scrollerLayout);
		
		mScroller.setBackgroundColor(theme.getColor(1));
		mContainer.setBackgroundColor(Color.TRANSPARENT);
		mMainLayout.addView(mScroller);
		
		// A ScrollView accepts only one direct child, so all page content goes into this
		// LinearLayout.
		mScroller.addView(mContainer);
		
		
		// Added last so it draws over both the bar and the scroller.
		ShadowView shadowView = new ShadowView(this, actionBarOnTop ? ShadowView.Direction.TOP_TO_BOTTOM : ShadowView.Direction.BOTTOM_TO_TOP);
		shadowView.setupRelativeLayoutParams(ID_ACTION_BAR);
		mMainLayout.addView(shadowView);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// The Menu key opens the action bar menu and is consumed; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			mActionBar.showMenu();
			return true;
		} // if
		
		return super.onKeyUp(keyCode, event);
	} // onKeyUp	
	
	abstract protected PopupEngine.MenuListener	prepareMenuListener();
	protected void onScrollerTap() { }
	
	/**
	 * Returns true only when the wrapper holds a popup container that reports it handled Back;
	 * false lets the activity handle Back itself.
	 */
	protected boolean processBackButton()
	{
	    PopupEngine.PopupContainer p = PopupEngine.getContainerFromWrapper(mContentView);
	    if (p != null)
	    	return p.onBackPressed();
	    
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

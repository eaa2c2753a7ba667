/*
 * Puts a ListView and an empty-state label into the inherited RelativeLayout container and shows
 * only one of them at a time.
 */
package net.ixsaza.pi3.controls.activities;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

import net.ixsaza.pi3.prefs.ThemePrefs;

abstract public class ActionBarListActivity extends ActionBarRelativeActivity
{
	public ListView 	mListView;
	protected TextView	mEmptyList;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		
		// Runs after super.onCreate, so mContainer already exists; subclasses can override
		// createListView to supply a different ListView.
		mListView = createListView();
		mListView.setBackgroundColor(Color.TRANSPARENT);
		// Added without layout rules, so both the list and the label fill the container from its
		// top-left corner.
		mContainer.addView(mListView);
		
		ThemePrefs theme = ThemePrefs.getInstance(this);
		
		// empty list
		mEmptyList = new TextView(this);
		mEmptyList.setGravity(Gravity.CENTER);
		mEmptyList.setTextColor(theme.getColor(7));
		mEmptyList.setBackgroundColor(Color.TRANSPARENT);
		mContainer.addView(mEmptyList);
		
		// style list
		
		mListView.setCacheColorHint(Color.TRANSPARENT);
		
		// remove dividers from list
	    mListView.setDivider(null);
	    mListView.setDividerHeight(0);
	    
	    // remove padding from list
	    mListView.setPadding(0, 0, 0, 0);
	    
	    // theme selectors
		mListView.setSelector(theme.getButtonBg());
	    mListView.setBackgroundColor(theme.getColor(1));
	    
	    mListView.setFastScrollEnabled(false);	    
	    mListView.setFadingEdgeLength(0); 
		
	    // start with the list shown and the empty label hidden
	    showEmptyLabel(false);	    
	}
	
	/**
	 * Factory hook, called once from onCreate.
	 */
	protected ListView createListView() { return new ListView(this);	}
	
	/**
	 * Takes a string resource id; mEmptyList exists only after onCreate.
	 */
	public void setEmptyListLabel(int res) { mEmptyList.setText(res);	}
	
	/**
	 * true hides the list and shows the label; false does the reverse.
	 */
	public void showEmptyLabel(boolean value)
	{
		mListView.setVisibility(value ? ListView.GONE : ListView.VISIBLE);
		mEmptyList.setVisibility(value ? TextView.VISIBLE : TextView.GONE);
	}
}

/*
 * Edits a recurrence rule next to a live calendar preview. The rule comes in as a string in the
 * "rule" extra, is parsed into mRRule, and is loaded into both a simple and a custom control
 * panel. A radio group chooses which panel shows. onRRuleChanged stores each new rule and passes
 * it, with mBaseDate, to the preview loader. A draggable split holds the controls and the preview,
 * and its ratio is saved for each orientation. Done returns the rule as a string plus the optional
 * cookie.
 */
package net.ixsaza.pi3.controls.rrule;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.ical.values.Frequency;
import com.google.ical.values.RRule;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.CurrentDayTracker;
import net.ixsaza.pi3.controls.FlexibleDividerViewGroup;
import net.ixsaza.pi3.controls.PIRadioGroup;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.mainview.calendar.CalendarListView;
import net.ixsaza.pi3.mainview.calendar.DataLoaderEvents;
import net.ixsaza.pi3.mainview.calendar.DataLoaderRecur;
import net.ixsaza.pi3.mainview.calendar.IDataLoader;
import net.ixsaza.pi3.prefs.RatioPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsRRule;

public class RRuleConfigureActivity extends ActionBarFrameActivity implements CurrentDayTracker, OnRRuleChangeListener
{
	/**
	 * Ids of the two radio controls; they are also saved under "type".
	 */
	public static final int TYPE_SIMPLE = 1; 
	public static final int TYPE_CUSTOM = 2; 
	
	/**
	 * Smallest split ratio allowed for portrait and landscape; passed to the divider as its
	 * minimum.
	 */
	public static final float MIN_RATIO_P = 0.4f;
	public static final float MIN_RATIO_L = 0.6f;
	
	public static final float DEFAULT_RATIO_P = 0.6f;
	public static final float DEFAULT_RATIO_L = 0.7f;
	
	FlexibleDividerViewGroup mRoot;
	CalendarListView mPreview;
	PIRadioGroup mSelectorType;
	
	LinearLayout mControlsContainer;
	FrameLayout mControlsFrame;
	RRuleControlsSimple mSimpleControls;
	RRuleControlsCustom mCustomControls;
	
	/**
	 * The "date" extra; it is passed with the rule to the preview loader and to both panels.
	 */
	long mBaseDate;
	DataLoaderRecur mPreviewLoader;
	
	String mCookie;
	
	RRule mRRule;
	RatioPrefs mRatioPrefs;
	ThemePrefs mTheme;
	
	@Override
	protected PopupEngine.MenuListener prepareMenuListener()
	{
		return new PopupEngine.BasicMenuListener()
		{
			@Override
			public void itemSelected(int itemCode)
			{
			}
		};
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		mRatioPrefs = RatioPrefs.getInstance(this);
		mTheme = ThemePrefs.getInstance(this);
		
		// When a drag ends, the ratio is stored under a key for the current orientation, so
		// portrait and landscape keep separate splits. The stored value is read back below.
		mRoot = new FlexibleDividerViewGroup(this)
		{
			@Override
			protected void trackingFinished()
			{
				float ratio = getRatio();
				mRatioPrefs.setFloat(Utils.isLandscape(getContext()) ? "appRecRatioL" : "appRecRatioP", ratio);
			}
		};
		
		mContainer.addView(mRoot);
		
		boolean isLandscape = Utils.isLandscape(this);
		
		mControlsContainer = new LinearLayout(this);
		mControlsContainer.setOrientation(LinearLayout.VERTICAL);
		
		// On recreation the saved bundle is used, so "rowId" survives; onSaveInstanceState copies
		// it from the intent.
		Bundle args = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
		
		long[] ids;
		
		// Without a "rowId", the events loader gets an empty id array.
		if (args.containsKey("rowId"))
			ids = new long[] { args.getLong("rowId") };
		else 
			ids = new long[0];
		
		mPreviewLoader = new DataLoaderRecur();
		// The preview ignores day taps.
		mPreview = new CalendarListView(this, this, false, new IDataLoader[] { new DataLoaderEvents(3, ids), mPreviewLoader })
		{
			@Override
			public void onDayTapped(int julianDay)
			{};
		};
		mPreview.getBoxLines().set(isLandscape, !isLandscape, false, false);
		
		float ratio = mRatioPrefs.getFloat(isLandscape ? "appRecRatioL" : "appRecRatioP");
		float min = isLandscape ? MIN_RATIO_L : MIN_RATIO_P;
		
		// Controls come first and the preview second: side by side in landscape, stacked in
		// portrait, using the stored ratio and that orientation's minimum.
		mRoot.init
		(
			new View[] 
			{
					mControlsContainer, 
					mPreview
			},
			isLandscape ? FlexibleDividerViewGroup.Orientation.LEFT_RIGHT : FlexibleDividerViewGroup.Orientation.TOP_BOTTOM,
			ratio, 
			min, 
			1.0f
		);
		
		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				RRuleConfigureActivity.this.setResult(RESULT_CANCELED);
				finish();
			}
		}));

		mActionBar.addButton(mActionBar.getTextButton(true, R.string.button_done, R.drawable.btn_finish, new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent data = new Intent();
				
				if(mCookie != null)
					data.putExtra("cookie", mCookie);
				
				data.putExtra("rule", UtilsRRule.rruleToString(mRRule));
				
				RRuleConfigureActivity.this.setResult(RESULT_OK, data);
				finish();
			}
		}));

		// Each selection change switches the visible panel.
		mSelectorType = new PIRadioGroup(this)
		{
			public void radioSelected(int id)
			{
				super.radioSelected(id);
				
				RRuleConfigureActivity.this.updateVisibility();
			};
		};
		mSelectorType.addControl(TYPE_SIMPLE).setText(R.string.label_recurrence_simple);
		mSelectorType.addControl(TYPE_CUSTOM).setText(R.string.label_recurrence_custom);
		
		mControlsContainer.addView(mSelectorType);
		mControlsContainer.addView(Utils.getSeparatorView(this, mTheme.getColor(3), 1));
		
		mControlsFrame = new FrameLayout(this);
		mControlsFrame.setLayoutParams(Utils.fillLayout());
		mControlsContainer.addView(mControlsFrame);
		
		mSimpleControls = new RRuleControlsSimple(this, this);
		mCustomControls = new RRuleControlsCustom(this, this);
		
		mControlsFrame.addView(mSimpleControls);
		mControlsFrame.addView(mCustomControls);
		
		// On recreation, init waits for onRestoreInstanceState.
		if (savedInstanceState == null)
			init(getIntent().getExtras());
		
		mActionBar.hideMenu();
	}

	@Override
	public int getCurrentDay()
	{
		return UtilsDate.getTodayJulianDay();
	}
	
	@Override
	public void setCurrentMonthYear(int month, int year) { }
	
	/**
	 * Order matters: the rule is parsed and sent to the preview, then both panels are loaded, and
	 * only then is the type checked and visibility set. The type comes from the bundle when it was
	 * saved, otherwise from isSimple.
	 */
	private void init(Bundle bundle)
	{
		if (bundle.containsKey("cookie"))
			mCookie = bundle.getString("cookie");
		
		String rruleSrc = bundle.getString("rule");
		mRRule = UtilsRRule.stringToRRule(rruleSrc);
		
		mBaseDate = bundle.getLong("date");
		
		mPreviewLoader.setRRule(mBaseDate, mRRule);
		
		int type =
			bundle.containsKey("type") ? 
			bundle.getInt("type") : 
			(RRuleControlsSimple.isSimple(mRRule, mBaseDate) ?  TYPE_SIMPLE : TYPE_CUSTOM);
		
		mSimpleControls.setRRule(mRRule, mBaseDate);
		mCustomControls.setRRule(mRRule, mBaseDate);
		
		mSelectorType.checkControl(type);
		updateVisibility();
	}

	/**
	 * A panel swaps in only when the other panel is visible, so selecting the shown type again
	 * does nothing. The panel coming into view is reloaded with mRRule so it shows edits made in
	 * the other panel.
	 */
	private void updateVisibility()
	{
		int checked = mSelectorType.getCheckedControl();
		
		if (checked == TYPE_SIMPLE)
		{
			if (mCustomControls.getVisibility() == View.VISIBLE)
			{
				mSimpleControls.setVisibility(View.VISIBLE);
				mCustomControls.setVisibility(View.GONE);
				mSimpleControls.setRRule(mRRule, mBaseDate);
			}
		}
		else
		{
			if (mSimpleControls.getVisibility() == View.VISIBLE)
			{
				mCustomControls.setVisibility(View.VISIBLE);
				mSimpleControls.setVisibility(View.GONE);
				
				// A null rule becomes daily with interval 1 before the custom panel loads. Routing
				// it through onRRuleChanged also updates the preview.
				if (mRRule == null)
				{
					RRule rrule = new RRule();
					
					rrule.setFreq(Frequency.DAILY);
					rrule.setInterval(1);
					
					onRRuleChanged(rrule);
				}
				
				mCustomControls.setRRule(mRRule, mBaseDate);
			}
		}
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		init(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if(mCookie != null)
			outState.putString("cookie", mCookie);
		
		// Copied from the intent, because onCreate reads "rowId" from the saved bundle on
		// recreation.
		if (getIntent().hasExtra("rowId"))
			outState.putLong("rowId", getIntent().getLongExtra("rowId", 0));
		
		// Saving the type keeps the user's panel on restore instead of recomputing it with
		// isSimple.
		outState.putInt("type", mSelectorType.getCheckedControl());
		outState.putLong("date", mBaseDate);
		outState.putString("rule", UtilsRRule.rruleToString(mRRule));
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRRuleChanged(RRule rrule)
	{
		// Stores the given rule itself, not a copy.
		this.mRRule = rrule;
		mPreviewLoader.setRRule(mBaseDate, mRRule);
	}
}

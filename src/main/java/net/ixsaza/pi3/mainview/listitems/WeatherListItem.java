/*
 * Renders one day of weather as a list row. init scales the text and the icon by the font factor,
 * and it reads the weatherUnit preference to choose Fahrenheit or Celsius. setWeather then fills
 * the description, icon and temperature views from a ModelWeather. init must run before
 * setWeather, because setWeather reads the unit flag and degree suffix that init sets. The week
 * variant shows only the high temperature, while the normal variant adds a smaller, dimmer low
 * temperature and the unit label.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelWeather;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.Weather;

public class WeatherListItem extends BaseListItem {

	ModelWeather mModel;
	boolean mIsF;
	String mDegrees;

	public WeatherListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeatherListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void init(float fontScalling) {
		init(fontScalling, false);
	}

	public void init(float fontScalling, boolean forWeek) {
		super.init(fontScalling);

		setTextSize(R.id.textTemp, fontScalling);
		setTextSize(R.id.textDescription, fontScalling, forWeek);

		View image = findViewById(R.id.imageWeather);
		ViewGroup.LayoutParams params = image.getLayoutParams();
		// The icon grows with the font factor, and the int cast drops any fraction: at factor 1.5
		// a 25 px wide icon becomes 37 px.
		params.width = (int) (params.width * fontScalling);
		params.height = (int) (params.height * fontScalling);
		image.setLayoutParams(params);

		// A weatherUnit of 0 selects Fahrenheit, and any other value selects Celsius.
		mIsF = Prefs.getInstance(getContext()).getInt("weatherUnit") == 0;
		mDegrees = " " + getContext().getString(mIsF ? R.string.label_degree_f : R.string.label_degree_c);
	}

	public void setWeather(ModelWeather model, int calendarColor, boolean forWeek) {
		mModel = model;
		int color = mTextColor;
		mBgColor = calendarColor;

		TextView tvDescription = (TextView) findViewById(R.id.textDescription);

		// The builders are shared and reused on every call, so both their text and their spans are
		// cleared before the row is rebuilt.
		mBuilderTitle.clear();
		mBuilderTitle.clearSpans();

		// Only today's row gets the live temperature as a prefix. If no current reading is
		// available, the row shows just the description.
		if (mModel.mJd == UtilsDate.getTodayJulianDay()) {
			Weather.NowInfo now = Weather.getInstance(getContext()).getNowInfo();
			if (now != null) {
				mBuilderTitle.append(String.valueOf(mIsF ? now.mTempF : now.mTempC));
				mBuilderTitle.append("\u00B0 ");
				// The bold span covers only the current-temperature prefix appended so far, not
				// the description appended after it.
				mBuilderTitle.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, mBuilderTitle.length(),
						Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}
		}
		mBuilderTitle.append(mModel.mDayInfo.mDescription);
		tvDescription.setText(mBuilderTitle);
		tvDescription.setTextColor(color);

		ImageView image = (ImageView) findViewById(R.id.imageWeather);
		image.setImageResource(mModel.mDayInfo.mIconResId);
		image.setColorFilter(color);

		mBuilderTime.clear();
		mBuilderTime.clearSpans();

		mBuilderTime.append(String.valueOf(mIsF ? mModel.mDayInfo.mTempHighF : mModel.mDayInfo.mTempHighC));
		mBuilderTime.append("\u00B0");

		if (!forWeek) {
			// start marks where the low-temperature part begins, so the size and colour spans
			// cover only "/low° unit" and the high stays at full size.
			int start = mBuilderTime.length();
			mBuilderTime.append("/");
			mBuilderTime.append(String.valueOf(mIsF ? mModel.mDayInfo.mTempLowF : mModel.mDayInfo.mTempLowC));
			mBuilderTime.append("\u00B0");
			mBuilderTime.append(mDegrees);
			mBuilderTime.setSpan(new RelativeSizeSpan(0.9f), start, mBuilderTime.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			// The alpha byte is ANDed with 0xa0 and RGB is kept, so an opaque 0xff000000 becomes
			// 0xa0000000 and the low part is drawn fainter.
			mBuilderTime.setSpan(new ForegroundColorSpan(color & 0xa0ffffff), start, mBuilderTime.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}

		TextView mTvTemp = (TextView) findViewById(R.id.textTemp);
		// SpannableString copies the builder's text and spans, so the next rebuild of the shared
		// builder does not change what this view shows.
		mTvTemp.setText(new SpannableString(mBuilderTime));
		mTvTemp.setTextColor(color);
	}
}

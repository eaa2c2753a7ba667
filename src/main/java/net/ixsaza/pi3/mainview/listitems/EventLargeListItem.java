/*
 * Fills one list row from a ModelInstance: a coloured badge strip, a time column, the title with
 * emoji, alarm and repeat markers, and a location line. build creates the views once in each
 * constructor. init(scale) sets text sizes, padding, minimum sizes and mSingleLine, which setEvent
 * reads together with mCompact to shape the time text. setEvent picks colours from the
 * preferences, formats the time for the day jd and rebuilds the texts in the shared builders
 * mBuilderTime and mBuilderTitle, clearing them first on each call.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Event row: a time column (start and end, "all day", or the date when no day is given), the
 * title with its icons and, below it, the location. The row is built in code under the inflated
 * root.
 */
public class EventLargeListItem extends BaseListItem
{
    /**
     * Base sizes in sp; init multiplies them by the row's scale.
     */
    static final float TITLE_SIZE = 16.0f;
    static final float DETAIL_SIZE = 13.0f;

    LinearLayout mContent;
    View mBadge;
    TextView mTime;
    TextView mTitle;
    TextView mLocation;
    /**
     * Set in init; a compact row is single-line whatever the caller passes.
     */
    boolean mSingleLine;
    /** Compact rows (EventSmallListItem) show the start time only and no location line. */
    boolean mCompact;
    ModelInstance mModel;

    public EventLargeListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(context);
    }

    public EventLargeListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        build(context);
    }

    private void build(Context context)
    {
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        mContent.setGravity(Gravity.CENTER_VERTICAL);
        mContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mBadge = new View(context);
        // A fixed 4dp wide and as tall as the row; setEvent shows it only in colour mode 2.
        mBadge.setLayoutParams(new LinearLayout.LayoutParams(Utils.scale(context, 4), LinearLayout.LayoutParams.MATCH_PARENT));
        mContent.addView(mBadge);

        mTime = new TextView(context);
        mTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mContent.addView(mTime);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 gives the title and location all the width left after the badge
        // and the time column.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mTitle = new TextView(context);
        texts.addView(mTitle);
        mLocation = new TextView(context);
        mLocation.setSingleLine(true);
        mLocation.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(mLocation);
        mContent.addView(texts);

        addView(mContent);
    }

    @Override
    public void init(float scale)
    {
        init(scale, false);
    }

    public void init(float scale, boolean singleLine)
    {
        super.init(scale);
        mSingleLine = singleLine || mCompact;

        int pad = mPadding;
        // Compact titles get 85% of the size, e.g. 16 × 1.0 × 0.85 = 13.6sp at scale 1.
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE * scale * (mCompact ? 0.85f : 1.0f));
        mLocation.setTextSize(TypedValue.COMPLEX_UNIT_SP, DETAIL_SIZE * scale);
        mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, DETAIL_SIZE * scale);
        mTitle.setPadding(pad, pad / 2, pad, 0);
        mLocation.setPadding(pad, 0, pad, pad / 2);
        mTime.setPadding(pad, pad / 2, pad, pad / 2);
        mTitle.setSingleLine(mSingleLine);
        mTitle.setMaxLines(mSingleLine ? 1 : Integer.MAX_VALUE);
        mTitle.setEllipsize(mSingleLine ? TextUtils.TruncateAt.END : null);
        // The minimum width of the time column is the scaled 56, or 40 in compact rows, times the
        // scale, so the times line up from row to row.
        mTime.setMinWidth((int)(Utils.scale(getContext(), mCompact ? 40 : 56) * scale));
        mContent.setMinimumHeight((int)(Utils.scale(getContext(), mCompact ? 28 : 40) * scale));
    }

    public void setEvent(ModelInstance event, int jd, int bgColor)
    {
        mModel = event;
        Context context = getContext();
        Prefs prefs = Prefs.getInstance(context);

        // An event counts as a day event when it is all-day or spans several days; such events
        // read their colour mode from "EventDayColor", others from "EventRegColor".
        boolean dayEvent = event.allDay || event.startDay != event.endDay;
        int colorMode = prefs.getInt(dayEvent ? "EventDayColor" : "EventRegColor");
        int color = event.getColor();

        // Mode 0 paints the row in the event colour with a contrasting text colour; other modes
        // keep the given background and let getTextColor choose from it and the event colour.
        mBgColor = colorMode == 0 ? color : bgColor;
        int textColor = getTextColor(colorMode, colorMode == 0 ? color : bgColor,
                colorMode == 0 ? Utils.getContrastColor(color) : color);

        // past events may be drawn faded and/or in italics
        int pastStyle = event.getEndMillis() < System.currentTimeMillis() ? prefs.getInt("styleEventPast") : 0;
        // Styles 1 and 3 fade the text by replacing its alpha with 0x80, about half opacity;
        // styles 2 and 3 put the title in italics below, so 3 does both.
        if (pastStyle == 1 || pastStyle == 3)
            textColor = (textColor & 0x00ffffff) | 0x80000000;

        mBadge.setVisibility(colorMode == 2 ? View.VISIBLE : View.INVISIBLE);
        mBadge.setBackgroundColor(color);

        // time column
        mBuilderTime.clear();
        mBuilderTime.clearSpans();
        // jd 0 means the row has no day of its own, so the column shows the start date as a day
        // name and day of month, plus the start time unless the event is all-day.
        if (jd == 0)
        {
            mBuilderTime.append(UtilsDate.formatDayName(context, event.startDay, mTodayJd, UtilsDate.WEEKDAY_3));
            mBuilderTime.append(" ");
            mBuilderTime.append(String.valueOf(UtilsDate.getMonthDay(UtilsDate.julianDayToDate(event.startDay))));
            if (!event.allDay)
            {
                // Compact rows keep date and time on one line.
                mBuilderTime.append(mCompact ? " " : "\n");
                UtilsDate.minutesToTimeString(mIs24, mBuilderTime, event.startTime, true);
            }
        }
        else if (event.allDay || (jd > event.startDay && jd < event.endDay))
            mBuilderTime.append(context.getString(R.string.label_all_day));
        else
        {
            // Days strictly between start and end, and all-day events, got the all-day label
            // above. Otherwise the start time shows only on the start day and the end time only on
            // the end day, with an ellipsis for the other end; e.g. an event from 22:00 on day 10
            // to 02:00 on day 11 reads "22:00–…" on day 10 and "…–02:00" on day 11 in single-line
            // mode.
            boolean startsToday = jd == event.startDay;
            boolean endsToday = jd == event.endDay;
            if (startsToday)
                UtilsDate.minutesToTimeString(mIs24, mBuilderTime, event.startTime, true);
            else
                mBuilderTime.append("\u2026");
            // Compact rows stop after the start part.
            if (!mCompact)
            {
                mBuilderTime.append(mSingleLine ? "\u2013" : "\n");
                if (endsToday)
                    UtilsDate.minutesToTimeString(mIs24, mBuilderTime, event.endTime, true);
                else
                    mBuilderTime.append("\u2026");
            }
        }
        // Only the plain text is used, so no spans from the builder reach the time view.
        mTime.setText(mBuilderTime.toString());
        mTime.setTextColor(textColor);

        // title with icons
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        // Event and tag emoji come first, followed by a space when there are any.
        String icons = UtilsText.emojiToString(event.mEventIcon) + UtilsText.emojiToString(event.mTagIcon);
        if (icons.length() != 0)
            mBuilderTitle.append(icons).append(" ");
        // The start is kept so the italic span covers the title only, not the icons before it or
        // the markers after it.
        int titleStart = mBuilderTitle.length();
        mBuilderTitle.append(event.getDisplayTitle(context));
        if (pastStyle == 2 || pastStyle == 3)
            mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), titleStart, mBuilderTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (event.hasAlarm && prefs.getBoolean("iconAlarm"))
            appendIcon(R.drawable.icon_alarm, textColor);
        if (event.isRepeating() && prefs.getBoolean("iconRecur"))
            mBuilderTitle.append(" \u21bb");
        // A copy is shown because mBuilderTitle is cleared and refilled for the next event.
        mTitle.setText(new SpannedString(mBuilderTitle));
        mTitle.setTextColor(textColor);

        boolean showLocation = !mCompact && !TextUtils.isEmpty(event.location);
        mLocation.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        if (showLocation)
        {
            mLocation.setText(event.location);
            // The same colour as the text with its alpha replaced by 0xb0, so the location reads
            // lighter than the title.
            mLocation.setTextColor((textColor & 0x00ffffff) | 0xb0000000);
        }

        invalidate();
    }

    private void appendIcon(int res, int color)
    {
        // The icon gets the row's text colour and a size of 90% of the title's text size in
        // pixels, e.g. 36px for 40px text.
        Drawable d = new FilteredDrawable(getContext(), res, color);
        int size = (int)(mTitle.getTextSize() * 0.9f);
        d.setBounds(0, 0, size, size);
        // Two spaces go in and the ImageSpan covers only the second, so one space stays between
        // the title and the icon.
        mBuilderTitle.append("  ");
        mBuilderTitle.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), mBuilderTitle.length() - 1,
                mBuilderTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}

/*
 * Builds a task row in code and fills it for one task, with the check box, expand button, title,
 * right-hand time and a detail line. The constructors create the view tree once, init sizes it for
 * a display scale and the taskLines preference, and setTask then picks colors from the color mode
 * and overdue state, which later steps reuse for icons, title, time and details.
 * registerOnExpandListener must be called before setTask for the expand button to appear, since
 * setTask hides it when no listener is set. The title and time builders and the background color
 * belong to BaseListItem and are cleared on each call because rows are recycled; formatDay turns a
 * Julian day into the text used by both the time and the detail line.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Task row: optional expand button (parents with children), a check box showing completion, the
 * title and, by cell mode, a detail line (0 title only, 1 dates, 2 with priority, 3 with tags),
 * and the time or due day on the right. The row is built in code under the inflated root.
 */
public class TaskListItem extends BaseListItem
{
    /**
     * Sizes in sp before the scale passed to init; compact rows draw the title at 85%.
     */
    static final float TITLE_SIZE = 16.0f;
    static final float DETAIL_SIZE = 13.0f;

    LinearLayout mContent;
    View mBadge;
    ImageView mExpand;
    ImageView mCheck;
    TextView mTitle;
    TextView mDetails;
    TextView mTime;
    boolean mSingleLine;
    /** Compact rows (TaskSmallListItem) have no detail line. */
    boolean mCompact;
    ModelTask mModel;
    /**
     * Set by registerOnExpandListener; setTask shows the expand button only when this is non-null.
     */
    View.OnClickListener mExpandListener;

    public TaskListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(context);
    }

    public TaskListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        build(context);
    }

    /**
     * Tree, left to right: 4-px color badge, expand button, check box, text column (title over
     * details) taking the spare width, then the time.
     */
    private void build(Context context)
    {
        mContent = new LinearLayout(context);
        mContent.setOrientation(LinearLayout.HORIZONTAL);
        mContent.setGravity(Gravity.CENTER_VERTICAL);
        mContent.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        mBadge = new View(context);
        mBadge.setLayoutParams(new LinearLayout.LayoutParams(Utils.scale(context, 4), LinearLayout.LayoutParams.MATCH_PARENT));
        mContent.addView(mBadge);

        mExpand = new ImageView(context);
        mExpand.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The button keeps one click handler that forwards to whatever listener is registered at
        // click time, so registering later needs no rebinding.
        mExpand.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mExpandListener != null)
                    mExpandListener.onClick(v);
            }
        });
        mContent.addView(mExpand);

        mCheck = new ImageView(context);
        mCheck.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mContent.addView(mCheck);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        mTitle = new TextView(context);
        texts.addView(mTitle);

        mDetails = new TextView(context);
        texts.addView(mDetails);
        mContent.addView(texts);

        mTime = new TextView(context);
        mTime.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        mTime.setSingleLine(true);
        mContent.addView(mTime);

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
        mSingleLine = singleLine;

        int pad = mPadding;
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE * scale * (mCompact ? 0.85f : 1.0f));
        mDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, DETAIL_SIZE * scale);
        mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, DETAIL_SIZE * scale);
        mTitle.setPadding(pad, pad / 2, pad, 0);
        mDetails.setPadding(pad, 0, pad, pad / 2);
        mTime.setPadding(pad, pad / 2, pad * 2, pad / 2);

        // taskLines: 1 gives a single line, a positive n caps the title at n lines with an
        // ellipsis, 0 or less shows it whole; single-line and compact rows force 1.
        int lines = Prefs.getInstance(getContext()).getInt("taskLines");
        if (singleLine || mCompact)
            lines = 1;
        mTitle.setSingleLine(lines == 1);
        mTitle.setMaxLines(lines > 0 ? lines : Integer.MAX_VALUE);
        mTitle.setEllipsize(lines > 0 ? TextUtils.TruncateAt.END : null);
        mDetails.setSingleLine(true);
        mDetails.setEllipsize(TextUtils.TruncateAt.END);

        // The check box is the icon plus twice the padding wide, the expand button the icon plus
        // one padding, e.g. icon 48 and pad 8 give 64×48 and 56×48.
        int icon = (int)(Utils.scale(getContext(), 24) * scale);
        mCheck.setLayoutParams(new LinearLayout.LayoutParams(icon + pad * 2, icon));
        mExpand.setLayoutParams(new LinearLayout.LayoutParams(icon + pad, icon));
        mContent.setMinimumHeight((int)(Utils.scale(getContext(), mCompact ? 28 : 40) * scale));
    }

    public void registerOnExpandListener(View.OnClickListener listener)
    {
        mExpandListener = listener;
    }

    public void setTask(ModelTask task, int jd, int bgColor, int cellMode, boolean expanded,
            Set<Long> tagIds, HashMap<Long, ItemTagDetail.TagInfo> tagInfo)
    {
        mModel = task;
        Context context = getContext();
        Prefs prefs = Prefs.getInstance(context);
        ThemePrefs theme = ThemePrefs.getInstance(context);

        // A task spanning distinct start and end days uses the TaskDayColor mode, any other task
        // TaskRegColor.
        boolean multiDay = task.getStartDay() != 0 && task.getEndDay() != 0 && task.getStartDay() != task.getEndDay();
        int colorMode = prefs.getInt(multiDay ? "TaskDayColor" : "TaskRegColor");
        int color = task.getColor();
        boolean overdue = task.isOverdue(mTodayJd);
        // OverdueColor 0 marks overdue tasks by background (theme color 15); any other value keeps
        // the background and tints the text with theme color 18, adjusted for contrast.
        boolean overdueBg = prefs.getInt("OverdueColor") == 0;

        mBgColor = colorMode == 0 ? color : bgColor;
        if (overdue && overdueBg)
            mBgColor = theme.getColor(15);

        // On the overdue background the text is picked by pickContrastColor from the background's
        // contrast color and the default text color.
        int textColor = overdue && overdueBg
                ? Utils.pickContrastColor(mBgColor, Utils.getContrastColor(mBgColor), mTextColor)
                : getTextColor(colorMode, colorMode == 0 ? color : bgColor, colorMode == 0 ? Utils.getContrastColor(color) : color);
        if (overdue && !overdueBg)
            textColor = Utils.makeColorContrast(mBgColor, theme.getColor(18));

        mBadge.setVisibility(colorMode == 2 ? View.VISIBLE : View.INVISIBLE);
        mBadge.setBackgroundColor(color);

        // expand button for parents in the task list
        if (task.mHasChildren && prefs.getBoolean("taskExpandableParents") && mExpandListener != null)
        {
            mExpand.setVisibility(View.VISIBLE);
            // The icon shows the state given by the caller's expanded flag and takes the row's
            // text color.
            mExpand.setImageResource(expanded ? R.drawable.btn_tree_collapse : R.drawable.btn_tree_expand);
            mExpand.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        else
            mExpand.setVisibility(View.GONE);

        if (prefs.getBoolean("taskShowCheck"))
        {
            mCheck.setVisibility(View.VISIBLE);
            // The check image only shows completion; no click handler is set on it here.
            mCheck.setImageResource(task.isCompleted() ? R.drawable.icon_check_check : R.drawable.icon_check_outer);
            mCheck.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        else
            mCheck.setVisibility(View.GONE);

        // title: star, icons, title
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        if (task.isStarred())
        {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mBuilderTitle.append(" ");
        }
        String icons = UtilsText.emojiToString(task.mIcon) + UtilsText.emojiToString(task.mTagIcon);
        if (icons.length() != 0)
            mBuilderTitle.append(icons).append(" ");
        // Marks where the title begins, so the italic span covers the title but not the star or
        // icons before it.
        int titleStart = mBuilderTitle.length();
        mBuilderTitle.append(task.getDisplayTitle(context));
        if (task.isCompleted())
        {
            // styleTaskComp 1 halves the alpha, 2 sets italic, 3 does both, e.g. 0xff000000 &
            // 0x80ffffff = 0x80000000; the dimmed color also reaches the time, while the detail
            // line resets alpha to 0xb0.
            int style = prefs.getInt("styleTaskComp");
            if (style == 2 || style == 3)
                mBuilderTitle.setSpan(new StyleSpan(Typeface.ITALIC), titleStart, mBuilderTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            if (style == 1 || style == 3)
                textColor = textColor & 0x80ffffff;
        }
        mTitle.setText(new SpannedString(mBuilderTitle));
        mTitle.setTextColor(textColor);
        // Strike-through depends only on completion and is cleared for other tasks, because the
        // TextView is reused.
        mTitle.setPaintFlags(task.isCompleted()
                ? mTitle.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                : mTitle.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

        // time (on a given day) or due day
        mBuilderTime.clear();
        mBuilderTime.clearSpans();
        // On a given day (jd nonzero) the time shows the start time unless the task is drawn
        // all-day; in plain lists the due day goes here only in cell mode 0, as modes 1 and up put
        // dates in the detail line.
        if (jd != 0)
        {
            if (!task.drawAsAllDay())
                UtilsDate.minutesToTimeString(mIs24, mBuilderTime, task.getStartTime(), true);
        }
        else if (cellMode == 0 && task.getDay() != 0 && prefs.getBoolean("taskShowDate"))
            mBuilderTime.append(formatDay(task.getDay(), task.getDateWithTime(), task.getDate()));
        mTime.setText(mBuilderTime.toString());
        mTime.setTextColor(textColor);
        mTime.setVisibility(mBuilderTime.length() == 0 ? View.GONE : View.VISIBLE);

        // detail line
        SpannableStringBuilder details = new SpannableStringBuilder();
        if (!mCompact && cellMode >= 1)
        {
            if (prefs.getBoolean("taskShowDate"))
            {
                // A multi-day task shows "start – due"; the due part is added only when a due day
                // exists.
                if (task.getStartDay() != 0 && task.getEndDay() != 0 && task.getStartDay() != task.getEndDay())
                {
                    details.append(formatDay(task.getStartDay(), task.getStartDateWithTime(), task.getStartMillis()));
                    details.append(" \u2013 ");
                }
                if (task.getDay() != 0)
                    details.append(formatDay(task.getDay(), task.getDateWithTime(), task.getDate()));
            }
            if (cellMode >= 2)
            {
                // The importance value indexes LABELS_IMPORTANCE; 0 adds nothing and other values
                // get the importance color.
                if (task.getImportance() != 0)
                    appendPart(details, context.getString(ModelTask.LABELS_IMPORTANCE[task.getImportance()]),
                            ModelTask.getImportanceColor(theme, task.getImportance()));
                if (prefs.getBoolean("showFCPriority") && !TextUtils.isEmpty(task.mFCPriority))
                    appendPart(details, task.mFCPriority, 0);
                // Progress shows only between start and completion, e.g. 40 gives "40%".
                if (task.mProgress > 0 && !task.isCompleted())
                    appendPart(details, task.mProgress + "%", 0);
                if (prefs.getBoolean("taskShowFolder") && !TextUtils.isEmpty(task.getFolderTitle()))
                    appendPart(details, task.getFolderTitle(), 0);
                if (prefs.getBoolean("taskShowContext") && !TextUtils.isEmpty(task.getContextTitle()))
                    appendPart(details, UtilsText.emojiToString(task.mContextIcon) + task.getContextTitle(), 0);
            }
            if (cellMode >= 3 && tagIds != null && tagInfo != null && prefs.getBoolean("taskShowTag"))
            {
                for (Long tagId : tagIds)
                {
                    ItemTagDetail.TagInfo info = tagInfo.get(tagId);
                    if (info != null)
                        appendPart(details, info.mTitle, info.mColor);
                }
            }
        }
        mDetails.setText(details);
        // Same RGB as the title color with alpha forced to 0xb0.
        mDetails.setTextColor((textColor & 0x00ffffff) | 0xb0000000);
        mDetails.setVisibility(details.length() == 0 ? View.GONE : View.VISIBLE);

        invalidate();
    }

    /**
     * Joins parts with ", ", skips empty text, and tints a part only for a nonzero color, adjusted
     * for contrast against the row background or theme color 1 when none is set.
     */
    private void appendPart(SpannableStringBuilder sb, String text, int color)
    {
        if (TextUtils.isEmpty(text))
            return;
        if (sb.length() != 0)
            sb.append(", ");
        int start = sb.length();
        sb.append(text);
        if (color != 0)
            sb.setSpan(new ForegroundColorSpan(Utils.makeColorContrast(mBgColor != 0 ? mBgColor : ThemePrefs.getInstance(getContext()).getColor(1), color)),
                    start, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * "Today"/"Tomorrow"/weekday name or the short date, with the time when the date has one.
     */
    private String formatDay(int day, boolean withTime, long millis)
    {
        // getDayName gives a name relative to mTodayJd or an empty string; empty falls back to the
        // short date, and withTime appends the time computed from millis in the 12/24-hour form of
        // mIs24.
        Context context = getContext();
        String name = UtilsDate.getDayName(context, day, mTodayJd);
        if (name.length() == 0)
            name = UtilsDate.dateToShortString(context, UtilsDate.julianDayToDate(day));
        if (withTime)
        {
            SpannableStringBuilder sb = new SpannableStringBuilder();
            UtilsDate.minutesToTimeString(mIs24, sb, UtilsDate.computeMinutes(millis), true);
            name += " " + sb;
        }
        return name;
    }
}

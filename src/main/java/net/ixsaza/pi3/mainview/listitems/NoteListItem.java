/*
 * Builds a note row in code and fills it for one note, for a note list. The constructors create
 * the view tree once, init sets the text sizes, padding and line mode for a display scale, and
 * setNote then fills the star, voice mark, icons, title and detail line and picks the colors.
 * setNote reads mPadding-based sizes and the title text size set by init, so init must run before
 * setNote. The title builder and background color come from BaseListItem and are reused on every
 * setNote call, because a row view is recycled for different notes.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.SpannedString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Set;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;

/**
 * Note row: star, voice mark, icons and title, and by cell mode a detail line (0 title only,
 * 1 date, 2 with folder, 3 and 4 with tags). The row is built in code under the inflated root.
 */
public class NoteListItem extends BaseListItem
{
    /**
     * Sizes in sp before the scale passed to init; compact rows draw the title at 85%, e.g. 16 ×
     * 0.85 = 13.6 sp at scale 1.
     */
    static final float TITLE_SIZE = 16.0f;
    static final float DETAIL_SIZE = 13.0f;

    LinearLayout mContent;
    View mBadge;
    TextView mTitle;
    TextView mDetails;
    boolean mSingleLine;
    /** Compact rows (NoteSmallListItem) have no detail line. */
    boolean mCompact;
    ModelNote mModel;

    public NoteListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        build(context);
    }

    public NoteListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
        build(context);
    }

    /**
     * Tree: mContent (horizontal) holds a badge strip 4 scaled px wide at full row height, then a
     * vertical column with the title above the detail line.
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

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 makes the text column take all the width the badge leaves.
        texts.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        mTitle = new TextView(context);
        texts.addView(mTitle);
        mDetails = new TextView(context);
        mDetails.setSingleLine(true);
        mDetails.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(mDetails);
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
        // A compact row is single line whatever the caller asks.
        mSingleLine = singleLine || mCompact;

        int pad = mPadding;
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, TITLE_SIZE * scale * (mCompact ? 0.85f : 1.0f));
        mDetails.setTextSize(TypedValue.COMPLEX_UNIT_SP, DETAIL_SIZE * scale);
        // The text is indented by twice the padding to clear the badge, e.g. mPadding 8 gives left
        // 16, top 4.
        mTitle.setPadding(pad * 2, pad / 2, pad, 0);
        mDetails.setPadding(pad * 2, 0, pad, pad / 2);
        mTitle.setSingleLine(mSingleLine);
        mTitle.setMaxLines(mSingleLine ? 1 : Integer.MAX_VALUE);
        mTitle.setEllipsize(mSingleLine ? TextUtils.TruncateAt.END : null);
        mContent.setMinimumHeight((int)(Utils.scale(getContext(), mCompact ? 28 : 40) * scale));
    }

    public void setNote(ModelNote note, int bgColor, int cellMode, Set<Long> tagIds,
            HashMap<Long, ItemTagDetail.TagInfo> tagInfo)
    {
        mModel = note;
        Context context = getContext();
        Prefs prefs = Prefs.getInstance(context);

        // Color mode 0 paints the row in the note's color with its contrast color as text; other
        // modes keep the caller's background and pass the note color to getTextColor.
        int colorMode = prefs.getInt("NoteColor");
        int color = note.getColor();
        mBgColor = colorMode == 0 ? color : bgColor;
        int textColor = getTextColor(colorMode, colorMode == 0 ? color : bgColor,
                colorMode == 0 ? Utils.getContrastColor(color) : color);

        // INVISIBLE rather than GONE keeps the badge's width, so text lines up the same in every
        // color mode.
        mBadge.setVisibility(colorMode == 2 ? View.VISIBLE : View.INVISIBLE);
        mBadge.setBackgroundColor(color);

        // The builder is shared and the row is reused, so the previous note's text and spans are
        // removed first.
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        if (note.isStarred())
        {
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            mBuilderTitle.append(" ");
        }
        if (note.isVoiceNote())
        {
            Drawable d = new FilteredDrawable(context, R.drawable.icon_voice, textColor);
            // The voice icon is 90% of the title text size in px, e.g. 40 px gives a 36 px square.
            int size = (int)(mTitle.getTextSize() * 0.9f);
            d.setBounds(0, 0, size, size);
            int start = mBuilderTitle.length();
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BASELINE), start, start + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            mBuilderTitle.append(" ");
        }
        String icons = UtilsText.emojiToString(note.mIcon) + UtilsText.emojiToString(note.mTagIcon);
        if (icons.length() != 0)
            mBuilderTitle.append(icons).append(" ");
        mBuilderTitle.append(TextUtils.isEmpty(note.getTitle()) ? context.getString(R.string.label_no_title) : note.getTitle());
        // SpannedString copies the builder, so clearing the builder on the next setNote leaves the
        // shown title intact.
        mTitle.setText(new SpannedString(mBuilderTitle));
        mTitle.setTextColor(textColor);

        SpannableStringBuilder details = new SpannableStringBuilder();
        if (!mCompact && cellMode >= 1)
        {
            // The pin date wins over the modified date; 0 means no date and adds nothing.
            long date = note.getPinDate() != 0 ? note.getPinDate() : note.mModifiedDate;
            if (date != 0)
                details.append(UtilsDate.dateToMediumString(context, date));
            if (cellMode >= 2 && !TextUtils.isEmpty(note.getFolderTitle()))
                appendPart(details, note.getFolderTitle(), 0);
            // Tags come in the set's iteration order; ids with no entry in tagInfo are skipped.
            if (cellMode >= 3 && tagIds != null && tagInfo != null)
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
        // Same RGB as the title with alpha forced to 0xb0, e.g. 0xff202020 becomes 0xb0202020.
        mDetails.setTextColor((textColor & 0x00ffffff) | 0xb0000000);
        // An empty detail line is removed, so cell mode 0 and compact rows show the title alone.
        mDetails.setVisibility(details.length() == 0 ? View.GONE : View.VISIBLE);

        invalidate();
    }

    /**
     * Joins parts with ", " (e.g. date then folder "Work" gives "date, Work"), skips empty text,
     * and tints the part only for a nonzero color, adjusted for contrast against the row
     * background or theme color 1 when no background is set.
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
}

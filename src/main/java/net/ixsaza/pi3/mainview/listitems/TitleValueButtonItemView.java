package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

/**
 * Field row built in code: an optional left icon, a small title above the value (or above a
 * custom value view) and an optional button on the right. A tap on the button reports the cookie
 * given to setInfo through buttonClicked.
 */
public class TitleValueButtonItemView extends LinearLayout
{
    static final float TITLE_SIZE = 12.0f;
    static final float VALUE_SIZE = 16.0f;

    ImageView mLeftIcon;
    LinearLayout mTexts;
    TextView mTitle;
    TextView mValue;
    View mValueView;
    ImageButton mButton;
    Object mCookie;

    public TitleValueButtonItemView(Context context, Prefs prefs)
    {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        ThemePrefs theme = ThemePrefs.getInstance(context);
        int pad = Utils.scale(context, 4);
        int buttonSize = Utils.scale(context, 40);
        setPadding(pad, pad, pad, pad);
        setMinimumHeight(Utils.scale(context, 48));

        mLeftIcon = new ImageView(context);
        mLeftIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mLeftIcon.setLayoutParams(new LinearLayout.LayoutParams(Utils.scale(context, 32), Utils.scale(context, 32)));
        addView(mLeftIcon);

        mTexts = new LinearLayout(context);
        mTexts.setOrientation(VERTICAL);
        mTexts.setPadding(pad, 0, pad, 0);
        mTexts.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        mTitle = new TextView(context);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.applySize("fontPreviewP", TITLE_SIZE));
        mTexts.addView(mTitle);

        mValue = new TextView(context);
        mValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, prefs.applySize("fontPreviewP", VALUE_SIZE));
        mTexts.addView(mValue);
        addView(mTexts);

        mButton = new ImageButton(context);
        mButton.setBackgroundDrawable(theme.getButtonBg());
        mButton.setFocusable(false);
        mButton.setLayoutParams(new LinearLayout.LayoutParams(buttonSize, buttonSize));
        mButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                buttonClicked(v, mCookie);
            }
        });
        addView(mButton);
    }

    /**
     * @param leftIcon  drawable of the left icon, 0 for none
     * @param button    drawable of the right button, 0 for no button
     * @param valueView a view shown instead of the value text, or null
     */
    public void setInfo(int leftIcon, CharSequence title, CharSequence value, int button, int textColor,
            Object cookie, View valueView)
    {
        mCookie = cookie;

        mLeftIcon.setVisibility(leftIcon != 0 ? View.VISIBLE : View.GONE);
        if (leftIcon != 0)
        {
            mLeftIcon.setImageResource(leftIcon);
            mLeftIcon.setColorFilter(textColor);
        }

        mTitle.setText(title);
        mTitle.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);

        if (mValueView != null && mValueView != valueView)
            mTexts.removeView(mValueView);
        mValueView = valueView;
        if (valueView != null)
        {
            mValue.setVisibility(View.GONE);
            if (valueView.getParent() != mTexts)
            {
                if (valueView.getParent() instanceof ViewGroup)
                    ((ViewGroup)valueView.getParent()).removeView(valueView);
                mTexts.addView(valueView);
            }
        }
        else
        {
            mValue.setVisibility(View.VISIBLE);
            mValue.setText(value);
        }

        mButton.setVisibility(button != 0 ? View.VISIBLE : View.GONE);
        if (button != 0)
        {
            mButton.setImageResource(button);
            mButton.setColorFilter(ThemePrefs.getInstance(getContext()).getColor(5));
        }
    }

    public TextView getTitle()
    {
        return mTitle;
    }

    public TextView getValue()
    {
        return mValue;
    }

    /**
     * Called with the cookie given to setInfo when the button is tapped.
     */
    protected void buttonClicked(View v, Object cookie)
    {
    }
}

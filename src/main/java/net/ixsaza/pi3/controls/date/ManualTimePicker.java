/*
 * Lets the user pick a time of day, held as minutes since midnight, either with an embedded swipe
 * picker or with a digit pad that fills a five-slot display one position at a time. The outer view
 * stacks the swipe picker under a container that holds the digit display and the number pad.
 * switchToManualMode toggles which of the two is visible and saves the choice in preferences. Pad
 * digits go through setDigit into the display labels, and updateTime parses those labels back into
 * mTime and mirrors it into the swipe picker; swipe changes flow the other way through
 * onTimeChanged and setTime. The listener is told the time when the cursor wraps past the last
 * slot, when the swipe picker reports a change, or on pullChanges.
 */
package net.ixsaza.pi3.controls.date;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.compatibility.ICSTimePicker;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

//region - ManualTimePicker -

public class ManualTimePicker extends ViewGroup implements ICSTimePicker.ICSOnTimeChangedListener {

    // Data

    public static final int POSITION_DECI_HOUR = 0;
    public static final int POSITION_HOUR = 1;
    public static final int POSITION_DECI_MINUTE = 2;
    public static final int POSITION_MINUTE = 3;
    public static final int POSITION_AMPM = 4;
    /**
     * _POSITIONS is the number of slots. advancePosition steps through them in this numeric order
     * and wraps to 0 once the index reaches this count, so the values must stay consecutive from
     * 0.
     */
    public static final int _POSITIONS = 5;

    /**
     * Used in updateTime to turn 12-hour display values into hours 0-23, and in updateLabels to
     * turn them back.
     */
    private static final int HOURS_IN_HALF_DAY = 12;

    // Resources

    BoxLines mBoxLines;

    // Components

    Prefs mPrefs;
    ThemePrefs mTheme;

    LinearLayout mContainer;
    DisplayView mDisplayView;
    NumPadView mNumPadView;
    ICSTimePicker mSwipePicker;

    // Parameters

    OnTimeChangedListener mListener;

    int mTime; // minutes since midnight
    /**
     * Both inner views read this field directly, to highlight the active label and to pick which
     * buttons are enabled.
     */
    int mPosition; // items listed above
    boolean mIs24;
    boolean mManualMode; // number pad vs swipe picker

    // -------- BoxLines & Getters / Setters

    public BoxLines getBoxLines() {
        return mBoxLines;
    }

    // --------

    public ManualTimePicker(Context context, OnTimeChangedListener listener) {
        super(context);

        mPrefs = Prefs.getInstance(context);
        mBoxLines = new BoxLines(context);
        mTheme = ThemePrefs.getInstance(context);
        // Read once here. It fixes whether the display gets an AM/PM label and which digit limits
        // apply for the life of the view.
        mIs24 = DateFormat.is24HourFormat(context);
        mListener = listener;

        mContainer = new LinearLayout(context);
        mContainer.setOrientation(LinearLayout.VERTICAL);

        // Subclassed so that a request for the keypad jumps to the matching slot and switches to
        // the digit pad. Variant 0 maps to deci-hour, 1 to deci-minute, 2 to minute and 3 to
        // AM/PM; any other value only switches the mode.
        mSwipePicker = new ICSTimePicker(context) {

            @Override
            protected void showKeypad(int variant) {
                mSwipePicker.playSoundEffect(SoundEffectConstants.CLICK);
                switch (variant) {
                    case 0:
                        setPosition(POSITION_DECI_HOUR);
                        break;
                    case 1:
                        setPosition(POSITION_DECI_MINUTE);
                        break;
                    case 2:
                        setPosition(POSITION_MINUTE);
                        break;
                    case 3:
                        setPosition(POSITION_AMPM);
                        break;
                }
                switchToManualMode(true);
            }
        };
        mSwipePicker.setIs24HourView(mIs24);
        // Registered here and re-registered in setTime and updateTime, which detach it while they
        // push values into the picker.
        mSwipePicker.setOnTimeChangedListener(this);

        mDisplayView = new DisplayView(context);
        mContainer.addView(mDisplayView);

        mNumPadView = new ManualTimePicker.NumPadView(context);
        mContainer.addView(mNumPadView);

        // --------

        addView(mSwipePicker);
        // Added after the swipe picker, so the container is drawn above it. In swipe mode the
        // display and the digit buttons are hidden, which leaves only the bottom-row toggle button
        // over the picker.
        addView(mContainer);

        // --------

        switchToManualMode(mPrefs.getBoolean("appTimeManualMode"));
    }

    // ---------------------------------------- Listeners ----------------------------------------

    public void onTimeChanged(ICSTimePicker view, int hours, int minutes) {
        // Example: 7 hours and 5 minutes become 425. setTime also refreshes the digit labels, so
        // the pad shows the swiped time.
        setTime(hours * 60 + minutes);

        // Reads mTime after setTime, so the listener gets the combined minutes value.
        if (mListener != null) mListener.onTimeChanged(this, mTime);
    }

    // ---------------------------------------- Manual mode ----------------------------------------

    public void switchToManualMode(boolean isManual) {
        mManualMode = isManual;
        // Saved on every call, so the next picker opens in the same mode.
        mPrefs.setBoolean("appTimeManualMode", mManualMode);

        mDisplayView.setVisibility(isManual ? VISIBLE : INVISIBLE);
        // The number pad stays visible in both modes because it holds the toggle button; only its
        // digit and AM/PM buttons get hidden.
        mNumPadView.updateManualMode();
        mSwipePicker.setVisibility(isManual ? INVISIBLE : VISIBLE);

        // Relayout is needed because NumPadView rebuilds its separator lines during measure, and
        // they differ between the two modes.
        requestLayout();
        invalidate();
    }

    // ---------------------------------------- Set ----------------------------------------

    public void setTime(int time) {
        mTime = time;
        mDisplayView.updateLabels();

        // The listener is removed while values are pushed, so a change callback from these
        // setters, if the picker raises one, does not re-enter onTimeChanged and notify mListener
        // again. Example: 425 sets hour 7 and minute 5.
        mSwipePicker.setOnTimeChangedListener(null);
        mSwipePicker.setCurrentHour(mTime / 60);
        mSwipePicker.setCurrentMinute(mTime % 60);
        mSwipePicker.setOnTimeChangedListener(this);
    }

    public void consumeNumber(char digit) {
        // Subtracting '0' turns a key character into its digit. The key counts only while the
        // display is visible, that is in manual mode, and only if the button for that digit would
        // be enabled at the current slot.
        if (mDisplayView.getVisibility() == View.VISIBLE && mNumPadView.isEnabled(digit - '0')) {
            setDigit(digit - '0');
            advancePosition();
        }
    }

    public int getDeciHour() {
        try {
            // In 12-hour mode a leading zero is shown as blank spaces, which fail to parse and
            // fall back to 0 here. An empty label does the same.
            return Integer.parseInt(mDisplayView.mDeciHours.getText().toString());
        }
        catch(Exception ignored) {}

        return 0;
    }

    public void setAM(boolean val) {
        // Writes to the AM/PM label, which DisplayView creates only in 12-hour mode.
        mDisplayView.setAM(val);

        updateTime();
    }

    public boolean getAM() {
        return mDisplayView.getAM();
    }

    public void setDigit(int digit) {
        // The display writes the digit into the label of the current slot. updateTime then
        // rebuilds mTime from all the labels without notifying the listener.
        mDisplayView.setDigit(digit);

        updateTime();
    }

    // ---------------------------------------- View overrides ----------------------------------------

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // mBoxLines receives the new size before dispatchDraw uses it.
        mBoxLines.init(w, h);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Drawn after the children, so the box lines lie on top of both pickers.
        mBoxLines.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The container is measured first, so the done button inside the number pad already has
        // its measured height in this pass.
        mContainer.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        // The swipe picker is shortened by the done button's height, so the picker's area ends
        // above the bottom row where that button sits.
        mSwipePicker.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height - mNumPadView.mDoneButton.getMeasuredHeight(), MeasureSpec.EXACTLY));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        mContainer.layout(
                0, 0,
                width, height);

        // Both children start at the top-left corner. The picker's shorter height leaves the done
        // button's row below it.
        mSwipePicker.layout(
                0, 0,
                width, mSwipePicker.getMeasuredHeight());
    }

    // ---------------------------------------- Convenience ----------------------------------------

    private void updateTime() {
        // Read out current values from DisplayView and set the time

        int hours = getDeciHour() * 10 + Integer.parseInt(mDisplayView.mHours.getText().toString());

        // Example: labels 1 and 2 with AM give hour 0, and with PM stay 12. Labels 0 and 3 with PM
        // give 15. getDeciHour handles the blank leading digit of 12-hour mode.
        if (!mIs24) {
            boolean isAM = getAM();
            if (isAM) {
                if (hours == HOURS_IN_HALF_DAY) hours = 0;
            }
            else {
                if (hours != HOURS_IN_HALF_DAY) hours += HOURS_IN_HALF_DAY;
            }
        }

        // Minutes come from the two minute labels, so 4 and 5 give 45 and 15:45 becomes 945. The
        // labels are parsed directly and must hold digits, which updateLabels and setDigit write.
        mTime =
            hours * 60 +
            (Integer.parseInt(mDisplayView.mDeciMinutes.getText().toString()) * 10 +
             Integer.parseInt(mDisplayView.mMinutes.getText().toString()));

        // Same detach-and-reattach as in setTime. The picker stays in step while the listener
        // stays silent until the cursor wraps.
        mSwipePicker.setOnTimeChangedListener(null);
        mSwipePicker.setCurrentHour(mTime / 60);
        mSwipePicker.setCurrentMinute(mTime % 60);
        mSwipePicker.setOnTimeChangedListener(this);
    }

    // ---------------------------------------- Current position change handlers ----------------------------------------

    public void setPosition(int position) {
        // Both views read mPosition, so it must be set before they refresh. The display then moves
        // its highlight, and the pad either re-enables digits or swaps in the AM/PM buttons.
        mPosition = position;

        mDisplayView.updatePosition();
        mNumPadView.updatePosition();
    }

    public void advancePosition() {

        int pos = mPosition + 1;
        // The AM/PM slot is skipped in 24-hour mode, where no AM/PM label exists. Example: from
        // the minute slot 3, 24-hour mode goes to 5, which then wraps to 0.
        if (pos == POSITION_AMPM && mIs24) pos++;

        if (pos >= _POSITIONS) {
            pos = 0;

            // Wrapping back to the first slot is the point where a finished entry is reported to
            // the listener.
            if (mListener != null) mListener.onTimeChanged(this, mTime);
        }

        setPosition(pos);
    }

    public void pullChanges() {
        // Lets the owner collect the current time without waiting for the cursor to wrap.
        if (mListener != null) mListener.onTimeChanged(this, mTime);
    }

    // ---------------------------------------- NumPadView ----------------------------------------

    class NumPadView extends ViewGroup implements View.OnClickListener {

        // Components

        Button[] mNumButtons;
        Button mAMButton;
        Button mPMButton;
        /**
         * Besides switching between pad and swipe mode, this button's measured height sizes the
         * swipe picker in the outer onMeasure.
         */
        Button mDoneButton;

        // Stuff

        Paint mPaint;
        /**
         * End points for drawLines, filled in onMeasure, four floats per segment.
         */
        float[] mLines;
        /**
         * Counts floats in mLines, not segments.
         */
        int mLinesNum;

        // Data

        boolean mAMPMMode;

        // -------- Constructor --------

        public NumPadView(Context context) {
            super(context);

            // The button at index i shows digit i; onClick and isEnabled rely on this.
            mNumButtons = new Button[10];

            // Add num buttons

            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i] = createButton(context);
                mNumButtons[i].setOnClickListener(this);
                mNumButtons[i].setText("" + i);
                addView(mNumButtons[i]);
            }

            // Add am/pm buttons

            mAMButton = createButton(context);
            mAMButton.setOnClickListener(this);
            mAMButton.setText(R.string.label_am);
            addView(mAMButton);

            mPMButton = createButton(context);
            mPMButton.setOnClickListener(this);
            mPMButton.setText(R.string.label_pm);
            addView(mPMButton);

            // Add done button

            mDoneButton = createButton(context);
            mDoneButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            // This button toggles between pad and swipe mode; it does not commit the time.
            mDoneButton.setOnClickListener(new OnClickListener() { public void onClick(View view) { switchToManualMode(!mManualMode); } });
            mDoneButton.setText(R.string.label_swipe);
            addView(mDoneButton);

            // Paint and stuff

            mPaint = new Paint();
            mPaint.setColor(mTheme.getColor(3));
            // Manual mode with digits showing needs the most segments, all 19 of them: 2 borders,
            // 9 horizontal separators and 8 vertical ones.
            mLines = new float[19 * 4];
            mLinesNum = 0;

            // mManualMode is still false during construction, so this only stores the flag.
            // updateManualMode applies it once switchToManualMode runs.
            setAMPMMode(false);
            // A ViewGroup skips onDraw by default; this turns it on so the separator lines get
            // drawn.
            setWillNotDraw(false);
        }

        // -------- Handlers --------

        public void onClick(View view) {
            if (view == mAMButton || view == mPMButton) {
                // AM/PM buttons set the half of the day and go straight back to the first slot
                // without passing through advancePosition, so the listener is not notified here.
                setAM(view == mAMButton);
                setPosition(POSITION_DECI_HOUR);
                return;
            }

            // A digit button is found by its index, which equals its digit.
            for (int i = 0; i < mNumButtons.length; i++) {
                if (mNumButtons[i] == view) {
                    setDigit(i);
                    advancePosition();
                    break;
                }
            }
        }

        // -------- Convenience --------

        private Button createButton(Context context) {
            Button res = new Button(context);

            res.setBackgroundDrawable(mTheme.getButtonBg());
            // Zero minimum size and zero padding let each button shrink to exactly the cell that
            // onMeasure gives it.
            res.setMinHeight(0); res.setMinWidth(0); res.setPadding(0,  0, 0, 0);
            res.setTextColor(mTheme.getColor(4));
            res.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            return res;
        }

        public void updateManualMode() {
            // In swipe mode every digit and AM/PM button is hidden. Back in manual mode,
            // setAMPMMode reapplies the stored mode to choose which set shows.
            if (!mManualMode) {
                for (int i = 0; i < mNumButtons.length; i++) mNumButtons[i].setVisibility(View.INVISIBLE);
                mAMButton.setVisibility(View.INVISIBLE);
                mPMButton.setVisibility(View.INVISIBLE);
            }
            else {
                setAMPMMode(mAMPMMode);
            }
            mDoneButton.setText(mManualMode ? R.string.label_swipe : R.string.label_pad);
        }

        public boolean isEnabled(int digit) {
            // Mirrors the enabled states set in updatePosition, for key input that does not go
            // through the buttons. Example: in 24-hour mode a deci-hour of 2 allows hour digits
            // 0-3 only; in 12-hour mode a deci-hour of 1 allows 0-2.
            switch (mPosition) {
                // Any other slot, AM/PM included, falls through to the deci-hour rule.
                default:
                case POSITION_DECI_HOUR:
                    return (digit == 0) || (digit == 1) || (digit == 2 && mIs24);
                case POSITION_DECI_MINUTE:
                    return (digit <= 5);
                case POSITION_MINUTE:
                    return true;
                case POSITION_HOUR:
                    int deciHour = getDeciHour();
                    if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) return true;
                    if (mIs24 && deciHour == 2) return (digit <= 3);
                    if (!mIs24 && deciHour == 1) return (digit <= 2);

                    // Reached only for deci-hour values that the rules above don't cover.
                    return (digit <= 5);
            }
        }

        public void updatePosition() {
            switch (mPosition) {
                case POSITION_DECI_HOUR:

                    // The deci-hour slot accepts 0 and 1, plus 2 in 24-hour mode.
                    for (int i = 0; i < mNumButtons.length; i++)
                        mNumButtons[i].setEnabled(i == 0 || i == 1 || (i == 2 && mIs24));

                    break;

                case POSITION_HOUR:

                    int deciHour = getDeciHour();

                    // Enabled states follow the tens digit already entered, which keeps the hour
                    // at most 23, or 12 in 12-hour mode.
                    for (int i = 0; i < mNumButtons.length; i++) {
                        if ((mIs24 && deciHour < 2) || (!mIs24 && deciHour < 1)) {
                            mNumButtons[i].setEnabled(true);
                            continue;
                        }

                        if (mIs24 && deciHour == 2) {
                            mNumButtons[i].setEnabled(i <= 3);
                            continue;
                        }

                        if (!mIs24 && deciHour == 1) {
                            mNumButtons[i].setEnabled(i <= 2);
                            continue;
                        }
                    }
                    break;

                case POSITION_DECI_MINUTE:

                    // Tens of minutes run from 0 to 5.
                    for (int i = 0; i < mNumButtons.length; i++)
                        mNumButtons[i].setEnabled(i <= 5);

                    break;

                case POSITION_MINUTE:

                    for (int i = 0; i < mNumButtons.length; i++)
                        mNumButtons[i].setEnabled(true);

                    break;
            }

            // The AM/PM slot has no digit case above. It is handled by swapping the digit buttons
            // for the AM/PM buttons.
            setAMPMMode(mPosition == POSITION_AMPM);
        }

        public void setAMPMMode(boolean mode) {
            // In swipe mode only the mode is stored, so the digit buttons stay hidden.
            // updateManualMode() reapplies the stored mAMPMMode when the pad comes back.
            mAMPMMode = mode;
            if (!mManualMode) return;

            // Hiding buttons does not change the grid, because onMeasure and onLayout place every
            // button whatever its visibility.
            for (int i = 0; i < mNumButtons.length; i++)
                mNumButtons[i].setVisibility(mAMPMMode ? View.GONE : View.VISIBLE);
            mAMButton.setVisibility(mAMPMMode ? View.VISIBLE : View.GONE);
            mPMButton.setVisibility(mAMPMMode ? View.VISIBLE : View.GONE);

            // Relayout so that onMeasure rebuilds the separator lines for the new set of buttons.
            requestLayout();
        }

        // -------- Measure --------

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);

            int[] rows = Utils.getSizeArray(height, 4);
            // Four rows and three columns; cell sizes come from Utils.getSizeArray.
            int[] columns = Utils.getSizeArray(width, 3);

            // Digit 0 is measured for the middle cell of the bottom row. Then r and c reset, so
            // digits 1 to 9 fill the top three rows left to right. Trace: i=3 sits at row 0,
            // column 2; c then reaches 3 and moves on to row 1.
            int r = rows.length - 1;
            int c = 1;
            for (int i = 0; i < mNumButtons.length; i++) {
                mNumButtons[i].measure(
                        MeasureSpec.makeMeasureSpec(columns[c], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(rows[r], MeasureSpec.EXACTLY));

                if (r == rows.length - 1) {
                    r = 0;
                    c = 0;
                }
                else {
                    c++;
                    if (c == columns.length) { r++; c = 0; }
                }
            }

            // AM and PM split the width in two and take the second row's height. onLayout places
            // them in that row, over digits 4 to 6.
            int[] amPmColumns = Utils.getSizeArray(width, 2);
            mAMButton.measure(
                    MeasureSpec.makeMeasureSpec(amPmColumns[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rows[1], MeasureSpec.EXACTLY));
            mPMButton.measure(
                    MeasureSpec.makeMeasureSpec(amPmColumns[1], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rows[1], MeasureSpec.EXACTLY));
            // The done button fills the bottom-right cell, next to digit 0.
            mDoneButton.measure(
                    MeasureSpec.makeMeasureSpec(columns[2], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(rows[3], MeasureSpec.EXACTLY));

            mLinesNum = 0;
            // Top and bottom borders are drawn only in manual mode.
            if (mManualMode) {
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = width;
                mLines[mLinesNum++] = 0;

                mLines[mLinesNum++] = 0;
                mLines[mLinesNum++] = height - 1;
                mLines[mLinesNum++] = width;
                mLines[mLinesNum++] = height - 1;
            }

            if (mAMPMMode && mManualMode) {
                // In AM/PM mode the lines are one vertical divider between the two buttons plus a
                // short top and bottom line for each. They are inset to 1/8 and 7/8 of the button
                // width, in the second row starting at y = rows[0].
                int y = rows[0];

                mLines[mLinesNum++] = amPmColumns[0] - 1;
                mLines[mLinesNum++] = y + rows[1] / 8;
                mLines[mLinesNum++] = amPmColumns[0] - 1;
                mLines[mLinesNum++] = y + rows[1] * 7 / 8;

                for (int i = 0, x = 0; i < amPmColumns.length; i++) {
                    mLines[mLinesNum++] = x + amPmColumns[i] / 8;
                    mLines[mLinesNum++] = y;
                    mLines[mLinesNum++] = x + amPmColumns[i] * 7 / 8;
                    mLines[mLinesNum++] = y;

                    mLines[mLinesNum++] = x + amPmColumns[i] / 8;
                    mLines[mLinesNum++] = y + rows[1] - 1;
                    mLines[mLinesNum++] = x + amPmColumns[i] * 7 / 8;
                    mLines[mLinesNum++] = y + rows[1] - 1;

                    x += amPmColumns[i];
                }
            }

            for (int r2 = 0, y = 0; r2 < rows.length; r2++) {
                for (int c2 = 0, x = 0; c2 < columns.length; c2++) {
                    // Separators run along each cell's bottom and right edges, inset to the middle
                    // three quarters. With digits showing in manual mode all of them are drawn;
                    // otherwise only the line above the done button (last column, third row)
                    // remains.
                    if (r2 < rows.length - 1 && ((mManualMode && !mAMPMMode) || (c2 == columns.length - 1 && r2 == rows.length - 2))) {
                        mLines[mLinesNum++] = x + columns[c2] / 8;
                        mLines[mLinesNum++] = y + rows[r2] - 1;
                        mLines[mLinesNum++] = x + columns[c2] * 7 / 8;
                        mLines[mLinesNum++] = y + rows[r2] - 1;
                    }
                    // The same holds for right edges: with digits hidden, only the line between
                    // digit 0 and the done button (second column, bottom row) remains.
                    if (c2 < columns.length - 1 && ((mManualMode && !mAMPMMode) || (c2 == columns.length - 2 && r2 == rows.length - 1))) {
                        mLines[mLinesNum++] = x + columns[c2] - 1;
                        mLines[mLinesNum++] = y + rows[r2] / 8;
                        mLines[mLinesNum++] = x + columns[c2] - 1;
                        mLines[mLinesNum++] = y + rows[r2] * 7 / 8;
                    }

                    x += columns[c2];
                }
                y += rows[r2];
            }

            setMeasuredDimension(width, height);
        }

        // -------- Layout --------

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            int x = 0;
            int y = 0;
            int c = 0;
            int r1 = 0;

            // Places digits 1 to 9 three per row, each at its measured size, so their widths match
            // the column array.
            for (int i = 1; i < mNumButtons.length; i++) {
                mNumButtons[i].layout(x, y, x + mNumButtons[i].getMeasuredWidth(), y + mNumButtons[i].getMeasuredHeight());

                c++;
                if (c == 3) {
                    r1++;

                    y += mNumButtons[i].getMeasuredHeight();

                    // Once the first row is done, y is the top of the second row. The AM/PM pair
                    // overlaps digits 4 to 6 there, and only one of the two sets is visible at a
                    // time.
                    if (r1 == 1) {
                        mAMButton.layout(0, y, mAMButton.getMeasuredWidth(), y + mAMButton.getMeasuredHeight());
                        mPMButton.layout(mAMButton.getMeasuredWidth(), y, mAMButton.getMeasuredWidth() + mPMButton.getMeasuredWidth(), y + mPMButton.getMeasuredHeight());
                    }

                    c = 0; x = 0;
                }
                else {
                    x += mNumButtons[i].getMeasuredWidth();
                }
            }

            // After the loop, y is the top of the bottom row and x is back at 0.
            x += mNumButtons[1].getMeasuredWidth(); // 0 goes into the middle column of the last row
            mNumButtons[0].layout(x, y, x + mNumButtons[0].getMeasuredWidth(), y + mNumButtons[0].getMeasuredHeight());

            x += mNumButtons[0].getMeasuredWidth();
            mDoneButton.layout(x, y, x + mDoneButton.getMeasuredWidth(), y + mDoneButton.getMeasuredHeight());
        }

        // -------- Draw --------

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            // Only the segments built in the latest measure pass are drawn, since mLinesNum is
            // reset there.
            canvas.drawLines(mLines, 0, mLinesNum, mPaint);
        }
    }

    // ---------------------------------------- DisplayView ----------------------------------------

    private class DisplayView extends RelativeLayout {

        // Components

        TextView mDeciHours;
        TextView mHours;
        TextView mDeciMinutes;
        TextView mMinutes;
        TextView mAMPM;

        // -------- Constructor --------

        public DisplayView(Context context) {
            super(context);

            LinearLayout content = new LinearLayout(context);
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER);
            // The digit labels sit in a single horizontal row centered in the display.
            LayoutParams contentLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            contentLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            content.setLayoutParams(contentLayoutParams);
            addView(content);

            int color = ThemePrefs.getInstance(context).getColor(4);

            mDeciHours = createTextView(context);
            mDeciHours.setTextColor(color);
            // Tapping a label moves the cursor to that slot, so one digit can be corrected without
            // retyping the rest.
            mDeciHours.setOnClickListener(new OnClickListener() { public void onClick(View v) { setPosition(POSITION_DECI_HOUR); } });
            content.addView(mDeciHours);

            mHours = createTextView(context);
            mHours.setTextColor(color);
            mHours.setOnClickListener(new OnClickListener() { public void onClick(View v) { setPosition(POSITION_HOUR); } });
            content.addView(mHours);

            content.addView(createSeparator(context, " : "));

            mDeciMinutes = createTextView(context);
            mDeciMinutes.setTextColor(color);
            mDeciMinutes.setOnClickListener(new OnClickListener() { public void onClick(View v) { setPosition(POSITION_DECI_MINUTE); } });
            content.addView(mDeciMinutes);

            mMinutes = createTextView(context);
            mMinutes.setTextColor(color);
            mMinutes.setOnClickListener(new OnClickListener() { public void onClick(View v) { setPosition(POSITION_MINUTE); } });
            content.addView(mMinutes);

            if (!mIs24) {
                content.addView(createSeparator(context, "  "));

                mAMPM = createTextView(context);
                mAMPM.setTextColor(color);
                // Tapping flips AM and PM, which recomputes mTime, then selects this slot, which
                // shows the AM/PM buttons.
                mAMPM.setOnClickListener(new OnClickListener() { public void onClick(View v) { ManualTimePicker.this.setAM(!getAM()); setPosition(POSITION_AMPM); } });
                content.addView(mAMPM);
            }
        }

        // -------- Methods --------

        private TextView createSeparator(Context context, String text) {
            TextView res = new TextView(context);
            res.setText(text);
            res.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);

            return res;
        }

        private TextView createTextView(Context context) {
            TextView res = new TextView(context);
            res.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48);

            return res;
        }

        public void updatePosition() {
            int selColor = mTheme.getColor(30);

            // Only the active slot gets the highlight; the value 0 (transparent) clears the
            // background of the others.
            mDeciHours.setBackgroundColor(mPosition == POSITION_DECI_HOUR ? selColor : 0);
            mHours.setBackgroundColor(mPosition == POSITION_HOUR ? selColor : 0);
            mDeciMinutes.setBackgroundColor(mPosition == POSITION_DECI_MINUTE ? selColor : 0);
            mMinutes.setBackgroundColor(mPosition == POSITION_MINUTE ? selColor : 0);
            // mAMPM is null in 24-hour mode.
            if (mAMPM != null) mAMPM.setBackgroundColor(mPosition == POSITION_AMPM ? selColor : 0);
        }

        public void setAM(boolean value) {
            // Localized AM/PM text; getAM compares against it to read the state back.
            mAMPM.setText(value ? R.string.label_am : R.string.label_pm);
        }

        public boolean getAM() {
            return mAMPM.getText().toString().equals(getContext().getString(R.string.label_am));
        }

        public void setDeciHour(int deciHour) {
            // A tens digit of 0 is blanked in 12-hour mode, so 9 o'clock shows as a single digit.
            if (!mIs24 && deciHour == 0) mDeciHours.setText("  ");
            else mDeciHours.setText("" + deciHour);
        }

        public void setDigit(int digit) {
            switch (mPosition) {
                case POSITION_DECI_HOUR:
                    setDeciHour(digit);
                    // Entering the tens digit resets the units to 0, so a leftover units digit
                    // cannot combine into an hour the pad would block, such as 2 with an old 9
                    // giving 29.
                    mHours.setText("0");
                    break;
                case POSITION_HOUR:
                    mHours.setText("" + digit);
                    break;
                case POSITION_DECI_MINUTE:
                    mDeciMinutes.setText("" + digit);
                    break;
                case POSITION_MINUTE:
                    mMinutes.setText("" + digit);
                    break;
            }
        }

        public void updateLabels() {
            int hours = mTime / 60;

            if (!mIs24) {
                boolean isAM = true;
                // Example in 12-hour mode: 0 minutes gives 12 AM, and 810 (13:30) gives 1 PM,
                // shown as blank, 1, 3, 0. An hour of exactly 12 stays 12 and is marked PM.
                if (hours >= HOURS_IN_HALF_DAY) {
                    isAM = false;
                    if (hours > HOURS_IN_HALF_DAY) hours -= HOURS_IN_HALF_DAY;
                }
                else if (hours == 0) hours = HOURS_IN_HALF_DAY;

                setAM(isAM);
            }
            // setDeciHour blanks a tens digit of 0 in 12-hour mode.
            setDeciHour(hours / 10);
            mHours.setText("" + (hours % 10));

            int minutes = mTime % 60;
            mDeciMinutes.setText("" + (minutes / 10));
            mMinutes.setText("" + (minutes % 10));
        }
    }

    // ---------------------------------------- OnTimeChangedListener ----------------------------------------

    public interface OnTimeChangedListener {
        /**
         * time is in minutes since midnight, the same unit as mTime.
         */
        void onTimeChanged(ManualTimePicker view, int time);
    }
}
//endregion

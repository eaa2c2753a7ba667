/*
 * Edits a note's text and returns it to the caller, either as HTML with bold, italic, underline
 * and bullet toggles or as plain text. init reads the cookie, allowEmpty, richEdit, hint, note and
 * initialModel entries, loads the text and hides the buttons that do not fit the mode.
 * onSaveInstanceState writes the same keys back, so onRestoreInstanceState can rebuild the screen
 * through init. Back compares the current text with mInitialNote and asks before discarding edits.
 * Finish and the dialog's Yes both go through saveAndClose, which can refuse empty text and
 * returns the note with the cookie.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.RichEditText;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;

public class NoteEditActivity extends ActionBarActivity {

    Prefs                       mPrefs;
    ThemePrefs                  mTheme;
    String                      mCookie;
    ActionBarEx.BarButton       mBoldBtn;
    ActionBarEx.BarButton       mItalicBtn;
    ActionBarEx.BarButton       mUnderlinedBtn;
    ActionBarEx.BarButton       mBulletBtn;
    ActionBarEx.BarButton mCancelBtn;
    /**
     * When false, saveAndClose refuses empty text.
     */
    boolean                     mAllowEmpty;
    boolean                     mRichEdit;
    /**
     * Baseline text for detecting edits in onBackPressed.
     */
    String                      mInitialNote;
    String                      mHint;
    RichEditText                mEdit;

    // =========================================================================

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        // Selections are ignored; the menu slot is replaced by the Finish button later in
        // onCreate.
        return new PopupEngine.BasicMenuListener() {

            @Override
            public void itemSelected(int resId) {
            }

        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        mPrefs = Prefs.getInstance(this);
        mTheme = ThemePrefs.getInstance(this);

        mBoldBtn = mActionBar.getIconButton(R.drawable.icon_text_bold, null);
        mItalicBtn = mActionBar.getIconButton(R.drawable.icon_text_italic, null);
        mUnderlinedBtn = mActionBar.getIconButton(R.drawable.icon_text_underline, null);
        mBulletBtn = mActionBar.getIconButton(R.drawable.icon_text_bullet, null);
        
        // Cancel ends with RESULT_CANCELED at once, without the save prompt; init hides it in rich
        // mode.
        mCancelBtn = mActionBar.getTextButton(true, R.string.button_cancel, R.drawable.btn_cancel, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }});

        mBoldBtn.setSelectable(true);
        mItalicBtn.setSelectable(true);
        mUnderlinedBtn.setSelectable(true);
        mBulletBtn.setSelectable(true);

        mBoldBtn.setActive(false);
        mItalicBtn.setActive(false);
        mUnderlinedBtn.setActive(false);
        mBulletBtn.setActive(false);

        mActionBar.addButton(mBoldBtn);
        mActionBar.addButton(mItalicBtn);
        mActionBar.addButton(mUnderlinedBtn);
        mActionBar.addButton(mBulletBtn);
        mActionBar.addButton(mCancelBtn);

        ActionBarEx.BarButton finishBtn = mActionBar.getTextButton(false, R.string.button_finish, R.drawable.btn_finish,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAndClose();
                    }
                });
        // Finish takes the place of the menu and saves through the same path as the dialog's Yes.
        mActionBar.replaceMenu(finishBtn);

        mEdit = new RichEditText(this);
        // With the appDarkBgFix preference on, the text and background use theme colors 4 and 1.
        if (Prefs.getInstance(this).getBoolean("appDarkBgFix")) {
            mEdit.setTextColor(mTheme.getColor(4));
            mEdit.setBackgroundColor(mTheme.getColor(1));
        }

        mEdit.setBackgroundDrawable(null);
        mEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEdit.setImeOptions(EditorInfo.IME_ACTION_NONE);
        mEdit.setLayoutParams(Utils.fillLineLayout());
        mEdit.setGravity(Gravity.TOP);
        mEdit.setSingleLine(false);
        mEdit.setMinLines(10);
        mContainer.addView(mEdit);

        // The four buttons were made with no click listener; they are handed to the editor here.
        mEdit.setBoldToggleButton(mBoldBtn);
        mEdit.setItalicsToggleButton(mItalicBtn);
        mEdit.setUnderlineToggleButton(mUnderlinedBtn);
        mEdit.setBulletToggleButton(mBulletBtn);

        // start using extras passed to this activity
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            init(extras);
            // When the note already has text, phones start with the keyboard hidden, while tablets
            // resize the window to fit the keyboard.
            if (!TextUtils.isEmpty(extras.getString("note"))) {
                if (!Utils.isTablet(this))
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                else
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        }
    }

    @Override
    protected void onScrollerTap() {
        // Puts the caret after the last character.
        mEdit.setSelection(mEdit.getText().length());
    }

    private void init(Bundle bundle) {
        if (bundle.containsKey("cookie"))
            mCookie = bundle.getString("cookie");
        // Both flags default to true when absent.
        mAllowEmpty = bundle.getBoolean("allowEmpty", true);
        mRichEdit = bundle.getBoolean("richEdit", true);
        mHint = bundle.getString("hint");
        // initialModel exists only in saved state; it keeps the original text as the baseline
        // after recreation, when "note" holds the edited text.
        if (bundle.containsKey("initialModel"))
            mInitialNote = bundle.getString("initialModel");
        else
            mInitialNote = bundle.getString("note");

        mEdit.setHint(mHint);
        // Rich mode loads the note as HTML and hides Cancel; plain mode loads raw text and hides
        // the four formatting toggles.
        if (mRichEdit) {
            mEdit.setTextHTML(bundle.getString("note"));
            mCancelBtn.setVisibility(View.GONE);
        } else {
            mEdit.setStringText(bundle.getString("note"));
            mBoldBtn.setVisibility(View.GONE);
            mItalicBtn.setVisibility(View.GONE);
            mUnderlinedBtn.setVisibility(View.GONE);
            mBulletBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        init(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (mCookie != null)
            outState.putString("cookie", mCookie);
        // Saves the current text in the same format the mode loads it with, so init can restore
        // it.
        if (mRichEdit)
            outState.putString("note", mEdit.getTextHTML());
        else
            outState.putString("note", mEdit.getStringText());
        outState.putBoolean("allowEmpty", mAllowEmpty);
        outState.putBoolean("richEdit", mRichEdit);
        outState.putString("hint", mHint);
        outState.putString("initialModel", mInitialNote);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
 
        // Both sides are in the mode's own format; when they match, Back cancels without asking.
        if (Utils.equals(mInitialNote, mRichEdit ? mEdit.getTextHTML() : mEdit.getStringText())) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setInverseBackgroundForced(true);
        dlg.setTitle(R.string.title_save_changes);
        dlg.setMessage(R.string.message_save_changes);
        dlg.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndClose();
            }
        });
        dlg.setNeutralButton(R.string.button_cancel, null);
        dlg.show();
    }

    private void saveAndClose() {
        String note = null;
        if (mRichEdit)
            note = mEdit.getTextHTML();
        else 
            note = mEdit.getStringText();
        
        // turn full-width comma entities back into the tag separator
        note = note.replace("&#65292;", PICalendarContractUtils.TAG_SEPARATOR);
        
        // Empty text, null included, is refused with a dialog only when allowEmpty is false; the
        // activity stays open.
        if (!mAllowEmpty && TextUtils.isEmpty(note)) {
            Utils.showOkDialog(this, R.string.title_empty_value, R.string.message_empty_value);
            return;
        }

        Intent resultIntent = new Intent();

        if (mCookie != null)
            resultIntent.putExtra("cookie", mCookie);

        // Returned in the mode's format, HTML in rich mode and plain text otherwise.
        resultIntent.putExtra("note", note);

        this.setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}

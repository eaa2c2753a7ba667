/*
 * Shows a read-only preview of one note, with a title row, note text, folder, tags, attachments,
 * pin date and sensitivity, plus a playback bar for voice notes. setModel fills every field; each
 * add method hides its field first and shows it again only when the note has a value for it. Voice
 * playback is driven through the Audio helper and followed through broadcasts: play and stop
 * register and unregister mPlaybackReceiver, which moves the seek bar and resets it when playback
 * finishes. Field menus pass numeric item ids to itemSelected, which runs the matching note action
 * and hands any other id to mSetFieldMenu. init must run before setModel, as getInstance does.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.HashMap;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.audio.Audio;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ItemTagDetail;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class NotePreviewLayout extends BasePreviewLayout {

    /**
     * Uri of the voice attachment, set only for voice notes; it is compared with the uri carried
     * by the playback report broadcast.
     */
    String mNoteUri;
    /**
     * Duration from Audio.getDuration, in the same units as the seek bar progress; it is used as
     * the seek bar maximum and as the info text while idle at position 0.
     */
    int mDuration;
    ModelNote mModel;
    /**
     * Loaded in setModel with the note text, sensitivity, calendar id and attachment sub-values;
     * addNote, addSensitivity and the copy item read it.
     */
    ParcelableEntity mExtraFields;
    /**
     * Built anew for each model in setModel; it answers the submenu queries and handles every item
     * id the switch in itemSelected does not.
     */
    ActionMenu.SetFieldMenuListener mSetFieldMenu;

    /**
     * Edge of the square tag icon before Utils.scale and mScale are applied.
     */
    private static final int TAG_SIZE = 20;

    public NotePreviewLayout(Context context) {
        super(context);
    }

    public NotePreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotePreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void init() {
        super.init();

        ThemePrefs prefs = ThemePrefs.getInstance(getContext());

        findViewById(R.id.btnPlayPause).setBackgroundDrawable(prefs.getButtonBg());
        findViewById(R.id.separatorPlayback).setBackgroundColor(prefs.getColor(3));
        setTextSize(R.id.textInfo, mScale);

        initFields(new int[] {
                R.id.fieldTitle,
                R.id.fieldNote,
                R.id.fieldFolder,
                R.id.fieldTags,
                R.id.fieldAttachments,
                R.id.fieldDate,
                R.id.fieldSensitivity });
    }

    /**
     * mSetFieldMenu and mExtraFields are assigned first because the add methods below and
     * itemSelected read them.
     */
    public void setModel(final ModelNote model) {
        Context context = getContext();

        mModel = model;

        mSetFieldMenu = new ActionMenu.SetFieldMenuListener((Activity)context, mModel);

        // get values not present in ModelNote
        final String[] PROJECTION_NOTE_EXTRA = new String[] {
                "_id",
                "note",
                "sensitivity",
                "calendar_id" };
        // Loads the note text, sensitivity and calendar, which ModelNote does not carry.
        mExtraFields = PIContractUtils.getNote(context, PROJECTION_NOTE_EXTRA, mModel.mId);

        // Holds the star image, the two emoji icons and then the title. For a starred note, the
        // single space at 0..1 carries the star image, and start3 marks where the title text
        // begins.
        SpannableStringBuilder title2 = new SpannableStringBuilder();
        if (mModel.isStarred()) {
            title2.append(" ");
            title2.setSpan(new ImageSpan(mStarred, DynamicDrawableSpan.ALIGN_BASELINE), title2.length() - 1, title2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        title2.append(UtilsText.emojiToString(mModel.mIcon));
        title2.append(UtilsText.emojiToString(mModel.mTagIcon));

        int start3 = title2.length();

        String t = mModel.getTitle();
        title2.append(t);

        // The 1.3 size span covers the whole row, star and icons included, while the bold span
        // starts at start3 and covers only the title.
        title2.setSpan(new RelativeSizeSpan(1.3f), 0, title2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        title2.setSpan(new StyleSpan(Typeface.BOLD), start3, title2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        // calendar entry for note?
        Long calendarId = mExtraFields.getEntityValues().getAsLong("calendar_id");
        // A returned 0 means no calendar color, and the note's own color is used below.
        int bgColor = appendCalendarInfo(context.getContentResolver(), title2, calendarId);


        // Labels and item ids are parallel arrays, with 0 entries at the same positions. 7014,
        // 4000, 4009 and 5011 are handled in itemSelected; 1507 and 1517 fall through to
        // mSetFieldMenu. The first label flips with the current starred state.
        setupField(R.id.fieldTitle, null, title2,
                new int[] {
                    mModel.isStarred() ? R.string.menu_set_starred_off : R.string.menu_set_starred_on,
                    0,
                    R.string.menu_edit_title,
                    R.string.menu_edit_account,
                    R.string.menu_set_tags,
                    0,
                    R.string.menu_set_field,
                    R.string.menu_pin_to_date
                },
                new int[] {
                    7014,
                    0,
                    4000,
                    4009,
                    1507,
                    0,
                    1517,
                    5011
                });
        View vTitle = findViewById(R.id.fieldTitle);

        if (bgColor == 0) {
            bgColor = mModel.getColor();
        }

        vTitle.setBackgroundColor(bgColor);
        TextView textTitle = (TextView) vTitle.findViewById(R.id.textValue);
        // The title text takes the contrast color of whichever background was chosen above,
        // calendar color or note color.
        textTitle.setTextColor(Utils.getContrastColor(bgColor));

        // set up audio
        final View vPlaybackContainer = (View) findViewById(R.id.containerPlayback);

        if (mModel.isVoiceNote()) {
            mNoteUri = mModel.getVoiceAttachmentUri(context);
            mDuration = Audio.getDuration(context, mNoteUri);

            vPlaybackContainer.setVisibility(View.VISIBLE);

            // Toggles on mPlaybackActive, so a second tap stops what the first started.
            vPlaybackContainer.findViewById(R.id.btnPlayPause).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPlaybackActive) {
                        stop();
                    } else {
                        play();
                    }
                }
            });

            SeekBar seek = (SeekBar) findViewById(R.id.seekBar);
            // The maximum is the duration, so the progress values from broadcasts and the start
            // position passed to Audio.play share that scale.
            seek.setMax(mDuration);
            seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                // Records whether playback was running when the drag began, so releasing the thumb
                // resumes from the new position only in that case.
                boolean mPlaybackWasActive;

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                    if (mPlaybackWasActive) {
                        play();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // stop() unregisters mPlaybackReceiver, so progress broadcasts stop moving the
                    // thumb while the user drags it.
                    mPlaybackWasActive = mPlaybackActive;

                    if (mPlaybackActive) {
                        stop();
                    }
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Runs for user drags and for setProgress calls from mPlaybackReceiver alike,
                    // keeping the time label in step with the thumb.
                    updateInfo();
                }
            });

            // check whether the voice note is currently being played back
            BroadcastReceiver r = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    context.unregisterReceiver(this);

                    if (intent.hasExtra("uri")) {
                        String uri = intent.getStringExtra("uri");

                        if (uri.equals(mNoteUri)) {
                            setPlaybackMode(true);
                            IntentFilter f = new IntentFilter("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_PROGRESS");
                            f.addAction("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_FINISH");
                            getContext().registerReceiver(mPlaybackReceiver, f);
                        }
                    }
                }
            };

            context.registerReceiver(r, new IntentFilter("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_REPORT"));

            Audio.reportPlayback(context);

            // The bar starts idle; the report receiver can switch it to playback mode afterwards.
            setPlaybackMode(false);
        } else {
            vPlaybackContainer.setVisibility(View.GONE);
        }

        // Each call hides its field before deciding, so a field without data stays hidden.
        addNote();
        addFolder();
        addTags();
        addAttachments(R.id.fieldAttachments, mExtraFields.getSubValues(PIContract.PIAttachments.CONTENT_URI));
        addDate();
        addSensitivity();
    }

    private void addNote() {
        String s = mExtraFields.getEntityValues().getAsString("note");

        // The field stays hidden for a null or empty note text.
        hideField(R.id.fieldNote);

        if (!TextUtils.isEmpty(s)) {
            // Linkify marks every link kind in the formatted text, so addresses, numbers and URLs
            // in the note become clickable.
            SpannableString sp = new SpannableString(UtilsText.formatCS(s));
            Linkify.addLinks(sp, Linkify.ALL);

            View vNote = setupField(R.id.fieldNote, null, sp,
                    new int[] {
                        R.string.menu_edit_note,
                        R.string.menu_copy_note
                    },
                    new int[] {
                        4013,
                        4027
                    });
            View vBtn = vNote.findViewById(R.id.btnMenu);


            // Passing 0 removes ALIGN_PARENT_BOTTOM, so the menu button is anchored to the top of
            // the note field instead of its bottom.
            RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) vBtn.getLayoutParams();
            rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            rp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }
    }

    private void addFolder() {
        hideField(R.id.fieldFolder);

        // A folder id of 0 counts as no folder, and the field remains hidden.
        if (mModel.getFolderId() != 0) {
            setupField(R.id.fieldFolder, getContext().getString(R.string.label_folder),
                    mModel.getFolderTitle(),

                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActionNote.editFolder((Activity) getContext(), mModel);
                        }
                    });

            setFieldIcon(R.id.fieldFolder, R.drawable.icon_folder);
        }
    }

    private void addTags() {
        hideField(R.id.fieldTags);

        Context context = getContext();

        // Tags are keyed by id. HashMap iteration has no defined order, so the displayed tag order
        // is not guaranteed.
        HashMap<Long, ItemTagDetail.TagInfo> hm = new HashMap<>();
        ItemTagDetail.loadNoteTagDetails(context, mModel.mId, hm);

        if (hm.size() != 0) {
            SpannableStringBuilder sb = new SpannableStringBuilder();

            ThemePrefs prefs = ThemePrefs.getInstance(context);
            for (ItemTagDetail.TagInfo i : hm.values()) {
                int bgColor = i.mColor;

                // A tag whose color equals theme color 1 gets its contrast color instead. Pure
                // black or white is then softened to a dark or light gray.
                if (bgColor == prefs.getColor(1)) {
                    bgColor = Utils.getContrastColor(bgColor);

                    if (bgColor == Color.BLACK) {
                        bgColor = 0xff222222;
                    } else if (bgColor == Color.WHITE) {
                        bgColor = 0xffeeeeee;
                    }
                }

                // A new icon per tag, tinted with SRC_IN so only its shape takes the tag color. If
                // Utils.scale returned 40 and mScale were 1.5, the bounds would be 60 by 60.
                Drawable d = new FilteredDrawable(context, R.drawable.icon_tag);
                d.setColorFilter(bgColor, PorterDuff.Mode.SRC_IN);
                d.setBounds(0, 0, (int) (Utils.scale(context, TAG_SIZE) * mScale), (int) (Utils.scale(context, TAG_SIZE) * mScale));

                // A newline goes only between tags, giving one tag per line with no trailing
                // break.
                if (sb.length() != 0) {
                    sb.append("\n");
                }

                sb.append(" ");
                // The image span sits on a single placeholder space, the same technique as the
                // star in the title.
                sb.setSpan(new ImageSpan(d, DynamicDrawableSpan.ALIGN_BASELINE), sb.length() - 1, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                sb.append(i.mTitle);
            }

            // 6003 edits the tags and 4014 removes them, both handled in itemSelected.
            setupField(R.id.fieldTags, context.getString(R.string.label_tags), sb,
                    new int[] {
                        R.string.menu_edit_tags,
                        R.string.menu_remove_tags
                    },

                    new int[] {
                        6003,
                        4014
                    });
        }
    }

    private void addDate() {
        hideField(R.id.fieldDate);

        // A pin date of 0 counts as unpinned and leaves the field hidden.
        long ts = mModel.getPinDate();

        if (ts != 0) {
            Context context = getContext();
            String s = UtilsDate.formatDayTimeOptional(context, ts);

            setupField(R.id.fieldDate, context.getString(R.string.label_pin_to_date), s,
                    new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            ActionNote.pin((Activity)getContext(), mModel);
                        }
                    });
        }
    }

    private void addSensitivity() {
        hideField(R.id.fieldSensitivity);

        int sens = mExtraFields.getEntityValues().getAsInteger("sensitivity");

        // Only indexes from 1 to SENS_LABELS.length - 1 are shown, so 0 and out-of-range values
        // keep the field hidden. With three labels, values 1 and 2 are shown.
        if (sens > 0 && sens < BaseModel.SENS_LABELS.length) {
            Context context = getContext();

            setupField(R.id.fieldSensitivity, context.getString(R.string.label_sensitivity),
                    context.getString(BaseModel.SENS_LABELS[sens]), 0, null);
        }
    }

    /**
     * Enters playback mode and subscribes to progress and finish before starting audio. Playback
     * starts from the thumb's current progress, so it resumes where the user left the bar.
     */
    private void play() {
        setPlaybackMode(true);

        SeekBar seek = (SeekBar) findViewById(R.id.seekBar);

        IntentFilter filter = new IntentFilter("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_PROGRESS");
        filter.addAction("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_FINISH");
        getContext().registerReceiver(mPlaybackReceiver, filter);

        Audio.play(getContext(), mNoteUri, seek.getProgress());
    }

    /**
     * Unsubscribes first so no further progress broadcasts move the thumb, then stops the audio
     * and returns the button and label to idle.
     */
    private void stop() {
        Context context = getContext();

        try {
            context.unregisterReceiver(mPlaybackReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }

        Audio.stop(context);

        setPlaybackMode(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Playing when it was detached: follow the playback again.
        if (mPlaybackActive) {
            IntentFilter filter = new IntentFilter("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_PROGRESS");
            filter.addAction("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_FINISH");
            getContext().registerReceiver(mPlaybackReceiver, filter);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            getContext().unregisterReceiver(mPlaybackReceiver);
        } catch (Exception e) {
            // receiver was not registered
        }

        super.onDetachedFromWindow();
    }

    /**
     * Changed only through setPlaybackMode. It is read by the play button, the seek bar listener,
     * onAttachedToWindow and updateInfo.
     */
    boolean mPlaybackActive = false;

    /**
     * On finish it unsubscribes itself, goes idle and resets the thumb to 0, so the label falls
     * back to the full duration. On progress it moves the thumb to the "index" extra, which
     * defaults to 0.
     */
    BroadcastReceiver mPlaybackReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            SeekBar seek = (SeekBar) findViewById(R.id.seekBar);

            if ("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_FINISH".equals(intent.getAction())) {
                context.unregisterReceiver(this);
                setPlaybackMode(false);
                seek.setProgress(0);
            } else if ("net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_PROGRESS".equals(intent.getAction())) {
                seek.setProgress(intent.getIntExtra("index", 0));
            }
        }
    };

    /**
     * Swaps the button image between pause and play, records the mode and refreshes the label.
     */
    public void setPlaybackMode(final boolean playback) {
        ImageButton btnPlayPause = (ImageButton) findViewById(R.id.btnPlayPause);
        btnPlayPause.setImageResource(playback ? R.drawable.btn_pause : R.drawable.btn_play);

        mPlaybackActive = playback;

        updateInfo();
    }

    /**
     * Shows the position while playing or after the thumb left 0, and the total duration
     * otherwise. For example, idle with the thumb dragged to 5000, it shows 5000 formatted; idle
     * at 0, it shows mDuration.
     */
    private void updateInfo() {
        SeekBar seek = (SeekBar) findViewById(R.id.seekBar);
        TextView info = (TextView) findViewById(R.id.textInfo);

        if (mPlaybackActive || seek.getProgress() != 0) {
            info.setText(Utils.formatDuration(seek.getProgress()));
        } else {
            info.setText(Utils.formatDuration(mDuration));
        }
    }

    public static NotePreviewLayout getInstance(LayoutInflater inflater, ModelNote model) {
        // Inflated with a null root, then initialised and filled in that order.
        NotePreviewLayout l = (NotePreviewLayout) inflater.inflate(R.layout.preview_note, null);

        l.init();
        l.setModel(model);

        return l;
    }

    @Override
    public void configureToolbar(BiDirToolbar toolbar) {
        toolbar.addButton(R.drawable.btn_edit, R.string.button_edit, new OnClickListener() {

            @Override
            public void onClick(View v) {
                Context context = getContext();
                ActionNote.edit((Activity) context, mModel.mId);
            }
        });
        toolbar.addButton(R.drawable.btn_delete, R.string.button_delete, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionNote.delete(ItemPreviewContainerNew.getPopupWrapper((Activity) getContext()), mModel, new Runnable() {

                    @Override
                    public void run() {
                        ItemPreviewContainerNew.exitPreview((Activity) getContext());
                    }
                });
            }
        });
        toolbar.addButton(R.drawable.btn_copy, R.string.button_duplicate, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionNote.copy((Activity) getContext(), mModel);

                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).exitPreviewDelayed();
                }
            }
        });
        toolbar.addButton(R.drawable.btn_send, R.string.button_send, new OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionNote.send((Activity) getContext(), mModel);
            }
        });
    }

    @Override
    public boolean hasSubmenu(int itemId) {
        // The submenu queries delegate to mSetFieldMenu, so they need setModel to have run first.
        return mSetFieldMenu.hasSubmenu(itemId);
    }

    @Override
    public int[] getSubmenuValues(int itemId) {
        return mSetFieldMenu.getSubmenuValues(itemId);
    }

    @Override
    public CharSequence[] getSubmenuLabels(int itemId) {
        return mSetFieldMenu.getSubmenuLabels(itemId);
    }

    @Override
    public void itemSelected(int itemId) {
        Activity activity = (Activity) getContext();

        switch (itemId) {

        case 7014:
            ActionNote.toggleStarred(activity, mModel);
            break;

        case 4000:
            ActionNote.editTitle(activity, mModel);
            break;

        case 4013:
            ActionNote.editNote(activity, mModel);
            break;

        case 4019:
            ActionNote.editFolder(activity, mModel);
            break;

        case 4018:
            ActionNote.editAttachments(activity, mModel);
            break;

        case 6003:
            ActionNote.editTags(activity, mModel);
            break;

        case 4014:
            ActionNote.deleteTags(activity, mModel);
            break;

        case 4009:
            ActionNote.editAccount(activity, mModel);
            break;

        case 4027:
            // Copies the raw stored note text, not the formatted and linkified text shown in the
            // field.
            String t = mExtraFields.getEntityValues().getAsString("note");
            Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(activity), t);
            break;

        case 5011:
            ActionNote.pin(activity, mModel);
            break;

        default:
            mSetFieldMenu.itemSelected(itemId);
            break;
        }
    }
}

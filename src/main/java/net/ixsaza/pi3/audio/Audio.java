/*
 * Front end for audio notes. Static helpers turn play, stop, record and report requests into
 * command intents for AudioService, and they register receivers for the progress and finish
 * broadcasts that the service sends back. Recording begins in startRecording, which stores a note
 * filter, opens a dialog holding a StatusView and then starts the service; the dialog's Save or
 * Cancel button sends the stop command. A shared static receiver updates that view on each
 * progress broadcast. When a finish broadcast carries a recording uri, the receiver inserts a
 * voice note, any tags the filter added, and an attachment row for the recorded file. The view and
 * the filter are static, so each new dialog or recording replaces them.
 */
package net.ixsaza.pi3.audio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class Audio
{
    /**
     * Number of amplitude indicator images in the status row. updateStatus steps 0.1 per image, so
     * ten images span the 0 to 1 scale.
     */
    private static final int AMP_DOTS = 10;
    /**
     * Amplitude window for the indicator: values below RANGE_FROM light no image, values above
     * RANGE_TO light all of them, and the span between is stretched across the row.
     */
    public static final float RANGE_FROM    = 0.1f;
    public static final float RANGE_TO      = 0.8f;

    private static final int STATUS_LABEL_SIZE = 20;
	
    /**
     * Broadcast actions shared with AudioService. Senders and receivers match on these exact
     * strings, so both sides go through the constants.
     */
    public static final String ACTION_PLAYBACK_PROGRESS = "net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_PROGRESS";
    public static final String ACTION_PLAYBACK_FINISH   = "net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_FINISH";

    public static final String ACTION_RECORD_PROGRESS   = "net.ixsaza.informant.audio.Audio.ACTION_RECORD_PROGRESS";
    public static final String ACTION_RECORD_FINISH     = "net.ixsaza.informant.audio.Audio.ACTION_RECORD_FINISH";

    /**
     * Report actions answer the service's report commands. registerReceiver leaves them out, and
     * resumeRecordingIfNeeded listens for the recording report itself.
     */
    public static final String ACTION_PLAYBACK_REPORT   = "net.ixsaza.informant.audio.Audio.ACTION_PLAYBACK_REPORT";
    public static final String ACTION_RECORD_REPORT     = "net.ixsaza.informant.audio.Audio.ACTION_RECORD_REPORT";

    /**
     * Written by showRecordingProgress and startRecording and read by msRecordingReceiver; each
     * new dialog or recording overwrites them.
     */
    private static StatusView mStatusView;
    private static ModelNote.NoteFilter mFilter;


    /**
     * Asks the service to drop any current track and play uri from position, in milliseconds.
     */
    public static void play(Context context, String uri, int position) {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_PLAY);
        intent.putExtra("uri", uri);
        intent.putExtra("position", position);
        context.startService(intent);
    }

    public static void stop(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_STOP_PLAY);
        context.startService(intent);
    }

    /**
     * The service answers with an ACTION_PLAYBACK_REPORT broadcast that carries uri, index and
     * total only while a player exists.
     */
    public static void reportPlayback(Context context) {
        Intent intent = new Intent(context, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_REPORT_PLAY);
        context.startService(intent);
    }

    /**
     * Subscribes the given receiver to playback and recording progress and finish. The caller owns
     * this registration and has to unregister it.
     */
    public static void registerReceiver(Activity activity, BroadcastReceiver receiver) {
        IntentFilter intentFilter = new IntentFilter(Audio.ACTION_PLAYBACK_PROGRESS);
        intentFilter.addAction(Audio.ACTION_PLAYBACK_FINISH);
        intentFilter.addAction(Audio.ACTION_RECORD_PROGRESS);
        intentFilter.addAction(Audio.ACTION_RECORD_FINISH);
        registerAppReceiver(activity, receiver, intentFilter);
    }

    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 a runtime receiver must state whether it is exported; not exported keeps
        // other apps from delivering these actions to it.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.registerReceiver(receiver, filter);
    }

    /**
     * True only when uri equals the attachment file uri plus one id segment, which is the form
     * AudioService gives new recordings. A null uri, or one without a last segment, gives false.
     */
    private static boolean isRecordingUri(String uri) {
        if(uri == null)
            return false;
        Uri parsed = Uri.parse(uri);
        String id = parsed.getLastPathSegment();
        if(id == null)
            return false;
        return PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(id).build().equals(parsed);
    }

    /**
     * Shared receiver for the recording dialog, registered on the application context so it
     * outlives the context that opened the dialog.
     */
    private static BroadcastReceiver msRecordingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(Audio.ACTION_RECORD_PROGRESS.equals(action)) {
                try {
                    // Any failure here, such as no status view existing yet, is dropped so that a
                    // stray broadcast cannot crash the receiver.
                    mStatusView.updateStatus(
                            intent.getIntExtra("size", 0),
                            intent.getIntExtra("length", 0),
                            intent.getFloatExtra("amp", 0));
                } catch(Exception ignored) { }
               
            } else if(Audio.ACTION_RECORD_FINISH.equals(action)) {
            	// The service puts the uri on the finish broadcast only for a saved recording, so
            	// a cancelled recording creates no note.
            	if(intent.hasExtra("uri") && isRecordingUri(intent.getStringExtra("uri"))) {
	                // Create blank audio note
	                ContentResolver                 cr = context.getContentResolver();
	                Prefs                           prefs=Prefs.getInstance(context);
	                ContentValues                   values = new ContentValues();
	                long time = System.currentTimeMillis();
	                
	                // The title is the current medium date followed by hours and minutes.
	                values.put("title", UtilsDate.dateToMediumString(context, time)+" "+UtilsDate.dateToHoursMinutesStr(context, time));
	                // The note goes to the calendar in the defaultNoteCalendar preference, and the
	                // same id later picks the attachment's account.
	                long    calendarId = prefs.getLong("defaultNoteCalendar");

	                values.put("calendar_id", calendarId);
	                values.put("voiceNote", 1);

	                // If NoteFilter is available, modify note data using it:
	                ParcelableEntity    entity=new ParcelableEntity(values);
	                
	                // The filter may change the note fields and add child rows through the entity
	                // before the note is inserted.
	                if(mFilter!=null)
	                	mFilter.applyToModel(context, entity);
	
	                Uri newUri = cr.insert(PIContract.PINotes.CONTENT_URI, values);
	                // The new note id is the last segment of the uri the insert returns; tags and
	                // the attachment are linked to this id.
	                long id = Long.parseLong(newUri.getLastPathSegment());
	                
	                // Insert any NoteFilter-added tags.
	                for(Entity.NamedContentValues ncv : entity.getSubValues()) {
	                	// Only child rows aimed at the note-tags table are inserted, each after
	                	// being given the new note id; other child rows are skipped.
	                	if(ncv.uri.equals(PIContract.PINotesTags.CONTENT_URI)) {
	                		ncv.values.put("note_id", id);
	                		cr.insert(PIContract.PINotesTags.CONTENT_URI, ncv.values);
	                	}
	                }
	
	                // an attachment must be associated with the same account
	            	String attachmentUri = intent.getStringExtra("uri");
	                ContentValues   acv = new ContentValues();
	                // The account id is looked up by the note's calendar id, so the attachment
	                // shares the note's account. parent_id links it to the new note.
	                acv.put("account_id",PIContractUtils.getCalendarAccounts(context, false).get(calendarId));
	                acv.put("parent_type", 1);
	                acv.put("parent_id", id);
	                acv.put("type", 2);
	                acv.put("seq", 0);
	                acv.put("data_uri", attachmentUri);
	                cr.insert(PIContract.PIAttachments.CONTENT_URI, acv);
                }
            }
        }
    };

    private static void registerRecordingReceiver(Context context) {
        // The application context keeps the registration independent of the activity that opened
        // the dialog.
        context = context.getApplicationContext();
        // Register for progress updates
        try {
            // Unregistering first means repeated dialogs never register the receiver twice. The
            // exception thrown when it was not registered is ignored.
            context.unregisterReceiver(msRecordingReceiver);
        } catch(Exception ignored) { }

        IntentFilter intentFilter = new IntentFilter(Audio.ACTION_RECORD_PROGRESS);
        intentFilter.addAction(Audio.ACTION_RECORD_FINISH);
        registerAppReceiver(context, msRecordingReceiver, intentFilter);
    }

    private static void showRecordingProgress(final Context ctx) {
        registerRecordingReceiver(ctx);

        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setInverseBackgroundForced(true);
        alert.setTitle(R.string.title_recording);
        // Replacing the static view points later progress updates at this dialog's view.
        mStatusView = new StatusView(ctx);
        alert.setView(mStatusView);
        alert.setPositiveButton(R.string.button_save, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Save keeps the file, so the finish broadcast carries its uri and
                // msRecordingReceiver creates the note.
                stopRecording(ctx, true);
            }
        });
        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                stopRecording(ctx, false);
            }
        });
		// Back press cannot close the dialog; only Save or Cancel ends it, and each of them stops
		// the recording.
		alert.setCancelable(false);
        alert.show();
    }

    // Start recording and show UI that gives control while recording
    public static void startRecording(Context ctx, ModelNote.NoteFilter noteFilter) {
    	// Stored before the service starts so that the finish broadcast for this recording applies
    	// this filter.
    	mFilter=noteFilter;
        // The receiver is registered here before the record command is sent, so early progress
        // broadcasts reach it.
        showRecordingProgress(ctx);

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_RECORD);
        ctx.startService(intent);
    }

    /**
     * Reopens the recording dialog, for example after the UI is recreated, when the service
     * reports a recording in progress.
     */
    public static void resumeRecordingIfNeeded(final Context ctx) {
        final BroadcastReceiver reportReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // One-shot: the receiver releases itself on the first report.
                    context.unregisterReceiver(this);
                } catch(Exception ignored) {}

                // if recording, present UI
                    if(intent.hasExtra("uri")) {
                        // The reopened dialog relies on whatever note filter was stored last.
                        showRecordingProgress(ctx);
                    }
            }
        };
        registerAppReceiver(ctx, reportReceiver, new IntentFilter(Audio.ACTION_RECORD_REPORT));

        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_REPORT_RECORD);
        // startService can throw when the app may not start services, for example from the
        // background. That case is logged and the report receiver is released.
        try {
            ctx.startService(intent);
        } catch(Exception e) {
            Log.e("PIA3", "resumeRecordingIfNeeded()", e);
            try {
                ctx.unregisterReceiver(reportReceiver);
            } catch(Exception ignored) {}
        }
    }

    /**
     * With save false the service deletes the recorded file and sends its finish broadcast without
     * a uri.
     */
    public static void stopRecording(Context ctx, boolean save) {
        Intent intent = new Intent(ctx, AudioService.class);
        intent.putExtra(AudioService.EXTRA_SERVICE_COMMAND, AudioService.COMMAND_STOP_RECORD);
        intent.putExtra("save", save);
        ctx.startService(intent);
    }

    /**
     * Returns the length in milliseconds by preparing a throwaway MediaPlayer on the uri, opened
     * read-only. Any failure, including an unreadable uri, is logged and gives 0.
     */
    public static int getDuration(Context ctx, String uri) {
        int duration = 0;
        ContentResolver cr = ctx.getContentResolver();
        ParcelFileDescriptor pfd = null;
        MediaPlayer mp = null;
        try {
            pfd = cr.openFileDescriptor(Uri.parse(uri), "r");
            mp = new MediaPlayer();
            mp.setDataSource(pfd.getFileDescriptor());

            // raises exceptions
            mp.prepare();

            duration = mp.getDuration();
        } catch(Exception e) {
            Log.e("PIA3", "", e);
        } finally {
            // Player and descriptor are freed in finally, so this happens on both success and
            // failure.
            if(mp != null)
                mp.release();
            if(pfd != null) {
                try {
                    pfd.close();
                } catch(Exception ignored) { }
            }
        }

        return duration;
    }

    /**
     * Vertical layout holding a size label, a row of AMP_DOTS images, then a length label; the
     * constructor's addView order fixes this order.
     */
    private static class StatusView extends LinearLayout {
        TextView mSize;
        TextView mLength;
        LinearLayout mAmpLayout;

        public StatusView(Context ctx) {
            super(ctx);
            this.setOrientation(LinearLayout.VERTICAL);
            this.setGravity(Gravity.CENTER);
            this.setLayoutParams(Utils.fillLayout());
            int pad = Utils.scale(ctx, 5);
            this.setPadding(pad, pad, pad, pad);

            ThemePrefs tp = ThemePrefs.getInstance(ctx);
            mSize = addStatusLabel(ctx, tp);

            mAmpLayout = new LinearLayout(ctx);
            mAmpLayout.setOrientation(HORIZONTAL);
            mAmpLayout.setLayoutParams(Utils.wrapLayout());
            addView(mAmpLayout);

            for(int i=0; i<AMP_DOTS; ++i) {
                ImageView iv = new ImageView(ctx);
                iv.setLayoutParams(Utils.wrapLayout());
                iv.setImageResource(R.drawable.volume_off);
                mAmpLayout.addView(iv);
            }
            mLength = addStatusLabel(ctx, tp);
        }
        
        /**
         * Builds a centered themed label on a transparent background and appends it to this view,
         * so the order of calls decides where each label appears.
         */
        private TextView addStatusLabel(Context ctx, ThemePrefs tp) {
        	TextView tv;
            tv = new TextView(ctx);
            tv.setLayoutParams(Utils.fillLineLayout());
            tv.setTextSize(STATUS_LABEL_SIZE);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(tp.getColor(4));
            tv.setBackgroundColor(0x00000000);
            this.addView(tv);
            return tv;
        }

        /**
         * size is shown as a file size, and length as a duration in the milliseconds the service
         * sends.
         */
        public void updateStatus(int size, int length, float amp) {
            mSize.setText(Utils.formatFileSize(size));
            mLength.setText(Utils.formatDuration(length));

            // Let's be reasonable: if amplitude < RANGE_FROM, all are off; if it's greater than RANGE_TO, all are on
            // Value tested from 0.0f to 1.0f
            float ampFloat = amp > RANGE_TO ? RANGE_TO : (amp < RANGE_FROM ? RANGE_FROM - 1f: amp);
            // Shifts and stretches RANGE_FROM..RANGE_TO onto 0..1. A low amp was set to RANGE_FROM
            // - 1, which becomes about -1.43, below every offset, so all images are off; a clipped
            // high amp becomes 1.0, so all are on. Example: amp 0.5 gives (0.5 - 0.1) / 0.7 ≈
            // 0.57, so offsets 0 to 0.5 light six images and offsets 0.6 to 0.9 leave four off.
            ampFloat -= RANGE_FROM;
            ampFloat /= RANGE_TO-RANGE_FROM;

            float offset = 0f;
            // Image i lights when its offset, about i * 0.1, is not above the scaled value.
            for(int i=0; i<AMP_DOTS; ++i) {
                ((ImageView) mAmpLayout.getChildAt(i)).setImageResource(offset>ampFloat ? R.drawable.volume_off : R.drawable.volume_on);
                offset += 0.1f;
            }
        }
    }
}

/*
 * Started service that carries out playback and recording commands sent as intents keyed by
 * EXTRA_SERVICE_COMMAND, and reports back through broadcasts. It keeps one MediaPlayer and one
 * MediaRecorder, each with its open file descriptor and uri. Starting either one first tears down
 * the previous one. For each start, a background thread polls every 200 ms and broadcasts
 * progress, then sends a finish broadcast once its player or recorder is replaced or cleared.
 * These threads read the same fields that the command methods change. Report commands broadcast
 * the current state and include a uri only while playback or recording is active.
 */
package net.ixsaza.pi3.audio;

import android.Manifest;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.provider.PIProvider;
import net.ixsaza.pi3contract.provider.PIContract;

public class AudioService extends Service
{
    // Commands
    public static final String EXTRA_SERVICE_COMMAND    = "serviceCommand";
    /**
     * Command codes read from EXTRA_SERVICE_COMMAND. A missing extra reads as 0, matches no case,
     * and the intent is ignored.
     */
    public static final int COMMAND_PLAY                = 4;
    public static final int COMMAND_STOP_PLAY           = 6;
    public static final int COMMAND_REPORT_PLAY			= 8;
    public static final int COMMAND_RECORD              = 3;
    public static final int COMMAND_STOP_RECORD         = 5;
    public static final int COMMAND_REPORT_RECORD		= 7;

    /**
     * Divisor for getMaxAmplitude that turns its 16-bit reading into roughly 0 to 1; for example
     * 16384 / 32768 = 0.5.
     */
    private static final int MAX_AMPLITUDE = 0x8000;
    /**
     * Set by the command methods and read by the polling threads. The playback thread loops only
     * while this field still holds its own player, and the recording thread loops while any
     * recorder is set.
     */
    MediaPlayer  mPlayer;
    MediaRecorder mRecorder;
    ParcelFileDescriptor mPlaybackPfd;
    ParcelFileDescriptor mRecordPfd;
    String mPlaybackUri;
    String mRecordUri;

    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Stops any current track first, so only one player and one descriptor are open at a time.
     */
    private void startPlayback(String uri, int position) {
        // just in case
        stopPlayback();
        try {
            ContentResolver cr = getContentResolver();
            // Set before opening; COMMAND_REPORT_PLAY reads it while this track plays.
            mPlaybackUri = uri;
            final ParcelFileDescriptor pfd = cr.openFileDescriptor(Uri.parse(uri), "r");
            mPlaybackPfd = pfd;
            mPlayer = new MediaPlayer();
            mPlayer.setDataSource(pfd.getFileDescriptor());
            final AudioManager am = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
            am.getStreamMaxVolume(AudioManager.STREAM_RING);
            am.getStreamVolume(AudioManager.STREAM_RING);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // On natural completion the player and descriptor are freed and mPlayer is cleared,
            // which ends the polling loop and leads to the finish broadcast.
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    try {
                        pfd.close();
                        mediaPlayer.release();
                    } catch(Exception e) {
                        Log.e("PIA3", "", e);
                    }
                    try {
                        mPlayer = null;
                    } catch(Exception e) {
                        Log.e("PIA3", "", e);
                    }
                }
            });

            // prepare must succeed before seeking; position is in milliseconds.
            mPlayer.prepare();
            mPlayer.seekTo(position);
            mPlayer.start();

            // The thread keeps its own player reference and uri so it can tell when a later
            // command has replaced or stopped it.
            final MediaPlayer player = mPlayer;
            final String playUri = uri;
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Any exception, such as reading a released player, leaves the loop and
                        // falls through to the finish broadcast.
                        while (mPlayer == player) {
                            Intent intent = new Intent(Audio.ACTION_PLAYBACK_PROGRESS);
                            intent.putExtra("uri", playUri);
                            intent.putExtra("index", player.getCurrentPosition());
                            intent.putExtra("total", player.getDuration());
                            sendBroadcast(intent);

                            try {
                                sleep(200L);
                            } catch(Exception ignored) {}
                        }
                    } catch(Exception ignored) {}

                    // The same track started again (a seek) is still playing, so it has no finish.
                    if (mPlayer != null && mPlayer != player && playUri.equals(mPlaybackUri))
                        return;
                    Intent intent = new Intent(Audio.ACTION_PLAYBACK_FINISH);
                    intent.putExtra("uri", playUri);
                    sendBroadcast(intent);
                }
            }.start();
        } catch(Exception e) {
            // A failure while opening or preparing releases whatever was created so far.
            Log.e("PIA3", "", e);
            stopPlayback();
        }
    }

    private void stopPlayback() {
        if(mPlayer != null) {
            try {
                // stop can throw when the player is not in a started or prepared state; release
                // and clearing still run.
                mPlayer.stop();
            } catch(Exception ignored) { }
            mPlayer.release();
            mPlayer = null;
        }
        if(mPlaybackPfd != null) {
            try {
                mPlaybackPfd.close();
            } catch(IOException ignored) { }
            mPlaybackPfd = null;
        }
    }

    /**
     * Returns without recording when RECORD_AUDIO is no longer granted. Otherwise any current
     * recording is discarded first.
     */
    private void startRecording() {
    	// Is permission still granted?
    	if(!BaseActivity.hasPermission(this, new String[]{Manifest.permission.RECORD_AUDIO}))
    		return;
    	
        stopRecording(false);
        try {
            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: source, output format, output file and encoder, then
            // prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            // A random UUID gives each recording its own attachment file uri, the form that Audio
            // checks with isRecordingUri.
            String recordId = UUID.randomUUID().toString();
            Uri uri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(recordId).build();
            mRecordUri = uri.toString();
            final ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "rw");
            mRecordPfd = pfd;
            mRecorder.setOutputFile(pfd.getFileDescriptor());
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            try {
                mRecorder.prepare();
            } catch(IOException e) {
                Log.e("PIA3", "", e);
                stopRecording(false);
                return;
            }
            mRecorder.start();

            final long startMillis = System.currentTimeMillis();

            new Thread() {
                @Override
                public void run() {
                    try {
                        while(mRecorder != null) {
                            Intent intent = new Intent(Audio.ACTION_RECORD_PROGRESS);
                            // Size comes from the open descriptor, and length is wall-clock
                            // milliseconds since start.
                            intent.putExtra("size", (int) pfd.getStatSize());
                            intent.putExtra("length", (int) (System.currentTimeMillis() - startMillis));
                            intent.putExtra("amp", ((float) mRecorder.getMaxAmplitude()) / MAX_AMPLITUDE);
                            sendBroadcast(intent);

                            try {
                                sleep(200L);
                            } catch(Exception ignored) {}
                        }
                    } catch(Exception ignored) {}

                    // Sent once the recorder is cleared; the uri is left off when stopRecording
                    // discarded the file.
                    Intent intent = new Intent(Audio.ACTION_RECORD_FINISH);
                    if(mRecordUri != null)
                    	intent.putExtra("uri", mRecordUri);
                    sendBroadcast(intent);
                }
            }.start();

        } catch(Exception e) {
            Log.e("PIA3", "", e);
        }
    }

    private void stopRecording(boolean save) {
        if(mRecorder != null) {
            // The uri is kept locally before a discard clears the field, so the file can still be
            // found and deleted.
            String filePath = mRecordUri;
            if(!save)
                mRecordUri = null;
            try {
                // stop can throw, for example when almost nothing was recorded. The exception is
                // ignored so that release and cleanup still run.
                mRecorder.stop();
            } catch(Exception ignored) {
 }
            mRecorder.release();

            // Clearing the field ends the polling thread's loop.
            mRecorder = null;
            if(mRecordPfd != null) {
                try {
                    mRecordPfd.close();
                } catch(IOException ignored) { }
                mRecordPfd = null;
            }

            if(!save && filePath != null) {
                String id = Uri.parse(filePath).getLastPathSegment();
                File f = PIProvider.getAttachmentFile(this, id);
                f.delete();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass return code is passed back unchanged. A null intent, which Android
        // delivers when it restarts a sticky service, does nothing.
        int code = super.onStartCommand(intent, flags, startId);
        if(intent == null)
            return code;
        switch(intent.getIntExtra(EXTRA_SERVICE_COMMAND, 0)) {
            case COMMAND_PLAY:
                startPlayback(intent.getStringExtra("uri"), intent.getIntExtra("position", 0));
                break;
            case COMMAND_STOP_PLAY:
                stopPlayback();
                break;
            case COMMAND_REPORT_PLAY: {
                // The report is always broadcast, but uri, index and total are added only while a
                // player exists, so a bare report means nothing is playing.
                Intent data = new Intent(Audio.ACTION_PLAYBACK_REPORT);
                if(mPlayer != null) {
                    data.putExtra("uri", mPlaybackUri);
                    data.putExtra("index", mPlayer.getCurrentPosition());
                    data.putExtra("total", mPlayer.getDuration());
                }
                sendBroadcast(data);
                break;
            }

            case COMMAND_RECORD:
                startRecording();
                break;
            case COMMAND_STOP_RECORD:
                // A missing save extra counts as false, which discards the recording.
                stopRecording(intent.getBooleanExtra("save", false));
                break;
            case COMMAND_REPORT_RECORD: {
                Intent data = new Intent(Audio.ACTION_RECORD_REPORT);
                // uri included only if recording in progress
                if(mRecorder != null)
                    data.putExtra("uri", mRecordUri);
                sendBroadcast(data);
                break;
            }
        }
        return code;
    }
}

/*
 * Builds the backup settings page: one list of groups holding the auto-backup preferences, the
 * local backups and, when Dropbox is set up, the Dropbox backups. The constructor creates the
 * groups and fills them through updateList, which reads local backups at once and loads the
 * Dropbox list on a background task. Menu commands and each backup row's popup menu start backup,
 * restore and delete work on AsyncTasks; those tasks share one progress dialog through
 * showProgress and hideProgress, and call updateList again when they finish. The Dropbox token is
 * requested from the "Backup to" row and stored when the page resumes.
 */
package net.ixsaza.pi3.settings.pages;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.backup.Backup;
import net.ixsaza.pi3.backup.BackupInfoModel;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.settings.initializers.InitializerInfo;
import net.ixsaza.pi3.settings.initializers.SettingInitializer;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;

public class PageBackup extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter
{
    // members
    GroupedListGroup                    mBackupsGroup;
    /**
     * Created only if Dropbox was set up when the page was built, so it stays null otherwise and
     * every use checks for that; switching to Dropbox later adds no group until the page is
     * rebuilt.
     */
    GroupedListGroup                    mBackupsDropboxGroup;
    /**
     * Its rows are greyed out by isEnabled while the "backupEnabled" preference, shown as this
     * group's header checkbox, is off.
     */
    GroupedListGroup                    mSettingsGroup;
    /**
     * Kept so the progress dialog's cancel listener can cancel it.
     */
    protected BackupTask                mBackupTask             = null;
    protected RestoreTask               mRestoreTask            = null;
    /**
     * Holds the dialog that hideProgress dismisses; showProgress points it at mProgressDialog, and
     * hideProgress sets it back to null.
     */
    protected ProgressDialog            mCurrentDialog          = null;
    protected ProgressDialog            mProgressDialog         = null;

    /**
     * Today's Julian day, set on each updateList so every backup row in that pass describes its
     * date against the same day.
     */
    int                                 mJdToday;


    public PageBackup( SettingsActivity context, SettingsPage parent )
    {
        // Each group is added to mGroups in display order: disclaimer and toolbar option,
        // settings, Dropbox backups if any, then local backups.
        super( context, parent );

        // main
        GroupedListGroup group = new GroupedListGroup( this, null, null, false, false, null, null );
        group.add( new GroupedListItem(0, context.getString( R.string.backup_disclaimer ), new InitializerInfo() ) );
        // Changing this checkbox is flagged as needing a relaunch of the activity.
        group.add( new GroupedListItem(0, context.getString( R.string.label_show_backup_instead_of_sync ), new InitializerCheckBox( context.getPrefs(), "backupOnToolbar" ).setNeedsRelaunch( context )));
        mGroups.add( group );

        // settings
        mSettingsGroup = new GroupedListGroup( this, context.getString( R.string.label_auto_backup_enabled ), new InitializerCheckBox( context.getPrefs(), "backupEnabled" ), false, true, null, null );
        // The value shown is the word for Dropbox when Dropbox is set up, and otherwise the stored
        // "backupPath" preference.
        mSettingsGroup.add( new GroupedListItem(0, context.getString( R.string.label_backup_to ), new SettingInitializer()
        {
            public CharSequence getValue()
            {
                if ( Backup.isDropBoxSetup( mParent ) )
                {
                    return mParent.getString( R.string.label_backup_dropbox );
                }
                else
                {
                    return mParent.getPrefs().getString( "backupPath");
                }
            }

            public Drawable getRightDrawable()
            {
                return null;
            }

            public boolean getRightPriority()
            {
                return false;
            }

            public boolean isSelectable()
            {
                return true;
            }

            public boolean isEnabled()
            {
                return true;
            }

            // Opens a two-item single-choice dialog, local at index 0 and Dropbox at index 1, with
            // the current target pre-checked.
            public void onTap( Context context, GroupedListAdapter adapter )
            {
                AlertDialog.Builder builder = new AlertDialog.Builder( context );
                builder.setInverseBackgroundForced( true );
                builder.setTitle( R.string.title_value_selector );
                CharSequence[] items = new CharSequence[]{
                    context.getString( R.string.label_backup_local ),
                    context.getString( R.string.label_backup_dropbox ) };

                builder.setSingleChoiceItems( items, Backup.isDropBoxSetup( context ) ? 1 : 0, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        dialog.dismiss();
                        // Picking Dropbox starts the OAuth flow when no token is stored, and
                        // onResume saves the token when the flow returns; picking local stores an
                        // empty token instead.
                        if ( which == 1 )
                        {
                            verifyDropBoxAccessToken();
                        }
                        else
                        {
                            Prefs.getInstance( mParent ).setString( "dropBoxAccessToken", "" );
                        }
                        // Redraws the list so the row's value follows the new choice.
                        notifyDataSetChanged();
                    }
                } );
                builder.show();
            }

            public boolean isInMenuTrigger( View view, int x, int y )
            {
                return false;
            }
        } ).setIndentLevel( 1 ) );


        // Choices for the number of days between automatic backups, 1 to 30; index 0 holds 1 and
        // index 29 holds 30, and each is keyed by its own value in daysValues for the labels.
        final int[] daysIntervals = new int[30];
        final SparseArray<CharSequence> daysValues = new SparseArray<CharSequence>();
        int days;
        for ( days = 0; days < 30; days++ )
        {
            daysIntervals[days] = days + 1;
            daysValues.put( daysIntervals[days], UtilsDate.formatIntervalDays( context, daysIntervals[days] ) );
        }
        
        mSettingsGroup.add( new GroupedListItem(0, context.getString( R.string.label_backup_every ), new InitializerComboInt( context.getPrefs(), "backupEvery", daysIntervals, daysValues )
        {
            // Records today's Julian day under "backupAutoLastJD" before the normal change
            // handling, so that stored day moves to the day the interval was changed.
            protected void valueChanged()
            {
                Prefs.getInstance( context ).setInt("backupAutoLastJD", UtilsDate.getTodayJulianDay() );
                super.valueChanged();
            }
        } ).setIndentLevel( 1 ) );



        // Choices for the backup time, one per whole hour, stored as minutes after midnight: index
        // 9 holds 9 × 60 = 540, and the last index, 23, holds 1380. The labels follow the device's
        // 12- or 24-hour setting.
        int[] minutesIntervals = new int[24];
        final SparseArray<CharSequence> minutesValues = new SparseArray<CharSequence>();
        boolean is24 = DateFormat.is24HourFormat( context );
        int minutes;
        for ( minutes = 0; minutes < 24; minutes++ )
        {
            minutesIntervals[minutes] = minutes * 60;
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            UtilsDate.minutesToLongTimeString( is24, ssb, minutesIntervals[minutes] );
            minutesValues.put( minutesIntervals[minutes], ssb );
        }
        mSettingsGroup.add( new GroupedListItem(0,context.getString( R.string.label_backup_at ), new InitializerComboInt( context.getPrefs(), "backupMinutes", minutesIntervals, minutesValues )
        {
            // Calls Backup.reschedule so that a change to the time takes effect without waiting
            // for anything else.
            protected void valueChanged()
            {
                Backup.reschedule( context );
                super.valueChanged();
            }
        } ).setIndentLevel( 1 ) );


        // Choices for how many automatic backups to keep, 1 to 10, with singular or plural labels
        // from formatInterval.
        final int[] backupKeepIntervals = new int[10];
        final SparseArray<CharSequence> backupKeepValues = new SparseArray<CharSequence>();
        int keepIndex;
        for ( keepIndex = 0; keepIndex < 10; keepIndex++ )
        {
            backupKeepIntervals[keepIndex] = keepIndex + 1;
            backupKeepValues.put( backupKeepIntervals[keepIndex], UtilsDate.formatInterval( context, backupKeepIntervals[keepIndex], R.string.label_auto_backup, R.string.label_auto_backups ) );
        }
        
        mSettingsGroup.add( new GroupedListItem(0,context.getString( R.string.label_backup_keep ), new InitializerComboInt( context.getPrefs(), "backupKeep", backupKeepIntervals, backupKeepValues ) ).setIndentLevel( 1 ) );

        
        
        
        mGroups.add( mSettingsGroup );
        // The settings group starts collapsed when the page opens.
        mSettingsGroup.setCollapsed(true);

        // backups (dropbox)
        if( Backup.isDropBoxSetup( context ) )
        {
            mBackupsDropboxGroup = new GroupedListGroup( this, context.getString( R.string.label_existing_backups ) + " (" +  context.getString( R.string.label_backup_dropbox  ) + ")", null, false, false, null, null );
            mGroups.add( mBackupsDropboxGroup );
        }
        
        // backups (local)
        mBackupsGroup = new GroupedListGroup( this, context.getString( R.string.label_existing_backups ) + " (" + context.getString( R.string.label_backup_local  ) + ")", null, false, false, null, null );
        mGroups.add( mBackupsGroup );

        
        // Rows from either backup group are drawn as BackupView, and each row's cookie is the
        // BackupInfoModel it shows; the Dropbox check is guarded because that group may be null.
        mCustomFields = new GroupedListAdapter.CustomFieldInitializer[]
            {
                new CustomFieldInitializer()
                {
                    public boolean isTypeOf( GroupedListItem item )
                    {
                        return ( mBackupsGroup.contains( item )  || (mBackupsDropboxGroup != null && mBackupsDropboxGroup.contains( item )) );
                    }

                    public View createView()
                    {
                        return new BackupView( context );
                    }

                    public void configureView( View view, GroupedListItem item, int position )
                    {
                        ( (BackupView)view ).setBackup( (BackupInfoModel)item.mCookie );
                    }
                }
            };

        // Fills the backup groups before the storage permission request, so the page shows content
        // straight away.
        updateList();

        // Ask for permission
        context.delayedRequestPermission( new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE }, null, null );
    }

    @Override
    public void refresh()
    {
        updateList();
    }

    @Override
    protected int getEmptyGroupLabel( GroupedListGroup group )
    {
        // Only the local group shows a "no backups" label when it is empty; 0 means no label for
        // the others.
        if ( group == mBackupsGroup )
        {
            return R.string.label_no_backups;
        }
        else
        {
            return 0;
        }
    }

    @Override
    public boolean isEnabled( int position )
    {
        // Position 0 stays enabled. While auto backup is off, only rows that are items of the
        // settings group are disabled, and the group's header checkbox stays usable so the user
        // can turn the feature back on.
        if ( position > 0 && false == mParent.getPrefs().getBoolean( "backupEnabled" ) )
        {
            Object obj = getItem( position );
            if ( obj instanceof GroupedListAdapter.GroupedListItem && mSettingsGroup.indexOf( obj ) >= 0 )
            {
                return false;
            }
        }

        return super.isEnabled( position );
    }
    
    public void updateList()
    {
        // Labels and commands pair up by position: backup now with 1503, delete all with 1504,
        // reset backup path with 10200, and the zero entries sit between them.
        int[] icons    = new int[]{       R.string.menu_backup_now,     0,        R.string.menu_delete_all,   0,  R.string.menu_reset_backup_path };
       int[] commands = new int[]{  1503,       0,      1504,   0,  10200 };
        mParent.mActionBar.setMenu( icons, commands );

        // Must be set before the rows are built, because BackupView.setBackup reads it while the
        // list is drawn.
        mJdToday = UtilsDate.getTodayJulianDay();

        // get the sorted backup list
        ArrayList<BackupInfoModel> listBackups = Backup.getSortedList( mParent );

        // populate the group
        mBackupsGroup.clear();
        
        // Local backups are read synchronously and added in the order getSortedList returns.
        for ( BackupInfoModel model : listBackups )
        {
            mBackupsGroup.add( new GroupedListItem(0, null, model ) );
        }
        
        // The Dropbox list loads on a background thread and is swapped in by
        // LoadDropboxFiles.onPostExecute, so the view is refreshed now for the local rows and
        // again when that task completes.
        new LoadDropboxFiles().execute();
        
        notifyDataSetChanged();
    }
    
    

    @Override
    public void itemSelected( int index )
    {
        switch ( index )
        {
            case 1503:
            {
                // The field is assigned before execute so the progress dialog shown in
                // onPreExecute can already cancel this task.
                mBackupTask = new BackupTask();
                mBackupTask.execute();
                break;
            }

            case 1504:
            {
                // After the user confirms, Backup.deleteAll runs on a background thread and the
                // list is rebuilt when it finishes.
                Utils.showYesNoDialog( mParent, R.string.title_delete_all_backups, R.string.message_delete_all_backups, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                        DeleteAllDropboxFiles task = new DeleteAllDropboxFiles( mCtx );
                        task.execute();
                    }
                } );
                break;
            }

            case 10200:
            {
                // Resets the backup folder to a fixed folder at the root of external storage;
                // mkdir creates only that last folder level, and its result is not checked.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PocketInformant";
                File folder = new File( path );
                if ( !folder.exists() )
                {
                    folder.mkdir();
                }

                Prefs.getInstance( mParent ).setString( "backupPath", path );
                // Redraws the list so the "Backup to" row shows the new path when Dropbox is not
                // the target.
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns true only when no token is stored (missing key, null or empty string) and the
     * Dropbox OAuth flow was therefore started; with a stored token it does nothing and returns
     * false.
     */
    protected boolean verifyDropBoxAccessToken()
    {
        boolean needsAuth = false;

        Prefs prefs = Prefs.getInstance( mParent );

        String accessToken = null;

        if ( prefs.containsKey( "dropBoxAccessToken" ) )
        {
            accessToken = prefs.getString( "dropBoxAccessToken" );
        }

        if ( accessToken == null || accessToken.length() == 0 )
        {
            Auth.startOAuth2Authentication( mParent, "YOUR_DROPBOX_APP_KEY" );
            needsAuth = true;
        } 
        
        return needsAuth;
    }

    @Override
    public void onResume() 
    {
        // After the Dropbox auth activity returns, the SDK hands the new token back here, and it
        // is kept under the same key that verifyDropBoxAccessToken checks; a null result leaves
        // the stored token alone.
        String accessToken = Auth.getOAuth2Token();
        if( accessToken != null )
        {
            Prefs.getInstance( mParent ).setString("dropBoxAccessToken",  accessToken );
        }
    }
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
    }
    

    @Override
    public int getPage()
    {
        return 3;
    }


    /**
     * List row for one backup, whether local or on Dropbox, offering a popup menu to restore it,
     * delete it, or delete it and all rows below it in its group.
     */
    private class BackupView extends IconMenuListItem
    {
        BackupInfoModel mModel;


        public BackupView( Context context )
        {
            super( context, mMenuDrawable, PageBackup.this.mParent.mContentView );
            mIcon.setImageDrawable( Utils.getColoredIcon( context, R.drawable.icon_backup ) );
        }

        public void setBackup( BackupInfoModel model )
        {
            // The label is built against mJdToday from the last updateList, not against the
            // current date.
            mName.setText( model.getDisplayInfo( PageBackup.this.mParent, mJdToday ) );

            mModel = model;
        }

        public PopupEngine.MenuListener getMenuListener()
        {
            return new PopupEngine.BasicMenuListener()
            {
                public void itemSelected( int index )
                {
                    final Context context = PageBackup.this.mParent;
                    // The backup's date text goes into every confirmation message, computed
                    // against today's Julian day at the moment the menu item is chosen.
                    final String confirmationString = mModel.getDisplayDate( PageBackup.this.mParent, UtilsDate.getTodayJulianDay() );

                    switch ( index )
                    {
                        case 7005:
                        {
                            ActionUtils.actionConfirmation( context, "confirmDeleteBackup", context.getString( R.string.title_delete_backup), String.format( context.getString( R.string.message_confirm_backup_delete_template ), confirmationString ), new Runnable()
                            {
                                public void run()
                                {
                                    // A local backup is deleted at once on the UI thread; a
                                    // Dropbox backup is deleted on a background task, and that
                                    // task calls updateList again when it finishes.
                                    if ( mModel.mFile != null )
                                    {
                                        mModel.mFile.delete();
                                    }
                                    else if ( mModel.mDropboxFile != null )
                                    {
                                        DeleteDropboxFiles task = new DeleteDropboxFiles( getContext() );
                                        task.execute( mModel );
                                    }

                                    updateList();
                                }
                            } );
                            break;
                        }

                        case 7010:
                        {
                            // show options for what to restore
                            AlertDialog.Builder builder = new AlertDialog.Builder( PageBackup.this.mParent );
                            builder.setInverseBackgroundForced( true );
                            builder.setTitle( R.string.title_restore_backup );
                            builder.setMessage( R.string.message_restore_backup_what );

                            builder.setPositiveButton( R.string.button_both, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    Utils.showTemplateYesNoDialog( PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_all_template, confirmationString, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            mRestoreTask = new RestoreTask( 255 );
                                            mRestoreTask.execute( mModel );
                                        }
                                    } );
                                }
                            } );

                            builder.setNeutralButton( R.string.button_settings, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    Utils.showTemplateYesNoDialog( PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_settings_template, confirmationString, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            mRestoreTask = new RestoreTask( 1 );
                                            mRestoreTask.execute( mModel );
                                        }
                                    } );
                                }
                            } );

                            builder.setNegativeButton( R.string.button_data, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    Utils.showTemplateYesNoDialog( PageBackup.this.mParent, R.string.title_restore_backup, R.string.message_confirm_backup_restore_data_template, confirmationString, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick( DialogInterface dialog, int which )
                                        {
                                            mRestoreTask = new RestoreTask( 2 );
                                            mRestoreTask.execute( mModel );
                                        }
                                    } );
                                }
                            } );

                            builder.show();
                            break;
                        }

                        case 7011:
                        {
                            Utils.showTemplateYesNoDialog(PageBackup.this.mParent, R.string.title_delete_backups, R.string.message_confirm_backups_delete_template, confirmationString, new DialogInterface.OnClickListener()
                            {
                                public void onClick( DialogInterface dialog, int which )
                                {
                                    // Walks the local group in list order, starting at the row
                                    // whose model is the same object as the selected one, and
                                    // queues every later row with a local file; if the selection
                                    // is a Dropbox backup, nothing here matches and no local file
                                    // is queued.
                                    ArrayList<File> filesToDelete = new ArrayList<File>();
                                    ArrayList<BackupInfoModel> dropBoxFilesToDelete = new ArrayList<BackupInfoModel>();

                                    // delete local files
                                    boolean foundStartTime = false;
                                    for ( GroupedListItem item : mBackupsGroup )
                                    {
                                        // start at the selected backup
                                        if( item.mCookie instanceof BackupInfoModel )
                                        {
                                            if ( ! foundStartTime && item.mCookie == mModel )
                                            {
                                                foundStartTime = true;
                                            }

                                            if ( foundStartTime )
                                            {
                                                if ( ( (BackupInfoModel)item.mCookie ).mFile != null )
                                                {
                                                    // queue up the backup files for deletion
                                                    filesToDelete.add( ( (BackupInfoModel)item.mCookie ).mFile );
                                                }
                                            }
                                        }

                                    }

                                    Backup.deleteFiles( filesToDelete );
                                    // updateList rebuilds the local group, but the Dropbox group
                                    // is cleared only later, in LoadDropboxFiles.onPostExecute on
                                    // this same UI thread, so the loop below still sees the rows
                                    // that were on screen.
                                    updateList();

                                    // delete remote files, from the selected one on (a local
                                    // selection deletes none of them)
                                    foundStartTime = false;
                                    if ( mBackupsDropboxGroup != null )
                                    {
                                        for ( GroupedListItem item : mBackupsDropboxGroup )
                                        {
                                            // start at the selected backup
                                            if( item.mCookie instanceof BackupInfoModel )
                                            {
                                                if ( ! foundStartTime && item.mCookie == mModel )
                                                {
                                                    foundStartTime = true;
                                                }

                                                if ( foundStartTime )
                                                {
                                                    if ( ( (BackupInfoModel)item.mCookie ).mDropboxFile != null )
                                                    {
                                                        // queue up the backup files for deletion
                                                        dropBoxFilesToDelete.add( (BackupInfoModel)item.mCookie );
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Dropbox deletions go through one background task with every
                                    // queued model; when none are queued, no task starts.
                                    if( dropBoxFilesToDelete.size() > 0 )
                                    {
                                        DeleteDropboxFiles task = new DeleteDropboxFiles( mCtx );
                                        task.execute( dropBoxFilesToDelete.toArray( new BackupInfoModel[dropBoxFilesToDelete.size()] ) );
                                    }
                                }
                            } );
                            break;
                        }
                    }
                }
            };
        }

        /**
         * Labels here and commands in getMenuCommands match by position: restore is 7010, delete
         * is 7005, delete this and older is 7011.
         */
        public int[] getMenuLabels()
        {
            return new int[]{ R.string.menu_restore, R.string.menu_delete, R.string.menu_delete_this_and_older };
        }

        public int[] getMenuCommands()
        {
            return new int[]{ 7010, 7005, 7011 };
        }
    }


    /**
     * Runs Backup.doBackup off the UI thread behind the shared progress dialog, then reports the
     * result with a toast or an error dialog.
     */
    public class BackupTask extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected void onPreExecute()
        {
            showProgress( R.string.label_progress_backup );
        }


        protected Boolean doInBackground( Void... params )
        {

            try
            {
                return Backup.doBackup( mParent, true );
            }
            catch ( Exception e )
            {
                Log.e( "PIA3", "Error during backup", e );
                // Returning null makes onPostExecute show the same error dialog as a false result.
                return null;
            }
        }

        protected void onPostExecute( Boolean result )
        {
            try
            {
                hideProgress();

                if ( result == null || !result )
                {
                    Utils.showOkDialog( mParent, R.string.title_backup_error, R.string.message_backup_error );
                }
                else
                {
                    PopupEngine.showToast( mParent.mContentView, mParent.getString( R.string.toast_backup_success ), 1500 );
                    // Only a successful backup refreshes the list, so the new backup shows up.
                    updateList();
                }
            }
            catch ( Exception e )
            {
                // Any failure while updating the UI is logged and not rethrown.
                Log.e( "PIA3", "Error during backup post execute", e );
            }
        }

        protected void onCancelled()
        {
            hideProgress();
        }
    }

    /**
     * Restores one backup with a bitmask picked in the restore dialog: 1 for settings, 2 for data,
     * 255 for both.
     */
    public class RestoreTask extends AsyncTask<BackupInfoModel, Void, Boolean>
    {
        int mBitmask;


        public RestoreTask( int doBitmask )
        {
            mBitmask = doBitmask;
        }


        @Override
        protected void onPreExecute()
        {
            showProgress( R.string.label_progress_restore );
        }


        protected Boolean doInBackground( BackupInfoModel... files )
        {
            try
            {
                // Only the first model passed to execute is restored.
                return Backup.doRestore( mParent, files[0], mBitmask );
            }
            catch ( Exception e )
            {
                Log.e( "PIA3", "Error during restore", e );
                return null;
            }
        }


        protected void onPostExecute( Boolean result )
        {
            hideProgress();

            if ( result == null || !result )
            {
                Utils.showOkDialog( mParent, R.string.title_restore_error, R.string.message_restore_error );
            }
            else
            {
                PopupEngine.showToast( mParent.mContentView, mParent.getString( R.string.toast_restore_success ), 1500 );
            }

            // Called after failure as well as success, so the activity re-applies its theme in
            // both cases.
            mParent.onThemeChanged();
        }

        protected void onCancelled()
        {
            hideProgress();
        }
    }

    /**
     * Shows an indeterminate, cancelable dialog, and records it in mCurrentDialog only after show
     * returns; if anything throws, the exception is swallowed and no dialog is recorded.
     */
    protected void showProgress( int msgExtra )
    {
        try
        {
            mProgressDialog = new ProgressDialog( mParent );
            mProgressDialog.setMessage( mParent.getText( msgExtra ) );
            mProgressDialog.setIndeterminate( true );
            mProgressDialog.setCancelable( true );
            mProgressDialog.setOnCancelListener( new DialogInterface.OnCancelListener()
            {
                public void onCancel( DialogInterface dialog )
                {
                    Log.i( "PIA3", "user cancelling backup/restore" );
                    // The dialog does not know which task it belongs to, so cancel(true) goes to
                    // whichever task fields are set; the cancelled task's onCancelled then hides
                    // the dialog.
                    if ( mBackupTask != null )
                    {
                        mBackupTask.cancel( true );
                    }

                    if ( mRestoreTask != null )
                    {
                        mRestoreTask.cancel( true );
                    }
                }
            } );

            mProgressDialog.show();
            mCurrentDialog = mProgressDialog;
        }
        catch ( Exception e )
        {

        }

    }


    /**
     * Clearing the field after dismiss makes a second call a no-op, and exceptions from dismiss
     * are swallowed.
     */
    protected void hideProgress()
    {
        try
        {
            if ( null != mCurrentDialog )
            {
                mCurrentDialog.dismiss();
                mCurrentDialog = null;
            }
        }
        catch ( Exception e )
        {

        }
    }


    /**
     * Deletes the given Dropbox backups with a single Backup.deleteFiles call on a background
     * thread, passing their Dropbox metadata, then rebuilds the list.
     */
    private class DeleteDropboxFiles extends AsyncTask<BackupInfoModel, Void, ArrayList<BackupInfoModel>>
    {
        private Context mContext = null;


        public DeleteDropboxFiles( Context context )
        {
            mContext = context;
        }

        @Override
        protected ArrayList<BackupInfoModel> doInBackground( BackupInfoModel... models )
        {
            ArrayList<BackupInfoModel> modelsToDelete = new ArrayList<BackupInfoModel>();
            ArrayList<Metadata> entriesToDelete = new ArrayList<>();

            for( BackupInfoModel model : models )
            {
                entriesToDelete.add( model.mDropboxFile );
                modelsToDelete.add( model );
            }

            Backup.deleteFiles( mContext, entriesToDelete );

            return modelsToDelete;
        }

        @Override
        protected void onPostExecute( ArrayList<BackupInfoModel> deletedFiles )
        {
            // The returned list of models is not read; the rebuilt list comes from updateList.
            updateList();
        }
    }


    /**
     * Runs Backup.deleteAll off the UI thread for the "delete all" menu command, then rebuilds the
     * list.
     */
    private class DeleteAllDropboxFiles extends AsyncTask<Void, Void, Void>
    {
        private Context mContext = null;


        public DeleteAllDropboxFiles( Context context )
        {
            mContext = context;
        }

        @Override
        protected Void doInBackground( Void... nothing )
        {
            Backup.deleteAll( mContext );
            return null;
        }

        @Override
        protected void onPostExecute( Void nothing )
        {
            super.onPostExecute( nothing );
            updateList();
        }
    }


    /**
     * Loads the sorted Dropbox backup list off the UI thread and replaces the Dropbox group's rows
     * with it.
     */
    private class LoadDropboxFiles extends AsyncTask<Void, Void, ArrayList<BackupInfoModel>>
    {
        @Override
        protected ArrayList<BackupInfoModel> doInBackground( Void... nothing )
        {
            ArrayList<BackupInfoModel> models = null;

            try
            {
                // Nothing is fetched when the Dropbox group does not exist, and a failed fetch is
                // only logged; in both cases the result is null.
                if( mBackupsDropboxGroup != null )
                {
                    models = Backup.getDropboxSortedList( Backup.getDropboxClient( mParent ) );
                }
            }
            catch ( Exception e )
            {
                Log.w("PIA3", "Failed to retrieve Dropbox file list", e );
            }

            return models;
        }

        @Override
        protected void onPostExecute( ArrayList<BackupInfoModel> list )
        {
            super.onPostExecute( list );

            if( mBackupsDropboxGroup != null )
            {
                // The group is cleared even when the result is null, so a failed fetch leaves it
                // empty instead of showing stale rows.
                mBackupsDropboxGroup.clear();

                if ( list != null )
                {
                    for ( BackupInfoModel model : list )
                    {
                        mBackupsDropboxGroup.add( new GroupedListItem( 0, null, model ));
                    }
                }
            }

            notifyDataSetChanged();
        }
    }


}

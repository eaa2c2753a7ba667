/*
 * Builds the sync settings page: a collapsible group of auto-sync preferences followed by a group
 * listing every stored sync account, each row drawn by the inner AccountView with a sync button,
 * an enabled check box and a popup menu. Adding an account launches an auth activity or flow.
 * Results come back through onActivityResult, which finishes the account and passes mOnCreate, so
 * updateList reloads accounts from SyncPrefs, offers a newly added account as the default task or
 * note calendar, sorts them and rebuilds the group. Deleting an account either drops its calendar
 * data or moves tasks, notes, folders and contexts to the internal account, then removes its
 * calendars and its SyncPrefs entry. updateSyncStatus walks the visible rows so that accounts
 * listed in the parent's mActiveSync show a spinning indicator.
 */
package net.ixsaza.pi3.settings.pages;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.provider.CalendarContract;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.GroupedListAdapter;
import net.ixsaza.pi3.controls.ListDialog;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.drawables.FilteredDrawable;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.SyncPrefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.settings.initializers.InitializerCheckBox;
import net.ixsaza.pi3.settings.initializers.InitializerComboInt;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsDate;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3.sync.Sync;
import net.ixsaza.pi3.sync.ui.evernote.EvernoteAuth;
import net.ixsaza.pi3.sync.ui.extask.ExTaskAuthActivity;
import net.ixsaza.pi3.sync.ui.extask.ExTaskSettingsActivity;
import net.ixsaza.pi3.sync.ui.google.GoogleAuth;
import net.ixsaza.pi3.sync.ui.google.calendar.GCalAuth;
import net.ixsaza.pi3.sync.ui.google.tasks.GTaskAuth;
import net.ixsaza.pi3.sync.ui.pio.PIOAuthActivity;
import net.ixsaza.pi3.sync.ui.pio.PIOResetAuthActivity;
import net.ixsaza.pi3.sync.ui.pio.PIOSettingsActivity;
import net.ixsaza.pi3.sync.ui.toodledo.ToodledoAuth;
import net.ixsaza.pi3.sync.ui.toodledo.ToodledoOAuthActivity;
import net.ixsaza.pi3contract.model.SyncAccount;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.PIOwnCalendarContract;

/**
 * Serves as both the list adapter and the page adapter. Groups appear in the order they are added
 * to mGroups, so the settings group sits above the accounts group.
 */
public class PageSync extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter {

    /**
     * mSettingsGroup holds the auto-sync options and is checked by isEnabled to grey them out.
     * mAccountsGroup holds one item per account, with the SyncAccount stored in the item's
     * mCookie.
     */
    GroupedListAdapter.GroupedListGroup mSettingsGroup, mAccountsGroup;

    /**
     * Sorted snapshot from the last updateList. It is null until the first load, which is how
     * updateList tells the initial fill apart from a later reload that added an account.
     */
    ArrayList<SyncAccount>                             mAccounts;


    @Override
    public int getPage() {
        // Fixed page index this adapter reports to the settings host.
        return 6;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only results returned with RESULT_OK are handled; cancelled flows leave everything
        // unchanged.
        if ( resultCode!=Activity.RESULT_OK )
            return;
        // Account picker result for the task flow. The chosen name is saved under
        // tempGoogleAccountName so that request 303 can resume with the same name later, since
        // that later result carries no name.
        if ( requestCode==301 ) { //Google tasks account chosen
            String name = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
            mParent.getPrefs().setString( "tempGoogleAccountName", name);
            GTaskAuth.getAccountContinue().createAccountContinue(mParent, name, mOnCreate);
        }
        // This check is a separate if rather than an else of the 301 check. Each request code is
        // distinct, so at most one branch of the method still runs.
        if ( requestCode==300 ) { //Google calendar account chosen
            String name = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
            mParent.getPrefs().setString( "tempGoogleAccountName", name );
            GCalAuth.getAccountContinue().createAccountContinue( mParent, name, mOnCreate );
        }
        else
        if ( requestCode==303 ) {
            // Resumes the task account creation with the name saved by the 301 branch.
            GTaskAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString( "tempGoogleAccountName"), mOnCreate);
        }
        else if ( requestCode==302 ) {
            // Resumes the calendar account creation with the name saved by the 300 branch.
            GCalAuth.getAccountContinue().createAccountContinue(mParent, mParent.getPrefs().getString( "tempGoogleAccountName"), mOnCreate);
        }
        else
        if ( requestCode==REQUEST_CODE_TOODLEDO_AUTH ) {
                // Nothing is done unless the result carries a "code". The "cookie" extra is set
                // only by the request-tokens menu item, to the account id, so its presence means
                // the existing account is updated. Without it a new account is created and
                // mOnCreate reloads the list.
                if ( data.hasExtra( "code" ) ) {
                    if ( data.hasExtra( "cookie" ) )
                        ToodledoAuth.updateAccount(mParent, data.getStringExtra( "cookie" ), data.getStringExtra( "code" ));
                    else
                        ToodledoAuth.createAccount(mParent, data.getStringExtra( "code" ), mOnCreate);
                }
        }
        else
                    if ( requestCode==REQUEST_CODE_RESET_PIONLINE ) {
            // Second warning of the reset flow. The credentials collected by PIOResetAuthActivity
            // arrive as extras, and data is final so the listener can still read them when the
            // user confirms. The reset request is sent before the acknowledgement dialog is shown.
            Utils.showYesNoDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset_last_warning,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Sync.resetPIOnline(mParent, data.getStringExtra( "userName" ), data.getStringExtra( "password" ));
                            Utils.showOkDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset_sent);
                        }
                    }
            );
        }
        else if ( requestCode == 14390 ) //Evernote authentication
            EvernoteAuth.createUpdateAccount(mParent, null, mOnCreate);
    }

    /**
     * Builds both groups, installs the custom row renderer, fills the accounts group and attaches
     * a centred help button as the page footer.
     */
    public PageSync(final SettingsActivity parent, SettingsPage page) {
        super( parent, page );

        // The group header is a check box bound to syncAutoEnabled. Any change to it reschedules
        // automatic sync right away.
        mSettingsGroup = new GroupedListAdapter.GroupedListGroup( this, mParent.getString( R.string.label_auto_sync_enabled), new InitializerCheckBox(mParent.getPrefs(), "syncAutoEnabled") {
            @Override
            protected void valueChanged() {
                Sync.rescheduleAuto( mParent );
            }
        }, false, true, null, null);
        // This option is only stored; unlike the two other settings, changing it does not
        // reschedule.
        mSettingsGroup.add( new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_sync_immediately),
                    new InitializerCheckBox(mParent.getPrefs(), "syncImmediately") ).setIndentLevel( 1 ) );

        // Choices in minutes, from 10 minutes up to 1440, which is one day.
        int[] intervals = new int[] { 10, 20, 30, 60, 120, 180, 240, 360, 540, 720, 1080, 1440 };
        // Maps each minute value to its display label, for example 60 to the text formatted from
        // 3,600,000 ms.
        SparseArray<String> names = new SparseArray<String>();
        for (int i=0; i<intervals.length; i++)
            names.put( intervals[i], UtilsDate.formatInterval( parent, intervals[i] * 60000l, false ) );
        // Changing the full-sync interval reschedules automatic sync, just as toggling the header
        // does.
        mSettingsGroup.add( new GroupedListAdapter.GroupedListItem(0, mParent.getString(R.string.label_sync_full_every),
                    new InitializerComboInt(mParent.getPrefs(), "syncFullEveryMinutes", intervals, names) {
                    @Override
                    protected void valueChanged() {
                        Sync.rescheduleAuto( mParent );
                    }
                } ).setIndentLevel( 1 ) );

        mGroups.add( mSettingsGroup );

        // The settings group starts collapsed, so the account list is what the user sees first.
        mSettingsGroup.setCollapsed( true );


        // No header control here; its items are supplied by updateList.
        mAccountsGroup = new GroupedListAdapter.GroupedListGroup( this, mParent.getString( R.string.label_sync_accounts ), null, false, false, null, null );
        mGroups.add( mAccountsGroup );

        // The single custom field renders every item of the accounts group as an AccountView.
        // configureView rebinds the row to the SyncAccount held in mCookie, so reused views always
        // show the current account.
        mCustomFields = new GroupedListAdapter.CustomFieldInitializer[] {
                new GroupedListAdapter.CustomFieldInitializer() {
                    @Override
                    public boolean isTypeOf(GroupedListAdapter.GroupedListItem item) {
                        return mAccountsGroup.contains( item );
                    }

                    @Override
                    public View createView() {
                        return new AccountView( mParent );
                    }

                    @Override
                    public void configureView(View view, GroupedListAdapter.GroupedListItem item, int which) {
                        ((AccountView)view).setAccount( (SyncAccount) item.mCookie );
                    }
                }
        };

        // The first fill sets mAccounts, so accounts that already exist never trigger the
        // new-default prompts.
        updateList();

        Button helpButton = new Button( parent );

        LinearLayout layout = new LinearLayout( parent );
        // Pads a quarter of the display width on each side so the button spans the middle half.
        // For example, a width of 1080 px gives 270 px of padding per side and a 540 px button.
        int left = ((WindowManager)parent.getSystemService( Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth()/4;
        layout.setPadding(left, 0, left, 0);


        helpButton.setText( R.string.button_help );
        helpButton.setLayoutParams(Utils.fillLineLayout());
        helpButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder( mParent );
                builder.setTitle( R.string.title_help_topics );
                // Parallel to HELP_TOPICS: the label at index i titles the message at the same
                // index.
                final int[] HELP_LABELS = new int[] {
                        R.string.title_help_sync_config,
                        R.string.title_help_sync_trouble,
                };

                final int[] HELP_TOPICS = new int[] {
                        R.string.message_help_sync_config,
                        R.string.message_help_sync_trouble,
                };

                CharSequence[] values = new CharSequence[HELP_LABELS.length];
                for (int i=0; i<HELP_LABELS.length; i++)
                    values[i] = mParent.getString( HELP_LABELS[i] );
                builder.setItems( values, new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int item) {
                        dialog.dismiss();
                        // The tapped index selects the title and the text from the same position
                        // in both arrays.
                        Utils.showOkDialog(mParent, HELP_LABELS[item], HELP_TOPICS[item] );
                      }
                });
                builder.show();
            }
        } );

        layout.addView( helpButton );

        page.setFooter( layout );
    }


    @Override
    public void refresh() {
        // Rereads the accounts, so changes made by other screens show up, including the
        // new-account prompt when one was added.
        updateList();
    }

    @Override
    public void onItemClick(AdapterView<?> listView, View itemView, int index, long id) {
        // A click on an account row opens editing and stops there. editAccount acts only for types
        // 1 and 4, so rows of other types do nothing on a plain click. Every other row falls back
        // to the default handling.
        Object obj = getItem( index );
        if ( obj instanceof GroupedListAdapter.GroupedListItem ) {
            GroupedListAdapter.GroupedListItem item = (GroupedListAdapter.GroupedListItem)obj;
            if ( item.mCookie instanceof SyncAccount ) {
                editAccount( (SyncAccount) item.mCookie );
                return;
            }
        }
        super.onItemClick( listView, itemView, index, id );
    }

    @Override
    protected int getEmptyGroupLabel(GroupedListAdapter.GroupedListGroup group) {
        // Shows a "no accounts" label when the accounts group is empty. Returning 0 means other
        // groups get no such label.
        if ( group == mAccountsGroup )
            return R.string.label_no_accounts;
        else
            return 0;
    }

    /**
     * Menu ids shared by the action bar menu set in updateList and by the row popup menu in
     * AccountView.
     */
    private static final int ITEM_ADD_ACCOUNT = 7000,
            ITEM_SYNC_NOW = 7003,
            ITEM_EDIT_ACCOUNT = 7004,
            ITEM_DELETE_ACCOUNT = 7005,
            ITEM_RESET_PIONLINE = 7017,
            ITEM_TASK_EMAIL = 7018,
            ITEM_REQUEST_TOKENS = 7019,
            ITEM_NOTEBOOKS = 7020;

    @Override
    public void itemSelected(int item) {
        switch ( item ) {
            case ITEM_ADD_ACCOUNT:
                doAddAccount();
                break;
            case ITEM_RESET_PIONLINE:
                // First of two confirmations. On yes, PIOResetAuthActivity collects credentials,
                // and onActivityResult shows the final warning before anything is sent.
                Utils.showYesNoDialog(mParent, R.string.title_pi_online_reset, R.string.message_pi_online_reset,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                mParent.startActivityForResult( new Intent( mParent, PIOResetAuthActivity.class ), REQUEST_CODE_RESET_PIONLINE );
                            }
                        }
                    );
                break;

        }
    }

    public void updateSyncStatus() {
        // Only rows currently attached to the list view are touched. Rows rebound later catch up
        // because setAccount ends by calling updateSyncStatus.
        for (int i=0; i<mPage.mListView.getChildCount(); i++)
            if ( mPage.mListView.getChildAt( i ) instanceof AccountView )
                ((AccountView)mPage.mListView.getChildAt( i )).updateSyncStatus();
    }

    /**
     * Callback passed to the account creation flows. Reloading the list runs the new-account
     * detection in updateList.
     */
    Runnable  mOnCreate = new Runnable() {
        @Override
        public void run() {
            updateList();
        }
    };


    /**
     * Reloads accounts from SyncPrefs, prompts about defaults for a newly added account, sorts
     * them, resets the action bar menu and rebuilds the accounts group.
     */
    public void updateList() {
        ArrayList<SyncAccount> accounts = SyncPrefs.getInstance( mParent ).getAccounts();
        // Detection runs only on a reload after the first one, and only when the account count
        // grew, for example from 2 to 3. The new account is the first one whose mId is absent from
        // the previous snapshot.
        if ( mAccounts!=null && accounts.size()>mAccounts.size() ) {
            //A new account was added, see if it should be the default account for tasks or notes
            for (SyncAccount account : accounts) {
                boolean found = false;
                for (SyncAccount account2 : mAccounts)
                    if ( account2.mId==account.mId ) {
                        found = true;
                        break;
                    }
                if ( !found ) {
                    // Types 3, 4 and 7 carry a task calendar, and type 6 a note calendar. The user
                    // is asked only when that calendar is not already the stored default, and the
                    // id is final so the listener can save it.
                    if ( account.mType==3 || account.mType==4 || account.mType == 7 ) {
                        final long taskId = account.mTaskCalendarId;
                        if ( taskId!=Prefs.getInstance( mParent ).getLong( "defaultTaskCalendar" ) )
                            Utils.showYesNoDialog( mParent, R.string.title_new_account, R.string.message_set_as_default_task,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Prefs.getInstance( mParent ).setLong( "defaultTaskCalendar", taskId );
                                        }
                                    }
                            );
                    }
                    else
                    if ( account.mType==6 ) {
                        final long noteId = account.mNoteCalendarId;
                        if ( noteId!=Prefs.getInstance( mParent ).getLong( "defaultNoteCalendar" ) )
                            Utils.showYesNoDialog( mParent, R.string.title_new_account, R.string.message_set_as_default_note,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Prefs.getInstance( mParent ).setLong( "defaultNoteCalendar", noteId );
                                        }
                                    }
                            );
                    }
                    // Stops after the first unmatched account, so if two accounts were added
                    // between reloads, only one prompt is shown.
                    break;
                }
            }
        }
        // Sorting a copy leaves the list returned by SyncPrefs in its own order.
        mAccounts = new ArrayList<SyncAccount>( accounts );
        // Sorts by the localized type label, ignoring case, then by username. For example, two
        // rows of the same type named "bob" and "Alice" sort Alice first. Utils.notNull guards
        // against null usernames.
        Collections.sort( mAccounts, new Comparator<SyncAccount>() {
            @Override
            public int compare(SyncAccount account1, SyncAccount account2) {
                int result = mParent.getString( SyncPrefs.getTypeString( account1 ) ).compareToIgnoreCase( mParent.getString( SyncPrefs.getTypeString( account2 ) ) );
                if ( result==0 ) {
                    result = Utils.notNull( account1.mUsername ).compareToIgnoreCase( Utils.notNull( account2.mUsername ) );
                }
                return result;
            }
        });
        // Labels and ids are parallel arrays, and the middle entry is 0 in both. The menu is set
        // again on every reload.
        mParent.mActionBar.setMenu( new int[] {R.string.menu_add_account, 0, R.string.menu_reset_pi_online}, new int[] {ITEM_ADD_ACCOUNT, 0, ITEM_RESET_PIONLINE } );

        // The group is cleared and refilled, then notifyDataSetChanged redraws the list so rows
        // rebind through configureView.
        mAccountsGroup.clear();
        for (SyncAccount account : mAccounts)
            mAccountsGroup.add( new GroupedListAdapter.GroupedListItem(0, null, account) );
        notifyDataSetChanged();
    }

    @Override
    public boolean isEnabled(int position) {
        // While syncAutoEnabled is false, every item belonging to mSettingsGroup is disabled.
        // Position 0 is excluded from this rule, and account rows are unaffected.
        if ( position>0 && !mParent.getPrefs().getBoolean( "syncAutoEnabled" )) {
            Object item = getItem( position );
            if ( item instanceof GroupedListAdapter.GroupedListItem && mSettingsGroup.indexOf( item )>=0 )
                return false;
        }
        return super.isEnabled( position );
    }

    @Override
    public void onResume() {
    }

    /**
     * Offers four services. The ids array gives the value handed to the callback for each entry: 1
     * for PI Online, 7, 3 and 6 for the others in label order.
     */
    private void doAddAccount() {
        final Resources resources = mParent.getResources();
        ListDialog.selectItem( mParent, R.string.title_new_account, R.string.message_new_account,
            UtilsText.getStringArray( mParent, new int[] { R.string.label_pi_online, R.string.label_toodledo, R.string.label_gtask, R.string.label_evernote } ),
                new Drawable[] {
                    resources.getDrawable( R.drawable.icon_pi_online ),
                    resources.getDrawable( R.drawable.icon_toodledo ),
                    resources.getDrawable( R.drawable.icon_gtask ),
                    resources.getDrawable( R.drawable.icon_evernote )
                },
            new int[] { 1, 7, 3, 6 },
            new ListDialog.OnItemSelected() {
                @Override
                public void onItemSelected(int item) {
                    switch ( item ) {
                        case 1: //PI Online
                            // Only one type 1 account is allowed. If one exists, an info dialog is
                            // shown and no auth activity starts.
                            for (SyncAccount account : mAccounts)
                                if ( account.mType==1 ) {
                                    Utils.showOkDialog( mParent, R.string.title_pio_already_present, R.string.message_pio_already_present );
                                    return;
                                }
                            mParent.startActivityForResult( new Intent( mParent, PIOAuthActivity.class), REQUEST_CODE_PIO_AUTH );
                        break;
                        case 3: //Google tasks
                            // checkShowDemoWarning must return true for the flow to start. The
                            // task continuation and type 3 let the shared Google start step finish
                            // as a task account.
                            if ( Prefs.getInstance( mParent ).checkShowDemoWarning(mParent, R.string.label_sync_demo))
                                GoogleAuth.createAccountStart(mParent, GTaskAuth.getAccountContinue(), mOnCreate, 3);
                        break;
                        case 4: //Extasks
                            if ( Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo))
                                mParent.startActivityForResult( new Intent( mParent, ExTaskAuthActivity.class), REQUEST_CODE_EXTASK_AUTH );
                        break;
                        case 5: //Gcal
                            if ( Prefs.getInstance( mParent ).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                for (SyncAccount account : mAccounts)
                                    if ( account.mType==5 ) {
                                        Utils.showOkDialog( mParent, R.string.title_gcal_already_present, R.string.message_gcal_already_present );
                                        return;
                                    }
                                Utils.showYesNoDialog(mParent, R.string.title_google_calendar_sync, R.string.message_google_calendar_sync,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                GoogleAuth.createAccountStart(mParent, GCalAuth.getAccountContinue(), mOnCreate, 5);
                                            }
                                        }
                                );
                            }
                            break;
                        case 6: //Evernote
                            if ( Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                // Starts authentication on the shared session object; no account
                                // is created at this point.
                                PI.getEvernoteSession( mParent ).authenticate( mParent );
                            }
                        break;
                        case 7: //Toodledo
                            if ( Prefs.getInstance(mParent).checkShowDemoWarning(mParent, R.string.label_sync_demo)) {
                                // The result returns under REQUEST_CODE_TOODLEDO_AUTH. Without a
                                // "cookie" extra, onActivityResult creates a new account.
                                mParent.startActivityForResult( new Intent( mParent, ToodledoOAuthActivity.class), REQUEST_CODE_TOODLEDO_AUTH );
                            }
                        break;
                    }
                }
            }
        );
    }

    /**
     * With deleteCalendars true, the rows of the account's type are removed from the own-calendar
     * provider. Otherwise its data is moved to the internal account. In both cases the account's
     * task and note calendars and its SyncPrefs entry are then removed. A null type string skips
     * the own-calendar step.
     */
    private void deleteAccount(SyncAccount account, boolean deleteCalendars) {
        ContentResolver resolver = mParent.getContentResolver();
        String type = SyncPrefs.getAccountTypeString( account );
        if ( deleteCalendars ) {
            if ( type!=null ) {
                resolver.delete(PIOwnCalendarContract.Calendars.CONTENT_URI, " account_type = ?",
                        new String[]{SyncPrefs.getAccountTypeString(account)});
            }
        }
        else {
            //Migrate Data
            if ( type!=null ) {
                ContentValues values = new ContentValues();
                // Clears _SYNC_ID and reassigns the calendars to the PIO Calendar account. The
                // sync-adapter query parameters are how CalendarContract permits writes to
                // sync-only columns.
                values.putNull( CalendarContract.Calendars._SYNC_ID );
                resolver.update(PIOwnCalendarContract.Calendars.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, "PIO Calendar")
                        .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, PI.PIO_ACCOUNT_TYPE).build(), values, " account_type = ?",
                        new String[]{SyncPrefs.getAccountTypeString(account)});
            }

            ContentValues taskValues = new ContentValues();
            ContentValues noteValues = new ContentValues();
            //Load the default PI calendars
            Cursor piCals = resolver.query( PIContract.PICalendars.CONTENT_URI,
                    new String[] { "item_type", "_id" }, "account_type=0",  null, null );
            if ( piCals!=null ) {
                if ( piCals.moveToFirst() ) {
                    do {
                        switch (piCals.getInt( 0 )) {
                            case 0: //Tasks
                                taskValues.put("calendar_id", piCals.getLong( 1 ) );
                                break;
                            case 1: //Notes
                                noteValues.put("calendar_id", piCals.getLong( 1 ) );
                                break;
                        }
                    } while ( piCals.moveToNext() );
                }
                piCals.close();
            }

            // Moves every task and note from the account's calendars to the internal calendars
            // found above. This must happen before the calendars are deleted at the end.
            resolver.update(PIContract.PITasks.CONTENT_URI, taskValues, "calendar_id=?" , new String[] {account.mTaskCalendarId+""} );
            resolver.update( PIContract.PINotes.CONTENT_URI, noteValues, "calendar_id=?", new String[] {account.mNoteCalendarId+""} );

            //Migrate folders and contexts to the internal account
            Cursor cursor = resolver.query( PIContract.PISyncAccounts.CONTENT_URI, new String[] { "_id" }, "account_type=0", null, null );
            if ( cursor!=null ) {
                if ( cursor.moveToFirst() ) {
                    ContentValues folderValues = new ContentValues();
                    ContentValues contextValues = new ContentValues();

                    folderValues.put( "folder_account_id", cursor.getLong( 0 ) );
                    contextValues.put( "context_account_id", cursor.getLong( 0 ) );

                    // The numeric mId is concatenated directly into the selection. Folders and
                    // contexts owned by the deleted account are reassigned to the internal
                    // account.
                    resolver.update( PIContract.PIFolders.CONTENT_URI, folderValues, "folder_account_id=" + account.mId, null );
                    resolver.update( PIContract.PIContexts.CONTENT_URI, contextValues, "context_account_id=" + account.mId, null );

                }
                cursor.close();
            }
        }

        //Now delete the account calendars
        resolver.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(account.mTaskCalendarId +"").build(), null, null);
        resolver.delete(PIContract.PICalendars.CONTENT_URI.buildUpon().appendPath(account.mNoteCalendarId +"").build(), null, null);

        // The SyncPrefs entry is removed last, then the list is rebuilt without the account.
        SyncPrefs.getInstance( mParent ).deleteAccount( account.mId );

        updateList();
    }

    private void doSync(long accountId) {
        // Starts a sync for one account; the row spinner follows the parent's mActiveSync set.
        Sync.doSync(mParent, accountId);
    }

    /**
     * Request codes matched in onActivityResult, alongside the literal codes 300 to 303 and 14390
     * used there.
     */
    private static final int REQUEST_CODE_RESET_PIONLINE = 170,
                            REQUEST_CODE_UPDATE_ACCOUNT = 171,
                            REQUEST_CODE_EXTASK_AUTH = 101,
                            REQUEST_CODE_PIO_AUTH = 101,
                            REQUEST_CODE_TOODLEDO_AUTH = 1100;

    /**
     * Appends a new line and the expiry text when appLastPioExpiration is above 0, and otherwise
     * appends nothing. daysLeft uses integer division, which truncates: 36 hours left gives 1 and
     * the "in 1 day" label, while 12 hours left gives 0 and the expired label. Ten days or fewer
     * is shown in red; more shows the expiry date.
     */
    public static void getPIOExpirationDate(Context ctx, SpannableStringBuilder txt) {
        Log.e("called", "1");
        long expiration = Prefs.getInstance( ctx ).getLong("appLastPioExpiration");
        if ( expiration>0 ) {
            long daysLeft = (expiration-System.currentTimeMillis()) / (24*60*60*1000);
            txt.append("\n");
            if ( daysLeft<=10 ) {
                int start = txt.length();
                if ( daysLeft<=0 )
                    txt.append( ctx.getString( R.string.label_expired ) );
                else if ( daysLeft==1 )
                    txt.append( ctx.getString( R.string.label_expires_in_1 ) );
                else
                    txt.append( String.format( ctx.getString(R.string.label_expires_in), daysLeft ) );
                // The red span covers only the text appended after start, leaving the earlier
                // last-sync text uncoloured.
                txt.setSpan( new ForegroundColorSpan(0xFFFF0000), start, txt.length(), Spanned.SPAN_MARK_MARK );
            }
            else {
                txt.append(String.format( ctx.getString( R.string.label_expires_date ), UtilsDate.dateToShortString( ctx, expiration ) ) );
            }
        }
    }

    /**
     * Row view for one account. Laid out left to right: a sync button in a cell of width
     * mButtonSize, the info column, a check box centred in another cell of width mButtonSize, and
     * the menu button.
     */
    private class AccountView extends ViewGroup {
        ImageView             mSyncIndicator;
        TextView              mName, mSyncDate;
        CheckBox              mEnabled;
        ImageButton           mMenu;
        int                   mButtonSize;
        SyncAccount           mAccount;
        LinearLayout          mInfoContainer;

        public AccountView(Context ctx) {
            super( ctx );

            ThemePrefs theme = ThemePrefs.getInstance( ctx );

            mSyncIndicator = new ImageView( ctx );
            mSyncIndicator.setBackgroundDrawable( theme.getButtonBg() );
            mSyncIndicator.setScaleType( ImageView.ScaleType.CENTER );
            mSyncIndicator.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the indicator syncs the bound account. The indicator is disabled
                    // while it spins, which blocks repeated requests.
                    doSync( mAccount.mId );
                }
            } );
            addView( mSyncIndicator );

            mInfoContainer = new LinearLayout( ctx );
            mInfoContainer.setOrientation( LinearLayout.VERTICAL );
            int padding = Utils.scale( ctx, 5 );
            mInfoContainer.setPadding( 0, padding, 0, padding );
            addView( mInfoContainer );

            mName = new TextView( ctx );
            mName.setTextColor( theme.getColor( 4 ) );
            mName.setBackgroundColor( 0 );
            // Enlarges the name to 1.3 times the default text size, set in pixels so no further
            // scaling is applied.
            mName.setTextSize( TypedValue.COMPLEX_UNIT_PX, mName.getTextSize()*1.3f );
            mName.setLayoutParams( Utils.fillLineLayout() );
            mName.setGravity( Gravity.TOP|Gravity.LEFT );
            mInfoContainer.addView( mName );

            mSyncDate = new TextView( ctx );
            mSyncDate.setTextColor( theme.getColor( 4 ) );
            mSyncDate.setBackgroundColor( 0 );
            mInfoContainer.addView( mSyncDate );

            mEnabled = new CheckBox( ctx );
            // Saves the enabled state back to SyncPrefs. The mAccount null check lets setAccount
            // change the box without triggering a save.
            mEnabled.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if ( mAccount!=null ) {
                        mAccount.mEnabled = isChecked;
                        SyncPrefs.getInstance( getContext() ).updateAccount( mAccount );
                    }
                }
            } );
            addView( mEnabled );

            mMenu = new ImageButton( ctx );
            mMenu.setBackgroundDrawable( theme.getButtonBg() );
            mMenu.setImageDrawable( PageSync.this.mParent.mMenuDrawable );
            mMenu.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Anchors the popup at the button's centre, translated from row coordinates
                    // into the parent's content view.
                    Point pt = new Point( v.getLeft()+v.getMeasuredWidth()/2, v.getTop()+v.getMeasuredHeight()/2 );
                    Utils.translateCoordinates( pt, AccountView.this, PageSync.this.mParent.mContentView );
                    // Parallel lists of labels and ids. A 0 pair separates the sync entries from
                    // the account entries.
                    ArrayList<Integer> itemsDesc = new ArrayList<Integer>(),
                                       itemsId = new ArrayList<Integer>();
                    itemsDesc.add( R.string.menu_sync_now );
                    itemsId.add( ITEM_SYNC_NOW );
                    // Every account gets "sync now" and "delete". Type 1 adds task email, types 1
                    // and 4 add edit, type 7 adds request tokens and type 6 adds notebooks.
                    if ( mAccount.mType == 1 ) {
                        itemsDesc.add( R.string.menu_task_email );
                        itemsId.add( ITEM_TASK_EMAIL );
                    }
                    itemsDesc.add( 0 );
                    itemsId.add( 0 );
                    if ( mAccount.mType == 1 || mAccount.mType == 4 ) {
                        itemsDesc.add( R.string.menu_edit );
                        itemsId.add( ITEM_EDIT_ACCOUNT );
                    }
                    if ( mAccount.mType == 7 ) {
                        itemsDesc.add( R.string.menu_request_tokens );
                        itemsId.add( ITEM_REQUEST_TOKENS );
                    }
                    if ( mAccount.mType == 6 ) {
                        itemsDesc.add( R.string.menu_notebooks );
                        itemsId.add( ITEM_NOTEBOOKS );
                    }
                    itemsDesc.add( R.string.menu_delete );
                    itemsId.add( ITEM_DELETE_ACCOUNT );
                    PopupEngine.showPopupMenu( PageSync.this.mParent.mContentView, UtilsText.getStringArray( getContext(), itemsDesc), Utils.toArrayInt( itemsId ),
                            pt, PopupEngine.MenuDirection.UP_LEFT, new PopupEngine.BasicMenuListener() {
                        @Override
                        public void itemSelected(int item) {
                            switch (item){
                                default:
                                    break;
                                case ITEM_SYNC_NOW:
                                    doSync( mAccount.mId );
                                break;
                                case ITEM_EDIT_ACCOUNT:
                                    editAccount( mAccount );
                                break;
                                case ITEM_TASK_EMAIL: {
                                    // Reads taskMail from the account's extra parameters,
                                    // defaulting to an empty string, which selects the "no
                                    // address" message.
                                    String email = mAccount.mExtraParams.optString("taskMail", "");
                                    if ( email.isEmpty())
                                        Utils.showOkDialog( PageSync.this.mParent, R.string.title_task_email, R.string.message_task_email_empty);
                                    else
                                        Utils.showOkDialog(PageSync.this.mParent, R.string.title_task_email, String.format(PageSync.this.mParent.getString(R.string.message_task_email_template), email));
                                }
                            break;
                                case ITEM_DELETE_ACCOUNT:
                                    // Two steps: confirm the deletion, then choose whether to
                                    // delete the data (deleteCalendars true) or keep it by
                                    // migrating (false). The neutral button cancels with no
                                    // change.
                                    Utils.showYesNoDialog(PageSync.this.mParent, R.string.title_delete_account, R.string.message_delete_account,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    AlertDialog.Builder builder = new AlertDialog.Builder( PageSync.this.mParent );
                                                    builder.setInverseBackgroundForced(true);
                                                    builder.setTitle(R.string.title_delete_data);
                                                    builder.setMessage(R.string.message_delete_data);
                                                    builder.setPositiveButton(R.string.button_delete, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            deleteAccount(mAccount, true);
                                                        }
                                                    });
                                                    builder.setNegativeButton(R.string.button_keep, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int id) {
                                                            deleteAccount(mAccount, false);
                                                        }
                                                    });
                                                    builder.setNeutralButton(R.string.button_cancel, null);
                                                    builder.show();
                                                }
                                            }
                                    );
                                    break;
                                case ITEM_REQUEST_TOKENS:
                                    // The account id is sent as the "cookie" extra so that
                                    // onActivityResult updates this account instead of creating a
                                    // new one.
                                    PageSync.this.mParent.startActivityForResult( new Intent( PageSync.this.mParent, ToodledoOAuthActivity.class).putExtra( "cookie", String.valueOf( mAccount.mId ) ), REQUEST_CODE_TOODLEDO_AUTH );
                                    break;
                                case ITEM_NOTEBOOKS:
                                    // No callback is passed, so the list is not reloaded
                                    // afterwards.
                                    EvernoteAuth.createUpdateAccount(PageSync.this.mParent, mAccount, null);
                                break;
                            }
                        }
                    } );
                }
            } );
            addView( mMenu );

            // Width of each fixed cell, and the minimum row height.
            mButtonSize = Utils.scale( ctx, 44 );
        }

        private void updateSyncStatus() {
            // An attached animation means the indicator is spinning. Work is done only when that
            // state differs from mActiveSync, and only starting happens here.
            boolean active = PageSync.this.mParent.mActiveSync.contains( mAccount.mId );
            if ( active!=(mSyncIndicator.getAnimation()!=null) ) {
                if ( active ) {
                    // One full turn around the centre every 1000 ms, repeating until cancelled.
                    RotateAnimation anim = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                    anim.setDuration(1000);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setRepeatCount( RotateAnimation.INFINITE );
                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            // Each repeat reports the sync status again, and the spin stops once
                            // the account leaves mActiveSync. A finished sync can therefore keep
                            // spinning for up to one more second.
                            Sync.reportSyncStatus(mCtx);
                            if (!PageSync.this.mParent.mActiveSync.contains(mAccount.mId)) {
                                animation.cancel();
                                mSyncIndicator.setAnimation(null);
                                mSyncIndicator.setEnabled(true);
                            }
                        }
                    });
                    mSyncIndicator.startAnimation( anim );
                    // Disabled while spinning so the indicator cannot start another sync for the
                    // same account.
                    mSyncIndicator.setEnabled( false );
                }
            }
        }

        public void setAccount(SyncAccount account) {
            Context ctx = getContext();
            // A fresh drawable for each bind. A nonzero account colour tints it with SRC_IN; 0
            // keeps the drawable's own colours.
            FilteredDrawable syncDrawable = new FilteredDrawable( ctx, R.drawable.btn_sync );
            if ( account.mColor!=0 )
                syncDrawable.setColorFilter( account.mColor, PorterDuff.Mode.SRC_IN );
            mSyncIndicator.setImageDrawable( syncDrawable );
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // Shown as "type label (username)".
            String name = PageSync.this.mParent.getString(SyncPrefs.getTypeString(account)) + " (" + account.mUsername + ")";
            builder.append( name );
            mName.setText( builder );
            String dateText;
            // An mLastSync of 0 means the account has never synced.
            if ( account.mLastSync==0 )
                dateText = PageSync.this.mParent.getString( R.string.label_last_sync_never );
            else
                dateText = UtilsDate.dateToMediumString( ctx, account.mLastSync) + " " + UtilsDate.dateToHoursMinutesStr( ctx, account.mLastSync );
            SpannableStringBuilder txt = new SpannableStringBuilder();
            txt.append( PageSync.this.mParent.getString( R.string.label_last_sync ) );
            txt.append( ": " );
            txt.append(dateText);
            if (account.mType == 1)
                getPIOExpirationDate( ctx, txt );
            // For type 1 rows the three controls are made non-focusable; for other types they are
            // focusable.
            mSyncIndicator.setFocusable(account.mType != 1);
            mEnabled.setFocusable(account.mType != 1 );
            mMenu.setFocusable( account.mType != 1 );
            mSyncDate.setText( txt );
            // Clearing mAccount first stops the check box listener from saving during binding. It
            // is set again right after setChecked.
            mAccount = null;
            mEnabled.setChecked( account.mEnabled );
            mAccount = account;
            // Brings the spinner in line with the newly bound account, since a reused row may
            // still hold another account's state.
            updateSyncStatus();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Both buttons are exact squares of mButtonSize, while the check box takes its natural
            // size.
            int buttonSpec = MeasureSpec.makeMeasureSpec( mButtonSize, MeasureSpec.EXACTLY );
            int anySpec = MeasureSpec.makeMeasureSpec( Integer.MAX_VALUE, MeasureSpec.AT_MOST );
            mSyncIndicator.measure( buttonSpec, buttonSpec );
            mEnabled.measure( anySpec, anySpec );
            mMenu.measure( buttonSpec, buttonSpec );

            int width = MeasureSpec.getSize( widthMeasureSpec );

            // The info column gets the width left after three fixed cells. For example, 720 px
            // minus 3 × 132 px leaves 324 px.
            mInfoContainer.measure( MeasureSpec.makeMeasureSpec(width-mButtonSize*3, MeasureSpec.EXACTLY), anySpec );

            // The row is at least one button cell tall, and taller when the info text needs more
            // height.
            setMeasuredDimension( width, Math.max(mButtonSize, mInfoContainer.getMeasuredHeight()) );
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Children are centred vertically. The sync button and check box are also centred
            // within their cells, while the menu button starts at its cell's left edge.
            int height = getMeasuredHeight();
            int left = 0;

            mSyncIndicator.layout( left+(mButtonSize-mSyncIndicator.getMeasuredWidth())/2, (height-mSyncIndicator.getMeasuredHeight())/2, left+(mButtonSize+mSyncIndicator.getMeasuredWidth())/2, (height+mSyncIndicator.getMeasuredHeight())/2 );
            left += mButtonSize;

            mInfoContainer.layout( left, (height-mInfoContainer.getMeasuredHeight())/2, left+mInfoContainer.getMeasuredWidth(), (height+mInfoContainer.getMeasuredHeight())/2 );
            left += mInfoContainer.getMeasuredWidth();

            mEnabled.layout( left+(mButtonSize-mEnabled.getMeasuredWidth())/2, (height-mEnabled.getMeasuredHeight())/2, left+(mButtonSize+mEnabled.getMeasuredWidth())/2, (height+mEnabled.getMeasuredHeight())/2 );
            left += mButtonSize;

            mMenu.layout( left, (height-mMenu.getMeasuredHeight())/2, left+mMenu.getMeasuredWidth(), (height+mMenu.getMeasuredHeight())/2 );
        }
    }

    private void editAccount(SyncAccount account ) {
        // Only types 1 and 4 have settings screens; calls for other types do nothing.
        if ( account.mType==1 ) {
            mParent.startActivityForResult( new Intent( mParent, PIOSettingsActivity.class).putExtra( "rowId", account.mId ), REQUEST_CODE_UPDATE_ACCOUNT );
        }
        else
        if ( account.mType==4 ) {
            mParent.startActivityForResult( new Intent( mParent, ExTaskSettingsActivity.class).putExtra( "rowId", account.mId ), REQUEST_CODE_UPDATE_ACCOUNT );
        }
    }
}

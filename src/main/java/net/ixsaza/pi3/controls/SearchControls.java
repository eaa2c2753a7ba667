/*
 * A full-screen search panel whose text field sits in the activity's action bar. Every text change
 * calls doSearch, which either clears the results or hands a SearchLoadRequest to the activity's
 * ModelLoader. That request searches tasks, events, contacts and notes and builds one collapsible
 * group per type that found anything. It then posts a runnable to the activity's handler that
 * swaps those groups into the adapter and recomputes which of the prompt, the list and the
 * nothing-found label is shown. mSearchInProgress is shared by doSearch, the request and
 * refreshVisibility, so the nothing-found label stays hidden until results arrive.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.ModelLoader;
import net.ixsaza.pi3.ModelLoader.LoadRequest;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionContact;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionMenu;
import net.ixsaza.pi3.actions.ActionNote;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListGroup;
import net.ixsaza.pi3.controls.GroupedListAdapter.GroupedListItem;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.mainview.listitems.BaseListItem;
import net.ixsaza.pi3.mainview.listitems.ContactListItem;
import net.ixsaza.pi3.mainview.listitems.EventLargeListItem;
import net.ixsaza.pi3.mainview.listitems.NoteListItem;
import net.ixsaza.pi3.mainview.listitems.TaskListItem;
import net.ixsaza.pi3.mainview.preview.ItemPreviewActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsUri;

/**
 * Also acts as the click and long-click listener for its own result list.
 */
public class SearchControls extends FrameLayout implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    MainActivity mActivity;
    EditText mSearch;
    LayoutInflater mLayoutInflater;
    FrameLayout mContainer;
    TextView mTypeToSearch;
    TextView mNothingFound;
    ListView mListView;
    SearchListAdapter mAdapter;
    String mLastSearchString;
    /**
     * True from the moment a non-empty search is queued until the posted runnable installs its
     * groups; while true, refreshVisibility suppresses the nothing-found label.
     */
    boolean mSearchInProgress;
    
    /**
     * Flat list of every model the latest completed search found, in the order tasks, events,
     * contacts, notes; it is cleared and refilled by each SearchLoadRequest.
     */
    private ArrayList<BaseModel> mAllModels = new ArrayList<BaseModel>();

    public SearchControls(MainActivity activity) {
        this(activity, null);
    }
    
    public SearchControls(MainActivity activity, String startSearch) {
        super(activity);
        mActivity = activity;
        // Search always opens outside multiselect mode; the user can switch it on later through
        // the menu command in itemSelected.
        activity.multiselectMode(false);
        mLayoutInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mSearch = new EditText(activity);
        // The initial text is set before the TextWatcher is attached, so it does not trigger a
        // search here; the explicit doSearch at the end of the constructor runs it once the
        // adapter exists.
        if (startSearch != null) {
            mSearch.setText(startSearch);
            // Puts the cursor after the last character, so typing continues the given text.
            mSearch.setSelection(mSearch.getText().length());
        }
        mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        int color = ThemePrefs.getInstance(mActivity).getColor(2);
        // The field is only recoloured when the theme colour is dark; on a light colour it keeps
        // its default look.
        if (!Utils.isLight(color)) {
            mSearch.setTextColor(ThemePrefs.getInstance(mActivity).getColor(16));
            mSearch.setBackgroundColor(color);
        }
        mSearch.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) { }
            public void onTextChanged(CharSequence s, int start,
                    int before, int count) {
                // Any edit, including deleting all text, starts a new search or clears the
                // results.
                doSearch();
            }
        });
        mSearch.setSingleLine(true);
        initActionBar();
        
        // Focus and the soft keyboard are requested 100 ms later on this view's queue, after
        // initActionBar has placed mSearch in the action bar.
        postDelayed(new Runnable() {
            public void run() {
                mSearch.requestFocus();
                InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(mSearch, 0);
            }
        }, 100);

        //
        // Setup search results container.
        //

        ThemePrefs theme = ThemePrefs.getInstance(activity);

        // Returning true from onTouchEvent consumes any touch that no child handled, so it does
        // not reach the views underneath the panel.
        mContainer = new FrameLayout(activity) {
            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return true; // Block all touches.
            }
        };
        mContainer.setLayoutParams(Utils.fillLayout());
        mContainer.setBackgroundColor(theme.getColor(1));
        addView(mContainer);

        mTypeToSearch = new TextView(activity);
        mTypeToSearch.setLayoutParams(Utils.fillLayout());
        mTypeToSearch.setText(R.string.label_type_to_search);
        mTypeToSearch.setGravity(Gravity.CENTER);
        mTypeToSearch.setTextColor(theme.getColor(7));
        mTypeToSearch.setBackgroundColor(theme.getColor(1));

        mNothingFound = new TextView(activity);
        mNothingFound.setLayoutParams(Utils.fillLayout());
        mNothingFound.setText(R.string.label_nothing_found);
        mNothingFound.setGravity(Gravity.CENTER);
        mNothingFound.setTextColor(theme.getColor(7));
        mNothingFound.setBackgroundColor(theme.getColor(1));

        mListView = new ListView(activity);
        mListView.setCacheColorHint(0);
        mListView.setLayoutParams(Utils.fillLayout());
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setVerticalScrollBarEnabled(false);
        mListView.setDivider(null);
        mListView.setDividerHeight(0);
        mListView.setFadingEdgeLength(0);
        mListView.setSelector(ThemePrefs.getInstance(mActivity).getButtonBg());
        mAdapter = new SearchListAdapter();
        mListView.setAdapter(mAdapter);

        // All three children fill the container; refreshVisibility keeps at most one of them
        // visible at a time.
        mContainer.addView(mTypeToSearch);
        mContainer.addView(mNothingFound);
        mContainer.addView(mListView);
        // Runs after mAdapter and mTypeToSearch exist, because refreshVisibility reads both.
        refreshVisibility();
        
        //
        // Setup shadow view.
        //
        
        ShadowView shadowView = new ShadowView(activity, ShadowView.Direction.TOP_TO_BOTTOM);
        // A top-to-bottom shadow spans the full width and is its drawable's intrinsic height;
        // added after the container, it draws over the top of the results.
        shadowView.setLayoutParams(
            new FrameLayout.LayoutParams(shadowView.getPreferredWidth(), shadowView.getPreferredHeight()) );
        addView(shadowView);
        
        if (startSearch != null) {
            // Performs the search for the initial text, which the TextWatcher skipped.
            doSearch();
        }
    }
    
    /**
     * Returns the live list, not a copy, so a later search clears and refills what the caller
     * holds.
     */
    public ArrayList<BaseModel> getAllModels() {
        return mAllModels;
    }
    
    /**
     * Rebuilds the action bar from scratch. In multiselect mode the activity's own view buttons
     * are used. Otherwise the bar becomes compact, with a back icon and the search field filling
     * the remaining space.
     */
    public void initActionBar() {
        ActionBarEx actionBar = mActivity.getActionBarEx();
        actionBar.clear();
        if (mActivity.isMultiselect()) {
            mActivity.initViewButtons();
            mActivity.updateViewButtons();
        } else {
            mActivity.mSyncButton = null;
            actionBar.setCompactMode(true);
            actionBar.addIconButton(R.drawable.btn_prev, new OnClickListener() {
                public void onClick(View v) {
                    // Hide soft keyboard.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the popup is dismissed, while mSearch still
                    // has a window token.
                    imm.hideSoftInputFromWindow(mSearch.getWindowToken(), 0);
                    // The panel is shown as the full-screen view of the popup container wrapping
                    // the activity's content; if no container is found, the back button does
                    // nothing beyond hiding the keyboard.
                    PopupEngine.PopupContainer container = PopupEngine.getContainerFromWrapper(mActivity.mContentView);
                    if (container != null) {
                        container.dismissFullScreenView();
                    }
                }
            });
            actionBar.setFillerControl(mSearch);
        }
    }
    
    /**
     * Adds one entry to the parallel label and command lists; 1505 is the command id that
     * itemSelected matches.
     */
    public void prepareMenu(ArrayList<CharSequence> list, ArrayList<Integer> cmds) {
        list.add(mActivity.getText(R.string.menu_multiselect));
        cmds.add(1505);
    }
    
    public void itemSelected(int item) {
        switch (item) {
        case 1505:
            mActivity.multiselectMode(true);
            break;
        }
    }

    /**
     * Only rows whose cookie is a BaseModel react to a tap; any other kind of adapter item is
     * ignored.
     */
    public void onItemClick(AdapterView<?> adapterView, View v, int pos, long id) {
        Object item = mAdapter.getItem(pos);
        if (item instanceof GroupedListItem) {
            GroupedListItem listItem = (GroupedListItem)item;
            if (listItem.mCookie instanceof BaseModel) {
                BaseModel model = (BaseModel)listItem.mCookie;
                if (mActivity.isMultiselect()) {
                    mActivity.toggleMultiselect(model);
                    // Redraws the rows so updateMultiselect applies the new mark.
                    mAdapter.notifyDataSetChanged();
                } else {
                    // With the editOnTap preference set, the editor is chosen by model type, and a
                    // model of any other type does nothing. Without it, ItemPreviewActivity gets
                    // the model's class name and unique id as extras.
                    if (Prefs.getInstance(mActivity).getBoolean("editOnTap")) {
                        if (model instanceof ModelTask) {
                            ActionTask.edit(mActivity, model.mId);
                        } else if (model instanceof ModelInstance) {
                            ActionEvent.edit(mActivity, (ModelInstance)model);
                        } else if (model instanceof ModelNote) {
                            ActionNote.edit(mActivity, model.mId);
                        } else if (model instanceof ModelContact) {
                            ActionContact.edit(mActivity, (ModelContact)model);
                        }
                    } else {
                        Intent intent = new Intent(mActivity, ItemPreviewActivity.class);
                        intent.putExtra("type", model.getClass().getName());
                        intent.putExtra("rowId", model.getUniqueId());
                        mActivity.startActivity(intent);
                    }
                }
            }
        }
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View v, int pos, long id) {
        Object item = mAdapter.getItem(pos);
        // The context menu decides from the raw adapter item, so it is handed over even when the
        // row is not a model.
        return ActionMenu.showMainViewContextMenu(mActivity, v, item);
    }
    
    public void refresh() {
        doSearch();
    }
    
    public String getSearchText() {
        return mSearch.getText().toString();
    }

    /**
     * The null check covers calls made before the constructor has created the adapter. Empty text
     * clears the results at once without touching the loader; any other text queues a new
     * SearchLoadRequest.
     */
    private void doSearch() {
        if (mAdapter == null) {
            return;
        }
        String text = mSearch.getText().toString();
        if (TextUtils.isEmpty(text)) {
            mAdapter.mGroups.clear();
            mAdapter.notifyDataSetChanged();
        } else {
            mSearchInProgress = true;
            mActivity.getLoader().loadCustomRequest(new SearchLoadRequest(text));
        }
        // For a non-empty search this runs while mSearchInProgress is true, so the old list may
        // stay visible but the nothing-found label stays hidden.
        refreshVisibility();
    }
    
    /**
     * Example: text "ab" with a search still running and no groups hides all three views; once
     * results arrive with no groups, only nothing-found shows; with any group, only the list
     * shows. Empty text shows only the type-to-search prompt.
     */
    private void refreshVisibility() {
        // Returns early while the constructor is still building the views.
        if (mTypeToSearch == null) {
            return;
        }
        boolean empty = TextUtils.isEmpty(mSearch.getText());
        mTypeToSearch.setVisibility(empty ? VISIBLE : GONE);
        boolean empty2 = mAdapter.mGroups.isEmpty();
        mListView.setVisibility(!empty && !empty2 ? VISIBLE : GONE);
        mNothingFound.setVisibility(empty || mSearchInProgress || !empty2 ? GONE : VISIBLE);
    }
    
    /**
     * Supplies one row type per searchable model. Each initializer is matched by the type of the
     * row's cookie, inflates its layout, and scales the row by ITEM_FONT_SIZE / 20 (20 gives 1.0,
     * 30 gives 1.5).
     */
    private class SearchListAdapter extends GroupedListAdapter {
        public SearchListAdapter() {
            super(SearchControls.this.mActivity, SearchControls.this.mListView, "fontSearchP");
            mCustomFields = new CustomFieldInitializer[] {
                // Task's custom list item.
                new CustomFieldInitializer() {
                    public boolean isTypeOf(GroupedListItem item) {
                        return item.mCookie instanceof ModelTask;
                    }
                    public View createView() {
                        TaskListItem v = (TaskListItem)mLayoutInflater.inflate(R.layout.list_item_task, null);
                        v.init(ITEM_FONT_SIZE / 20.0f);
                        return v;
                    }
                    public void configureView(View v, GroupedListItem item, int pos) {
                        ModelTask model = (ModelTask)item.mCookie;
                        TaskListItem listItem = (TaskListItem)v;
                        listItem.setItem(item);
                        listItem.setTask(model, 0, mTheme.getColor(1),
                            2, true, null, null);
                        updateMultiselect(v, model);
                    }
                },
                // Event's custom list item.
                new CustomFieldInitializer() {
                    public boolean isTypeOf(GroupedListItem item) {
                        return item.mCookie instanceof ModelInstance;
                    }
                    public View createView() {
                        EventLargeListItem v = (EventLargeListItem)mLayoutInflater.inflate(R.layout.list_item_event_large, null);
                        v.init(ITEM_FONT_SIZE / 20.0f);
                        return v;
                    }
                    public void configureView(View v, GroupedListItem item, int pos) {
                        ModelInstance model = (ModelInstance)item.mCookie;
                        EventLargeListItem listItem = (EventLargeListItem)v;
                        listItem.setItem(item);
                        listItem.setEvent(model, 0, mTheme.getColor(1));
                        updateMultiselect(v, model);
                    }
                },
            // Contact's custom list item.
                new CustomFieldInitializer() {
                    public boolean isTypeOf(GroupedListItem item) {
                        return item.mCookie instanceof ModelContact;
                    }
                    public View createView() {
                        ContactListItem v = (ContactListItem)mLayoutInflater.inflate(R.layout.list_item_contact, null);
                        v.init(ITEM_FONT_SIZE / 20.0f);
                        return v;
                    }
                    public void configureView(View v, GroupedListItem item, int pos) {
                        ModelContact model = (ModelContact)item.mCookie;
                        ContactListItem listItem = (ContactListItem)v;
                        listItem.setItem(item);
                        listItem.setContact(model, mTheme.getColor(1));
                        updateMultiselect(v, model);
                    }
                },
            // Note's custom list item.
                new CustomFieldInitializer() {
                    public boolean isTypeOf(GroupedListItem item) {
                        return item.mCookie instanceof ModelNote;
                    }
                    public View createView() {
                        NoteListItem v = (NoteListItem)mLayoutInflater.inflate(R.layout.list_item_note, null);
                        v.init(ITEM_FONT_SIZE / 20.0f);
                        return v;
                    }
                    public void configureView(View v, GroupedListItem item, int pos) {
                        ModelNote model = (ModelNote)item.mCookie;
                        NoteListItem listItem = (NoteListItem)v;
                        listItem.setItem(item);
                        listItem.setNote(model, mTheme.getColor(1), 2, null, null);
                        updateMultiselect(v, model);
                    }
                }
            };
        }
        
        /**
         * The mark is set in both branches, so a view never keeps a mark from an earlier binding
         * after multiselect ends.
         */
        private void updateMultiselect(View view, BaseModel item) {
            if (mActivity.isMultiselect()) {
                ((BaseListItem)view).setMarked(mActivity.isMultiselected(item));
            } else {
                ((BaseListItem)view).setMarked(false);
            }
        }
    }
    
    /**
     * Carries the text captured when doSearch ran, so each request searches exactly what was typed
     * at that moment.
     */
    private class SearchLoadRequest implements LoadRequest {
        String mSearchString;
        
        public SearchLoadRequest(String searchString) {
            mSearchString = searchString;
        }

        /**
         * Results are gathered into local groups, and the adapter is touched only inside the
         * runnable posted to the activity's handler. A group is null when its type found nothing;
         * the following for-each then runs zero times, so the null is never dereferenced.
         */
        public void processRequest(ModelLoader loader) {
            mSearchInProgress = true;
            mAllModels.clear();
            final GroupedListGroup groupTask;
            final GroupedListGroup groupEvent;
            final GroupedListGroup groupContact;
            final GroupedListGroup groupNote;
            
            // Tasks
            ArrayList<BaseModel> tasks = new ArrayList<BaseModel>();
            ModelTask.searchTasks(mActivity, tasks, mSearchString, null);
            // Newest date first; equal dates fall back to ascending compare titles. Example: dates
            // 200, 100 and 200 with titles "b" and "a" on the 200s order as "a"(200), "b"(200),
            // then 100.
            Collections.sort(tasks, new Comparator<BaseModel>() {
                public int compare(BaseModel object1, BaseModel object2) {
                    long val1 = ((ModelTask)object1).getDate();
                    long val2 = ((ModelTask)object2).getDate();
                    if (val1 == val2) {
                        return object1.getCompareTitle().compareTo(object2.getCompareTitle());
                    }
                    return val1 > val2 ? -1 : +1;
                }
            });
            TreeGroupPrefs groupPrefs = TreeGroupPrefs.getInstance(mActivity);
            // Each group's collapsed state is stored in TreeGroupPrefs under its own key, so
            // collapsing one type persists separately from the others.
            groupTask = tasks.size() == 0 ? null : new GroupedListGroup(mAdapter, mActivity.getString(R.string.label_tasks), null, 
                false, true, groupPrefs, "appSearchTasksCollapsed");
            for (BaseModel model : tasks) {
                groupTask.add(new GroupedListItem(0, null, model));
            }
            mAllModels.addAll(tasks);

            // Events
            ArrayList<BaseModel> events = new ArrayList<BaseModel>();
            ModelInstance.searchEvents(mActivity, events, mSearchString, null);
            // Same ordering rule as tasks, but keyed on start millis: the latest start comes first
            // and ties are broken by title.
            Collections.sort(events, new Comparator<BaseModel>() {
                public int compare(BaseModel object1, BaseModel object2) {
                    long val1 = object1.getStartMillis();
                    long val2 = object2.getStartMillis();
                    if (val1 == val2) {
                        return object1.getCompareTitle().compareTo(object2.getCompareTitle());
                    }
                    return val1 > val2 ? -1 : +1;
                }
            });
            groupEvent = events.size() == 0 ? null : new GroupedListGroup(mAdapter, mActivity.getString(R.string.label_events), null, 
                false, true, groupPrefs, "appSearchEventsCollapsed");
            for (BaseModel model : events) {
                groupEvent.add(new GroupedListItem(0, null, model));
            }
            mAllModels.addAll(events);

            // Contacts are searched with a lower-cased, URI-encoded string
            ArrayList<BaseModel> contacts = new ArrayList<BaseModel>();
            // Contact and note results are not sorted and keep the order their search methods
            // return.
            ModelContact.searchContacts(mActivity, contacts, UtilsUri.encode(mSearchString.toLowerCase()), null);
            groupContact = contacts.size() == 0 ? null : new GroupedListGroup(mAdapter, mActivity.getString(R.string.label_contacts), null, 
                false, true, groupPrefs, "appSearchContactsCollapsed");
            for (BaseModel model : contacts) {
                groupContact.add(new GroupedListItem(0, null, model));
            }
            mAllModels.addAll(contacts);

            // Notes
            ArrayList<BaseModel> notes = new ArrayList<BaseModel>();
            ModelNote.searchNotes(mActivity, notes, mSearchString, null);
            groupNote = notes.size() == 0 ? null : new GroupedListGroup(mAdapter, mActivity.getString(R.string.label_notes), null, 
                false, true, groupPrefs, "appSearchNotesCollapsed");
            for (BaseModel model : notes) {
                groupNote.add(new GroupedListItem(0, null, model));
            }
            mAllModels.addAll(notes);

            mLastSearchString = mSearchString;
            // Groups are added in the fixed order tasks, events, contacts, notes, skipping empty
            // types. Clearing the progress flag before refreshVisibility lets the nothing-found
            // label appear when every type is empty.
            mActivity.mHandler.post(new Runnable() {
                public void run() {
                    mAdapter.mGroups.clear();
                    if (groupTask != null) {
                        mAdapter.mGroups.add(groupTask);
                    }
                    if (groupEvent != null) {
                        mAdapter.mGroups.add(groupEvent);
                    }
                    if (groupContact != null) {
                        mAdapter.mGroups.add(groupContact);
                    }
                    if (groupNote != null) {
                        mAdapter.mGroups.add(groupNote);
                    }
                    mAdapter.notifyDataSetChanged();
                    mSearchInProgress = false;
                    refreshVisibility();
                }
            });
        }
        
        /**
         * A skipped request leaves mSearchInProgress as doSearch set it, until a later request
         * completes.
         */
        public void skipRequest(ModelLoader loader) {
        }
    };
}

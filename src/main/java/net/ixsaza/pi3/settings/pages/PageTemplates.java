/*
 * Shows the user's event and task templates as two groups of a settings list and lets the user
 * add, edit, delete and pick a default for each kind. refresh queries the content provider and
 * rebuilds both groups, with each item carrying its row as ContentValues. The per-row views read
 * those values to draw the title and build a popup menu. The default template ids are stored as
 * longs under "defaultEventTemplate" and "defaultTaskTemplate", with 0 meaning none. Every action
 * that changes a default or deletes a row calls refresh again so titles and menus match the stored
 * state.
 */
package net.ixsaza.pi3.settings.pages;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.AdapterView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionEvent;
import net.ixsaza.pi3.actions.ActionTask;
import net.ixsaza.pi3.controls.IconMenuListItem;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.settings.SettingsActivity;
import net.ixsaza.pi3.settings.SettingsPage;
import net.ixsaza.pi3.settings.controls.SettingsListAdapter;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsText;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.shared.ParcelableEntityIterator;

public class PageTemplates extends SettingsListAdapter implements SettingsPage.SettingsPageAdapter{

	GroupedListGroup mEventTemplatesGroup;
	GroupedListGroup mTaskTemplatesGroup;

	public PageTemplates(SettingsActivity activity, SettingsPage page)
	{
		super(activity, page);

		//Event templates
		mEventTemplatesGroup = new GroupedListGroup(this, mParent.getString(R.string.label_event_templates), null, false, false, null, null);
		// Both groups must exist before mCustomFields is built, because each initializer picks its
		// view type by testing membership in one of them.
		mGroups.add(mEventTemplatesGroup);

		//Task templates
		mTaskTemplatesGroup = new GroupedListGroup(this, mParent.getString(R.string.label_task_templates), null, false, false, null, null);
		mGroups.add(mTaskTemplatesGroup);

		// Each initializer claims the items of one group and binds the item's cookie, which
		// refresh sets to the template's ContentValues, to a row view.
		mCustomFields = new CustomFieldInitializer[] {

			//Event templates
			new CustomFieldInitializer() {
				@Override
				public boolean isTypeOf(GroupedListItem item) {
					return mEventTemplatesGroup.contains(item);
				}
				@Override
				public View createView() {
					return new EventTemplateView(mParent);
				}
				@Override
				public void configureView(View v, GroupedListItem item, int position) {
					((EventTemplateView)v).setTemplate((ContentValues)item.mCookie);
				}
			},

			//Task templates
			new CustomFieldInitializer() {
				@Override
				public boolean isTypeOf(GroupedListItem item) {
					return mTaskTemplatesGroup.contains(item);
				}
				@Override
				public View createView() {
					return new TaskTemplateView(mParent);
				}
				@Override
				public void configureView(View v, GroupedListItem item, int position) {
					((TaskTemplateView)v).setTemplate((ContentValues)item.mCookie);
				}
			},
		};

		// Runs last, once the groups and view initializers are in place, so the first load can
		// fill and draw them.
		refresh();
	}

	@Override
	protected int getEmptyGroupLabel(GroupedListGroup group){
		// Gives the string resource shown in place of an empty group; any group other than these
		// two gets 0.
		if (group == mEventTemplatesGroup)
			return R.string.label_no_event_templates;
		if (group == mTaskTemplatesGroup)
			return R.string.label_no_task_templates;
		return 0;
	}

	@Override
	public void refresh(){

		//Configure action bar menu items
		mParent.mActionBar.setMenu(new int[] {R.string.menu_new_event_template, R.string.menu_new_task_template} , new int[] {5006, 5007});

		//Event templates
		ContentResolver cr = mParent.getContentResolver();
		// Only _id and template_title are fetched, sorted by title ignoring case; the task query
		// below also keeps only rows whose parentId is 0.
		Cursor c = cr.query(PIContract.PIEventTemplates.CONTENT_URI, new String[]{"_id", "template_title"}, null, null, "template_title COLLATE NOCASE");
		// Clearing before the null check means a failed query leaves the group empty, so it shows
		// its empty-group label instead of stale rows.
		mEventTemplatesGroup.clear();
		if (c != null){
			ParcelableEntityIterator it = PIContract.PIEventTemplateEntity.newEntityIterator(c, null);
			while (it.hasNext()) {
				ContentValues cv = it.next().getEntityValues();
				// The item has no text of its own; the ContentValues becomes the cookie that
				// configureView and onItemClick read.
				mEventTemplatesGroup.add(new GroupedListItem(0, null, cv));
			}
			it.close();
		}

		//Task templates
		c = cr.query(PIContract.PITaskTemplates.CONTENT_URI, new String[]{"_id", "template_title"}, "parentId=0", null, "template_title COLLATE NOCASE");
		mTaskTemplatesGroup.clear();
		if (c != null){
			ParcelableEntityIterator it = PIContract.PITaskTemplateEntity.newEntityIterator(c, null);
			while (it.hasNext()) {
				ContentValues cv = it.next().getEntityValues();
				mTaskTemplatesGroup.add(new GroupedListItem(0, null, cv));
			}
			it.close();
		}

		// Called once, after both groups are rebuilt, so the list redraws a single time.
		notifyDataSetChanged();
	}

	@Override
	public void onResume() {
	}

	@Override
	public int getPage(){
		return 7;
	}

	@Override
	public void itemSelected(int item) {
		// The cases match the command ids that refresh passes to the action bar, paired by
		// position with the two "new template" labels.
		switch (item) {
		case 5006:{
			ActionEvent.newTemplate(mParent);
		}break;

		case 5007:{
			ActionTask.newTemplate(mParent);
		}break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		Object o = getItem(position);
		if (o instanceof GroupedListItem){

			GroupedListItem item = (GroupedListItem)o;
			if (item.mCookie instanceof ContentValues){
				ContentValues cv = (ContentValues)item.mCookie;

				// Group membership decides which editor opens for the template's _id.
				if (mEventTemplatesGroup.contains(item)) ActionEvent.editTemplate(mParent, cv.getAsLong("_id"));
				else if (mTaskTemplatesGroup.contains(item)) ActionTask.editTemplate(mParent, cv.getAsLong("_id"));

			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
	}

	/**
	 * Shared row view for both template kinds; the subclass setTemplate fills mTemplate before any
	 * menu method reads it.
	 */
	private abstract class TemplateView extends IconMenuListItem {

		ContentValues mTemplate;

		public TemplateView(Context context) {
			super(context, PageTemplates.this.mMenuDrawable, PageTemplates.this.mParent.mContentView);

			// A focusable child inside a list row would take clicks away from the row, so the menu
			// button is kept unfocusable and onItemClick still fires.
			mMenu.setFocusable(false);
			mIcon.setImageDrawable(Utils.getColoredIcon(context, R.drawable.icon_template));
		}

		/**
		 * The label and command arrays are parallel: the first entry clears or sets the default
		 * depending on isDefault, then edit, then delete.
		 */
		public int[] getMenuLabels(boolean isDefault){

			if (isDefault) return new int[] {R.string.menu_clear_default, R.string.menu_edit, R.string.menu_delete};
			return new int[] {R.string.menu_set_default, R.string.menu_edit, R.string.menu_delete};
		}

		public int[] getMenuCommands(boolean isDefault){

			if (isDefault) return new int[] {5008, 7004, 7005};
			return new int[] {5000, 7004, 7005};
		}
	}

	private class TaskTemplateView extends TemplateView {

		public TaskTemplateView(Context context) {
			super(context);
		}

		public void setTemplate(ContentValues template){

			mTemplate = template;

			SpannableStringBuilder sb = new SpannableStringBuilder();
			// A missing title falls back to the "no title" string.
			sb.append(UtilsText.notNull(getContext(), mTemplate.getAsString("template_title"), R.string.label_no_title));

			//Mark default template
			if (mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate")){

				//Line break
				sb.append("\n");

				// s marks where the appended default label starts, so only that label, not the
				// title, is drawn at 0.75 of the normal size.
				int s = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan((float)0.75), s, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			mName.setText(sb);
		}

		@Override
		public int[] getMenuLabels() {
			// Default status is read from prefs each time the menu is built rather than cached, so
			// it reflects the latest set or clear.
			return super.getMenuLabels(mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate"));
		}

		@Override
		public int[] getMenuCommands() {
			return super.getMenuCommands(mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultTaskTemplate"));
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				@Override
				public void itemSelected(int item) {

					switch (item) {
					// Stores this template's id as the task default; refresh redraws every row so
					// the previous default loses its mark.
					case 5000:{

						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", mTemplate.getAsLong("_id"));
						refresh();
					}break;

					// Writing 0 leaves no task template matching the stored default.
					case 5008:{

						PageTemplates.this.mParent.getPrefs().setLong("defaultTaskTemplate", 0);
						refresh();
					}break;

					case 7004:{
						ActionTask.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
					}break;

					// refresh is handed over as the callback so the list is rebuilt when the
					// delete code runs it.
					case 7005:{
						ActionTask.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate, new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}break;
					}
				}
			};
		}
	}

	/**
	 * Same as TaskTemplateView but keyed on "defaultEventTemplate" and routed through ActionEvent.
	 */
	private class EventTemplateView extends TemplateView {

		public EventTemplateView(Context context) {
			super(context);
		}

		public void setTemplate(ContentValues template){

			mTemplate = template;

			SpannableStringBuilder sb = new SpannableStringBuilder();
			sb.append(UtilsText.notNull(getContext(), mTemplate.getAsString("template_title"), R.string.label_no_title));

			//Mark default template
			if (mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate")){

				//Line break
				sb.append("\n");

				int s = sb.length();
				sb.append(PageTemplates.this.mParent.getString(R.string.label_default));
				sb.setSpan(new RelativeSizeSpan((float)0.75), s, sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			}

			mName.setText(sb);
		}

		@Override
		public int[] getMenuLabels() {
			return super.getMenuLabels(mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate"));
		}

		@Override
		public int[] getMenuCommands() {
			return super.getMenuCommands(mTemplate.getAsLong("_id") == PageTemplates.this.mParent.getPrefs().getLong("defaultEventTemplate"));
		}

		@Override
		public PopupEngine.MenuListener getMenuListener() {
			return new PopupEngine.BasicMenuListener() {
				@Override
				public void itemSelected(int item) {

					switch (item) {
					case 5000:{

						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", mTemplate.getAsLong("_id"));
						refresh();
					}break;

					case 5008:{

						PageTemplates.this.mParent.getPrefs().setLong("defaultEventTemplate", 0);
						refresh();
					}break;

					case 7004:{
						ActionEvent.editTemplate(PageTemplates.this.mParent, mTemplate.getAsLong("_id"));
					}break;

					case 7005:{
						ActionEvent.deleteTemplate(PageTemplates.this.mParent.mContentView, mTemplate, new Runnable() {
							@Override
							public void run() {
								refresh();
							}
						});
					}break;
					}
				}
			};
		}

	}
}

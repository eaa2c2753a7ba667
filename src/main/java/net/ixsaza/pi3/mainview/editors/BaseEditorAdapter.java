/*
 * Drives a form-style editor for one ParcelableEntity. The adapter keeps an ordered list of
 * FieldInfo descriptors, and each one gives a row type, a key into the entity and an optional
 * CustomInitializer that fills the row's view and reacts to it. getView builds one view class per
 * type and hands it its descriptor. notifyDataSetChanged walks the parent activity's container
 * directly, rebuilding rows whose view class no longer matches and refreshing the rest in place.
 * Subclasses append rows through helpers such as addSeparator, addLocations and addAttachments,
 * and pickers started from button rows come back through onActivityResult, which routes each
 * result to the field whose key matches the returned "cookie".
 */
package net.ixsaza.pi3.mainview.editors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Entity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import net.ixsaza.pi3.PI;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.attachment.AttachmentConfigureActivity;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.mainview.editors.initializers.IdValueInitializer;
import net.ixsaza.pi3.mainview.editors.views.ButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditFieldView;
import net.ixsaza.pi3.mainview.editors.views.EditListFieldView;
import net.ixsaza.pi3.mainview.editors.views.LabelFieldView;
import net.ixsaza.pi3.mainview.editors.views.MultiButtonFieldView;
import net.ixsaza.pi3.mainview.editors.views.ProgressFieldView;
import net.ixsaza.pi3.mainview.editors.views.SeparatorFieldView;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PICalendarContractUtils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class BaseEditorAdapter extends BaseAdapter {
	@Override
	public int getViewTypeCount() {
		// getItemViewType returns mType as it is, so this count must cover every TYPE_ constant;
		// the values 0 through 7 give 8.
		return FieldInfo._TYPE_COUNT;
	}
	
	public interface FieldView {
		public void setFieldInfo(FieldInfo fieldInfo, int position);
	}
	
	/**
	 * Sub-value column that refreshAttachments fills with the linked contact's vCard text.
	 */
	public static final String VIRTUAL_CONTACT_VCARD = "virtualContactVCard"; 
	
	public interface CustomInitializer {
		public void onClick(Object parent);
		public void init(Object parent, FieldInfo fieldInfo);
		public void onValueChange();
		public void onActivityResult(ParcelableEntity eEntity, FieldInfo fieldInfo,
				Bundle data, Uri leadId);
	}

	/**
	 * Describes one editor row: its title, the entity key it edits, its row type, optional choice
	 * values and per-field extras.
	 */
	public static class FieldInfo {
		/**
		 * Free-form per-row options; addSeparator, for example, stores "size" = 3 to mark a large
		 * separator.
		 */
		public HashMap<String, Object> mExtras = new HashMap<String, Object>();
		
		public Object getExtra(String extraName) {
			return mExtras.get(extraName);
		}

		public void setExtra(String extraName, Object val) {
			mExtras.put(extraName, val);
		}

		public boolean hasExtra(String extraName) {
			return mExtras.containsKey(extraName);
		}
		
		public FieldInfo(CharSequence title, Object key, int type) {
			// The cast picks the ArrayList overload, because a bare null would fit both
			// four-argument constructors.
			this(title, key, type, (ArrayList<ContentValues>) null);
		}

		/**
		 * Returns this, so the call can be chained onto a constructor.
		 */
		public FieldInfo setCustomInitializer(CustomInitializer initializer) {
			this.mInitializer = initializer;
			return this; 
		}

		public CustomInitializer getCustomInitializer() {
			return mInitializer;
		}

		public CustomInitializer mInitializer;

		public FieldInfo(CharSequence title, Object key, int type, CustomInitializer initializer) {
			this.mTitle = title;
			this.mKey = key;
			this.mType = type;
			this.mExtraValues = null;
			this.mInitializer = initializer;
		}
		
		/**
		 * This constructor leaves mInitializer null; set it later with setCustomInitializer if the
		 * row needs callbacks.
		 */
		public FieldInfo(CharSequence title, Object key, int type, ArrayList<ContentValues> extraValues) {
			this.mTitle = title;
			this.mKey = key;
			this.mType = type;
			this.mExtraValues = extraValues;
		}

		public CharSequence mTitle;
		public Object mKey;
		public int mType;

		public ArrayList<ContentValues> mExtraValues;

		/**
		 * Must stay one more than the highest TYPE_ value, since getViewTypeCount reports it.
		 */
		public static final int _TYPE_COUNT = 8;
		
		public static final int TYPE_EDIT = 0;
		public static final int TYPE_BUTTON = 1;
		public static final int TYPE_SEPARATOR = 2;
		public static final int TYPE_PROGRESS = 3;
		public static final int TYPE_MULTI_BUTTON = 4;
		/**
		 * Rows of this type get a plain View with visibility GONE, which keeps their place in the
		 * list.
		 */
		public static final int TYPE_INVISIBLE = 5;
		public static final int TYPE_EDIT_LIST = 6;
		public static final int TYPE_LABEL = 7;
	}
	
	public Context mCtx;
	/**
	 * The same object as mCtx, but typed as the editor activity so notifyDataSetChanged can reach
	 * its row container.
	 */
	BaseEditorActivity mParent;
	protected ArrayList<FieldInfo> mFields;
	protected ParcelableEntity mEntity;
	public boolean mIsTablet;
	public Drawable mCheckOn, mCheckOff;

	public ParcelableEntity getEntity()
	{
		return mEntity;
	}
	
	public BaseEditorAdapter(BaseEditorActivity parent, ParcelableEntity entity)
	{
		mParent = parent;
		mCtx = parent;
		mEntity = entity;
		
		mFields = new ArrayList<FieldInfo>();
		
		mIsTablet = Utils.isTablet(mCtx);
	}
	
	protected void addSeparator() {
		addSeparator(false);
	}

	protected void addSeparator(boolean large) {
		// Separators never stack: if the last row is already a separator, the call does nothing,
		// even when a large one is asked for.
		if (mFields.size() > 0
				&& mFields.get(mFields.size() - 1).mType == FieldInfo.TYPE_SEPARATOR)
			return;

		FieldInfo info = new FieldInfo(null, null, FieldInfo.TYPE_SEPARATOR);
		if (large) {
			info.setExtra("size", 3);
		}
		mFields.add(info);
	}
	
	/**
	 * Only RESULT_OK results are handled. The target key is the "cookie" extra, which the location
	 * and attachment buttons set to their content Uri; without a cookie, request code 750 maps to
	 * the photo item type. Any other result without a cookie is dropped.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			String key = null;
			if (data.hasExtra("cookie")) {
				key = data.getStringExtra("cookie");
			} else if (requestCode == 750) {
				key = "vnd.android.cursor.item/photo";
			}
			if (key != null) {
				// Keys are compared by their string form, so a Uri key matches the cookie built
				// from that same Uri. Every matching field is told, and the adapter refreshes once
				// per match, whether or not the field has an initializer.
				for (FieldInfo info : mFields) {
					if (info.mKey != null && info.mKey.toString().equals(key)) {
						if (info.mInitializer != null)
							info.mInitializer.onActivityResult(mEntity, info, data.getExtras(), data.getData());
						this.notifyDataSetChanged();
					}
				}
			}
		}
	}
	
	/**
	 * When our function gets called due to dataset change, we call all fields to udpate their
	 * values. 
	 */
    @Override 
    public void notifyDataSetChanged() {
    	// Relies on the container's children lining up one-to-one with mFields by index. Any
    	// exception is logged and ends the loop, and the base notification still runs afterwards.
    	try {
        	int index = 0;
        	for (; index < mFields.size(); index++) {
        		View v = ((BaseEditorActivity)mParent).mParent.getChildAt(index);
        		FieldInfo info = mFields.get(index);
        		// If the existing view doesn't match the field's type, replace it with a view
        		// of the right type.
        		if (info.mType != this.getItemViewType(v)) {
        			((BaseEditorActivity)mParent).mParent.removeViewAt(index);
        			((BaseEditorActivity)mParent).mParent.addView(getView(index, null, null), index);
        		} else if (v instanceof FieldView) {
        			((FieldView)v).setFieldInfo(info, index);
        		}
        	}
    	} catch (Exception ex) {
    		PI.log(ex);
    	}
    	// Observers are told only after the views have been updated in place.
    	super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mFields.size();
    }

    @Override
    public Object getItem(int position) {
        return mFields.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever rows are added or removed.
        return position;
    }
    
    @Override
    public int getItemViewType(int index) {
    	return ((FieldInfo)getItem(index)).mType;
    }
    
    /**
     * Maps a view back to a row type by its class. Anything not listed, including null and the
     * plain View used for invisible rows, counts as TYPE_INVISIBLE, so invisible rows are not
     * rebuilt on every refresh.
     */
    public int getItemViewType(View v) {
    	if (v instanceof EditFieldView) {
    		return FieldInfo.TYPE_EDIT;
    	} else if (v instanceof ButtonFieldView) {
    		return FieldInfo.TYPE_BUTTON;
    	} else if (v instanceof MultiButtonFieldView) {
        	return FieldInfo.TYPE_MULTI_BUTTON;
    	} else if (v instanceof SeparatorFieldView) {
    		return FieldInfo.TYPE_SEPARATOR;
    	} else if (v instanceof LabelFieldView) {
    		return FieldInfo.TYPE_LABEL;
    	} else if (v instanceof ProgressFieldView) {
    		return FieldInfo.TYPE_PROGRESS;
    	} else if (v instanceof EditListFieldView) {
    		return FieldInfo.TYPE_EDIT_LIST;
    	} else {
    		return FieldInfo.TYPE_INVISIBLE;
    	}
    }

    /**
     * Note, when this function is recalled, preexisting convertView is not garaunteed to be of the
     * right type, basically we could have arbitrary objects here, including null, etc.
     */
	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		final FieldInfo info = (FieldInfo)getItem(index);

		View v = convertView;

		// A view is built only when none is passed in. A non-null convertView is reused whatever
		// its class, so callers must pass null when the type may have changed.
		if (v == null) {
			switch (info.mType) {
			case FieldInfo.TYPE_EDIT:
				// EditFieldView is the only view that also takes the FieldInfo in its constructor.
				v = new EditFieldView(this, info);
				break;
			case FieldInfo.TYPE_BUTTON:
				v = new ButtonFieldView(this);
				break;
			case FieldInfo.TYPE_MULTI_BUTTON:
				v = new MultiButtonFieldView(this);
				break;
			case FieldInfo.TYPE_SEPARATOR:
				v = new SeparatorFieldView(this);
				break;
			case FieldInfo.TYPE_LABEL:
				v = new LabelFieldView(this);
				break;
			case FieldInfo.TYPE_PROGRESS:
				v = new ProgressFieldView(this);
				break;
			case FieldInfo.TYPE_EDIT_LIST:
				v = new EditListFieldView(this);
				break;
			case FieldInfo.TYPE_INVISIBLE: 
				v = new View(mCtx);
				v.setVisibility(View.GONE);
				break;
			}
		}

		// New and reused views alike are rebound to the current descriptor and position. An mType
		// outside the switch leaves v null, and null is returned.
		if (v != null && v instanceof FieldView) {
			FieldView vv = (FieldView)v;
			vv.setFieldInfo(info, index);			
		}
		return v;
	}

	/**
	 * Builds the folder choice list for one account: a "none" entry with rowId 0 first, then that
	 * account's folders sorted by title without regard to case, each with the folder icon. The
	 * entity column named by id holds the selected folder. For example, if it holds 42 but the
	 * account only has folders 7 and 9, the list is none, 7, 9 and the column is reset to 0.
	 */
	protected ArrayList<ContentValues> refreshFolders(Context ctx, long accountId, String id) {
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		
		ContentValues values = new ContentValues();
		values.put("rowId", 0);
		values.put("value", ctx.getString(R.string.label_none));
		values.put("color", 0);
		list.add(values);

		boolean bFound = false;
		long folderId = getEntity().getEntityValues().getAsLong(id);

		// 0 means no folder is selected, which the "none" entry always covers.
		if (folderId == 0) {
			bFound = true;
		}

		ContentResolver cr = ctx.getContentResolver();
		// Fetch folder names
		Cursor csr = cr.query(PIContract.PIFolders.CONTENT_URI, new String[] {
            "_id", "folder_title"
		}, "folder_account_id=" + accountId, null, "folder_title COLLATE NOCASE");
		if (csr != null) {
			if (csr.moveToFirst()) {
				do {
					long thisFolderId = csr.getLong(0);
					if (!bFound && folderId == thisFolderId)
						bFound = true;
					addToListIcon(list, thisFolderId, csr.getString(1), R.drawable.icon_folder);
				} while (csr.moveToNext());
			}
			csr.close();
		}
		
		// Just in case something went wrong and we are no longer on a valid folder.
		if (!bFound) {
			getEntity().getEntityValues().put(id, 0);
		}
		return list;
	}

	/**
	 * Loads every tag as a choice row (rowId, value, color, tag icon) sorted by title. Then it
	 * drops the entity's sub-values under uriSub whose idName column names a tag that no longer
	 * exists, and returns the full tag list.
	 */
	protected ArrayList<ContentValues> refreshTags(ContentResolver cr, Uri uriSub, String idName) {
		ArrayList<ContentValues> subValues = getEntity().getSubValues(uriSub);

		// First run a query on the tags so we can do an intersection to remove bogus tags:
		ArrayList<Long> allTagIds = new ArrayList<Long>();
		ArrayList<ContentValues> allTagValues = new ArrayList<ContentValues>();
		Cursor csr = cr.query(PIContract.PITags.CONTENT_URI, new String[] {
			"_id", "tag_title", "tag_color"
		}, null, null, "tag_title COLLATE NOCASE");
		if (csr != null) {
			if (csr.moveToFirst()) {
				do {
					ContentValues v = new ContentValues();
					long tagId = csr.getLong(0);
					v.put("rowId", tagId);
					v.put("value", csr.getString(1));
					v.put("color", csr.getInt(2));
					v.put("icon", R.drawable.icon_tag);
					allTagValues.add(v);
					allTagIds.add(tagId);
				} while (csr.moveToNext());
			}
			csr.close();
		}

		boolean bChange = false;
		// Walks backwards so a removal does not shift the indexes still to be visited.
		for (int i = subValues.size() - 1; i >= 0; i--)
			if (!allTagIds.contains(subValues.get(i).getAsLong(idName).longValue())) {
				subValues.remove(i);
				bChange = true;
			}
		// The entity is written back and the rows refreshed only when something was removed.
		if (bChange) {
			getEntity().setSubValues(uriSub, subValues);
			this.notifyDataSetChanged();
		}
		return allTagValues;
	}

	public interface TagAssigner {
		public void setTags(ArrayList<Long> ids);
	}

	/**
	 * Does the same pruning for a plain id array and hands the survivors to tagAssigner. For
	 * example, ids {3, 5, 8} with only tags 3 and 8 existing give setTags([3, 8]) and then a
	 * refresh.
	 */
	protected ArrayList<ContentValues> refreshTags(ContentResolver cr, long[] tagIds, TagAssigner tagAssigner) {
		// Remove tag ids that no longer exist
		ArrayList<Long> subValues = Utils.fromArrayLong(tagIds);

		// First run a query on the tags so we can do an intersection to remove bogus tags:
		ArrayList<Long> allTagIds = new ArrayList<Long>();
		ArrayList<ContentValues> allTagValues = new ArrayList<ContentValues>();
		Cursor csr = cr.query(PIContract.PITags.CONTENT_URI, new String[] {
			"_id", "tag_title", "tag_color"
		}, null, null, "tag_title COLLATE NOCASE");
		if (csr != null) {
			if (csr.moveToFirst()) {
				do {
					ContentValues v = new ContentValues();
					long tagId = csr.getLong(0);
					v.put("rowId", tagId);
					v.put("value", csr.getString(1));
					v.put("color", csr.getInt(2));
					v.put("icon", R.drawable.icon_tag);
					allTagValues.add(v);
					allTagIds.add(tagId);
				} while (csr.moveToNext());
			}
			csr.close();
		}

		boolean bChange = false;
		for (int i = subValues.size() - 1; i >= 0; i--)
			if (!allTagIds.contains(subValues.get(i))) {
				subValues.remove(i);
				bChange = true;
			}
		if (bChange) {
			tagAssigner.setTags(subValues);
			this.notifyDataSetChanged();
		}
		return allTagValues;
	}

	protected boolean hasLocations() {
		return getEntity().hasSubValues(PIContract.PILocations.CONTENT_URI);
	}

	/**
	 * No-op defaults, so anonymous initializers override only the callbacks they need.
	 */
	public static class BasicCustomInitializer implements CustomInitializer {
		@Override
		public void onClick(Object parent) {}
		@Override
		public void onValueChange() {}
		@Override
		public void init(Object parent, FieldInfo fieldInfo) {}
		@Override
		public void onActivityResult(ParcelableEntity eEntity,
				FieldInfo fieldInfo, Bundle data,
				Uri leadId) {}	
	}
	
	/**
	 * Appends a button row keyed by the locations Uri. For events, the entity first goes through
	 * addMissingLocations. After a picker result is stored, done runs before the rows refresh.
	 */
	protected void addLocations(final boolean isEvent, final Runnable done) {
		if (isEvent) {
			PICalendarContractUtils.addMissingLocations(getEntity());
		}
		FieldInfo info = new FieldInfo(mCtx.getString(R.string.label_locations), PIContract.PILocations.CONTENT_URI, FieldInfo.TYPE_BUTTON);

		info.setCustomInitializer(new BasicCustomInitializer()
		{
			@Override
			public void init(Object parent, FieldInfo fieldInfo) {
				ButtonFieldView bview = (ButtonFieldView)parent;
				// For events, the free-text event location is formatted together with the location
				// sub-values; other entities pass null.
				CharSequence locs = LocationConfigureActivity.formatLocations((isEvent ? getEntity().getEntityValues().getAsString(CalendarContract.Events.EVENT_LOCATION) : null), getEntity());
				if (TextUtils.isEmpty(locs))
				{
					bview.mValue.setText(R.string.label_none);
				}
				else
				{
					// The orientation is changed only when there is text to show; the empty case
					// keeps the view's current setting.
					bview.setButtonOrientation(Configuration.ORIENTATION_PORTRAIT);
					bview.mValue.setText(locs);
				}
			}
	
			@Override
			public void onClick(Object parent) {
				ButtonFieldView bview = (ButtonFieldView)parent;
	
				Intent i = new Intent(mCtx, LocationConfigureActivity.class);
				i.putParcelableArrayListExtra("list", getEntity().getSubValues(PIContract.PILocations.CONTENT_URI));
				// The row key as a string becomes the cookie, which onActivityResult matches to
				// route the result back to this row.
				i.putExtra("cookie", ((Uri)bview.mInfo.mKey).toString());
				((Activity)mCtx).startActivityForResult(i, 132);
			}
	
			@Override
			public void onActivityResult(ParcelableEntity eEntity, FieldInfo fieldInfo, Bundle data, Uri leadId) {
				// The returned list replaces every location sub-value. For events, the free-text
				// location is then cleared, so later formatting works from the sub-values alone.
				ArrayList<ContentValues> list = data.getParcelableArrayList("list");
				getEntity().setSubValues(PIContract.PILocations.CONTENT_URI, list);
				if (isEvent)
					getEntity().getEntityValues().put(CalendarContract.Events.EVENT_LOCATION, (String)null);
				if (done != null)
					done.run();
				notifyDataSetChanged();
			}
		});
		
		mFields.add(info);
	}

	/**
	 * For each attachment sub-value with a non-empty contact_id, looks up that contact and copies
	 * its "vcard" column onto the sub-value in place. contact_id must parse as a long, or
	 * Long.parseLong throws.
	 */
	protected void refreshAttachments() {
		for (Entity.NamedContentValues values : getEntity().getSubValues()) {
			if (values.uri.equals(PIContract.PIAttachments.CONTENT_URI)) {
				String vcardId = values.values.getAsString("contact_id");
				if (!TextUtils.isEmpty(vcardId)) {
					ParcelableEntity contact = PIContractUtils.getContact(mCtx, Long.parseLong(vcardId));
					values.values.put(VIRTUAL_CONTACT_VCARD, contact.getEntityValues().getAsString("vcard"));
				}
			}
		}
	}
	
	protected boolean hasAttachments() {
		return getEntity().hasSubValues(PIContract.PIAttachments.CONTENT_URI);
	}
	
	protected void addAttachments() {
		// Attach the vCard of each linked contact to its attachment entry
		refreshAttachments();

		// Mirrors addLocations, with request code 131 and no completion callback.
		FieldInfo info = new FieldInfo(mCtx.getString(R.string.label_attachments), PIContract.PIAttachments.CONTENT_URI, FieldInfo.TYPE_BUTTON);

		info.setCustomInitializer(new BasicCustomInitializer()
		{
			@Override
			public void init(Object parent, FieldInfo fieldInfo) {
				ButtonFieldView bview = (ButtonFieldView)parent;
				CharSequence attachments = AttachmentConfigureActivity.formatAttachments(mCtx, getEntity());

				if (TextUtils.isEmpty(attachments)) {
					bview.mValue.setText(R.string.label_none);
				} else {
					bview.setButtonOrientation(Configuration.ORIENTATION_PORTRAIT);
					bview.mValue.setText(attachments);
				}
			}
	
			@Override
			public void onClick(Object parent) {
				ButtonFieldView bview = (ButtonFieldView)parent;
	
				Intent i = new Intent(mCtx, AttachmentConfigureActivity.class);
				i.putParcelableArrayListExtra("list", getEntity().getSubValues(PIContract.PIAttachments.CONTENT_URI));
				i.putExtra("cookie", ((Uri)bview.mInfo.mKey).toString());
				((Activity)mCtx).startActivityForResult(i, 131);
			}
	
			@Override
			public void onActivityResult(ParcelableEntity entity, FieldInfo fieldInfo, Bundle data, Uri leadId) {
				// The returned list replaces every attachment sub-value.
				ArrayList<ContentValues> list = data.getParcelableArrayList("list");
				getEntity().setSubValues(PIContract.PIAttachments.CONTENT_URI, list);
				notifyDataSetChanged();
			}
		});
		
		mFields.add(info);		
	}
	
    /**
     * These helpers build the shared choice-row shape: "rowId" and "value", plus an optional color
     * or icon.
     */
    public static void addToList(ArrayList<ContentValues> values, long id, String title) {
        ContentValues v = new ContentValues();
        v.put("rowId", id);
        v.put("value", title);
        values.add(v);
    }

    public static void addToListColor(ArrayList<ContentValues> values, long id, String title, int color) {
    	addToListColor(values, id, title, color, 0);
    }

    /**
     * An icon2 of 0 means no second icon, and the key is then left out.
     */
    public static void addToListColor(ArrayList<ContentValues> values, long id, String title, int color, int icon2) {
        ContentValues v = new ContentValues();
        v.put("rowId", id);
        v.put("value", title);
        v.put("color", color);
        if (icon2 != 0)
        	v.put("icon2", icon2);
        values.add(v);
    }
    
    /**
     * Same row shape as above, but the second icon is named by an account string; null leaves the
     * key out.
     */
    public static void addToListColor(ArrayList<ContentValues> values, long id, String title, int color, String icon2Account) {
        ContentValues v = new ContentValues();
        v.put("rowId", id);
        v.put("value", title);
        v.put("color", color);
        if (icon2Account != null)
        	v.put("icon2Account", icon2Account);
        values.add(v);
    }
    
    public static void addToListIcon(ArrayList<ContentValues> values, long id, String title, int icon) {
        ContentValues v = new ContentValues();
        v.put("rowId", id);
        v.put("value", title);
        v.put("icon", icon);
        values.add(v);
    }    

	/**
	 * For edit rows, turns the left button into a star toggle bound to the integer column
	 * mKeyForStarred, showing it as starred for any non-zero value.
	 */
	public class TitleStarredInitializer extends BasicCustomInitializer {
		String mKeyForStarred;
		
		public TitleStarredInitializer(String keyForStarred) {
			mKeyForStarred = keyForStarred;
		}
		
		@Override
		public void init(Object sparent, FieldInfo info) {
			// Row views other than EditFieldView are left untouched.
			if (sparent instanceof EditFieldView) {
				EditFieldView parent = (EditFieldView)sparent;
        		parent.mLeftButton.setVisibility(View.VISIBLE);
        		// getAsInteger is unboxed here, so the column must be present.
        		parent.mLeftButton.setImageResource(getEntity().getEntityValues().getAsInteger(mKeyForStarred) != 0 ? R.drawable.icon_starred : R.drawable.icon_starred_off);
        		parent.mLeftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// toggle the starred flag
						getEntity().getEntityValues().put(mKeyForStarred, (1 - getEntity().getEntityValues().getAsInteger(mKeyForStarred)));
						notifyDataSetChanged();
						
					}
        		});
        		
    			// Every text change calls onValueChange, which does nothing unless a subclass
    			// overrides it.
    			parent.mEdit.addTextChangedListener(new TextWatcher() { 
                    @Override
                    public void onTextChanged(CharSequence s, int start,
		                   int before, int count) {
                    	TitleStarredInitializer.this.onValueChange();
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                            int after) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                    }
    			}); 
            }
        }
    }
	
	/**
	 * Tints the calendar button with the selected calendar's color. The selected id is the
	 * entity's long value under the field key, and it is looked up by "rowId" in mCalendars.
	 */
	public class CalendarInitializer extends IdValueInitializer {
		ArrayList<ContentValues> mCalendars;
		/**
		 * Shadows the adapter's mCtx and holds the application context instead of the activity.
		 */
		Context mCtx;
		
		public CalendarInitializer(Context ctx, ArrayList<ContentValues> calendarList) {
			mCtx = ctx.getApplicationContext();
			mCalendars = calendarList;
		}
		
		@Override
		public void init(Object parent, FieldInfo fieldInfo) {
			super.init(parent, fieldInfo);
			long calId = BaseEditorAdapter.this.getEntity().getEntityValues().getAsLong((String)fieldInfo.mKey);

			int color = 0;
			for (ContentValues calValues : mCalendars) {
				if (calValues.getAsLong("rowId") == calId) {
					// ORing in 0xFF000000 forces full opacity, so a stored 0x3366CC becomes
					// 0xFF3366CC. A found calendar therefore always gives a non-zero color, while
					// no match leaves 0 and the colors untouched.
					color = 0xFF000000 | calValues.getAsInteger("color");
					break;
				}
			}
			ButtonFieldView fView = (ButtonFieldView)parent;
			if (color != 0) {
				fView.setBackgroundColor(color);
				// The same contrast color is used for both the label and the value text, so both
				// stay readable on the calendar background.
				color = Utils.getContrastColor(color);
				fView.mLabel.setTextColor(color);
				fView.mValue.setTextColor(color);
			}
			fView.mValue.setCompoundDrawables(null, null, null, null);
			
			if (Utils.isTablet(fView.getContext())) {
				fView.mValue.setPadding(fView.mPadding, 0, 0, 0);
			}
		}

		@Override
		protected void onValueUpdated() {
			onCalendarChange();
			BaseEditorAdapter.this.notifyDataSetChanged();
		}
		
		@Override
		protected void configureAlert(AlertDialog.Builder dlg) {
            // Adds a neutral "make default" button to the picker dialog; onMakeDefault does
            // nothing unless a subclass overrides it.
            dlg.setNeutralButton(R.string.button_make_default, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	onMakeDefault();
                }
            });
		}
		
		protected void onCalendarChange() {}
		protected void onMakeDefault() {}
	}
}

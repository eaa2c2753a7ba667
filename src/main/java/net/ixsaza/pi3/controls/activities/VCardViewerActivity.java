/*
 * Shows a contact card, passed as a ParcelableEntity under the "data" key, as a read-only list of
 * rows. The adapter builds all rows once in its constructor. First comes an enlarged bold
 * display-name header, then phone, email, postal address and non-empty note rows taken from the
 * entity's Data sub-values, each with link spans. Address and note rows carry a ClickRunnable
 * whose button opens a one-item popup menu; the adapter remembers that row so itemSelected can
 * show the address on a map or copy the note. The model is saved and restored under the same key,
 * so a recreated activity rebuilds the adapter.
 */
package net.ixsaza.pi3.controls.activities;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.PopupEngine.BasicMenuListener;
import net.ixsaza.pi3.controls.PopupEngine.MenuDirection;
import net.ixsaza.pi3.controls.PopupEngine.MenuListener;
import net.ixsaza.pi3.mainview.listitems.TitleValueButtonItemView;
import net.ixsaza.pi3.mainview.preview.ItemPreviewContainerNew;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.provider.utils.PIContactsContractUtils;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

public class VCardViewerActivity extends ActionBarListActivity {

    /**
     * Popup menu values passed to showMenu from the address and note rows and matched again in
     * itemSelected.
     */
    private static final int MENU_SHOW_ON_MAP = 4006;
    private static final int MENU_COPY_NOTE = 4027;

    /**
     * Entity being shown; written to saved state so the rows can be rebuilt after recreation.
     */
    ParcelableEntity mModel;
    VCardPreviewAdapter mAdapter;

    @Override
    protected MenuListener prepareMenuListener() {
        return new BasicMenuListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The only action bar button; the viewer always ends with RESULT_CANCELED because it never
        // edits anything.
        mActionBar.addButton(
                mActionBar.getTextButton(true, R.string.button_close,
                        R.drawable.btn_cancel, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                }));

        // On recreation init is skipped here because onRestoreInstanceState calls it with the
        // saved bundle; on first launch the intent extras supply the "data" entry instead.
        if (savedInstanceState == null) {
            init(getIntent().getExtras());
        }
    }

    /**
     * Takes either the launching intent's extras or restored state. Both must hold a
     * ParcelableEntity under "data", because the adapter constructor reads the model's values
     * right away.
     */
    private void init(Bundle savedInstanceState) {
        mModel = (ParcelableEntity) savedInstanceState.getParcelable("data");
        mAdapter = new VCardPreviewAdapter(mModel);
        mListView.setAdapter(mAdapter);
        // Hides the action bar menu, so the close button is the only control shown.
        mActionBar.hideMenu();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        // The adapter is set before the superclass restores the saved view hierarchy state, so the
        // list already has its rows when that state is applied.
        init(state);
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Same key that init reads back.
        outState.putParcelable("data", mModel);
        super.onSaveInstanceState(outState);
    }

    /**
     * Display data for one list row, bound to a TitleValueButtonItemView in getView. The header,
     * phone and email rows pass 0 for mButton, while address and note rows pass a menu-button
     * drawable together with a ClickRunnable. mBgColor defaults to 0, a fully transparent colour
     * int, and only the header overrides it. When mValueView is null, getView also applies
     * mTextColor to the value text.
     */
    public static class FieldInfo {
        public CharSequence mTitle;
        public CharSequence mValue;
        public int mButton;
        public int mBgColor;
        public int mTextColor;
        public int mLeftIcon;
        public ClickRunnable mClickRunnable;
        public View mValueView;

        public FieldInfo(ThemePrefs themePrefs, CharSequence title, CharSequence value, int button, ClickRunnable clickRunnable) {
            mTitle = title;
            mValue = value;
            mButton = button;
            mBgColor = 0;
            mTextColor = themePrefs.getColor(4);
            mLeftIcon = 0;
            mClickRunnable = clickRunnable;
            // Gives the handler a back reference to its row, so onClick can find which row's value
            // to act on through getFieldInfo.
            if (clickRunnable != null) {
                clickRunnable.setFieldInfo(this);
            }
            mValueView = null;
        }

        public void setValueView(View view) {
            mValueView = view;
        }
    }

    /**
     * Click handler attached to one row; FieldInfo's constructor fills mFieldInfo. The cookie is
     * an optional extra object, and setCookie returns this so it can be chained at construction.
     */
    public static abstract class ClickRunnable {
        Object mCookie;
        FieldInfo mFieldInfo;

        public void setFieldInfo(FieldInfo fieldInfo) {
            mFieldInfo = fieldInfo;
        }

        public FieldInfo getFieldInfo() {
            return mFieldInfo;
        }

        public ClickRunnable setCookie(Object cookie) {
            mCookie = cookie;
            return this;
        }

        public Object getCookie() {
            return mCookie;
        }

        abstract public void onClick(View v);
    }

    /**
     * Serves both as the list adapter and as the popup menu listener for the row menus, so the
     * menu callbacks can reach the row set in mMenuFieldInfo.
     */
    private class VCardPreviewAdapter extends BaseAdapter implements MenuListener {

        /**
         * Same entity that init passed in; it shadows the activity's field of the same name.
         */
        ParcelableEntity mModel;
        ArrayList<FieldInfo> mFields;

        public VCardPreviewAdapter(ParcelableEntity model) {
            mModel = model;
            mFields = new ArrayList<FieldInfo>();
            Context context = mListView.getContext();
            ThemePrefs themePrefs = ThemePrefs.getInstance(context);
            SpannableStringBuilder builder = new SpannableStringBuilder();

            builder.append(mModel.getEntityValues().getAsString(ContactsContract.Contacts.DISPLAY_NAME));
            // Both spans cover the whole name, making the header 1.3 times the normal text size
            // and bold.
            builder.setSpan(new RelativeSizeSpan(1.3f), 0, builder.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            builder.setSpan(new StyleSpan(Typeface.BOLD), 0, builder.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            // Header row: no title, no button and no click handler. Its background is theme colour
            // 40, and its text colour is derived from that background for contrast.
            FieldInfo fieldInfo = new FieldInfo(themePrefs, null, builder, 0,
                    null);
            fieldInfo.mBgColor = themePrefs.getColor(40);
            fieldInfo.mTextColor = Utils.getContrastColor(fieldInfo.mBgColor);
            mFields.add(fieldInfo);

            // Each kind is filtered from the full Data list in turn, so rows appear grouped as
            // phones, then emails, then addresses, then notes.
            ArrayList<ContentValues> data = mModel.getSubValues(ContactsContract.Data.CONTENT_URI);

            ArrayList<ContentValues> phones = PIContactsContractUtils.filterAllData(data, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
            for (ContentValues phone : phones) {
                String typeName = PIContactsContractUtils.dataTypeToString(context, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, phone);
                SpannableString spannable = new SpannableString(phone.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // The whole number is wrapped in a tel: link rather than detected by Linkify, so
                // any stored text becomes a link; "555 0100" links to "tel:555 0100".
                spannable.setSpan(new URLSpan("tel:" + spannable.toString()), 0, spannable.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                fieldInfo = new FieldInfo(themePrefs, typeName, spannable, 0, null);
                fieldInfo.mLeftIcon = R.drawable.icon_phone_contacts;
                mFields.add(fieldInfo);
            }

            ArrayList<ContentValues> emails = PIContactsContractUtils.filterAllData(data, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
            for (ContentValues email : emails) {
                String typeName = PIContactsContractUtils.dataTypeToString(context, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email);
                SpannableString spannable = new SpannableString(email.getAsString(ContactsContract.CommonDataKinds.Email.DATA));
                // Only text Linkify recognises as an email address becomes a link; anything else
                // stays plain.
                Linkify.addLinks(spannable, Linkify.EMAIL_ADDRESSES);
                fieldInfo = new FieldInfo(themePrefs, typeName, spannable, 0, null);
                fieldInfo.mLeftIcon = R.drawable.icon_email;
                mFields.add(fieldInfo);
            }

            ArrayList<ContentValues> addrs = PIContactsContractUtils.filterAllData(data, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE);
            for (ContentValues addr : addrs) {
                String typeName = PIContactsContractUtils.dataTypeToString(context, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE, addr);
                SpannableString spannable = new SpannableString(addr.getAsString(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS));
                Linkify.addLinks(spannable, Linkify.MAP_ADDRESSES);
                // The button opens a menu with only "show on map". The row is stored first because
                // itemSelected runs later and has no other way to know which row was chosen.
                fieldInfo = new FieldInfo(themePrefs, typeName, spannable, R.drawable.btn_menu_item, new ClickRunnable() {
                    @Override
                    public void onClick(View v) {
                        mMenuFieldInfo = getFieldInfo();
                        showMenu(v, new int[]{R.string.menu_show_on_map}, new int[]{MENU_SHOW_ON_MAP});
                    }
                });
                fieldInfo.mLeftIcon = R.drawable.icon_location;
                mFields.add(fieldInfo);
            }

            ArrayList<ContentValues> notes = PIContactsContractUtils.filterAllData(data, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE);
            for (ContentValues note : notes) {
                String typeName = getString(R.string.label_note);
                SpannableString spannable = new SpannableString(Utils.notNull(note.getAsString(ContactsContract.CommonDataKinds.Note.NOTE)));
                // Empty notes are skipped so no blank row appears. Non-empty notes get every
                // Linkify link kind: web, email, phone and map.
                if (TextUtils.isEmpty(spannable)) {
                    continue;
                }
                Linkify.addLinks(spannable, Linkify.ALL);
                fieldInfo = new FieldInfo(themePrefs, typeName, spannable, R.drawable.btn_menu_item, new ClickRunnable() {
                    @Override
                    public void onClick(View v) {
                        mMenuFieldInfo = getFieldInfo();
                        showMenu(v, new int[]{R.string.menu_copy_note}, new int[]{MENU_COPY_NOTE});
                    }
                });
                mFields.add(fieldInfo);
            }
        }

        /**
         * Row whose popup menu was opened last; set just before showMenu and read in itemSelected.
         * It is not cleared on dismissal.
         */
        private FieldInfo mMenuFieldInfo;

        /**
         * Converts the button's left and top from its parent's coordinates into the popup
         * wrapper's coordinates, so the menu is anchored at the button. It then resolves the label
         * ids, with 0 giving an empty label, and shows the menu opening up and to the left, with
         * this adapter as listener. labels and values are parallel arrays of equal length.
         */
        public void showMenu(View v, int[] labels, int[] values) {
            Point point = new Point(v.getLeft(), v.getTop());
            Utils.translateCoordinates(point, v, ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this));
            Context context = v.getContext();
            CharSequence[] strings = new CharSequence[labels.length];
            for (int i = 0; i < labels.length; i++) {
                if (labels[i] == 0) {
                    strings[i] = "";
                } else {
                    strings[i] = context.getString(labels[i]);
                }
            }
            PopupEngine.showPopupMenu(ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this), strings, values, point,
                    MenuDirection.UP_LEFT, this);
        }

        /**
         * Row menus are flat, so there are no submenus and both submenu getters return null.
         */
        @Override
        public boolean hasSubmenu(int value) {
            return false;
        }

        @Override
        public CharSequence[] getSubmenuLabels(int value) {
            return null;
        }

        @Override
        public int[] getSubmenuValues(int value) {
            return null;
        }

        /**
         * value is one of the ids given to showMenu. toString drops the link spans, so the map
         * lookup and the clipboard get the plain address or note text.
         */
        @Override
        public void itemSelected(int value) {
            switch (value) {
                case MENU_SHOW_ON_MAP:
                    if (mMenuFieldInfo != null) {
                        ActionUtils.showOnMap(VCardViewerActivity.this, mMenuFieldInfo.mValue.toString());
                    }
                    break;
                case MENU_COPY_NOTE:
                    Utils.copyToClipboard(ItemPreviewContainerNew.getPopupWrapper(VCardViewerActivity.this), mMenuFieldInfo.mValue.toString());
                    break;
            }
        }

        @Override
        public int getCount() {
            return mFields.size();
        }

        @Override
        public Object getItem(int position) {
            return mFields.get(position);
        }

        /**
         * Rows never change after construction, so the position serves as a stable id.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof FieldInfo) {
                // Reuses a recycled view only if it is the expected row class; otherwise it
                // creates a row view whose button handler is wired to this adapter's rows.
                if (convertView == null
                        || !(convertView instanceof TitleValueButtonItemView)) {
                    Context context = mListView.getContext();
                    convertView = new TitleValueButtonItemView(context,
                            Prefs.getInstance(context)) {

                        @Override
                        protected void buttonClicked(View v, Object cookie) {
                            // The cookie is the FieldInfo passed to setInfo below. An identity
                            // search confirms it is one of this adapter's rows before its click
                            // handler runs.
                            if (cookie instanceof FieldInfo) {
                                FieldInfo info = null;
                                Iterator<FieldInfo> i = mFields.iterator();
                                while (i.hasNext()) {
                                    FieldInfo check = i.next();
                                    if (check == cookie) {
                                        info = check;
                                        break;
                                    }
                                }
                                if (info != null) {
                                    info.mClickRunnable.onClick(v);
                                }
                            }
                        }
                    };
                }
                TitleValueButtonItemView column0ItemView = (TitleValueButtonItemView) convertView;
                FieldInfo fieldInfo = (FieldInfo) item;
                // Passes the FieldInfo itself as the cookie that buttonClicked receives back.
                column0ItemView.setInfo(fieldInfo.mLeftIcon, fieldInfo.mTitle, fieldInfo.mValue, fieldInfo.mButton, fieldInfo.mTextColor, fieldInfo,
                        fieldInfo.mValueView);
                // Colours are set on every bind because recycled views keep the previous row's
                // colours; a recycled header view would otherwise leave its background on an
                // ordinary row.
                column0ItemView.setBackgroundColor(fieldInfo.mBgColor);
                column0ItemView.getTitle().setTextColor(fieldInfo.mTextColor);
                // A custom value view keeps its own colours; only the default value text gets the
                // row colour.
                if (fieldInfo.mValueView == null) {
                    column0ItemView.getValue().setTextColor(fieldInfo.mTextColor);
                }
                return convertView;
            }
            return null;
        }

        @Override
        public boolean isCheckable(int value) {
            return false;
        }

        @Override
        public boolean isChecked(int value) {
            return false;
        }

        @Override
        public boolean isEnabled(int value) {
            return false;
        }

        /**
         * Nothing to reset here; mMenuFieldInfo keeps the last row until another menu opens.
         */
        @Override
        public void menuDismissed() {

        }
    }
}

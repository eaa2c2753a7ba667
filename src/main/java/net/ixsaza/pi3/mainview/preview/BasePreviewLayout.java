/*
 * Base layout for preview panes that show one item as a column of fields, each holding a title, a
 * value, an optional left icon and an optional right button. Subclasses must call init before any
 * initField or setupField call that inflates a new field, because initField scales text by mScale
 * and a scale of zero would shrink the text to nothing. setupField fills a field and wires its
 * right button either to a click listener or to a popup menu from showMenu. Because this class is
 * its own menu listener, a chosen command arrives in itemSelected. The base itemSelected does
 * nothing, so subclasses override it to act on the commands that the fields here send: 4006 and
 * 4001 from locations and 4018 from attachments.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.vcard.VCardEntry;
import com.google.vcard.VCardEntryConstructor;
import com.google.vcard.VCardEntryHandler;
import com.google.vcard.VCardParser_V30;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionUtils;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.activities.ImageViewActivity;
import net.ixsaza.pi3.controls.activities.VCardViewerActivity;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.controls.location.LocationConfigureActivity;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3.shared.UtilsVCard;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;
import net.ixsaza.pi3contract.shared.ParcelableEntity;

/**
 * Besides the field helpers, the class answers the popup engine as a listener with no submenus and
 * no checkable items.
 */
public abstract class BasePreviewLayout extends LinearLayout implements PopupEngine.MenuListener {
	
	Drawable mStarred;
	
	/**
	 * Font multiplier from the "fontPreviewP" preference with a default of 1; it stays 0 until
	 * init runs.
	 */
	float mScale;
	
	public BasePreviewLayout(Context context) {
		super(context);
	}
	
	public BasePreviewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public BasePreviewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void init() {
		Context context = getContext();
		// Read only in init, so a later change to the preference affects fields set up after the
		// next init call.
		mScale = Prefs.getInstance(context).applySize("fontPreviewP", 1f);
		
		// create a starred drawable to use
		mStarred = context.getResources().getDrawable(R.drawable.icon_list_starred);
		// The starred icon is scaled with the same factor as the text; with a 24 px icon and a
		// scale of 1.5, the bounds are 36 by 36.
		mStarred.setBounds(0, 0, (int)(mStarred.getIntrinsicWidth() * mScale),
				(int)(mStarred.getIntrinsicHeight() * mScale));
	}
	
	protected int appendCalendarInfo(ContentResolver resolver, SpannableStringBuilder builder, long id) {
		int result = 0;
		// The query returns at most the row for this calendar id; the columns are read by index,
		// in the order they are listed here.
		Cursor cursor = resolver.query(PIContract.PICalendars.CONTENT_URI, new String[] {
				"calendar_displayName", "calendar_color",
				"owner_account" },
				"_id=" + id, null, null);
		
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// A newline is added only when the builder already holds text, so the first entry
				// starts without a blank line.
				if (builder.length() != 0)
					builder.append("\n");
				
				// OR-ing in 0xFF000000 makes the color fully opaque, for example 0x3366CC becomes
				// 0xFF3366CC; the result stays 0 when the cursor is null or has no row.
				result = cursor.getInt(1) | 0xFF000000;
				builder.append(cursor.getString(0));
				
				// append account
				String account = cursor.getString(2);
				// The owner account is appended in parentheses only when it is not empty.
				if (!TextUtils.isEmpty(account)) {
					builder.append(" (");
					builder.append(account);
					builder.append(")");
				}
			}
			
			cursor.close();
		}
		
		return result;
	}
	
	protected TextView setTextSize(int id, float size) {
		return setTextSize(this, id, size);
	}
	
	protected TextView setTextSize(View parent, int id, float size) {
		TextView tv = (TextView)parent.findViewById(id);
		// Multiplies the view's current pixel size instead of setting an absolute size, so calling
		// it twice compounds: 20 px with a size of 1.5 becomes 30 px, then 45 px.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * size);
		
		return tv;
	}
	
	// ----------------------------------------------------------------
	// Popup menu
	// ----------------------------------------------------------------
	
	public void showMenu(View v, int[] labels, int[] values) {
		Context context = v.getContext();
		
		CharSequence[] labelsCS = new CharSequence[labels.length];
		for (int i = 0; i < labels.length; i++) {
			// A zero resource id becomes an empty label rather than being passed to getString.
			if (labels[i] == 0)
				labelsCS[i] = "";
			else
				labelsCS[i] = context.getString(labels[i]);
		}
		
		showMenu(v, labelsCS, values);
	}
	
	public void showMenu(View v, CharSequence[] labels, int[] values) {
		// Nothing is shown unless the context is an Activity, because the popup wrapper is looked
		// up from it.
		Context context = getContext();
		
		// convert coordinates
		if (context instanceof Activity) {
			Activity activity = (Activity)context;
			
			int[] coordinates = new int[2];
			// The menu is anchored at v's top-left corner in screen coordinates.
			v.getLocationOnScreen(coordinates);
			Point p = new Point(coordinates[0], coordinates[1]);
			
			// This layout is passed as the listener, so the chosen value arrives in itemSelected.
			PopupEngine.showPopupMenu(ItemPreviewContainerNew.getPopupWrapper(activity),
					labels, values, p, PopupEngine.MenuDirection.UP_LEFT, this);
		}
	}
	
	
	// ----------------------------------------------------------------
	// Toolbar view configuration
	// ----------------------------------------------------------------
	
	public void configureToolbar(BiDirToolbar toolbar) {
		// does nothing
	}
	
	// ----------------------------------------------------------------
	// Common UI manipulations
	// ----------------------------------------------------------------
	
	protected void addLocations(int componentId, CharSequence originalLabel, ParcelableEntity entity) {
		// When the formatted text is empty, the field is hidden instead of being shown with no
		// value.
		CharSequence contentsCS = LocationConfigureActivity.formatLocations(originalLabel, entity);
		if (!TextUtils.isEmpty(contentsCS)) {
			// show location box
			Context context = getContext();
			SpannableString spannable = new SpannableString(contentsCS);
			// Phone numbers and map addresses become link spans, which setupField makes clickable
			// through LinkMovementMethod.
			Linkify.addLinks(spannable, Linkify.PHONE_NUMBERS);
			Linkify.addLinks(spannable, Linkify.MAP_ADDRESSES);
			findViewById(componentId).setVisibility(View.VISIBLE);
			// The zero label paired with the zero value shows as an empty entry between the two
			// commands.
			setupField(componentId, context.getString(R.string.label_locations), spannable,
					new int[] { R.string.menu_show_on_map, 0,
						R.string.menu_edit_locations },
					new int[] { 4006, 0,
						4001 });
		} else {
			findViewById(componentId).setVisibility(View.GONE);
		}
	}
	
	protected void addAttachments(int fieldId, ArrayList<ContentValues> attachments) {
		// Hidden first, so the field stays hidden when the list is empty or when no attachment
		// produces a view.
		hideField(fieldId);
		
		// The list must not be null; an empty list returns with the field hidden.
		if (attachments.size() == 0) {
			return;
		}

		Context ctx = getContext();
		ThemePrefs tp = ThemePrefs.getInstance(ctx);
		
		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		for (final ContentValues item : attachments) {
			View view = null;

			// A contact id takes precedence, and the type is checked only when it is absent: 100
			// gives a PDF button, 1 gives an image thumbnail, and any other type adds nothing.
			if (item.get("contact_id") != null) {
				ParcelableEntity entity = PIContractUtils.getContact(ctx, item.getAsLong("contact_id"));
				String vCard = entity.getEntityValues().getAsString("vcard");
				String name = UtilsVCard.getName(vCard);
				if (!TextUtils.isEmpty(name)) {
					view = new VCardItemView(ctx, vCard);
					((VCardItemView)view).setText(name);
				}

			} else
			if (item.getAsInteger("type") == 100) {
				// An attachment with an empty URI is skipped.
				final String uri = item.getAsString("data_uri");
				if (!TextUtils.isEmpty(uri)) {
					view = new Button(ctx);
					view.setBackgroundDrawable(tp.getButtonBg());
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Casts getContext() to Activity, so this button needs the layout to
							// live in an Activity.
							ActionUtils.showPdfAttachment((Activity)getContext(), uri);
						}
					});
					((Button)view).setGravity(Gravity.LEFT);
					((Button)view).setText(R.string.label_pdf_document);
				}
				
			} else
			if (item.getAsInteger("type") == 1) {
				final String uri = item.getAsString("data_uri");
				if (!TextUtils.isEmpty(uri)) {
					final BitmapDrawable bitmapDrawable;
					Bitmap bitmap = PIContractUtils.getImageByUri(ctx.getContentResolver(), uri);
					if (bitmap != null) {
						// A square image is scaled to s by s, where s is Utils.scale(ctx, 100).
						if (bitmap.getWidth() == bitmap.getHeight()) {
							bitmapDrawable = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, Utils.scale(ctx, 100), Utils.scale(ctx, 100), true));
							
						} else {
							// Otherwise the longer side is scaled to s and the aspect ratio is
							// kept; with s = 200 and a 400 by 200 image, the ratio is 0.5 and the
							// result is 200 by 100.
							int maxDim = Math.max(bitmap.getWidth(), bitmap.getHeight());
							float ratio = (float)Utils.scale(ctx, 100) / maxDim;
							
							bitmapDrawable = new BitmapDrawable(ctx.getResources(), Bitmap.createScaledBitmap(bitmap, 
									(int)(bitmap.getWidth() * ratio), (int)(bitmap.getHeight() * ratio), true));
						}
						
						view = new ImageButton(ctx);
						view.setBackgroundDrawable(tp.getButtonBg());
						view.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// launch image activity
								Intent intent = new Intent(ctx, ImageViewActivity.class);
								intent.putExtra("uri", uri);
								ctx.startActivity(intent);
							}
						});
						((ImageButton)view).setImageDrawable(bitmapDrawable);
					}
				}
				
			}
			
			if (view != null) {
				layout.addView(view);
			}
		}
		
		// The field is set up only when at least one attachment produced a view.
		if (layout.getChildCount() > 0) {
			// A null value hides textValue, and the listener sends 4018 to itemSelected.
			setupField(fieldId, ctx.getString(R.string.label_attachments), null, 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) { itemSelected(4018); }
					});
			// Replaces the text value with the vertical column of attachment views.
			setFieldValueView(fieldId, layout);
		}
	}
	
	protected void initFields(int[] fields) {
		for (int fieldId : fields) {
			initField(fieldId);
		}
	}
	
	protected void initField(int fieldId) {
		initField(findViewById(fieldId));
	}
	
	protected void initField(View itemView) {
		ThemePrefs tp = ThemePrefs.getInstance(getContext());
		
		// themed text
		int tertiaryTextColor = tp.getColor(4);
		((TextView)itemView.findViewById(R.id.textTitle)).setTextColor(tertiaryTextColor);
		((TextView)itemView.findViewById(R.id.textValue)).setTextColor(tertiaryTextColor);
		// themed icon
		((ImageView)itemView.findViewById(R.id.imageLeft)).setColorFilter(tertiaryTextColor);
		// themed buttons
		((ImageButton)itemView.findViewById(R.id.btnMenu)).setBackgroundDrawable(tp.getButtonBg());
		((ImageButton)itemView.findViewById(R.id.btnMenu)).setColorFilter(tertiaryTextColor);
		// themed separator
		itemView.findViewById(R.id.separator).setBackgroundColor(tp.getColor(3));
		
		// scale title/value
		setTextSize(itemView, R.id.textTitle, mScale);
		setTextSize(itemView, R.id.textValue, mScale);
	}
	
	protected void hideField(int id) {
		findViewById(id).setVisibility(View.GONE);
	}
	
	protected View setupField(int fieldId, String title, CharSequence value, View.OnClickListener clickListener) {
		return setupField(fieldId, title, value, R.drawable.btn_edit, clickListener);
	}
	
	protected View setupField(int fieldId, String title, CharSequence value, final int[] menuLabels, final int[] menuValues) {
		// With null labels the image id is 0, so setupField hides the right button even though a
		// listener is still attached to it.
		return setupField(fieldId, title, value, menuLabels == null ? 0 : R.drawable.btn_menu_item,
				new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BasePreviewLayout.this.showMenu(v, menuLabels, menuValues);
			} });
	}
	
	protected View setupField(int fieldId, String title, CharSequence value, int imageResId, View.OnClickListener clickListener) {
		View itemView;
		
		// A zero field id inflates a fresh, unattached field, themed through initField; the caller
		// must add the returned view to a parent.
		if (fieldId != 0) {
			itemView = findViewById(fieldId);
		} else {
			// create a new field
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			itemView = inflater.inflate(R.layout.preview_single_field, null);
			
			// Theming and text scaling apply here only to new fields; existing fields are expected
			// to have gone through initFields already.
			initField(itemView);
		}
		
		// set title
		itemView.findViewById(R.id.textTitle).setVisibility(title == null ? View.GONE : View.VISIBLE);
		((TextView)itemView.findViewById(R.id.textTitle)).setText(title);
		
		// set value
		itemView.findViewById(R.id.textValue).setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
		((TextView)itemView.findViewById(R.id.textValue)).setText(value);
		((TextView)itemView.findViewById(R.id.textValue)).setMovementMethod(LinkMovementMethod.getInstance());
		
		// hide left
		itemView.findViewById(R.id.placeholderLeft).setVisibility(View.GONE);
		// Both left parts are hidden on every call, so setFieldIcon must come after setupField for
		// the icon to stay visible.
		itemView.findViewById(R.id.imageLeft).setVisibility(View.GONE);
		
		// setup right
		itemView.findViewById(R.id.placeholderRight).setVisibility(imageResId == 0 ? View.GONE : View.VISIBLE);
		// The right placeholder and the button are shown together, only when an image id is given.
		itemView.findViewById(R.id.btnMenu).setVisibility(imageResId != 0 ? View.VISIBLE : View.GONE);
		((ImageButton)itemView.findViewById(R.id.btnMenu)).setImageResource(imageResId);
		itemView.findViewById(R.id.btnMenu).setOnClickListener(clickListener);
		
		// Makes the field visible again even if hideField hid it earlier.
		itemView.setVisibility(View.VISIBLE);
		
		return itemView;
	}
	
	/**
	 * Shows the left placeholder and icon that setupField hides.
	 */
	protected void setFieldIcon(int fieldId, int imageResId) {
		View itemView = findViewById(fieldId);
		
		// setup left icon
		itemView.findViewById(R.id.placeholderLeft).setVisibility(View.VISIBLE);
		itemView.findViewById(R.id.imageLeft).setVisibility(View.VISIBLE);
		((ImageView)itemView.findViewById(R.id.imageLeft)).setImageResource(imageResId);
	}
	
	protected void setButtonIcon(int fieldId, int imageResId) {
		((ImageView)findViewById(fieldId).findViewById(R.id.btnMenu)).setImageResource(imageResId);
	}
	
	/**
	 * The field's content group must hold textValue as a direct child; the new view is added after
	 * it.
	 */
	protected void setFieldValueView(int fieldId, View view) {
		View fieldView = findViewById(fieldId);
		// textValue is hidden, not removed, so a later setupField can show text again.
		fieldView.findViewById(R.id.textValue).setVisibility(View.GONE);
		
		// find textValue and remove all views following that
		ViewGroup contentLayout = (ViewGroup)fieldView.findViewById(R.id.content);
		int index = contentLayout.indexOfChild(fieldView.findViewById(R.id.textValue));
		int childCount = contentLayout.getChildCount();
		// Removing every view after textValue makes repeated calls replace the custom view instead
		// of stacking another; with children [title, textValue, old], the index is 1 and one view
		// is removed.
		int cnt = childCount - index - 1;
		if (cnt > 0) {
			contentLayout.removeViews(index + 1, cnt);
		}
		
		// add value view
		contentLayout.addView(view);
	}
	
	// ----------------------------------------------------------------
	// MenuListener implementation
	// ----------------------------------------------------------------
	
	@Override
	public CharSequence[] getSubmenuLabels(int command) {
		// Every hook in this listener reports no submenus and no checkable or checked items.
		return null;
	}
	
	@Override
	public int[] getSubmenuValues(int command) {
		return null;
	}
	
	@Override
	public boolean hasSubmenu(int command) {
		return false;
	}
	
	@Override
	public boolean isCheckable(int command) {
		return false;
	}
	
	@Override
	public boolean isChecked(int command) {
		return false;
	}
	
	/**
	 * Empty here; subclasses override it to receive the commands from menus and field buttons.
	 */
	@Override
	public void itemSelected(int command) {
	}
	
	@Override
	public void menuDismissed() {
	}
	
	 // ----------------------------------------------------------------
	    // VCard items
	    // ----------------------------------------------------------------
	    
	    public class VCardItemView extends TextView {
			/**
			 * Raw vCard text, parsed again on every click instead of being parsed once up front.
			 */
			String mVCard;
			
			/**
			 * An inner class, so each instance holds a reference to the enclosing preview layout.
			 */
			public VCardItemView(final Context context, final String vCard) {
				super(context);
				
				mVCard = vCard;
				
				setGravity(Gravity.CENTER_VERTICAL);
				setBackgroundDrawable(ThemePrefs.getInstance(context).getButtonBg());
				Prefs prefs = Prefs.getInstance(context);
				// This is TextView's own setTextSize, which sets an absolute size from the
				// preference with a base of 18 rather than multiplying the current size.
				setTextSize(prefs.applySize("fontPreviewP", 18));
				setCompoundDrawablesWithIntrinsicBounds(new ItemIconDrawable(context).setDrawable(Utils.getColoredIcon(context, R.drawable.btn_contact)),
						null, null, null);
				setFocusable(false);
				setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Context context = getContext();
						
						// construct contact entity
						VCardParser_V30 parser = new VCardParser_V30();
						try {
							// Each parsed entry is written into this single entity, so a vCard
							// with several entries merges them into one object.
							final ParcelableEntity contact = new ParcelableEntity();
							VCardEntryConstructor constructor = new VCardEntryConstructor();
							constructor.addEntryHandler(new VCardEntryHandler() {
								
								@Override
								public void onStart() { }
								
								@Override
								public void onEntryCreated(VCardEntry entry) {
									// createEntity fills the entity that is shared with the click
									// handler.
									entry.createEntity(contact);
								}
								
								@Override
								public void onEnd() { }
							});
							
							parser.addInterpreter(constructor);
							// getBytes with no argument encodes the text in the platform's default
							// charset.
							parser.parse(new ByteArrayInputStream(mVCard.getBytes()));
							
							// start contact preview activity
				    		Intent intent = new Intent(context, VCardViewerActivity.class);
				    		intent.putExtra("data", contact);
				    		context.startActivity(intent);
				    		
						} catch (Exception e) {
							// On any parse or launch failure, the error is logged and no viewer
							// opens.
							Log.e("PIA3", "", e);
						}
						
					}
				});
			}
		}

}

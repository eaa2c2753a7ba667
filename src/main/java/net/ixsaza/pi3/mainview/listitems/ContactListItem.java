/*
 * Binds a contact to a list row. init scales the title text, the photo and its placeholder, and
 * the content's minimum height. setContact reads the "ContactColor" and "displayOrder" preferences
 * on every call. It uses them to choose the badge, background and text colours and the name order.
 * It then builds the title with an optional star image and shows either the contact photo or a
 * tinted default icon.
 */
package net.ixsaza.pi3.mainview.listitems;

import android.content.Context;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannedString;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.prefs.ContactColorPrefs;
import net.ixsaza.pi3.prefs.Prefs;

public class ContactListItem extends BaseListItem
{

    public ContactListItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ContactListItem(Context context, AttributeSet attrs, int id)
    {
        super(context, attrs, id);
    }
    
    @Override
    public void init(float scale)
    {
        super.init(scale);
        setTextSize(R.id.textTitle, scale);
        View v = findViewById(R.id.imageContact);
        ViewGroup.LayoutParams l = v.getLayoutParams();
        // The int fields truncate after scaling: 48 at 1.5 becomes 72. The same params object is
        // then set on the placeholder, so both views share one instance.
        l.width *= scale;
        l.height *= scale;
        v.setLayoutParams(l);

        findViewById(R.id.imageContactPlaceholder).setLayoutParams(l);

        setMinSize(R.id.content, scale);
    }

    ModelContact mModel;
    
    public void setContact(ModelContact model, int bgColor)
    {
        mModel = model;
        
        Context context = getContext();
        
        // 2 shows a side badge in the account colour, 0 fills the row with the account colour, and
        // other values use bgColor. The same value is passed as the colour mode to getTextColor.
        int showBadge = Prefs.getInstance(context).getInt("ContactColor");
        
        findViewById(R.id.leftBadgePlaceholder).setVisibility(showBadge == 2 ? View.VISIBLE : View.GONE);
        View badge = findViewById(R.id.leftBadge); 
        badge.setVisibility(showBadge == 2 ? View.VISIBLE : View.GONE);
        
        int accountColor = mModel.getAccountColor(context);
        
        if (showBadge == 2)
            badge.setBackgroundColor(accountColor);
        
        int textColor = getTextColor(showBadge, bgColor, accountColor);
        
        mBgColor = showBadge == 0 ? accountColor : bgColor;

        int displayOrder = Prefs.getInstance(context).getInt("displayOrder");

        TextView textView = (TextView)findViewById(R.id.textTitle);
        
        // Both text and spans are cleared, so that nothing from a previous contact remains in the
        // shared builder.
        mBuilderTitle.clear();
        mBuilderTitle.clearSpans();
        
        if (mModel.isStarred())
        {
            // A single space is added as a placeholder, and the ImageSpan covering it draws the
            // star in its place.
            mBuilderTitle.append(" ");
            mBuilderTitle.setSpan(new ImageSpan(mStarred, ImageSpan.ALIGN_BASELINE),  
                    mBuilderTitle.length() - 1, mBuilderTitle.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        
        // displayOrder 0 shows first name then last name; any other value shows last name first.
        String name = (displayOrder == 0) ? mModel.getFirstLastName() : mModel.getLastFirstName();
        mBuilderTitle.append(name);
        
        // The builder's content is copied into an immutable string, so a later clear of the shared
        // builder does not change the displayed title.
        textView.setText(new SpannedString(mBuilderTitle));
        textView.setTextColor(textColor);
        
        ImageView thumbnail = (ImageView)findViewById(R.id.imageContact);
        
        if (mModel.mThumbnail != null)
        {
            thumbnail.setImageURI(Uri.parse(mModel.mThumbnail));
            // A transparent tint removes any visible tint left by an earlier bind of the default
            // icon.
            thumbnail.setColorFilter(0);
        }
        else
        {
            thumbnail.setImageResource(R.drawable.icon_list_contact);
            
            // The default icon is tinted with the colour stored for this contact id.
            int color = ContactColorPrefs.getInstance(context).getColor(mModel.mId);
            thumbnail.setColorFilter(color);
        }
    }
}

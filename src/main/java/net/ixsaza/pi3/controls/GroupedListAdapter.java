/*
 * Flattens an ordered list of groups into the rows of a ListView and draws each row. Each titled
 * group becomes a header row, followed by its items when it is expanded, or by one label row when
 * it is expanded, empty and has a label. The counting, lookup and view-type methods all walk the
 * groups in the same order, so a row position means the same thing in each of them. One touch
 * listener and one shared gesture detector take taps on headers and items. Header taps open group
 * menus or collapse and expand groups, and triggerCollapse animates the visible rows before the
 * adapter is refreshed. Collapsed state lives on each group, and setCollapsed also records it in a
 * cache keyed by title and in optional tree-group preferences.
 */
package net.ixsaza.pi3.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.activities.BaseActivity;
import net.ixsaza.pi3.controls.drawables.ItemIconDrawable;
import net.ixsaza.pi3.mainview.listitems.BaseItemView;
import net.ixsaza.pi3.mainview.listitems.HeaderListItem;
import net.ixsaza.pi3.prefs.Prefs;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.prefs.TreeGroupPrefs;
import net.ixsaza.pi3.shared.Utils;

// Custom ListView Wrapper
public class GroupedListAdapter extends BaseAdapter implements OnTouchListener {
    /**
     * Built-in row view types. Types from custom field initializers are numbered after these,
     * starting at _TYPES.
     */
    protected final static int TYPE_HEADER = 0;
    protected final static int TYPE_ITEM = 1;
    protected final static int TYPE_EMPTY_GROUP = 2;
    /**
     * Count of built-in types, and the type number given to the first custom field initializer.
     */
    protected final static int _TYPES = 3;
    
    public final static int ITEM_FONT_SIZE_DEFAULT = 20;
    public final static int HEADER_FONT_SIZE_DEFAULT = 19;

    /**
     * Groups in display order. Every position-walking method iterates this list front to back.
     */
    public ArrayList<GroupedListGroup> mGroups;
    public Context mCtx;
    public Drawable mMenuDrawable;
    public Drawable mExpandDrawable;
    public Drawable mCollapseDrawable;
    public ListView mListView;
    public ThemePrefs mTheme;
    public LayoutInflater mLayoutInflater;
    public final float HEADER_FONT_SIZE;
    public final float ITEM_FONT_SIZE;
    
    protected CustomFieldInitializer[] mCustomFields;
    
    Prefs mPrefs;
    
    /**
     * Remembers collapsed state by the hashCode of a group title, so a new group object with the
     * same title starts in the same state. Distinct titles with equal hashes share one entry.
     */
    SparseBooleanArray mCollapsedCache;
    
    /**
     * Created in the constructor, so it posts to the looper of the thread that built the adapter.
     */
    Handler mHandler;
    
    /**
     * One detector is shared by every row. onTouch sets the current row on the listener before
     * passing it each event.
     */
    GestureDetector mGestureDetector;
    ItemGestureListener mGestureListener;
    
    String mFontSizeSettings;
    
    /**
     * The context as passed in, kept beside the application context in mCtx.
     * delayedRequestPermission casts it to BaseActivity, so that call needs an activity of that
     * type.
     */
    private final Context mActivityCtx;

    /**
     * Binds the list to this adapter. The constructor only stores the list and never calls
     * setAdapter, so binding happens here. A null list is stored without any setup.
     */
    public void setListView(ListView listview) {
        mListView = listview;
        if (mListView != null) {
            mListView.setAdapter(this);
            mListView.setScrollingCacheEnabled(false);
            mListView.setAnimationCacheEnabled(false);
            mListView.setCacheColorHint(Color.TRANSPARENT);
        }
    }
    
    /**
     * Font sizes come from Prefs.applySize using the given settings key and are fixed for the
     * adapter's lifetime. The three shared header icons are built once here, tinted with theme
     * color 5 and reused by every header.
     */
    public GroupedListAdapter(Context context, ListView listview, String fontSizeSettings) {
        mListView = listview;
        mCtx = context.getApplicationContext();
        mActivityCtx = context;
        mHandler = new Handler();
        mTheme = ThemePrefs.getInstance(context);
        
        mCollapsedCache = new SparseBooleanArray();
        
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mGestureListener = new ItemGestureListener();
        mGestureDetector = new GestureDetector(mCtx, mGestureListener);
        
        mPrefs = Prefs.getInstance(context);
        mFontSizeSettings = fontSizeSettings;
        
        HEADER_FONT_SIZE = mPrefs.applySize(mFontSizeSettings, HEADER_FONT_SIZE_DEFAULT);
        ITEM_FONT_SIZE = mPrefs.applySize(mFontSizeSettings, ITEM_FONT_SIZE_DEFAULT);
        
        mGroups = new ArrayList<GroupedListGroup>();
        
        // Icons shrink with small item fonts but never grow. An item font of 15 gives 15/20 =
        // 0.75, while a font of 25 keeps 1.0.
        float scaleFactor = 1.0f;
        if (ITEM_FONT_SIZE < ITEM_FONT_SIZE_DEFAULT)
        	scaleFactor = ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT;

        mMenuDrawable = new ItemIconDrawable(context, scaleFactor).setIcon(R.drawable.btn_menu_item).setMargin(0);
        mMenuDrawable.setColorFilter(mTheme.getColor(5), PorterDuff.Mode.SRC_IN);

        mExpandDrawable = new ItemIconDrawable(context, scaleFactor).setIcon(R.drawable.btn_tree_expand);
        mExpandDrawable.setColorFilter(mTheme.getColor(5), PorterDuff.Mode.SRC_IN);

        mCollapseDrawable = new ItemIconDrawable(context, scaleFactor).setIcon(R.drawable.btn_tree_collapse);
        mCollapseDrawable.setColorFilter(mTheme.getColor(5), PorterDuff.Mode.SRC_IN);
    }
    
    /**
     * Each setCollapsed call also writes the group's state to the title cache and to its
     * preferences, so the change persists. A single refresh follows.
     */
    public void expandAll(boolean expanded) {
    	for (GroupedListGroup group : mGroups) {
    		group.setCollapsed(!expanded);
    	}
    	notifyDataSetChanged();
    }

    /**
     * Example: A titled with two items and expanded, B titled and collapsed, C titled, expanded,
     * empty and labelled. That gives 1+2 for A, 1 for B and 1+1 for C, a count of 6. Untitled
     * groups add no header row.
     */
    @Override
    public int getCount() {
        int count = 0;
        for (GroupedListGroup group : mGroups) {
        	if (group.mTitle != null)
        		count++;
            if (!group.isCollapsed()) {
                count += group.size();
                if (group.size() == 0 && getEmptyGroupLabel(group) != 0)
                	count++;
            }
        }
        return count;
    }
    
    /**
     * Collects items from every group, collapsed or not, in group order. Headers and label rows
     * are not included.
     */
    public ArrayList<GroupedListItem> getAllItems() {
        ArrayList<GroupedListItem> items = new ArrayList<GroupedListItem>();
        for (GroupedListGroup group : mGroups) {
            items.addAll(group);
        }
        return items;
    }
    
    /**
     * Walks rows the same way as getItem. TYPE_HEADER matches group cookies and TYPE_ITEM matches
     * item cookies through equals, so the cookie must not be null. Items in collapsed groups are
     * never reached. When nothing matches the result is 0, the same value as the first row.
     */
    public int getPositionByCookie(int type, Object cookie) {
        int position = 0;
        for (GroupedListGroup group : mGroups) {
        	if (group.mTitle != null) {
	        	if (type == TYPE_HEADER) {
	        		if (cookie.equals(group.mCookie))
	        			return position;
	        	}
	        	position++;
        	}
            if (!group.isCollapsed()) {
            	int size = group.size();
            	if (type == TYPE_ITEM) {
	                for (GroupedListItem item : group) {
	                	if (cookie.equals(item.mCookie))
	                		return position;
	                	position++;
	                }
            	}
            	else
            		position += size;
                // A label row takes a position even though it is never matched, so later rows keep
                // the same positions that getItem uses.
                if (getEmptyGroupLabel(group) != 0 && group.size() == 0)
                	position++;
            }
        }
        
        // Nothing matched. Falls back to row 0.
        return 0;
    }

    /**
     * Returns a group for a header row, a GroupedListItem for an item row, the Integer label
     * resource for an empty-group row, and null when out of range. With the example from getCount:
     * 0 is A, 1 and 2 are A's items, 3 is B, 4 is C, and 5 is C's label.
     */
    @Override
    public Object getItem(int position) {
        if (position < 0)
        	return null;
        
        int item = 0;
        for (GroupedListGroup group : mGroups) {
        	if (group.mTitle != null) {
	        	if (item == position)
	        		return group;
	        	item++;
        	}
            if (!group.isCollapsed()) {
            	int size = group.size();
            	// position - item is the offset into this group's items. It is only below size
            	// when the row falls inside this group, because earlier groups have already been
            	// passed.
            	if (position - item < size)
            		return group.get(position - item);
            	item += size;
                // The label is boxed here so it can be returned as the row object. getItemViewType
                // and getViewForObject tell a label row apart by its Integer type.
                Integer emptyLabel = getEmptyGroupLabel(group);
                if (emptyLabel != 0 && group.size() == 0) {
                   	if (item == position)
                   		return emptyLabel;                	
                	item++;
                }
            }
        }
        
        return null;
    }

    /**
     * Mirrors getItem but returns the group that owns the row, whether the row is a header, an
     * item or a label. getView passes this to label views, which have no group of their own in the
     * row object.
     */
    public GroupedListGroup getGroup(int position) {
        if (position < 0)
        	return null;
        
        int item = 0;
        for (GroupedListGroup group : mGroups) {
        	if (group.mTitle != null) {
	        	if (item == position)
	        		return group;
	        	item++;
        	}
            if (!group.isCollapsed()) {
            	int size = group.size();
            	if (position - item < size)
            		return group;
            	item += size;
            	Integer emptyLabel = getEmptyGroupLabel(group);
            	if (emptyLabel != 0 && group.size() == 0) {
            		if (item == position)
            			return group;                	
            		item++;
            	}
            }
        }
        
        return null;
    }

    /**
     * The count includes one type per custom field initializer, so a ListView bound to this
     * adapter sees those types as well.
     */
    @Override
    public int getViewTypeCount() {
    	return _TYPES + (mCustomFields == null ? 0 : mCustomFields.length);
    }

    /**
     * Custom initializers are tried in array order and the first match wins. getViewForObject uses
     * the same order, so the reported type and the view that is built always agree. An
     * out-of-range position yields null, which falls through to TYPE_HEADER.
     */
    @Override
    public int getItemViewType(int position) {
    	Object item = getItem(position);
        if (item instanceof GroupedListGroup) {
            return TYPE_HEADER;
        } else if (item instanceof GroupedListItem) {
        	if (mCustomFields != null) {
        		for (int i = 0; i < mCustomFields.length; i++) {
        			if (mCustomFields[i].isTypeOf((GroupedListItem)item))
        				return _TYPES + i; 
        		}
        	}
        	return TYPE_ITEM;
        } else if (item instanceof Integer) {
        	return TYPE_EMPTY_GROUP;
        } else
        	return TYPE_HEADER;
    }
    
	/**
	 * Headers and empty-group labels cannot be clicked through the ListView. Header taps reach the
	 * adapter through the touch listener.
	 */
	@Override
	public boolean isEnabled(int position) {
		int type = getItemViewType(position); 
		return (type != TYPE_HEADER && type != TYPE_EMPTY_GROUP);
	}

	/**
	 * getItem and getGroup each walk the groups again, so binding a row costs time in proportion
	 * to the number of groups.
	 */
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		return getViewForObject(getItem(position), position, convertView, parent, getGroup(position));
    }
	
	/**
	 * Built with the application context and the current item font size. Subclasses may return any
	 * view that configureItemView can bind.
	 */
	protected View createItemView() {
		return new ItemView(mCtx);
	}
	
	/**
	 * Inflated without a parent. The scale is the header font size over 19, so a header font of
	 * 9.5 gives 0.5.
	 */
	protected View createHeaderView() {
		HeaderListItem headerItem = (HeaderListItem)mLayoutInflater.inflate(R.layout.list_item_header, null);
		headerItem.init(HEADER_FONT_SIZE / HEADER_FONT_SIZE_DEFAULT);
		headerItem.setAdapter(this);
		return headerItem;
	}
        
    /**
     * Any exception is dropped, including a ClassCastException when a subclass view is not an
     * ItemViewInterface. The row is then returned unbound.
     */
    protected void configureItemView(View view, GroupedListItem item, int position) {
        try {
        	((ItemViewInterface)view).setItem(item);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds a view only when none is given for reuse. A recycled view always has the same view
     * type, so the casts below match it. Any exception is printed and turns into a null result.
     */
    private View getViewForObject(Object object, int position, View reuseView, ViewGroup parent, GroupedListGroup group) {
        try {
            if (object instanceof GroupedListGroup) {
                if (reuseView == null)
                	reuseView = createHeaderView();
                ((HeaderViewInterface)reuseView).setGroup((GroupedListGroup)object);
                // Only headers and default item views get the touch listener. Views from custom
                // initializers get none from here.
                reuseView.setOnTouchListener(this);
            } else if (object instanceof GroupedListItem) {
            	boolean typeFound = false;
            	if (mCustomFields != null) {
            		for (int i = 0; i < mCustomFields.length; i++) {
                		CustomFieldInitializer customField = mCustomFields[i];
                		if (customField.isTypeOf((GroupedListItem)object)) {
                			if (reuseView == null)
                				reuseView = customField.createView();
            				customField.configureView(reuseView, (GroupedListItem)object, position);
            				typeFound = true;
            				break;
                		}
                	}
            	}
            	// No initializer claimed the item, so the default ItemView path is used.
            	if (!typeFound) {
	                if (reuseView == null)
	                	reuseView = createItemView();
	                configureItemView(reuseView, (GroupedListItem)object, position);
	                reuseView.setOnTouchListener(this);
            	}
            } else if (object instanceof Integer) {
            	if (reuseView == null)
            		reuseView = new EmptyGroupView(mCtx);
            	((EmptyGroupView)reuseView).setGroup(group);
            }
            // Recycled rows may still carry a translate or scale animation started by
            // triggerCollapse. Clearing it here stops a rebound row from moving or shrinking.
            if (reuseView != null)
            	reuseView.clearAnimation();
            return reuseView;
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
        
        return null;
    }
    
    
    /**
     * Toggles a group and animates the rows on screen before the adapter refreshes. To keep the
     * old layout in place while the animation runs, the state is flipped three times: once here,
     * back again, and a final time when the animation ends.
     */
    public void triggerCollapse(final GroupedListGroup group) {
    	if (group == null)
    		return;
    	
    	// The state before toggling: true means the group is being expanded.
    	boolean expand = group.isCollapsed();
    	
    	// Sorts the visible children. before holds this group's item or label rows. after holds
    	// every other row below the header. Rows above the header are skipped, because header is
    	// still null while they are scanned.
    	ArrayList<View> before = new ArrayList<View>();
    	ArrayList<View> after = new ArrayList<View>();
    	View header = null;
    	for (int i = 0; i < mListView.getChildCount(); i++) {
    		View child = mListView.getChildAt(i);
    		if (child instanceof HeaderViewInterface && ((HeaderViewInterface)child).getGroup() == group)
    			header = child;
    		else if ((child instanceof ItemViewInterface && group.contains((GroupedListItem)((ItemViewInterface)child).getItem()))
    				|| (child instanceof EmptyGroupView && group == ((EmptyGroupView)child).getGroup()))
    			before.add(child);
    		else if (header != null)
    			after.add(child);
    	}
    	
    	// Toggled first so the measuring calls below run with the new state.
    	group.setCollapsed(!group.isCollapsed());
    	
    	Animation animateCollapse = null;
    	// When the header is off screen, no animation is made and the list refreshes at once.
    	if (header != null) {
    		if (expand) {
	    		// expanding
	    		int height = 0;
	    		{
	    			View childView = null;
	    			for (GroupedListItem item : group) {
	        			// A fresh view is made for every item, and position -1 marks a measuring
	        			// call. The summed height is how far the following rows slide down.
	        			childView = getViewForObject(item, -1, null, mListView, group);
	        			if (childView == null)
	        				continue;
		        		try {
		        			if (!(childView instanceof BaseItemView)) {
		        			childView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			        		    childView.measure(0, 0);
		        			} else
		        				childView.measure(MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
		        		    height += childView.getMeasuredHeight();
		        		} catch (Exception e) {
		        			// a view that fails to measure adds no height
		        		}
	        		}
	    		}
	    		
	    		if (group.size() == 0) {
	    			Integer emptyGroupTitle = getEmptyGroupLabel(group);
	    			if (emptyGroupTitle != 0) {
	    				View emptyGroupView = getViewForObject(emptyGroupTitle, -1, null, mListView, group);
	    				if (emptyGroupView != null) {
	    					emptyGroupView.measure(MeasureSpec.makeMeasureSpec(mListView.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE, MeasureSpec.AT_MOST));
	    					height += emptyGroupView.getMeasuredHeight();
	    				}
	    			}
	    		}
	    		
	    		// Every following row slides down by the total measured height over 200 ms. If no
	    		// rows follow, nothing is animated and the refresh is immediate.
	    		for (View view : after) {
	    			TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
	    																  Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, height);
	    			animateCollapse = animation; 
	    		    animation.setDuration(200);
	    			view.startAnimation(animateCollapse);
	    		}
	    		
    		} else {
    			// collapsing
	    		for (View view : before) {
	        		// Each row of the group shrinks to zero height. The pivot is
	        		// header.getBottom() - view.getTop() in the row's own coordinates, which
	        		// places it at the header's bottom edge. With the header bottom at 100 and a
	        		// row top at 160, the pivot is -60.
	        		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.0f,
	            									   1.0f, 0.0f,
	            									   ScaleAnimation.RELATIVE_TO_SELF, 0.0f,
	            									   ScaleAnimation.ABSOLUTE, header.getBottom() - view.getTop());
	        		animateCollapse = animation;
	        	    animation.setDuration(200);
	        	    view.startAnimation(animateCollapse);
	    		}
	    		for (View view : after) {
	        		// All following rows move up by the same amount, so the first of them ends at
	        		// the header's bottom edge. With the header bottom at 100 and that row's top
	        		// at 220, each row moves -120.
	        		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
	        															  Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, header.getBottom() - after.get(0).getTop());
	        		animateCollapse = animation;
	        		animation.setDuration(200);
	        		view.startAnimation(animateCollapse);
	    		}
    		}
    	}
    	
    	// animateCollapse holds the animation started last, or null if none was started.
    	if (animateCollapse == null)
    		uiNotifyDataSetChanged();
    	else {
    		// Undoes the toggle so getCount and getItem keep describing the old rows while they
    		// animate. Each toggle is also written to the cache and the preferences.
    		group.setCollapsed(!group.isCollapsed());
        	// The listener is set on the last started animation only. All of them run for 200 ms,
        	// so it fires once the rows have finished moving. It applies the new state and
        	// refreshes the list.
        	animateCollapse.setAnimationListener(new AnimationListener() {
    			@Override
    			public void onAnimationEnd(Animation animation) {
    				group.setCollapsed(!group.isCollapsed());
    	        	uiNotifyDataSetChanged();
    			}
    			@Override
    			public void onAnimationRepeat(Animation animation) {}
    			@Override
    			public void onAnimationStart(Animation animation) {}
        	});
    	}
    }
    
    /**
     * Posted instead of called directly, so the refresh runs on the handler's thread after the
     * current callback returns.
     */
    private void uiNotifyDataSetChanged() {
		mHandler.post(new Runnable() { public void run() {
			notifyDataSetChanged();
		}});
    }

    /**
     * The row must be set on the shared listener before the detector sees the event. Otherwise a
     * tap would be handled for the previous row. Returning false lets the ListView handle the
     * touch itself.
     */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
    	mGestureListener.setView(v);
    	if (mGestureDetector.onTouchEvent(ev))
    		return true;    	
    	return false;
    }
    
    /**
     * State kept here: mV is the row whose touch is being processed, replaced by onTouch on every
     * event.
     */
    protected class ItemGestureListener extends SimpleOnGestureListener {
    	View mV;
    	
    	public void setView(View v) {
    		mV = v;
    	}
    	
    	/**
    	 * Menu triggers are tested before the collapse trigger, so a tap on a header's menu icon
    	 * never toggles the group. onItemTap is called for every tap, whether or not a trigger
    	 * handled it.
    	 */
    	@Override
    	public boolean onSingleTapUp(MotionEvent event) {
    		if (mV instanceof HeaderViewInterface) {
	    		if (((HeaderViewInterface)mV).isInMenuTrigger((int)event.getX(), (int)event.getY())) {
	    			mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
	    			showMenu(mV, ((HeaderViewInterface)mV).getGroup(), (int)event.getX(), (int)event.getY());
	    		} else if (((HeaderViewInterface)mV).isInShowTrigger((int)event.getX(), (int)event.getY())) {
	    			mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
	    			triggerCollapse(((HeaderViewInterface)mV).getGroup());
	    		}
    		} else if (mV instanceof ItemViewInterface) {
    			if (((ItemViewInterface)mV).isInMenuTrigger((int)event.getX(), (int)event.getY())) {
    				mV.playSoundEffect(android.view.SoundEffectConstants.CLICK);
    				showMenu(mV, ((ItemViewInterface)mV).getItem(), (int)event.getX(), (int)event.getY());
    			}
    		}
    		
    		onItemTap(mV, event);
    		return true;
    	}
    	
    	/**
    	 * Returning true from onDown keeps the detector tracking the gesture, which is needed for
    	 * onSingleTapUp to fire. It is true when the press lands on a header's show or menu
    	 * trigger, or on an item's menu trigger.
    	 */
    	@Override
    	public boolean onDown(MotionEvent event) {
    		boolean ret = super.onDown(event);
    		if (mV instanceof HeaderViewInterface) {
	    		ret |= (((HeaderViewInterface)mV).isInShowTrigger((int)event.getX(), (int)event.getY())
	    				|| ((HeaderViewInterface)mV).isInMenuTrigger((int)event.getX(), (int)event.getY()));
    		} else if (mV instanceof ItemViewInterface) {
    			ret |= ((ItemViewInterface)mV).isInMenuTrigger((int)event.getX(), (int)event.getY());
    		}

    		// if we did not grab it, give a chance for overridable events
    		if (!ret)
    			ret = onItemDown(mV, event);
    		
    		// True also when a subclass claims the press through onItemDown.
    		return ret;
    	}
    }
    
    /**
     * Called after any trigger handling, with the tapped row and the event in row coordinates.
     */
    protected void onItemTap(View view, MotionEvent event) {
    	// override to catch single click - we already have a click xy coordinates
    }
    
    protected boolean onItemDown(View view, MotionEvent event) {
    	// override to handle a press on a view that was not grabbed by a trigger
    	return false;
    }
    
    /**
     * Forwards to the activity passed to the constructor. A context that is not a BaseActivity
     * makes the cast throw.
     */
    public void delayedRequestPermission(String[] permissions, Runnable onGranted, Runnable onDenied) {
    	((BaseActivity)mActivityCtx).requestPermission(permissions, onGranted, onDenied);
    }
    
    /**
     * Returns a string resource id used as the text of an empty group's label row. Zero means an
     * empty expanded group shows no row at all.
     */
    protected int getEmptyGroupLabel(GroupedListGroup group) {
    	// default to nothing
    	return 0;
    }
    
    /**
     * Ids are plain row positions, so an id changes when a group above the row collapses or
     * expands.
     */
    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    /**
     * Called for a tap on the menu icon of a header. The coordinates are relative to the header
     * view.
     */
    public void showMenu(View headerView, GroupedListGroup group, int x, int y) {
    	// override to handle menu clicks
    }

    /**
     * Called for a tap inside an item's menu trigger. The default ItemView never reports one.
     */
    public void showMenu(View itemView, GroupedListItem item, int x, int y) {
    	// override to handle menu clicks
    }
    
    /**
     * Row data. mCookie identifies the item for getPositionByCookie through equals. mDrawable,
     * when set, is shown instead of the mIcon resource.
     */
    public static class GroupedListItem {
    	public int mIcon;
    	public int mIconColor;
    	public CharSequence mTitle;
    	public Object mCookie;
    	public int mIndentLevel;
    	public Drawable mDrawable;
    	
    	/**
    	 * Returns this, so the call can be chained after the constructor.
    	 */
    	public GroupedListItem setIndentLevel(int newIndentLevel) {
    		mIndentLevel = newIndentLevel;
    		return this;
    	}

    	public GroupedListItem(int icon, CharSequence title, Object cookie) {
    		this(icon, title, 0, cookie);
    	}
    	
        /**
         * An iconColor of 0 leaves the icon untinted when ItemView binds it.
         */
        public GroupedListItem(int icon, CharSequence title, int iconColor, Object cookie) {
        	mIcon = icon;
        	mTitle = title;
        	mCookie = cookie;
        	mIconColor = iconColor;
        	mIndentLevel = 0;
        	mDrawable = null;
        }
    }
    
    /**
     * A group is the list of its own items, with collapse state and a header title. A null title
     * gives a group with no header row that is never stored in the title cache.
     */
    public static class GroupedListGroup extends ArrayList<GroupedListItem> {
    	boolean mCollapsible;
    	private boolean mCollapsed;
    	public Object mCookie;
    	
    	public String mTitle;
    	public String getTitle() { return mTitle; }
    	
    	public int mTag;
    	public int getTag() { return mTag; }
    	public void setTag(int val) { mTag = val; }
    	
    	GroupedListAdapter mParent;
    	
    	TreeGroupPrefs mPrefs;
    	String mCollapsedSetting;
    	
    	boolean mHasMenu;
    	public boolean hasMenu() { return mHasMenu; }
    	
        /**
         * currentZone becomes the title. A collapsible group starts collapsed when the preference
         * appGroupsDefault is 1. A stored preference value overrides that when prefs and a setting
         * key are both given. Otherwise the title cache overrides it. A group that is not
         * collapsible always starts expanded.
         */
        public GroupedListGroup(GroupedListAdapter parent, String currentZone, Object cookie, boolean hasMenu, boolean collapsible, TreeGroupPrefs prefs, String collapsedSetting) {
        	mTitle = currentZone;
        	mHasMenu = hasMenu;
        	mCollapsible = collapsible;
        	mCookie = cookie;
        	mParent = parent;
        	mPrefs = prefs;
        	mCollapsedSetting = collapsedSetting;
        	mCollapsed = mCollapsible && Prefs.getInstance(parent.mCtx).getInt("appGroupsDefault") == 1;
        	// This branch runs when the group is not collapsible or has no preference to read.
        	// Only a titled, collapsible group with a parent consults the cache.
        	if (!mCollapsible || mPrefs == null || mCollapsedSetting == null) {
        		if (currentZone != null && mCollapsible && mParent != null) {
        			mCollapsed = mParent.mCollapsedCache.get(currentZone.hashCode(), mCollapsed);
        		}
        	} else {
        		mCollapsed = mPrefs.getBoolean(mCollapsedSetting);
        	}
        }
        
        public boolean isCollapsible() {
        	return mCollapsible;
        }
        
        public boolean isCollapsed() {
        	return mCollapsed;
        }
        
        /**
         * With a non-null title, the parent must be non-null, because the title-keyed cache is
         * written through it. The preference is written only when both prefs and a key were given.
         */
        public void setCollapsed(boolean collapsed) {
        	mCollapsed = collapsed;
        	
        	if (mTitle != null)
        		mParent.mCollapsedCache.put(mTitle.hashCode(), mCollapsed);
        	
        	if (mPrefs != null && mCollapsedSetting != null)
        		mPrefs.setBoolean(mCollapsedSetting, mCollapsed);
        }
        
        /**
         * dest is the index the item had to land before, counted in the list as it was before the
         * move. Example: [a,b,c,d] with move(0,2) gives [b,a,c,d], and move(3,1) gives [a,d,b,c].
         */
        public void move(int source, int dest) {

            if (source == dest)
            	return;
            
            GroupedListItem item = get(source);
            remove(source);
            // After removal, targets past the source have shifted down by one. Only those need
            // dest - 1.
            if (dest <= source)
            	add(dest, item);
            else
            	add(dest - 1, item);
        }
    }
    
    /**
     * Header rows must implement this for binding, for tap routing in ItemGestureListener, and so
     * triggerCollapse can find a group's header on screen.
     */
    static public interface HeaderViewInterface {
       	public void setGroup(GroupedListGroup group);
       	public GroupedListGroup getGroup();
       	
        public Point getLastCoordinates();
    	public boolean isInShowTrigger(int x, int y);
    	public boolean isInMenuTrigger(int x, int y);
    }

    /**
     * A header row that draws its group title and count, the collapse icon and the menu icon,
     * between two divider lines.
     */
    public class HeaderView extends BaseItemView implements HeaderViewInterface {
        protected GroupedListGroup mGroup;
    	Point mLastCoordinates;
        
        protected SpannableStringBuilder mTextBuilder;
        
        public GroupedListGroup getGroup() {
        	return mGroup;
        }
        
        protected int mLineStroke;
        protected Paint mLinePaint;

        /**
         * Text uses theme color 5, the background color 9 and the divider lines color 3. The
         * stroke width is fixed at 1 pixel.
         */
        public HeaderView(Context context) {
        	super(context, GroupedListAdapter.this.mListView, true, HEADER_FONT_SIZE, 0, false);
        	
        	mLeft.setTextColor(GroupedListAdapter.this.mTheme.getColor(5));
        	mRight.setTextColor(GroupedListAdapter.this.mTheme.getColor(5));
        	setBackgroundColor(GroupedListAdapter.this.mTheme.getColor(9));
        	
        	mLineStroke = 1;
        	mLinePaint = new Paint();
        	mLinePaint.setColor(GroupedListAdapter.this.mTheme.getColor(3));
        	mLinePaint.setStrokeWidth(mLineStroke);
        	mLinePaint.setStyle(Paint.Style.STROKE);
        	
        	mTextBuilder = new SpannableStringBuilder();
        	
        	mRight.setPadding(0, mPadding / 2, 0, mPadding / 2);
        }
        
        /**
         * Only titled groups become header rows, so mTitle is non-null here. Because rows are
         * recycled, both labels' icons are reset before new ones are set.
         */
        public void setGroup(GroupedListGroup group) {
        	mGroup = group;
    		
        	TextView textLabel = mLeft;
        	// A title with one tab is split into a left and a right part. Example: "Kitchen\tFloor
        	// 1" on a group of 3 items, with appShowGroupCount on, shows "Kitchen" and "Floor 1
        	// (3)" at 90% font size. Without a tab it shows "Kitchen" and "(3)".
        	if (mGroup.mTitle.contains("\t")) {
        		String[] split = mGroup.mTitle.split("\t");
        		// textLabel moves to mRight only for a two-part title, so the menu icon goes on
        		// the label that holds the right-hand text.
        		if (split.length == 2) {
            		mLeft.setText(split[0]);
            		if (GroupedListAdapter.this.mPrefs.getBoolean("appShowGroupCount"))
            			mRight.setText(split[1] + " (" + group.size() + ")");
            		else
            			mRight.setText(split[1]);
        			textLabel = mRight;
        			mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
        			mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize * 0.9f);
        		}
        	} else {
            	mLeft.setText(mGroup.mTitle);
        		if (GroupedListAdapter.this.mPrefs.getBoolean("appShowGroupCount"))
        			mRight.setText("(" + group.size() + ")");
        		else
        			mRight.setText("");
    			mLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
    			mRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, mFontSize);
        	}

    		// Right padding is removed when a menu icon sits at the right end, and set to mPadding
    		// otherwise.
    		mRight.setPadding(mRight.getPaddingLeft(), mRight.getPaddingTop(), mGroup.hasMenu() ? 0 : mPadding, mRight.getPaddingBottom());
    		mRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    		mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        	// Collapsible groups show the expand icon while collapsed and the collapse icon while
        	// expanded, at the start of mLeft.
        	if (mGroup.isCollapsible()) {
            	mLeft.setCompoundDrawablesWithIntrinsicBounds(mGroup.isCollapsed() ? mExpandDrawable : mCollapseDrawable, null, textLabel == mLeft && mGroup.hasMenu() ? mMenuDrawable : null, null);
            	if (textLabel == mRight)
            		textLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, mGroup.hasMenu() ? mMenuDrawable : null, null);
        	} else
            	textLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, mGroup.hasMenu() ? mMenuDrawable : null, null);
        }
        
    	/**
    	 * The whole header counts as the show trigger when the group is collapsible. The
    	 * coordinates are not checked.
    	 */
    	@Override
    	public boolean isInShowTrigger(int x, int y) {
    		boolean ret = false;
    		if (mGroup.isCollapsible())
    			ret = true;
    		return ret;
    	}
    	
    	/**
    	 * The menu trigger is a square at the right end of mLeft, as wide as the label is tall. A
    	 * hit rect of (0,0)-(300,40) gives the square from x=260 to x=300.
    	 */
    	@Override
    	public boolean isInMenuTrigger(int x, int y) {
    		boolean ret = false;
    		if (mGroup.hasMenu()) {
    			Rect rect = new Rect();
    			mLeft.getHitRect(rect);
    			rect.left = rect.right - rect.height();
    			ret = rect.contains(x, y);
    		}
    		return ret;
    	}

        @Override
        public Point getLastCoordinates() {
        	return mLastCoordinates;
        }
        
        /**
         * Records the touch point for getLastCoordinates, then keeps the default intercept
         * behavior.
         */
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
        	mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
        	return super.onInterceptTouchEvent(ev);
        }
        
    	/**
    	 * The lines are drawn before the children so text draws on top. The bottom line sits at
    	 * height - stroke so it stays inside the view.
    	 */
    	@Override
    	protected void onDraw(Canvas canvas) {
    		int width = getMeasuredWidth();
    		int height = getMeasuredHeight();
        	canvas.drawLine(0, 0, width, 0, mLinePaint);
        	canvas.drawLine(0, height - mLineStroke, width, height - mLineStroke, mLinePaint);
    		
    		super.onDraw(canvas);
    	}
    }

    /**
     * Item rows must implement this. triggerCollapse uses getItem to tell which visible rows
     * belong to a group.
     */
    static public interface ItemViewInterface {
    	public void setItem(GroupedListItem item);
    	public GroupedListItem getItem();
    	
        public Point getLastCoordinates();
        public boolean isInMenuTrigger(int x, int y);
    }

    /**
     * The default item row, with an optional icon and indentation.
     */
    public class ItemView extends BaseItemView implements ItemViewInterface {
    	public GroupedListItem mItem;
    	
    	public GroupedListItem getItem() { return mItem; }
    	
    	Point mLastCoordinates;
    	
        public ItemView(Context context) {
        	super(context, GroupedListAdapter.this.mListView, true, ITEM_FONT_SIZE, 0, false);
        	int textColor = GroupedListAdapter.this.mTheme.getColor(4);
        	mLastCoordinates = new Point(0, 0);
        	
        	mLeft.setTextColor(textColor);
        	mRight.setTextColor(textColor);
        	setBackgroundColor(Color.TRANSPARENT);
        }
    	
    	/**
    	 * Marked rows get theme color 30 as background. Unmarked rows are transparent.
    	 */
    	public void setMarked(boolean marked) {
    		setBackgroundColor(marked ? GroupedListAdapter.this.mTheme.getColor(30) : Color.TRANSPARENT);
    	}
        
        /**
         * A new icon drawable is built on every bind. An explicit mDrawable takes precedence, and
         * with no icon the left drawable is cleared so a recycled row loses its old one.
         */
        public void setItem(GroupedListItem item) {
        	mItem = item;
        	if (item.mDrawable != null)
            	mLeft.setCompoundDrawablesWithIntrinsicBounds(item.mDrawable, null, null, null);
        	else {
	        	if (item.mIcon != 0) {
	            	// Uses the same scaling as the adapter's shared icons. An item font of 16
	            	// gives 0.8.
	            	ItemIconDrawable drawable = new ItemIconDrawable(getContext(), ITEM_FONT_SIZE < ITEM_FONT_SIZE_DEFAULT ? ITEM_FONT_SIZE / ITEM_FONT_SIZE_DEFAULT : 1f);
	            	drawable.setIcon(item.mIcon);
	            	// An icon color of 0 removes any tint.
	            	if (item.mIconColor == 0)
	                	drawable.setColorFilter(null);
	                else
	            		drawable.setColorFilter(item.mIconColor, PorterDuff.Mode.SRC_IN);
	            	mLeft.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
	        	} else {
	            	mLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);        		
	        	}
        	}
        	mLeft.setText(item.mTitle);
        	setLeftIndent(item.mIndentLevel);
        }

    	@Override
    	public boolean isInMenuTrigger(int x, int y) {
    		return false;
    	}

        @Override
        public Point getLastCoordinates() {
        	return mLastCoordinates;
        }
        
        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
        	mLastCoordinates = new Point((int)ev.getX(), (int)ev.getY());
        	return super.onInterceptTouchEvent(ev);
        }
    }
    
    /**
     * The label row for an empty expanded group. Its text is the resource id from
     * getEmptyGroupLabel, which TextView.setText(int) resolves as a string resource.
     */
    public class EmptyGroupView extends TextView {
    	GroupedListGroup mGroup;
    	public EmptyGroupView(Context context) {
    		super(context);
    		
    		setGravity(Gravity.CENTER);
    		// 20 scaled by Utils.scale as horizontal padding, with half of it above and below.
    		int padding = Utils.scale(context, 20);
    		int halfPadding = padding / 2;
    		setPadding(padding, halfPadding, padding, halfPadding);
    		setTextColor(ThemePrefs.getInstance(context).getColor(7));
    	}
    	
    	/**
    	 * Also keeps the group, so triggerCollapse can match this row to the group being toggled.
    	 */
    	public void setGroup(GroupedListGroup group) {
    		mGroup = group;
    		setText(getEmptyGroupLabel(group));
    	}
    	
    	public GroupedListGroup getGroup() {
    		return mGroup;
    	}    	
    }
    
    // custom fields for the list...
    // overriding the custom fields lets you add special formatted views into the
    // list
    public static interface CustomFieldInitializer {
    	/**
    	 * Called for every item row, in array order. The first initializer that returns true
    	 * decides both the row's view type and its view.
    	 */
    	public boolean isTypeOf(GroupedListItem item);
    	public View createView();
    	public void configureView(View view, GroupedListItem item, int position);
    }
}

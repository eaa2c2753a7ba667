/*
 * A ViewGroup that shows one model's preview above or beside a toolbar of actions, or a centred
 * "no item" message. setModel and reloadModel lead to updateControls, which switches visibility,
 * picks a preview layout by model type, puts it in a ScrollView and lets it fill the toolbar.
 * onMeasure places the toolbar on the right when the area is wide and along the bottom otherwise,
 * and gives the scroll view the rest. A BoxLines overlay is sized on every size change and drawn
 * after the children. Static helpers leave a preview or find a popup wrapper by checking the
 * activity's type.
 */
package net.ixsaza.pi3.mainview.preview;

import android.app.Activity;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import net.ixsaza.pi3.MainActivity;
import net.ixsaza.pi3.R;
import net.ixsaza.pi3.actions.ActionMultiselect;
import net.ixsaza.pi3.controls.BoxLines;
import net.ixsaza.pi3.controls.activities.ActionBarFrameActivity;
import net.ixsaza.pi3.controls.activities.ActionBarRelativeActivity;
import net.ixsaza.pi3.data.model.BaseModel;
import net.ixsaza.pi3.data.model.ModelContact;
import net.ixsaza.pi3.data.model.ModelInstance;
import net.ixsaza.pi3.data.model.ModelNote;
import net.ixsaza.pi3.data.model.ModelTask;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;

public class ItemPreviewContainerNew extends ViewGroup {

	TextView mEmptyView;
	ScrollView mContent;
	BiDirToolbar mToolbar;

	LayoutInflater mLayoutInflater;
	Activity mParent;
	BaseModel mModel;
	BasePreviewLayout mPreview;
	boolean mFullScreen;

	BoxLines mBoxLines;
	
	public BoxLines getBoxLines() {
		return mBoxLines;
	}
	
	public ItemPreviewContainerNew(Activity parent) {
		this(parent, null);
	}

	public ItemPreviewContainerNew(Activity parent, BaseModel model) {
		super(parent);
		
		mParent = parent;

		mBoxLines = new BoxLines(parent);
		
		mLayoutInflater = parent.getLayoutInflater();
		ThemePrefs p = ThemePrefs.getInstance(parent);
		
		// While visible, the message consumes every touch so it does not reach views underneath;
		// when GONE it returns false.
		mEmptyView = new TextView(mParent) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				return this.getVisibility() == View.VISIBLE;
			}
		};
		mEmptyView.setLayoutParams(Utils.fillLayout());
		mEmptyView.setText(R.string.label_no_item_selected_for_preview);
		mEmptyView.setGravity(Gravity.CENTER);
		mEmptyView.setTextColor(p.getColor(7));
		mEmptyView.setBackgroundColor(p.getColor(1));
		this.addView(mEmptyView);
		
		mContent = new ScrollView(parent);
		this.addView(mContent);
		
		mToolbar = new BiDirToolbar(parent);
		this.addView(mToolbar);

		mFullScreen = false;
		// With a null model, setModel returns at once because mModel is already null, so
		// updateControls does not run here and all three children keep their default visibility.
		setModel(model);
	}

	public void setFullScreen(boolean b) {
		mFullScreen = b;
		this.invalidate();
	}
	
	/**
	 * Shared by all instances; it blocks nested exitPreview calls while one is running.
	 */
	static boolean exitPreviewInProgress;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// The toolbar goes vertical when the width is more than 1.2 times the height. For example,
		// 1000x700 exceeds 840 and gets a right-side toolbar, while 800x700 gets a bottom one.
		// Large mode applies only in full screen with a horizontal toolbar.
		mToolbar.setOrientation(widthSize > (heightSize * 1.2f) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		mToolbar.setLargeMode(mFullScreen && mToolbar.getOrientation() == LinearLayout.HORIZONTAL);
		
		mToolbar.measure(
				MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST),
				MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST));
		
		// Space left for the content. For example, at 1000x700 with a vertical toolbar measured 80
		// wide, the scroll view gets exactly 920x700.
		int size;
		int size2;
		if(mToolbar.getOrientation() == LinearLayout.VERTICAL) {
			size = widthSize - mToolbar.getMeasuredWidth();
			size2 = heightSize;
		}
		else {
			size = widthSize;
			size2 = heightSize - mToolbar.getMeasuredHeight();
		}
		
		// The empty message always covers the whole area, regardless of toolbar placement.
		mEmptyView.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY));
		mContent.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(size2, MeasureSpec.EXACTLY));
		setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		mEmptyView.layout(0, 0, mEmptyView.getMeasuredWidth(), mEmptyView.getMeasuredHeight());
		
		int w = this.getMeasuredWidth();
		int h = this.getMeasuredHeight();
		
		// The toolbar is pinned to the right or bottom edge, and the content starts at the
		// top-left, so the two do not overlap.
		if(mToolbar.getOrientation() == LinearLayout.VERTICAL) {
			mToolbar.layout(w - mToolbar.getMeasuredWidth(), 0, w, h);
		} else {
			mToolbar.layout(0, h - mToolbar.getMeasuredHeight(), w, h);
		}
		
		mContent.layout(0, 0, mContent.getMeasuredWidth(), mContent.getMeasuredHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		// Re-initialised with each new size, before it is drawn over the children in dispatchDraw.
		mBoxLines.init(w, h);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) { 
		super.dispatchDraw(canvas);
		
		mBoxLines.draw(canvas);
	}
	
	public void setModel(BaseModel model) {
		// This is an identity check: passing the same object again does nothing. reloadModel or
		// updateControls refresh an unchanged instance.
		if(this.mModel == model) {
			return;
		}
		
		this.mModel = model;
		updateControls();
	}

	public BaseModel getModel() {
		return mModel;
	}
	
	/**
	 * Reload the model by its class name and unique id.
	 */
	public void reloadModel() {
		if(mModel != null) {
			// Refetches by the same class name and unique id pair the activity saves in its
			// bundle.
			mModel = ActionMultiselect.getModel(this.getContext(), mModel.getClass().getName(), mModel.getUniqueId());
			updateControls();
		}
	}
	
	public void updateControls() {
		// Toggle view depending on the content
		if(mModel == null) {
			mContent.setVisibility(GONE);
			mToolbar.setVisibility(GONE);
			mEmptyView.setVisibility(VISIBLE);
		} else {
			mContent.setVisibility(VISIBLE);
			mToolbar.setVisibility(VISIBLE);
			mEmptyView.setVisibility(GONE);
		}
		
		// Replace preview item
		if(mModel instanceof ModelInstance) {
			ModelInstance instance = (ModelInstance)mModel;
			mPreview = InstancePreviewLayout.getInstance(mLayoutInflater, instance);
		} else if(mModel instanceof ModelTask) {
			ModelTask task = (ModelTask)mModel;
			mPreview = TaskPreviewLayout.getInstance(mLayoutInflater, task);
		} else if(mModel instanceof ModelNote) {
			ModelNote note = (ModelNote)mModel;
			mPreview = NotePreviewLayout.getInstance(mLayoutInflater, note);
		} else if(mModel instanceof ModelContact) {
			ModelContact contact = (ModelContact)mModel;
			mPreview = ContactPreviewLayout.getInstance(mLayoutInflater, contact);
		} else {
			mPreview = null;
		}

		// The old preview is always removed, so at most one preview is ever inside the scroll
		// view.
		mContent.removeAllViews();
		if(mPreview != null) {
			mContent.addView(mPreview);
		}
		
		mToolbar.removeAllButtons();
		if(mPreview != null) {
			mPreview.configureToolbar(mToolbar);
		}
	}
	
	/**
	 * MainActivity only leaves its preview mode, while any other activity is finished. Exceptions
	 * are swallowed so the guard flag is always reset afterwards.
	 */
	public static void exitPreview(Activity activity) {
		if(exitPreviewInProgress) {
			return;
		}
		exitPreviewInProgress = true;
		try {
		if(activity instanceof MainActivity) {
			((MainActivity)activity).exitPreview();
		} else {
			activity.finish();
		}
		} catch (Exception e) {
		}
		exitPreviewInProgress = false;
	}
	
	/**
	 * Checks MainActivity before the frame and relative action-bar activities, and returns null
	 * for any other activity type.
	 */
	public static View getPopupWrapper(Activity activity) {
		if(activity instanceof MainActivity) {
			return ((MainActivity)activity).getPopupWrapper();
		} else if(activity instanceof ItemPreviewActivity) {
			return ((ItemPreviewActivity)activity).getPopupWrapper();
		} else if (activity instanceof ActionBarFrameActivity) {
			return ((ActionBarFrameActivity) activity).getPopupWrapper();
		} else if (activity instanceof ActionBarRelativeActivity) {
			return ((ActionBarRelativeActivity) activity).getPopupWrapper();
		}
		return null;
	}

}

/*
 * Shows one image in a touch-zoomable view that fills the window, with the action bar hidden. init
 * takes the bitmap from a "bitmap" parcelable in its bundle, or else loads it from the "uri" entry
 * through the content resolver, or else makes a blank square. On first start onCreate passes the
 * intent extras to init. On recreation onCreate skips that, and onRestoreInstanceState calls init
 * instead, using the saved state when it holds a uri.
 */
package net.ixsaza.pi3.controls.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.controls.imagezoom.ImageViewTouch;
import net.ixsaza.pi3.controls.imagezoom.ImageViewTouchBase;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

/**
 * Internal activity that allows for viewing images.
 */
public class ImageViewActivity extends ActionBarFrameActivity {

    Bitmap mBitmap;
    String mCookie;
    String mUri;

    ImageViewTouch mImageView;

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar.setVisibility(View.GONE);
        mImageView = new ImageViewTouch(this);
        mImageView.setBackgroundDrawable(null);
        mImageView.setLayoutParams(Utils.fillLayout());
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        mImageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
        mContainer.addView(mImageView);

        // Skipped when there is saved state, because onRestoreInstanceState calls init later;
        // doing it here too would load the image twice.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            init(extras);
        }

    }
    
    private void init(Bundle bundle) {

        if (bundle != null && bundle.containsKey("cookie"))
            mCookie = bundle.getString("cookie");

        Display display = getWindowManager().getDefaultDisplay();
        // The longer display side is used only for the fallback bitmap; on a 720x1280 screen it is
        // 1280, giving a 1280x1280 blank square.
        int maxDimen = Math.max(display.getWidth(), display.getHeight());

        // bitmap was saved in state?
        if (bundle != null && bundle.containsKey("bitmap")) {
            mBitmap = (Bitmap) bundle.getParcelable("bitmap");
            if (bundle.containsKey("uri"))
                mUri = bundle.getString("uri");
        } else if (bundle != null && bundle.containsKey("uri")) {
            mUri = bundle.getString("uri");
            mBitmap = PIContractUtils.getImageByUri(getContentResolver(), mUri);
        }

        // Reached when neither entry yields an image, so setImageBitmap below is never given null.
        if (mBitmap == null)
            mBitmap = Bitmap.createBitmap(maxDimen, maxDimen, Bitmap.Config.ARGB_8888);
        
        mImageView.setImageBitmap(mBitmap);
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // Saved state without a uri falls back to the launch extras, so a parcelable bitmap passed
        // at launch is shown again and the cookie is read from the extras.
        init(savedInstanceState.containsKey("uri") ? savedInstanceState : getIntent().getExtras());
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mCookie != null)
            outState.putString("cookie", mCookie);
        
        // Only the uri goes into the state; recreation reloads the bitmap from it.
        if (mUri != null)
            outState.putString("uri", mUri);
        
        super.onSaveInstanceState(outState);
    }
}

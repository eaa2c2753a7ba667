/*
 * Lets the user draw strokes on, or erase parts of, a bitmap and hands the result back as a PNG
 * written through the content resolver. init builds the drawing bitmap from the extras or saved
 * state and wraps it in mCanvas. onTouch maps touch points into bitmap coordinates and draws line
 * segments on that canvas with mDrawPaint; updateButtons sets that paint's width and transfer mode
 * from the active tool. Any stroke sets mHasChanges, which decides whether Back closes at once or
 * asks first. Saving writes the bitmap to the given uri or to a new attachment uri and returns it
 * with the cookie.
 */
package net.ixsaza.pi3.controls.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.ActionBarEx;
import net.ixsaza.pi3.controls.PopupEngine;
import net.ixsaza.pi3.prefs.ThemePrefs;
import net.ixsaza.pi3.shared.Utils;
import net.ixsaza.pi3contract.provider.PIContract;
import net.ixsaza.pi3contract.provider.utils.PIContractUtils;

/**
 * Internal activity that allows for drawing.
 */
public class NoteDrawActivity extends ActionBarFrameActivity implements View.OnTouchListener {

    private static final int    BTN_DRAW   = 0;
    private static final int    BTN_ERASE  = 1;

    String                      mCookie;
    String                      mUri;
    Bitmap                      mBitmap;
    ImageView                   mImageView;
    ThemePrefs                  mTheme;
    Paint                       mDrawPaint;
    Canvas                      mCanvas;
    ActionBarEx.BarButton       mDrawBtn;
    ActionBarEx.BarButton       mEraseBtn;
    /**
     * Holds BTN_DRAW or BTN_ERASE and is saved under "active" so the tool survives recreation.
     */
    int                         mActiveButton;
    /**
     * Last point drawn, in bitmap coordinates, so each new segment starts where the previous one
     * ended.
     */
    int                         mPrevX, mPrevY;
    boolean                     mHasChanges;

    // =========================================================================

    @Override
    protected PopupEngine.MenuListener prepareMenuListener() {
        return new PopupEngine.BasicMenuListener() {

            @Override
            public void itemSelected(int resId) {
                // 5002 is the id paired with the save-and-close menu entry set up at the end of
                // onCreate.
                if (resId==5002) 
                    saveAndClose();
            }
            
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTheme = ThemePrefs.getInstance(this);
        mHasChanges=false;

        // setup action bar
        mDrawBtn = mActionBar.getIconButton(R.drawable.icon_draw, new View.OnClickListener() {
            public void onClick(View v) {
                mActiveButton = BTN_DRAW;
                updateButtons();
            }
        });

        mEraseBtn = mActionBar.getIconButton(R.drawable.icon_erase, new View.OnClickListener() {
            public void onClick(View v) {
                mActiveButton = BTN_ERASE;
                updateButtons();
            }
        });

        mDrawBtn.setSelectable(true);
        mEraseBtn.setSelectable(true);

        mActionBar.addButton(mDrawBtn);
        mActionBar.addButton(mEraseBtn);

        mImageView = new ImageView(this);
        mImageView.setBackgroundDrawable(null);
        mImageView.setLayoutParams(Utils.fillLineLayout());
        mImageView.setScaleType(ImageView.ScaleType.CENTER);
        mContainer.addView(mImageView);

        // layout setup
        mDrawPaint = new Paint();
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        // The color stays fixed; erasing only swaps the transfer mode and width in updateButtons.
        mDrawPaint.setColor(mTheme.getColor(4));

        // With saved state, init runs from onRestoreInstanceState instead, so it is not done
        // twice.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            init(extras);
        }

        mImageView.setOnTouchListener(this);

        mActionBar.setMenu(new int[] { R.string.menu_save_close }, new int[] { 5002 });

    }

    /**
     * Restore instance and start activity from state passed in extras variable.
     * @param bundle instance data
     */
    private void init(Bundle bundle) {

        Bitmap src = null;

        if (bundle != null && bundle.containsKey("cookie"))
            mCookie = bundle.getString("cookie");
        
        Display display = getWindowManager().getDefaultDisplay();
        int maxDimen = Math.max(display.getWidth(), display.getHeight());

        // bitmap was saved in state?
        Bitmap saved = null;
        // Sources are tried in order: a PNG file saved by onSaveInstanceState, then a parcelable
        // bitmap, then the image behind the uri.
        if (bundle != null && bundle.containsKey("bitmapFile"))
            saved = BitmapFactory.decodeFile(bundle.getString("bitmapFile"));
        if (saved != null) {
            // decodeFile returns an immutable bitmap, and a Canvas can only draw on a mutable one,
            // so a mutable ARGB_8888 copy is made.
            mBitmap = saved.copy(Bitmap.Config.ARGB_8888, true);
            if (bundle.containsKey("uri"))
                mUri = bundle.getString("uri");
        } else if (bundle != null && bundle.containsKey("bitmap")) {
            mBitmap = (Bitmap) bundle.getParcelable("bitmap");
            if (bundle.containsKey("uri"))
                mUri = bundle.getString("uri");
        } else if (bundle != null && bundle.containsKey("uri")) {
            mUri = bundle.getString("uri");
            src = PIContractUtils.getImageByUri(getContentResolver(), mUri);
            if (src != null) {
                // A source larger than the display is shrunk, keeping its aspect ratio: 2000x1000
                // with maxDimen 1280 gives ratio 0.64 and a 1280x640 image.
                int srcMaxDimen = Math.max(src.getWidth(), src.getHeight());
                if (srcMaxDimen > maxDimen) {
                    float ratio = (float) maxDimen / (float) srcMaxDimen;
                    src = Utils.getResizedBitmap(src, (int) (src.getWidth() * ratio), (int) (src.getHeight() * ratio));
                }
            }
        }

        // In the uri branch mBitmap is still null here, so the loaded image is drawn onto a new
        // transparent square with sides equal to the longer display side.
        if (mBitmap == null)
            mBitmap = Bitmap.createBitmap(maxDimen, maxDimen, Bitmap.Config.ARGB_8888);

        mCanvas = new Canvas(mBitmap);
        if (src != null) {
            // Centers the source on the square: a 1280x640 image on a 1280x1280 bitmap is drawn at
            // left 0, top 320.
            mCanvas.drawBitmap(src, (mBitmap.getWidth() - src.getWidth()) / 2,
                    (mBitmap.getHeight() - src.getHeight()) / 2, new Paint());
        }
        
        mImageView.setImageBitmap(mBitmap);

        // restore the active button
        if (bundle != null && bundle.containsKey("active"))
            mActiveButton = bundle.getInt("active");
        else
            mActiveButton = BTN_DRAW;
        
        if (bundle != null && bundle.containsKey("hasChanges"))
            mHasChanges = bundle.getBoolean("hasChanges");

        // Must run after mActiveButton is set, since it configures the paint from it.
        updateButtons();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        // The saved bundle holds "bitmapFile" when the PNG was written, so the drawing, tool and
        // change flag come back from it.
        init(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if (mCookie != null)
            outState.putString("cookie", mCookie);
        
        try {
            // The pixels go to a PNG in the cache dir under a fixed name, overwritten on each
            // save; the Bundle keeps only the path. If writing fails, the key is absent and init
            // uses its other branches.
            File file = new File(getCacheDir(), "draw_state.png");
            FileOutputStream fos = new FileOutputStream(file);
            try {
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            } finally {
                fos.close();
            }
            outState.putString("bitmapFile", file.getAbsolutePath());
        } catch (Exception e) {
            Log.e("PIA3", "Drawing state save exception", e);
        }
        // May store null when the drawing did not come from a uri.
        outState.putString("uri", mUri);
        outState.putInt("active", mActiveButton);
        outState.putBoolean("hasChanges", mHasChanges);

        super.onSaveInstanceState(outState);
    }

    private void updateButtons() {

        mDrawBtn.setActive(mActiveButton == BTN_DRAW);
        mEraseBtn.setActive(mActiveButton == BTN_ERASE);

        // update paint
        switch (mActiveButton) {
        case BTN_DRAW:
            // Strokes are 4 units wide when drawing and 16 when erasing, both scaled through
            // Utils.scaleFloat; CLEAR makes the pixels it touches transparent.
            mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 4));
            mDrawPaint.setXfermode(null);
            break;

        case BTN_ERASE:
            mDrawPaint.setStrokeWidth(Utils.scaleFloat(this, 16));
            mDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int x, y, hX, hY;
        int action = event.getAction();

        // ScaleType CENTER shows the bitmap unscaled and centered, so adding these offsets turns
        // view coordinates into bitmap coordinates. With a 1280-wide bitmap in a 720-wide view,
        // nLeft is 280 and a touch at x=100 lands on bitmap x=380; a bitmap smaller than the view
        // gives a negative offset.
        final int iWd = mBitmap.getWidth();
        final int cWd = mImageView.getWidth();
        final int iHt = mBitmap.getHeight();
        final int cHt = mImageView.getHeight();
        final int nLeft = (iWd - cWd) / 2;
        final int nTop = (iHt - cHt) / 2;

        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // A press only records the start point; nothing is drawn until the finger moves or
            // lifts.
            mPrevX = (int) event.getX(0) + nLeft;
            mPrevY = (int) event.getY(0) + nTop;
            break;

        case MotionEvent.ACTION_MOVE:
            // One MOVE event can batch several earlier samples; drawing through each of them keeps
            // a fast stroke following the finger instead of cutting corners.
            int nCount = event.getHistorySize();
            for (int i = 0; i < nCount; i++) {
                hX = (int) event.getHistoricalX(0, i) + nLeft;
                hY = (int) event.getHistoricalY(0, i) + nTop;
                mCanvas.drawLine(mPrevX, mPrevY, hX, hY, mDrawPaint);
                mPrevX = hX;
                mPrevY = hY;
                mHasChanges=true;
            }
            // fall through

        case MotionEvent.ACTION_UP:
            // Reached by MOVE, after its history, and by UP; it draws to the current point and
            // redraws the view. A plain tap also marks the drawing as changed.
            x = (int) event.getX(0) + nLeft;
            y = (int) event.getY(0) + nTop;
            mCanvas.drawLine(mPrevX, mPrevY, x, y, mDrawPaint);
            mImageView.invalidate();
            mHasChanges=true;
            mPrevX = x;
            mPrevY = y;
            break;

        }

        // Consuming every event keeps the later MOVE and UP events of a gesture coming to this
        // listener.
        return true;
    }

    @Override
    public void onBackPressed() {
        // With no strokes since the start or the last restore, Back cancels without asking.
        if (!mHasChanges) {
            this.setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.setInverseBackgroundForced(true);
        dlg.setTitle(R.string.title_save_changes);
        dlg.setMessage(R.string.message_save_changes);
        dlg.setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                NoteDrawActivity.this.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        dlg.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveAndClose();
            }
        });
        // The neutral button has no listener, so it only dismisses the dialog and drawing
        // continues.
        dlg.setNeutralButton(R.string.button_cancel, null);
        dlg.show();
    }
    
    private void saveAndClose() {

        Intent resultIntent = new Intent();

        if (mCookie != null)
            resultIntent.putExtra("cookie", mCookie);

        Uri currentUri = null;
        String tmpFileName=UUID.randomUUID().toString();
        
        // A new drawing gets a fresh uri under the attachments file uri, with a random UUID as its
        // last path segment.
        if (mUri==null) {
            currentUri = PIContract.PIAttachments.CONTENT_FILE_URI.buildUpon().appendPath(tmpFileName).build();
        } else {
            currentUri = Uri.parse(mUri);
        }

        try {
            // The target is opened read-write and the PNG is streamed into it; PNG compression is
            // lossless, so the quality argument has no effect.
            ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(currentUri, "rw");
            FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
            mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            pfd.close();
        } catch (Exception e) {
            Log.e("PIA3", "Drawing save exception", e);
            // On failure the result is still RESULT_OK, but without a "uri" extra.
            currentUri = null;
        }

        if (currentUri != null)
            resultIntent.putExtra("uri", currentUri.toString());

        this.setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
}

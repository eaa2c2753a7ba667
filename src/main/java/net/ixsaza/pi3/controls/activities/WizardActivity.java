/*
 * Base for one step of a wizard: a subclass says whether it is the first or last step and what
 * moving forward does. The left button reads Cancel on the first step and Previous otherwise, but
 * both return RESULT_CANCELED and finish, so going back means closing this step. The right button
 * reads Finish on the last step and Next otherwise, and always calls onNext.
 */
package net.ixsaza.pi3.controls.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.controls.PopupEngine.BasicMenuListener;
import net.ixsaza.pi3.controls.PopupEngine.MenuListener;

public abstract class WizardActivity extends ActionBarActivity {

    /**
     * isFirst and isLast are called during onCreate right after super, before the subclass's own
     * onCreate code runs, so they must not rely on state set there.
     */
    protected abstract boolean isFirst();
    protected abstract boolean isLast();
    protected abstract void onNext();

    @Override
    protected MenuListener prepareMenuListener() {
        return new BasicMenuListener();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActionBar.addButton(
                mActionBar.getTextButton(true, isFirst() ? R.string.button_cancel : R.string.button_previous,
                        isFirst() ? R.drawable.btn_cancel : R.drawable.btn_prev, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                setResult(RESULT_CANCELED);
                                finish();
                            }
                        }));

        mActionBar.replaceMenu(
                mActionBar.getTextButton(false, isLast() ? R.string.button_finish : R.string.button_next,
                        isLast() ? R.drawable.btn_finish : R.drawable.btn_next, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onNext();
                            }
                        }));

        int pad = mActionBar.enableLandscapePadding(true);
        mActionBar.enableMenuLandscapePadding(true);
        // Same padding as the weather location screen: three times the landscape padding at each
        // side and half of it at top and bottom.
        mContainer.setPadding(3 * pad, pad / 2, 3 * pad, pad / 2);
    }
}

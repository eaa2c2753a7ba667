/*
 * Counts app launches and shows a rating prompt to users who bought the app or hold a valid
 * subscription, once enough launches and enough time have passed. Each call to triggerRater
 * increments a stored launch counter. On first use it also schedules the first prompt from the
 * stored first-launch time. The dialog lists five star rows: the top row opens the store listing,
 * and any other row leads to a feedback conversation. Every choice rewrites the stored schedule,
 * so the prompt is either pushed back or never shown again.
 */
package net.ixsaza.pi3.shared;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.helpshift.support.Support;

import net.ixsaza.pi3.R;
import net.ixsaza.pi3.prefs.Prefs;

public class AppRater
{
    private final static int MIN_LAUNCHES = 20;
    /**
     * Computed in int arithmetic: 1000*60*60*24*14 is 1,209,600,000 ms, under the int limit of
     * 2,147,483,647, so intervals beyond about 24.8 days would need a long operand.
     */
    private final static long RATE_INTERVAL = 1000 * 60 * 60 * 24 * 14; // 14 days
    
    public static void triggerRater(final Activity ctx)
    {
        final Prefs prefs = Prefs.getInstance(ctx);

        // The count is saved before the purchase check returns, so launches by users without a
        // purchase still accumulate.
        int launches = prefs.getInt("appLaunchesCount");
        launches += 1;
        prefs.setInt("appLaunchesCount", launches);
        
        long rateScheduled = prefs.getLong("appRateScheduled");
        // A stored zero means not yet scheduled; the first prompt then falls due one interval
        // after the recorded first launch.
        if (rateScheduled == 0)
        {
            rateScheduled =
                    prefs.getLong("appFirstLaunchTime") + RATE_INTERVAL;
            prefs.setLong("appRateScheduled", rateScheduled);
        }
        
        if (!prefs.getBoolean("appPurchased") &&
            !prefs.isSubscriptionValid()) return;
        
        // The comparison is strict, so the prompt can first appear on the 21st counted launch, and
        // only once the scheduled time is in the past.
        if (launches > MIN_LAUNCHES &&
            rateScheduled < System.currentTimeMillis())
        {
            AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
            ad.setTitle(R.string.title_rate);

            CharSequence[] items =  new CharSequence[5];
            for (int j = 0; j < items.length; j++)
            {
                SpannableStringBuilder sb = new SpannableStringBuilder();
                for (int i = 0; i < 5; i += 1) 
                {
                    sb.append(" ");
                    // Row j shows 5-j filled stars, so row 0 has five and row 4 has one; for
                    // example, j=2 and i=3 gives 3>3 false, an empty star.
                    int starRes = ((5-j) > i) ? 
                            R.drawable.icon_starred : 
                                R.drawable.icon_starred_off;
                    ImageSpan span = new ImageSpan(ctx, starRes);
                    // The span covers only the space just appended, so each space is drawn as one
                    // star image.
                    sb.setSpan(span, sb.length()-1, sb.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                items[j] = sb;
            }
            
            ad.setSingleChoiceItems(items, -1, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Long.MAX_VALUE means the due-time check never passes again, whichever row
                    // was picked.
                    prefs.setLong("appRateScheduled", Long.MAX_VALUE);
                    dialog.dismiss();
                    if (which == 0)
                    {
                        // Go to Google Play for review
                        String appPackageName = ctx.getPackageName();
                        try 
                        {
                            // The market scheme needs the store app; if no activity handles it,
                            // the web listing is opened instead.
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        }
                        catch (ActivityNotFoundException anfe) 
                        {
                            ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                    else
                    {
                        Utils.showYesNoDialog(ctx, R.string.title_feedback_request, R.string.message_feedback_request, new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id)
                            {
                                Support.showConversation(ctx);
                            }
                        });
                    }
                }
            });
            ad.setNegativeButton(R.string.button_never, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	prefs.setLong("appRateScheduled", Long.MAX_VALUE);
                }
            });
            ad.setNeutralButton(R.string.button_later, new OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                	// Later reschedules one full interval from now, not from the first launch.
                	prefs.setLong("appRateScheduled",
                	        System.currentTimeMillis() + RATE_INTERVAL);
                }
            });
            			
            ad.show();
        }
    }
}

/*
 * Checks, under Robolectric, that the app's layouts hold every view the app code finds by id, each
 * of the type it is cast to, and that numeric resource ids kept in code resolve to the named
 * resources. A private inflater swaps the app's custom preview and list-item classes for stock
 * LinearLayout and RelativeLayout, so only the XML structure is exercised. assertView checks one
 * id and type, and assertField checks a whole field row. The second test asks Resources directly
 * for type and entry names.
 */
package net.ixsaza.pi3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts hold the views that their code looks up, with the types it casts them to, and the
 * resource ids that the code keeps as numbers resolve to the resources it means.
 */
@RunWith(PIRunner.class)
public class ResourcesTest {

    /**
     * The application from Robolectric's runtime; both inflation and resource lookups go through
     * it.
     */
    private final Context mCtx = RuntimeEnvironment.getApplication();

    /** Inflates a layout; the app's own row and preview classes are replaced by plain layouts. */
    private View inflate(int layout) {
        // cloneInContext gives a separate inflater, because setFactory2 may be set only once per
        // inflater and the shared one from LayoutInflater.from may already carry a factory.
        LayoutInflater inflater = LayoutInflater.from(mCtx).cloneInContext(mCtx);
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                if (name.startsWith("net.ixsaza.pi3.mainview.preview.")) return new android.widget.LinearLayout(ctx, attrs);
                if (name.startsWith("net.ixsaza.pi3.mainview.listitems.")) return new RelativeLayout(ctx, attrs);
                // Null lets the inflater build every other tag, framework widgets included, in the
                // normal way.
                return null;
            }
            // The older Factory signature is routed to the same logic with no parent.
            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                return onCreateView(null, name, ctx, attrs);
            }
        });
        // Inflating against a throwaway FrameLayout with attachToRoot false gives the root its XML
        // layout params without attaching it, and returns the layout's own root.
        return inflater.inflate(layout, new FrameLayout(mCtx), false);
    }

    /**
     * Fails when the id is missing from root's subtree or the view found is not an instance of
     * type; the message is the id's entry name, so a failure names the view.
     */
    private static void assertView(View root, int id, Class<?> type) {
        View v = root.findViewById(id);
        assertNotNull(root.getResources().getResourceEntryName(id), v);
        assertTrue(root.getResources().getResourceEntryName(id), type.isInstance(v));
    }

    /** The field row of BasePreviewLayout.setupField/initField/setFieldValueView. */
    private static void assertField(View field) {
        assertView(field, R.id.textTitle, TextView.class);
        assertView(field, R.id.textValue, TextView.class);
        assertView(field, R.id.imageLeft, ImageView.class);
        assertView(field, R.id.placeholderLeft, View.class);
        assertView(field, R.id.placeholderRight, View.class);
        assertView(field, R.id.separator, View.class);
        // indexOfChild only finds direct children, so textValue must sit directly in the content
        // group, not merely somewhere in the row.
        ViewGroup content = (ViewGroup) field.findViewById(R.id.content);
        assertTrue(content.indexOfChild(field.findViewById(R.id.textValue)) >= 0);
        ImageButton menu = (ImageButton) field.findViewById(R.id.btnMenu);
        // The notes move the button to the top; ContactPreviewLayout reads textValue from its parent.
        assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) menu.getLayoutParams())
                .getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertNotNull(((View) menu.getParent()).findViewById(R.id.textValue));
    }

    @Test
    public void layoutsHoldTheViewsTheirCodeLooksUp() {
        // The standalone single-field layout is itself one field row.
        assertField(inflate(R.layout.preview_single_field));
        // Each row lists a preview layout first, then the field ids it must contain. For example,
        // the note row expects seven fields, from fieldTitle to fieldSensitivity.
        int[][] fields = {
            { R.layout.preview_instance, R.id.fieldTitle, R.id.fieldStatus, R.id.fieldLocations, R.id.fieldDates,
                R.id.fieldDuration, R.id.fieldRecur, R.id.fieldAlarms, R.id.fieldAttendees, R.id.fieldTags,
                R.id.fieldAttachments, R.id.fieldSensitivity, R.id.fieldNote },
            { R.layout.preview_task, R.id.fieldStatus, R.id.fieldLocations, R.id.fieldDates, R.id.fieldRecur,
                R.id.fieldAlarms, R.id.fieldContext, R.id.fieldFolder, R.id.fieldParentChildren, R.id.fieldAction,
                R.id.fieldTags, R.id.fieldAttachments, R.id.fieldSensitivity, R.id.fieldNote },
            { R.layout.preview_note, R.id.fieldTitle, R.id.fieldNote, R.id.fieldFolder, R.id.fieldTags,
                R.id.fieldAttachments, R.id.fieldDate, R.id.fieldSensitivity },
            { R.layout.preview_contact, R.id.fieldTitle, R.id.fieldGroups },
        };
        for (int[] f : fields) {
            View root = inflate(f[0]);
            // Index 0 is the layout, so fields start at 1; a missing field gives null to
            // assertField, which then fails with a NullPointerException instead of an assertion
            // message.
            for (int i = 1; i < f.length; i++) assertField(root.findViewById(f[i]));
        }

        View task = inflate(R.layout.preview_task);
        // TaskPreviewLayout looks up textTitle from its root: the header's must come first.
        assertTrue(task.findViewById(R.id.containerHeader).findViewById(R.id.textTitle) == task.findViewById(R.id.textTitle));
        assertView(task, R.id.textCalendar, TextView.class);
        assertView(task, R.id.btnMenuHeader, ImageButton.class);
        // The four check images are looked up inside checkButton, so ones elsewhere in the task
        // preview would not count.
        for (int id : new int[] { R.id.imageCheckOuter, R.id.imageCheckInner, R.id.imageCheckBg, R.id.imageCheckCheck })
            assertView(task.findViewById(R.id.checkButton), id, ImageView.class);

        View note = inflate(R.layout.preview_note);
        // btnPlayPause counts only when it is inside containerPlayback.
        assertView(note.findViewById(R.id.containerPlayback), R.id.btnPlayPause, ImageButton.class);
        assertView(note, R.id.seekBar, SeekBar.class);
        assertView(note, R.id.textInfo, TextView.class);
        assertView(note, R.id.separatorPlayback, View.class);

        View contact = inflate(R.layout.preview_contact);
        // Each contact section only has to be some ViewGroup; its concrete layout class is left
        // open.
        for (int id : new int[] { R.id.containerPhones, R.id.containerEmails, R.id.containerAddresses,
                R.id.containerUrls, R.id.containerEvents, R.id.containerNotes })
            assertView(contact, id, ViewGroup.class);

        View row = inflate(R.layout.list_item_contact);
        assertView(row, R.id.textTitle, TextView.class);
        assertView(row, R.id.leftBadge, View.class);
        assertView(row, R.id.leftBadgePlaceholder, View.class);
        assertView(row, R.id.content, View.class);
        // ContactListItem hands the image's LayoutParams object to the placeholder as well.
        assertEquals(row.findViewById(R.id.imageContact).getParent(), row.findViewById(R.id.imageContactPlaceholder).getParent());
        // A positive width means a fixed size in the XML; MATCH_PARENT and WRAP_CONTENT are the
        // negative constants -1 and -2, so either would fail here.
        assertTrue(row.findViewById(R.id.imageContact).getLayoutParams().width > 0);

        View weather = inflate(R.layout.list_item_weather);
        assertView(weather, R.id.textTemp, TextView.class);
        assertView(weather, R.id.textDescription, TextView.class);
        // The same check for height: the weather image needs a fixed height.
        assertTrue(weather.findViewById(R.id.imageWeather).getLayoutParams().height > 0);

        View unlock = inflate(R.layout.unlock_code_dialog);
        assertView(unlock, R.id.editTextUnlockCode, EditText.class);
        assertView(unlock, R.id.textViewEmail, TextView.class);

        View notice = inflate(R.layout.activity_update_notice);
        assertView(notice, R.id.closeBtn, ImageButton.class);
        assertView(notice, R.id.getItOnPlay, ImageView.class);

        // The widget host applies the RemoteViews of TriggerWidgetProvider.
        View widget = new RemoteViews(mCtx.getPackageName(), R.layout.trigger_widget).apply(mCtx, new FrameLayout(mCtx));
        // The widget_layout id sits on the applied root itself, so it is compared with getId.
        assertEquals(R.id.widget_layout, widget.getId());
        assertView(widget, R.id.widget_imageview, ImageView.class);
        assertView(widget, R.id.widget_textview, TextView.class);
    }

    @Test
    public void numericIdsInTheCodeResolve() {
        Resources res = mCtx.getResources();
        // MainActivity passes the print range title to DateTimeSelectionActivity as "2131690978".
        assertEquals("string", res.getResourceTypeName(Integer.valueOf("2131690978")));
        assertEquals("title_print_range", res.getResourceEntryName(Integer.valueOf("2131690978")));
        // ActionMultiselect's move row: today, tomorrow, next Monday, more.
        String[] names = { "btn_date_today", "btn_date_tomorrow", "btn_date_next_monday", "btn_date_more" };
        // The ids are kept as one tilde-separated string, parsed with Integer.valueOf and paired
        // with names by position; getDrawable also proves that each id loads as a drawable.
        String[] ids = "2131230816~2131230852~2131230835~2131230833".split("~");
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], res.getResourceEntryName(Integer.valueOf(ids[i])));
            assertNotNull(res.getDrawable(Integer.valueOf(ids[i])));
        }
    }
}

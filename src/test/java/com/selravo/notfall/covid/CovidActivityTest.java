/*
 * Robolectric tests for the covid information list: the main button opens CovidActivity, whose
 * Groupie-backed RecyclerView must render every item kind. An expandable title adds and removes
 * rows, and a link row either shows a chooser dialog when several apps resolve the URL or starts
 * the only app directly. The tall screen qualifier lets every row be laid out at once, so view
 * holders exist at every adapter position. The package manager is fed ResolveInfo objects built by
 * app().
 */
package com.selravo.notfall.covid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.TestSupport;
import com.selravo.notfall.covid.adapter.BulletPointItem;
import com.selravo.notfall.covid.adapter.DividerItem;
import com.selravo.notfall.covid.adapter.EnumerationItem;
import com.selravo.notfall.covid.adapter.ExpandableTitleItem;
import com.selravo.notfall.covid.adapter.FeaturedPremiumItem;
import com.selravo.notfall.covid.adapter.FooterItem;
import com.selravo.notfall.covid.adapter.HeaderItem;
import com.selravo.notfall.covid.adapter.LinkItem;
import com.selravo.notfall.covid.adapter.TextItem;
import com.xwray.groupie.GroupAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;
import java.util.Set;

/**
 * 2000dp of height fits the whole list; on a shorter screen, rows outside the viewport would have
 * no view holder and the per-row checks would fail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CovidActivityTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void mainEntryOpensTheListShowingEveryItemKind() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bMainCovid).performClick();
        CovidActivity activity = Robolectric.buildActivity(CovidActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().visible().get();
        RecyclerView list = list(activity);

        Set<Class<?>> kinds = new HashSet<>();
        // Every adapter position must have a bound view holder while the item classes are
        // collected; the set must then equal all nine kinds.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            assertTrue("row " + i + " is shown", list.findViewHolderForAdapterPosition(i) != null);
            kinds.add(((GroupAdapter) list.getAdapter()).getItem(i).getClass());
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList(HeaderItem.class, TextItem.class, BulletPointItem.class,
                EnumerationItem.class, ExpandableTitleItem.class, LinkItem.class, DividerItem.class,
                FeaturedPremiumItem.class, FooterItem.class)), kinds);
        assertEquals(activity.getString(R.string.covid_header), text(list, R.id.tvSection));
        assertEquals(activity.getString(R.string.covid_footer), text(list, R.id.tvFooter));
        // The first enumeration row found carries the index "1".
        assertEquals("1", text(list, R.id.tvIndex));
    }

    @Test
    public void expandableTitleShowsAndHidesItsChildren() {
        CovidActivity activity = covid();
        RecyclerView list = list(activity);
        GroupAdapter adapter = (GroupAdapter) list.getAdapter();
        int rows = adapter.getItemCount();
        View title = row(list, ExpandableTitleItem.class);
        // Adapter position directly after the title, where expanded children appear.
        int next = list.getChildAdapterPosition(title) + 1;

        title.performClick();
        layout(list);
        // Expanding inserts two rows and shows the separator; the first inserted row carries the
        // stay-home title.
        assertEquals(rows + 2, adapter.getItemCount());
        assertEquals(View.VISIBLE, title.findViewById(R.id.vSeparator).getVisibility());
        assertEquals(activity.getString(R.string.covid_expandable_stay_home),
                ((TextView) list.findViewHolderForAdapterPosition(next).itemView.findViewById(R.id.tvTitle)).getText().toString());

        title.performClick();
        layout(list);
        assertEquals(rows, adapter.getItemCount());
        assertEquals(View.GONE, title.findViewById(R.id.vSeparator).getVisibility());
        // After collapsing, the row count is back and the position after the title again holds the
        // divider.
        assertTrue(adapter.getItem(next) instanceof DividerItem);
    }

    @Test
    public void linkOpensThroughTheChooserWhenSeveralAppsCanTakeIt() {
        CovidActivity activity = covid();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.covid_link_url)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app("org.example.browser1", "Browser 1"));
        // Two apps resolve the same view intent, which forces the chooser path.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app("org.example.browser2", "Browser 2"));

        row(list(activity), LinkItem.class).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's app list is found by walking the dialog's view tree.
        RecyclerView apps = find(chooser.getWindow().getDecorView(), RecyclerView.class);
        layout(apps);
        assertEquals(2, apps.getAdapter().getItemCount());
        // Rows follow the order the apps were added; tapping the second starts that app's
        // component with the original URL.
        assertEquals("Browser 2", ((TextView) apps.findViewHolderForAdapterPosition(1).itemView).getText().toString());
        apps.findViewHolderForAdapterPosition(1).itemView.performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(activity.getString(R.string.covid_link_url), started.getDataString());
        assertEquals(new ComponentName("org.example.browser2", "org.example.browser2.Main"), started.getComponent());
    }

    @Test
    public void linkWithOneAppStartsItWithoutTheChooser() {
        CovidActivity activity = covid();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.covid_link_url)));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(view, app("org.example.browser1", "Browser 1"));
        // With a single resolving app, the link starts at once and no alert dialog is shown.
        row(list(activity), LinkItem.class).performClick();
        assertEquals(activity.getString(R.string.covid_link_url), shadowOf(activity).getNextStartedActivity().getDataString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    private static CovidActivity covid() {
        return Robolectric.buildActivity(CovidActivity.class).setup().visible().get();
    }

    private static RecyclerView list(CovidActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rvCovid);
        layout(list);
        return list;
    }

    /** Lets the window lay out what the adapter announced; the tall screen fits every row. */
    private static void layout(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the view of the first adapter position whose item is an instance of kind, and fails
     * the test if none is.
     */
    private static View row(RecyclerView list, Class<?> kind) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (kind.isInstance(((GroupAdapter) list.getAdapter()).getItem(i))) {
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError("no " + kind.getSimpleName());
    }

    /**
     * findViewById on the list returns the first matching descendant in view order, so only the
     * first row with that id is read.
     */
    private static String text(RecyclerView list, int viewId) {
        return ((TextView) list.findViewById(viewId)).getText().toString();
    }

    /**
     * Depth-first search: returns the view itself if it matches, otherwise the first match among
     * its descendants, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Builds a minimal ResolveInfo. The activity name is packageName plus ".Main", which the link
     * test expects as the started component, and nonLocalizedLabel is the text the chooser row
     * shows.
     */
    private static ResolveInfo app(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        return info;
    }
}

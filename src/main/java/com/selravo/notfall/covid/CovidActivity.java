/*
 * Builds the COVID-19 screen as one groupie list of static items, in the order they are added. The
 * suspicion section is an expandable group under its title item. Taps reach a single adapter
 * listener, and only link items react. openUrl either starts the viewer directly or shows a dialog
 * listing every matching app, and onStop closes that dialog.
 */
package com.selravo.notfall.covid;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;
import com.selravo.notfall.adapter.AppChooserAdapter;
import com.selravo.notfall.covid.adapter.BulletPointItem;
import com.selravo.notfall.covid.adapter.DividerItem;
import com.selravo.notfall.covid.adapter.EnumerationItem;
import com.selravo.notfall.covid.adapter.ExpandableTitleItem;
import com.selravo.notfall.covid.adapter.FeaturedPremiumItem;
import com.selravo.notfall.covid.adapter.FooterItem;
import com.selravo.notfall.covid.adapter.HeaderItem;
import com.selravo.notfall.covid.adapter.LinkItem;
import com.selravo.notfall.covid.adapter.TextItem;
import com.selravo.notfall.covid.model.LinkModel;
import com.selravo.notfall.log.AppLog;
import com.xwray.groupie.ExpandableGroup;
import com.xwray.groupie.GroupAdapter;
import com.xwray.groupie.Item;
import com.xwray.groupie.OnItemClickListener;

import java.util.List;

/**
 * COVID-19 information list built from the covid items. A tapped link opens its URL, through the
 * app chooser when several apps can take it.
 */
public class CovidActivity extends AppCompatActivity {

    public static final String TAG = CovidActivity.class.getSimpleName();

    /**
     * Kept so that onStop can close the chooser once another app comes to the front.
     */
    private AlertDialog chooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_covid);

        GroupAdapter adapter = new GroupAdapter();
        adapter.add(new HeaderItem(getString(R.string.covid_header), R.drawable.ic_covid_header));
        adapter.add(new TextItem(getString(R.string.covid_text)));
        adapter.add(new BulletPointItem(getString(R.string.covid_bullet_fever)));
        adapter.add(new BulletPointItem(getString(R.string.covid_bullet_cough)));
        adapter.add(new BulletPointItem(getString(R.string.covid_bullet_smell)));
        // The numbers are passed explicitly; the second entry has no sub text.
        adapter.add(new EnumerationItem(1, getString(R.string.covid_enum_distance), getString(R.string.covid_enum_distance_sub)));
        adapter.add(new EnumerationItem(2, getString(R.string.covid_enum_hands), null));

        // The two bullets belong to the group and appear below its title item when the group is
        // expanded.
        ExpandableGroup suspicion = new ExpandableGroup(new ExpandableTitleItem(getString(R.string.covid_expandable_title)));
        suspicion.add(new BulletPointItem(getString(R.string.covid_expandable_stay_home)));
        suspicion.add(new BulletPointItem(getString(R.string.covid_expandable_call)));
        adapter.add(suspicion);

        adapter.add(new DividerItem());
        // The URL shown in the list is the one openUrl receives on a tap.
        adapter.add(new LinkItem(new LinkModel(getString(R.string.covid_link_title), getString(R.string.covid_link_url),
                R.drawable.ic_covid_link)));
        adapter.add(new FeaturedPremiumItem());
        adapter.add(new FooterItem(getString(R.string.covid_footer)));

        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(Item item, View view) {
                // Other item types ignore taps.
                if (item instanceof LinkItem) openUrl(((LinkItem) item).getUrl());
            }
        });

        RecyclerView rvCovid = findViewById(R.id.rvCovid);
        rvCovid.setLayoutManager(new LinearLayoutManager(this));
        rvCovid.setAdapter(adapter);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Flag 0 lists every activity that can view the URL.
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities(intent, 0);

        // Two or more matches get a dialog whose list is built by AppChooserAdapter from the
        // matches and the intent.
        if (resolveInfos.size() > 1) {
            RecyclerView rvApps = new RecyclerView(this);
            rvApps.setLayoutManager(new LinearLayoutManager(this));
            rvApps.setAdapter(new AppChooserAdapter(this, resolveInfos, intent));
            chooserDialog = new AlertDialog.Builder(this).setTitle(R.string.covid_open_with).setView(rvApps).show();
            return;
        }
        // With one match this opens it directly; with none the launch fails and is only logged, so
        // the tap does nothing visible.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AppLog.warn(TAG, "No app found to open " + url);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // the chosen app is in front now, so the chooser is done
        if (chooserDialog != null && chooserDialog.isShowing()) chooserDialog.dismiss();
    }
}

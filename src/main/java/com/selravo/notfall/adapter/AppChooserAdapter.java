/*
 * Lists resolved activities as icon-and-label rows and, on a tap, launches the given intent aimed
 * at the tapped activity. The constructor stores the list, the context and the intent in static
 * fields. The holders read those fields when clicked, so every holder acts on the values of the
 * most recently constructed adapter.
 */
package com.selravo.notfall.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class AppChooserAdapter extends RecyclerView.Adapter<AppChooserAdapter.AppChooserHolder> {
	/**
	 * Static so the static holder class can reach it; each construction replaces it.
	 */
	private static List<ResolveInfo> resolveInfos;
	private static Context context;
	private static Intent launchIntent;

	public static class AppChooserHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView labelView;
		public Drawable icon;

		public AppChooserHolder(View itemView) {
			super(itemView);
			labelView = itemView.findViewById(android.R.id.text1);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// The holder's adapter position indexes the same list that onBindViewHolder used, so
			// the tapped row maps to its own ResolveInfo.
			ResolveInfo info = resolveInfos.get(getAdapterPosition());

			// The shared intent is retargeted on every tap; addFlags ORs into the existing flags,
			// so repeated taps leave the same flag set.
			AppChooserAdapter.launchIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			AppChooserAdapter.launchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			AppChooserAdapter.context.startActivity(AppChooserAdapter.launchIntent);
		}
	}

	public AppChooserAdapter(Context ctx, List<ResolveInfo> resolveInfos, Intent launchIntent) {
		AppChooserAdapter.resolveInfos = resolveInfos;
		AppChooserAdapter.context = ctx;
		AppChooserAdapter.launchIntent = launchIntent;
	}

	@Override
	public void onBindViewHolder(AppChooserHolder holder, int position) {
		ResolveInfo info = resolveInfos.get(position);
		// The icon is kept on the holder and then drawn as the left compound drawable of the
		// single text row.
		holder.icon = info.loadIcon(AppChooserAdapter.context.getPackageManager());
		holder.labelView.setText(info.loadLabel(AppChooserAdapter.context.getPackageManager()).toString());
        Resources r = AppChooserAdapter.context.getResources();
        // Converts 12 dp to pixels for the current screen density; for example, a density of 2.0
        // gives 24 px between icon and label.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, r.getDisplayMetrics());
		holder.labelView.setCompoundDrawablesWithIntrinsicBounds(holder.icon, null, null, null);
		holder.labelView.setCompoundDrawablePadding(px);
	}

	@Override
	public AppChooserAdapter.AppChooserHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.select_dialog_item, parent, false);

		return new AppChooserHolder(view);
	}

	@Override
	public int getItemCount() {
		return resolveInfos.size();
	}

	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
	}
}

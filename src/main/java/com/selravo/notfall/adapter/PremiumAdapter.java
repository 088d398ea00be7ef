/*
 * Shows an intro card followed by one card per feature entry, and slides in each new position the
 * first time it appears. A click on a feature card reports the data index and name view to the
 * static listener. A click on the intro requests a purchase unless MainActivity.isPremium is set.
 * The intro text gets a premium or a purchase suffix once per adapter.
 */
package com.selravo.notfall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.model.RecordEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Position 0 is the intro card; every later position is a feature card bound from the item one
 * index lower, so every entry of the data is shown as a card.
 */
public class PremiumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface PremiumActionListener {
		void onItemClicked(int position, View nameView);

		void onPremiumPurchaseRequested();
	}

	/**
	 * Static so the static holders can reach it; clicks from any holder go to the latest
	 * constructed adapter's listener.
	 */
	private static PremiumActionListener actionListener;
	private List<RecordEntry> items;
	private Context context;
	/**
	 * Highest position animated so far; it starts at -1, so the first bound position animates.
	 */
	private int lastAnimatedPosition = -1;
	/**
	 * Guards the suffix: binding appends to the current text, so a second bind of a recycled intro
	 * would otherwise append again.
	 */
	private boolean premiumTextSet = false;

	private static class PremiumCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView nameView;
		TextView descriptionView;
		ImageView imageView;
		CardView cardView;

		PremiumCardHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.premiumName);
			descriptionView = itemView.findViewById(R.id.premiumDescription);
			imageView = itemView.findViewById(R.id.premiumImage);
			cardView = itemView.findViewById(R.id.cvRoot);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Subtracts 1 to turn the adapter position into a data index; position 3 reports index
			// 2, matching items.get(position - 1) in binding.
			PremiumAdapter.actionListener.onItemClicked(getAdapterPosition() - 1, v.findViewById(R.id.premiumName));
		}
	}

	private static class PremiumIntroHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView descriptionView;

		PremiumIntroHolder(View itemView) {
			super(itemView);
			descriptionView = itemView.findViewById(R.id.premiumDescription);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			if (!MainActivity.isPremium)
				PremiumAdapter.actionListener.onPremiumPurchaseRequested();
		}
	}

	public PremiumAdapter(Context ctx, List<RecordEntry> data, PremiumActionListener listener) {
		context = ctx;
		// A copy of the data, so later changes to the caller's list do not change the item count.
		items = new ArrayList<>(data);
		PremiumAdapter.actionListener = listener;
	}

	private void animateItem(View view, int position) {
	    // Only positions beyond the highest one animated slide in, so scrolling back up or
	    // rebinding does not replay the animation.
	    if (position > lastAnimatedPosition) {
	        Animation animation = AnimationUtils.loadAnimation(this.context, R.anim.slide_in_bottom);
	        view.startAnimation(animation);
	        lastAnimatedPosition = position;
	    }
	}

	@Override
	public int getItemCount() {
		// One extra position for the intro card at position 0.
		return items.size() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		// Each position gets its own view type, so a holder is only reused at its own position;
		// onCreateViewHolder only tells 0 apart from the rest.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		if (holder instanceof PremiumAdapter.PremiumCardHolder) {
			RecordEntry item = items.get(position - 1);
			PremiumCardHolder h = (PremiumCardHolder) holder;
			// The entry's id is used as a drawable resource id.
			h.imageView.setImageResource(item.getId());
			h.nameView.setText(item.getTitle());
			h.descriptionView.setText(item.getDescription());
			animateItem(h.cardView, position);
		} else {
			PremiumIntroHolder h = (PremiumIntroHolder) holder;

			if (!premiumTextSet) {
				premiumTextSet = true;

				// The suffix depends on the premium state at the first bind, and the format joins
				// the current text and the suffix directly.
				if (MainActivity.isPremium)
					h.descriptionView.setText(String.format(Locale.GERMAN, "%1$s%2$s", h.descriptionView.getText(),
							context.getString(R.string.premium_version_purchased)));
				else
					h.descriptionView.setText(String.format(Locale.GERMAN, "%1$s%2$s", h.descriptionView.getText(),
							context.getString(R.string.premium_purchase_addition)));
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_premium_card_intro, parent, false);
			return new PremiumIntroHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_premium_card, parent, false);
			return new PremiumCardHolder(view);
		}
	}
}

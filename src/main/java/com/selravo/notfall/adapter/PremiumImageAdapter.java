/*
 * Shows a list of drawable resources, one image per entry, in a single-type RecyclerView; the list
 * is kept as passed, so its current size sets the item count.
 */
package com.selravo.notfall.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;

import java.util.List;

public class PremiumImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private List<Integer> imageIds;

	private static class PremiumImageHolder extends RecyclerView.ViewHolder {
		ImageView imageView;

		PremiumImageHolder(View itemView) {
			super(itemView);
			imageView = itemView.findViewById(R.id.premiumImage);
		}
	}

	public PremiumImageAdapter(List<Integer> data) {
	    imageIds = data;
	}

	@Override
	public int getItemCount() {
	    return imageIds.size();
	}

	/**
	 * onCreateViewHolder only creates PremiumImageHolder, so the cast holds for every holder, and
	 * each entry is used as a drawable resource id.
	 */
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    ((PremiumImageHolder) holder).imageView.setImageResource(imageIds.get(position));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_premium_image, parent, false);
		return new PremiumImageHolder(view);
	}
}

/*
 * Builds a flat list of month headers and medicine rows from medicines sorted by expiry, then
 * shows it with two view types. The constructor sorts the data and inserts a header whenever the
 * month or year changes. Medicines without a date get one trailing header, and the last medicine
 * of each group is marked to hide its separator. Items and the selection listener are static, so
 * holders created by any instance use the latest constructed list.
 */
package com.selravo.notfall.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;
import com.selravo.notfall.model.Medicine;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MedicineChestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	public interface OnMedicineSelectedListener {
		void onMedicineSelected(Medicine medicine);
	}

	/**
	 * Static so the static MedicineViewHolder can look up the clicked entry; it stays null until
	 * the first adapter is built, which getItemCount allows for.
	 */
	private static List<ChestItem> items;
	private static OnMedicineSelectedListener selectionListener;
	private Context context;

	/**
	 * Each entry reports its view type, 0 for a header and 1 for a medicine, matching the split in
	 * onCreateViewHolder, and binds itself to a holder of that type.
	 */
	abstract class ChestItem {

	    public abstract int getViewType();

	    public abstract void bind(RecyclerView.ViewHolder holder);

	}

	private class MonthHeaderItem extends ChestItem {
	    /**
	     * null marks the group of medicines without an expiry date.
	     */
	    Calendar date = null;
		MonthHeaderItem(Calendar date) {
	        this.date = date;
	    }

	    @Override
	    public int getViewType() {
	        return 0;
	    }

	    @Override
	    public void bind(RecyclerView.ViewHolder holder) {
	        HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
	        String dateText = "";
	        if (date != null) {
	        	// Formats the German month name, a space and the year.
	        	dateText = new SimpleDateFormat("MMMM", Locale.GERMAN).format(date.getTime()) + " " + date.get(Calendar.YEAR);
	        }
	        else {
	        	dateText = context.getResources().getString(R.string.medicine_chest_without_date);
	        }
	        viewHolder.headerView.setText(dateText);
	    }

	}

	private class MedicineItem extends ChestItem {
	    Medicine medicine;
	    /**
	     * Set by the constructor for the last medicine before a header or at the end of the list,
	     * so no line is drawn between a group and the next header.
	     */
	    boolean hideSeparator = false;
		MedicineItem (Medicine medicine) {
	        this.medicine = medicine;
	    }

	    @Override
	    public int getViewType() {
	        return 1;
	    }

	    @Override
	    public void bind(RecyclerView.ViewHolder holder) {
	        MedicineViewHolder viewHolder = (MedicineViewHolder) holder;
	        viewHolder.nameView.setText(medicine.getName());
	        viewHolder.descriptionView.setText(medicine.getDescription());
	        viewHolder.expiredView.setText(medicine.getExpiredText());

            // Both branches set the visibility because holders are recycled, and a holder reused
            // from a hidden-separator row would otherwise keep it hidden.
            if (this.hideSeparator)
                viewHolder.separatorView.setVisibility(View.INVISIBLE);
            else
                viewHolder.separatorView.setVisibility(View.VISIBLE);
	    }

	    public Medicine getMedicine() {
	    	return medicine;
	    }
	}

	private static class HeaderViewHolder extends RecyclerView.ViewHolder {
		public final TextView headerView;
		HeaderViewHolder(View itemView) {
			super(itemView);
			headerView = itemView.findViewById(R.id.tvMedicineHeader);
		}

	}

	private static class MedicineViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		TextView nameView;
		TextView descriptionView;
		TextView expiredView;
        View separatorView;

		MedicineViewHolder(View itemView) {
			super(itemView);
			nameView = itemView.findViewById(R.id.tvMedicineName);
			descriptionView = itemView.findViewById(R.id.tvMedicineDescription);
			expiredView = itemView.findViewById(R.id.tvMedicineExpired);
			separatorView = itemView.findViewById(R.id.vSeparator);

			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Only medicine entries are passed to the listener; the adapter position indexes the
			// static items list.
			if (items.get(getAdapterPosition()) instanceof MedicineItem)
				MedicineChestAdapter.selectionListener.onMedicineSelected(((MedicineItem)items.get(getAdapterPosition())).getMedicine());
		}
	}

	public MedicineChestAdapter(Context ctx, List<Medicine> data, OnMedicineSelectedListener listener) {
	    MedicineChestAdapter.selectionListener = listener;
	    context = ctx;

	    // Sort by expiry date, medicines without a date go last
	    Collections.sort(data, new Comparator<Medicine>() {
            // Collections.sort is stable, so medicines with equal instants, or both without a
            // date, keep their incoming order; the caller's list is reordered in place.
            public int compare(Medicine m1, Medicine m2) {
            	if (m1.getExpired() == null)
            		return m2.getExpired() == null ? 0 : 1;
            	else if (m2.getExpired() == null)
            		return -1;
            	else if (m1.getExpired().getTimeInMillis() == m2.getExpired().getTimeInMillis())
            		return 0;
            	else
            		return m1.getExpired().getTimeInMillis() < m2.getExpired().getTimeInMillis() ? -1 : 1;
            }
        }); 

	    // Example: sorted medicines A and B in one month, C in a later month, and D and E without
	    // a date give header, A, B, header, C, header without date, D, E. The first medicine
	    // always gets a header, even when it has no date.
	    items = new ArrayList<>();
	    for (int i = 0; i < data.size(); i++) {
	        if (i == 0) {
	            items.add(new MonthHeaderItem(data.get(i).getExpired()));
	            items.add(new MedicineItem(data.get(i)));
	        } else {
	            Medicine prev = data.get(i - 1);
	            Medicine curr = data.get(i);
	            // A header is added only when the previous medicine has a date. Medicines without
	            // a date sort last, so once the previous one has none, every later one has none
	            // too and they share the single header.
	            if (prev.getExpired() != null)
		            if (curr.getExpired() == null ||
		                    (prev.getExpired().get(Calendar.MONTH) != curr.getExpired().get(Calendar.MONTH) || prev.getExpired().get(Calendar.YEAR) != curr.getExpired().get(Calendar.YEAR)))
		                items.add(new MonthHeaderItem(curr.getExpired()));
	            items.add(new MedicineItem(curr));
	        }
	    }

        // In the example above, B, C and E hide their separators, because each is followed by a
        // header or ends the list.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MedicineItem) {
                if (i == items.size() - 1 || items.get(i + 1) instanceof MonthHeaderItem)
                    ((MedicineItem)items.get(i)).hideSeparator = true;
            }
        }
	}

	@Override
	public int getItemCount() {
	    return (items == null ? 0 : items.size());
	}
	 
	@Override
	public int getItemViewType(int position) {
	    return items.get(position).getViewType();
	}
	
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
	    ChestItem item = items.get(position);
	    item.bind(holder);
	}
	
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// View type 1 builds a medicine row and any other value builds a header; headers are made
		// non-clickable.
		if (viewType == 1) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_medicine_chest, parent, false);
			return new MedicineViewHolder(view);
		} else {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_medicine_chest_header, parent, false);
            view.setClickable(false);
			return new HeaderViewHolder(view);
		}
	}
}

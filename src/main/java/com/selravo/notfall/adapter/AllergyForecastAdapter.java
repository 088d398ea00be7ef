/*
 * Shows one row per label together with that row's forecast icons for today, tomorrow and the day
 * after. The public constructor turns the four lists into arrays and passes them to the private
 * constructor. That constructor gives the labels to ArrayAdapter as its items, so the row count
 * follows the labels. getView then reads all four arrays at the same position.
 */
package com.selravo.notfall.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravo.notfall.R;

import java.util.List;

public class AllergyForecastAdapter extends ArrayAdapter<String> {
	private final Activity activity;
	private final String[] labels;
	private final Integer[] todayIcons;
	private final Integer[] tomorrowIcons;
	private final Integer[] dayAfterTomorrowIcons;

	/**
	 * Each of the three icon lists must hold at least as many entries as labels, because getView
	 * indexes them with row positions counted from the labels.
	 */
	public AllergyForecastAdapter(Activity activity, List<String> labels, List<Integer> todayIcons,
                                  List<Integer> tomorrowIcons, List<Integer> dayAfterTomorrowIcons) {
		this(activity, toStringArray(labels), toIntegerArray(todayIcons),
                toIntegerArray(tomorrowIcons), toIntegerArray(dayAfterTomorrowIcons));
	}

	private static Integer[] toIntegerArray(List<Integer> list) {
		return list.toArray(new Integer[list.size()]);
	}

	private static String[] toStringArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	private AllergyForecastAdapter(Activity activity, String[] labels, Integer[] todayIcons,
                                   Integer[] tomorrowIcons, Integer[] dayAfterTomorrowIcons) {
		// The label array becomes the adapter's data set, so getCount equals labels.length and the
		// positions passed to getView stay below it.
		super(activity, R.layout.allergy_forecast_row_item, labels);
		this.activity = activity;
		this.labels = labels;
		this.todayIcons = todayIcons;
		this.tomorrowIcons = tomorrowIcons;
		this.dayAfterTomorrowIcons = dayAfterTomorrowIcons;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (position < labels.length) {
			LayoutInflater inflater = activity.getLayoutInflater();
			// A fresh row is inflated on every call, so the recycled view passed in is replaced
			// rather than reused.
			view = inflater.inflate(R.layout.allergy_forecast_row_item, parent, false);

			TextView label = view.findViewById(R.id.pred_type);
			ImageView todayIcon = view.findViewById(R.id.pred_today);
			ImageView tomorrowIcon = view.findViewById(R.id.pred_tomorrow);
			ImageView dayAfterTomorrowIcon = view.findViewById(R.id.pred_aftertomorrow);

			label.setText(labels[position]);
			// Each icon entry is used directly as a drawable resource id.
			todayIcon.setImageResource(todayIcons[position]);
			tomorrowIcon.setImageResource(tomorrowIcons[position]);
			dayAfterTomorrowIcon.setImageResource(dayAfterTomorrowIcons[position]);
		}

		return view;
	}
}

/*
 * Lists nearby doctor results with a name and a rough distance, and ties each row to a map.
 * Tapping a row moves the camera to that doctor's location, while tapping the info icon opens a
 * detail screen. The constructor stores itself and the map in static fields. The static holder
 * reaches the doctor list through that instance, so every holder acts on the most recently
 * constructed adapter.
 */
package com.selravo.notfall.adapter;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;
import com.selravo.notfall.model.NearbyResult;
import com.selravo.notfall.nextdoctor.NextDoctorDetailActivity;

import java.util.List;

public class NextDoctorAdapter extends RecyclerView.Adapter<NextDoctorAdapter.NextDoctorHolder> {
	private static NextDoctorAdapter instance;
	private static com.google.android.gms.maps.GoogleMap map;

	static class NextDoctorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		public TextView titleView;
		public TextView distanceView;

		NextDoctorHolder(View itemView) {
			super(itemView);
			titleView = itemView.findViewById(R.id.header);
			distanceView = itemView.findViewById(R.id.footer);

			// The info icon has its own listener, so a tap on it opens the detail activity with
			// the result's reference and distance as extras.
			itemView.findViewById(R.id.ivInfo).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(itemView.getContext(), NextDoctorDetailActivity.class);
					intent.putExtra("reference", instance.doctors.get(getAdapterPosition()).getReference());
					intent.putExtra("distance", instance.doctors.get(getAdapterPosition()).getDistance());
					itemView.getContext().startActivity(intent);
				}
			});
			itemView.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// newLatLng only recentres the camera on the doctor's location and keeps the current
			// zoom; animateCamera moves there with an animation.
			NextDoctorAdapter.map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(instance.doctors.get(getAdapterPosition()).getLocation()));
		}
	}

	private List<NearbyResult> doctors;

	public NextDoctorAdapter(com.google.android.gms.maps.GoogleMap map, List<NearbyResult> data) {
	    doctors = data;
	    instance = this;
	    NextDoctorAdapter.map = map;
	}

	@Override
	public void onBindViewHolder(NextDoctorAdapter.NextDoctorHolder holder, int position) {
	    NearbyResult doctor = doctors.get(position);
	    holder.titleView.setText(doctor.getName());
	    // The distance is concatenated as-is between "ca." and "km"; for example, a distance of
	    // 1.2 reads "ca. 1.2 km".
	    holder.distanceView.setText("ca. " + doctor.getDistance() + " km");
	}

	@Override
	public NextDoctorAdapter.NextDoctorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.next_doctor_result_row_item, parent, false);
	    return new NextDoctorHolder(view);
	}
	
	@Override
	public int getItemCount() {
	    return doctors.size();
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	    super.onAttachedToRecyclerView(recyclerView);
	}
}

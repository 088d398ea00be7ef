/*
 * Lists the stored persons with a name, a subtitle and a photo, and reports taps to a listener.
 * The list is read from DataStore once, at construction. The listener is static, so holders
 * forward taps to the listener of the latest constructed adapter.
 */
package com.selravo.notfall.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;

import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter<PersonAdapter.PersonHolder> {
	public interface OnPersonClickListener {
		/**
		 * Receives the tapped row's adapter position as the person id, so ids are indexes into the
		 * list DataStore returned.
		 */
		void onPersonClicked(int personId);
	}

	static class PersonHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
	    TextView nameView;
	    TextView ageView;
	    ImageView imageView;

	    PersonHolder(View itemView) {
	        super(itemView);
	        nameView = itemView.findViewById(R.id.personName);
	        ageView = itemView.findViewById(R.id.personAge);
	        imageView = itemView.findViewById(R.id.personImage);

	        itemView.setOnClickListener(this);
	    }

	    @Override
	    public void onClick(final View v) {
	    	PersonAdapter.listener.onPersonClicked(getAdapterPosition());
	    }
	}

	private static OnPersonClickListener listener;
	private List<Person> persons;

	public PersonAdapter(Context ctx, OnPersonClickListener listener) {
	    persons = DataStore.getInstance().getPersons(ctx);
	    PersonAdapter.listener = listener;
	}

	/**
	 * Falls back to the generic person icon tinted in the primary color; the cast requires
	 * ic_person to resolve to a BitmapDrawable.
	 */
	private void setDefaultImage(PersonAdapter.PersonHolder holder) {
		Drawable drawable = ContextCompat.getDrawable(holder.imageView.getContext(), R.drawable.ic_person);
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        holder.imageView.setImageBitmap(bitmap);
        holder.imageView.setColorFilter(ContextCompat.getColor(holder.imageView.getContext(), R.color.ColorPrimary));
	}

	@Override
	public void onBindViewHolder(PersonAdapter.PersonHolder holder, int position) {
	    Person person = persons.get(position);
	    holder.nameView.setText(person.getFullName());
	    // Cleared first because holders are recycled and the subtitle is built by appending to the
	    // current text.
	    holder.ageView.setText("");
	    // isSelf returns a Boolean that may be null, and null counts as not self.
	    if (person.isSelf() != null && person.isSelf() == true) {
	        holder.ageView.setText(holder.nameView.getContext().getString(R.string.personaldata_field_self));
	    }

	    Integer age = person.getAge();
	    if (age != null) {
	    	// A comma is added only when the self label is already present. For example, self aged
	    	// 34 gives "<self label>, <age label>: 34", while any other person gives "<age label>:
	    	// 34".
	    	String komma = (holder.ageView.getText().toString().isEmpty() ? "" : ", ");
	        holder.ageView.setText(holder.ageView.getText() + komma + holder.nameView.getContext().getResources().getString(R.string.card_text_age) + ": " + age);
	    }

	    // A cached photo replaces the icon and clears any tint a recycled view kept from
	    // setDefaultImage; a missing path and a failed load both use the default icon.
	    if (person.getImagePath() != null) {
	        Bitmap personImage = ContactImageCache.getPersonImage(holder.nameView.getContext(), person);
	        if (personImage != null) {
	        	holder.imageView.setImageBitmap(personImage);
	        	holder.imageView.clearColorFilter();
	        } else {
	        	setDefaultImage(holder);
	        }
	    } else {
	    	setDefaultImage(holder);
	    }
	}

	@Override
	public PersonAdapter.PersonHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_person, parent, false);
	    return new PersonHolder(view);
	}

	@Override
	public int getItemCount() {
	    return persons.size();
	}
}

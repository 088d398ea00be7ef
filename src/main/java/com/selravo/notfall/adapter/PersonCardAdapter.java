/*
 * Shows persons as cards that open the detail screen on a tap and offer deletion on a long press.
 * Persons come from DataStore at construction. fromLockScreen changes both gestures: a tap adds an
 * extra to the detail intent and skips the shared-element transition, and a long press does
 * nothing. Deleting cancels all alarms, removes and saves the person, reschedules alarms, and
 * refreshes the list and the activity's button.
 */
package com.selravo.notfall.adapter;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.selravo.notfall.R;
import com.selravo.notfall.alarm.AlarmScheduler;
import com.selravo.notfall.alarm.ContactImageCache;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.personaldata.PersonalDataActivity;
import com.selravo.notfall.personaldata.PersonalDataDetailActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;

public class PersonCardAdapter extends RecyclerView.Adapter<PersonCardAdapter.PersonCardHolder> {
	private List<Person> persons;
	/**
	 * When true, cards only open details, with no transition and no delete dialog.
	 */
	private boolean fromLockScreen = false;
    private Context context;

	/**
	 * A non-static inner class, so it reads fromLockScreen, context and deletePerson of its own
	 * adapter.
	 */
	class PersonCardHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
	    TextView nameView;
	    TextView ageView;
	    ImageView imageView;
	    
	    PersonCardHolder(View itemView) {
	        super(itemView);
	        nameView = itemView.findViewById(R.id.personName);
	        ageView = itemView.findViewById(R.id.personAge);
	        imageView = itemView.findViewById(R.id.personImage);

	        itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
	    }

	    @Override
	    public void onClick(final View v) {
	        Intent intent = new Intent(v.getContext(), PersonalDataDetailActivity.class);
	        // The adapter position is sent as personId, so the detail screen must index the same
	        // DataStore list.
	        intent.putExtra("personId", getAdapterPosition());
	        
	        if (fromLockScreen)
	            intent.putExtra("fromlockscreen", true);

	        // The shared-element transition needs API 21 or later, and the cast needs context to
	        // be a PersonalDataActivity whenever the cards are not shown from the lock screen.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !fromLockScreen) {
	            String transitionName = context.getString(R.string.image_transition);

	            // Pairs the card's photo with the transition name so the image animates into the
	            // detail screen.
	            ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation((PersonalDataActivity) context, imageView, transitionName);
	            v.getContext().startActivity(intent, options.toBundle());
	        } else {
	            v.getContext().startActivity(intent);
	        }
	    }

        @Override
        public boolean onLongClick(final View v) {
            // Returning true consumes the long press, so no click follows it, and on the lock
            // screen nothing else happens.
            if (fromLockScreen)
                return true;

            MaterialDialog.Builder builder = new MaterialDialog.Builder(v.getContext());
            builder.title(R.string.dialog_peronaldata_delete_person_header);
            builder.content(R.string.dialog_peronaldata_delete_person_content);
            builder.negativeText(R.string.dialog_no);
            builder.positiveText(R.string.dialog_yes);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {
                    // The position is read when Yes is pressed, not when the dialog opened.
                    deletePerson(v.getContext(), getAdapterPosition());
                }
            });
            builder.show();

            return true;
        }
	}

	public PersonCardAdapter(Context ctx, boolean fromLockScreen) {
	    persons = DataStore.getInstance().getPersons(ctx);
        this.context = ctx;
	    this.fromLockScreen = fromLockScreen;
	}
	
	private void setDefaultImage(PersonCardAdapter.PersonCardHolder holder) {
		Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_person);
		Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
        holder.imageView.setImageBitmap(bitmap);
        holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.ColorPrimary));
	}

    /**
     * Needs context to be a PersonalDataActivity. Alarms are cancelled while the removed person is
     * still listed and rescheduled after the save. savePersons gets no list, so the removal relies
     * on persons being the list DataStore keeps.
     */
    public void deletePerson(Context context, int position) {
        AlarmScheduler.cancelAllAlarms(context);
        persons.remove(position);
        DataStore.getInstance().savePersons(context);
        AlarmScheduler.setAllAlarms(context);
        // Cards after the removed one shift down by one position, which the later adapter
        // positions used as personId then follow.
        this.notifyItemRemoved(position);
        ((PersonalDataActivity)context).updateFabVisibility();
    }

	@Override
	public void onBindViewHolder(PersonCardAdapter.PersonCardHolder holder, int position) {
	    Person person = persons.get(position);
	    holder.nameView.setText(person.getFullName());
	    // Cleared first because holders are recycled and the subtitle is built by appending; the
	    // comma and age follow the same rules as PersonAdapter.
	    holder.ageView.setText("");
	    if (person.isSelf() != null && person.isSelf() == true) {
	        holder.ageView.setText(context.getString(R.string.personaldata_field_self));
	    }

	    Integer age = person.getAge();
        if (age != null) {
        	String komma = (holder.ageView.getText().toString().isEmpty() ? "" : ", ");
	        holder.ageView.setText(holder.ageView.getText() + komma + context.getResources().getString(R.string.card_text_age) + ": " + age);
        }

		// A cached photo clears any leftover tint; a missing path or a failed load shows the
		// tinted default icon.
		if (person.getImagePath() != null) {
        	Bitmap personImage = ContactImageCache.getPersonImage(context, person);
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
	public PersonCardAdapter.PersonCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
	    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_view_person_card, parent, false);
	    return new PersonCardHolder(view);
	}
	
	@Override
	public int getItemCount() {
	    return persons.size();
	}
	
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
	    super.onAttachedToRecyclerView(recyclerView);
	}
	
}

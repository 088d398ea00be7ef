/*
 * Lists the stored persons in a RecyclerView and lets the user add one with a floating button. The
 * button creates an empty person, appends it to the DataStore and opens its edit screen by list
 * index. The window shows over the lock screen and wakes the display. When the activity starts
 * with the fromlockscreen extra, that flag goes to the adapter and the add button stays hidden.
 * onResume refreshes the list, the empty hint and the button each time the screen returns.
 */
package com.selravo.notfall.personaldata;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.selravo.notfall.MainActivity;
import com.selravo.notfall.R;
import com.selravo.notfall.adapter.PersonCardAdapter;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;

public class PersonalDataActivity extends AppCompatActivity {
	private FloatingActionButton addButton;
	private PersonCardAdapter adapter;
	/**
	 * Read once from the intent in onCreate, then used for the adapter mode and for the add button
	 * in onResume.
	 */
	private boolean fromLockScreen;
	/**
	 * Stops a quick second tap from creating another person before the edit screen opens; onResume
	 * clears it again.
	 */
	private boolean addClicked = false;

	/**
	 * Uses a fade as reenter transition on API 21 and newer.
	 */
	private void setFadeTransition() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Fade fade = new Fade();
			getWindow().setReenterTransition(fade);
		}
	}

	/**
	 * Without premium only one person is allowed, so the button is removed once any person exists;
	 * with premium it is shown. The hint is only turned visible here, never hidden.
	 */
	public void updateFabVisibility() {
		if (!MainActivity.isPremium) {
			if (DataStore.getInstance().getPersons(this).size() != 0) {
				addButton.setVisibility(View.GONE);
			} else {
				addButton.show();
			}
		} else {
			if (MainActivity.isPremium) {
				addButton.show();
			}
		}

		// show noPerson hint if no person exits
		if (DataStore.getInstance().getPersons(this).size() == 0) {
			findViewById(R.id.tvNoPerson).setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Slide animation that mirrors the one started in onCreate.
		overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let the screen appear over the keyguard and turn on and keep the display on.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_personal_data);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// get toolbar
		Toolbar toolbar = findViewById(R.id.tool_bar);
		setSupportActionBar(toolbar);

		// store value for later use
		fromLockScreen = getIntent().getExtras() != null
				&& getIntent().getExtras().getBoolean("fromlockscreen", false);

		// setup recycler view
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		RecyclerView recyclerView = findViewById(R.id.rvPersonList);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		// The adapter also receives the lock-screen flag.
		adapter = new PersonCardAdapter(this, fromLockScreen);
		recyclerView.setAdapter(adapter);

		// setup "add" button
		addButton = findViewById(R.id.fabAddPerson);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!addClicked) {
					// add new person
					DataStore.getInstance().addPerson(PersonalDataActivity.this, new Person());
					// directly open new person
					int newId = DataStore.getInstance().getPersons(PersonalDataActivity.this).size() - 1;
					// The new person is last in the list, so its index is size minus one. For
					// example, with two persons already stored the new one gets index 2, which is
					// passed on as personId.
					adapter.notifyItemInserted(newId);
					Intent intent = new Intent(PersonalDataActivity.this, PersonalDataEditActivity.class);
					intent.putExtra("personId", newId);
					PersonalDataActivity.this.startActivity(intent);
				}
				// Set even when the tap was ignored, so later taps do nothing until onResume.
				addClicked = true;
			}
		});

		setFadeTransition();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// refill all views and cards
		adapter.notifyDataSetChanged();
		// Re-enables the add button after returning from the edit screen.
		addClicked = false;

		// show no person hint if there is no person
		if (DataStore.getInstance().getPersons(this).size() == 0) {
			findViewById(R.id.tvNoPerson).setVisibility(View.VISIBLE);
		} else
			findViewById(R.id.tvNoPerson).setVisibility(View.GONE);

		// adapt add-person button
		if (fromLockScreen) {
			// Hidden both ways, so no person can be added from the lock screen.
			addButton.hide();
			addButton.setVisibility(View.GONE);
		} else
			updateFabVisibility();
	}
}

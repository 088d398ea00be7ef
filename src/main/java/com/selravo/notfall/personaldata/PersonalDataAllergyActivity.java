/*
 * Shows one allergy of one person, chosen by the personId and allergyId extras, and lets the user
 * edit it when the editing extra is true. Text fields write their value into the Allergy and save
 * all persons when they lose focus. Intensity is chosen from a single-choice dialog that a
 * tap-detecting touch listener opens. onCreate binds the views, locks them when read-only, fills
 * them, and then relabels them in the language from the lang extra. Closing the screen with every
 * field blank removes the allergy, and the delete icon removes it after confirmation.
 */
package com.selravo.notfall.personaldata;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.selravo.notfall.R;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.Allergy;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Person;
import com.selravo.notfall.translation.SubjectTranslations;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.Date;

public class PersonalDataAllergyActivity extends AppCompatActivity {
	private static final String TAG = PersonalDataAllergyActivity.class.getSimpleName();
	private Person person;
	private Allergy allergy;
	private EditText descriptionField;
	private EditText reactionField;
	private EditText intensityField;
	private EditText symptomsField;
	private ImageView deleteButton;
	/**
	 * False means read-only: fields are locked, empty ones are hidden and the delete icon is
	 * removed.
	 */
	private boolean editing;
	/**
	 * May be null, which keeps the layout's own labels.
	 */
	private SubjectTranslations.Language language;

	/**
	 * Fills all fields with allergy details. Hides empty fields when not editing.
	 */
	private void populateFields() {
		// fill description
		descriptionField.setText(allergy.getDescription());
		if ((allergy.getDescription() == null || allergy.getDescription().isEmpty()) && !editing)
			descriptionField.setVisibility(View.GONE);
		// fill reaction
		reactionField.setText(allergy.getReaction());
		if ((allergy.getReaction() == null || allergy.getReaction().isEmpty()) && !editing)
			reactionField.setVisibility(View.GONE);
		// fill intensity
		if (allergy.getIntensity() != null) {
			// The stored intensity is an index into this array, the same array the intensity
			// dialog lists, so a stored value matches the dialog row that set it.
			intensityField.setText(getResources()
					.getStringArray(R.array.personaldata_allergy_values_intensity)[allergy.getIntensity()]);
		} else if (!editing)
			intensityField.setVisibility(View.GONE);
		// fill symptoms
		symptomsField.setText(allergy.getSymptome());
		if ((allergy.getSymptome() == null || allergy.getSymptome().isEmpty()) && !editing)
			symptomsField.setVisibility(View.GONE);
	}

	/**
	 * Attaches the save-on-blur listener to the three text fields and the touch listener to
	 * intensity, each only if the layout contains that field.
	 */
	private void bindViews() {
		// get TextViews
		descriptionField = findViewById(R.id.etDescription);
		if (descriptionField != null)
			descriptionField.setOnFocusChangeListener(focusChangeListener);
		reactionField = findViewById(R.id.etReaction);
		if (reactionField != null)
			reactionField.setOnFocusChangeListener(focusChangeListener);
		intensityField = findViewById(R.id.etIntensity);
		if (intensityField != null)
			intensityField.setOnTouchListener(intensityTouchListener);
		symptomsField = findViewById(R.id.etSymptoms);
		if (symptomsField != null)
			symptomsField.setOnFocusChangeListener(focusChangeListener);
		deleteButton = findViewById(R.id.ivDeleteAllergy);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(PersonalDataAllergyActivity.this);
				materialDialogBuilder.title(R.string.dialog_peronaldata_delete_allergy_header);
				materialDialogBuilder.content(R.string.dialog_peronaldata_delete_allergy_content);
				materialDialogBuilder.positiveText(R.string.dialog_yes);
				materialDialogBuilder.negativeText(R.string.dialog_no);

				materialDialogBuilder.onPositive(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						// The removal is persisted by onPause, which runs as the activity
						// finishes.
						person.getAllergies().remove(allergy);
						PersonalDataAllergyActivity.this.finish();
						PersonalDataAllergyActivity.this.overridePendingTransition(
								R.anim.trans_right_in, R.anim.trans_right_out);
						dialog.dismiss();
					}
				});

				materialDialogBuilder.onNegative(new MaterialDialog.SingleButtonCallback() {
					@Override
					public void onClick(MaterialDialog dialog, DialogAction which) {
						dialog.dismiss();
					}
				});

				materialDialogBuilder.show();
			}
		});
	}

	/**
	 * Must run after bindViews because it uses the bound fields. Removing the touch listener also
	 * stops the intensity dialog from opening.
	 */
	private void disableEditing() {
		// disable editing if not editing
		if (!editing) {
			descriptionField.setFocusable(false);
			descriptionField.setClickable(false);
			descriptionField.setCursorVisible(false);
			reactionField.setFocusable(false);
			reactionField.setClickable(false);
			reactionField.setCursorVisible(false);
			intensityField.setFocusable(false);
			intensityField.setClickable(false);
			intensityField.setCursorVisible(false);
			intensityField.setOnTouchListener(null);
			symptomsField.setFocusable(false);
			symptomsField.setClickable(false);
			symptomsField.setCursorVisible(false);
			deleteButton.setVisibility(View.GONE);
		}
	}

	// Performs action when focus of EditText is lost (e.g. when user leaves
	// data in EditText)
	private View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Saves on blur rather than on each keystroke; onPause moves focus to the header so
			// the last edited field is saved too.
			if (!hasFocus) {
				AppLog.info(TAG, "Saving data for id: " + v.getId());
				// Intensity has no case because its dialog sets it, not typing.
				switch (v.getId()) {
					case R.id.etDescription:
						allergy.setDescription(descriptionField.getText().toString());
						break;
					case R.id.etReaction:
						allergy.setReaction(reactionField.getText().toString());
						break;
					case R.id.etSymptoms:
						allergy.setSymptome(symptomsField.getText().toString());
						break;
				}
				// Saves all persons on every blur, including ids with no matching case.
				DataStore.getInstance().savePersons(PersonalDataAllergyActivity.this);
			}
		}
	};

	/**
	 * Listens to onTouch-Events and shows the intensity dialog when clicking
	 * on the intensity field.
	 */
	private View.OnTouchListener intensityTouchListener = new View.OnTouchListener() {
		// State of the last ACTION_DOWN, compared against ACTION_UP.
		private float downX;
		private float downY;
		private long downTime;

		// true if the finger moved less than 30 px in both directions
		private boolean isTap(float x1, float x2, float y1, float y2) {
			float x = Math.abs(x1 - x2);
			float y = Math.abs(y1 - y2);
			AppLog.info(TAG, "X: " + x + " Y: " + y);
			// For example, a move of 12 by 29 px counts as a tap, but 30 by 0 does not.
			return x < 30 && y < 30;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Consuming ACTION_DOWN is needed to receive the later ACTION_UP, and returning true
			// keeps the field's own touch handling from running.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// get coordinates whilst finger presses field
				downX = event.getX();
				downY = event.getY();
				downTime = new Date().getTime();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				// if complete touch was rather a click then display the dialog
				float upX = event.getX();
				float upY = event.getY();
				// A tap is a release within 400 ms of the press and inside the 30 px box. A 250 ms
				// press that moves 10 px opens the dialog; a 500 ms press does not.
				if ((new Date().getTime() - downTime) <= 400 // not longer than
						// 400 ms
						&& isTap(downX, upX, downY, upY)) { // finger
					// position differs at
					// max 30 px
					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides any keyboard left open by another field before the dialog appears.
					mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);

					// get currently selected index (-1 if none)
					int selected = -1;
					if (allergy.getIntensity() != null) {
						selected = allergy.getIntensity();
					}

					// construct intensity dialog
					MaterialDialog.Builder materialDialogBuilder = new MaterialDialog.Builder(PersonalDataAllergyActivity.this);
					materialDialogBuilder.title(R.string.personaldata_allergy_field_intensity);
					materialDialogBuilder.items(R.array.personaldata_allergy_values_intensity);
					// Handles the selection as soon as a row is tapped, so no confirm button is
					// needed.
					materialDialogBuilder.alwaysCallSingleChoiceCallback();
					// Row 0 clears the value. Picking row 3 stores 3 and shows array entry 3,
					// while picking row 0 stores null and empties the field.
					materialDialogBuilder.itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
						@Override
						public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
							// selecting the first entry clears the intensity
							Integer intensityValue = which == 0 ? null : which;

							// set intensity value
							allergy.setIntensity(intensityValue);

							// set intensity text for selected value
							intensityField.setText(which == 0 ? "" :
									getResources().getStringArray(
											R.array.personaldata_allergy_values_intensity)[allergy
											.getIntensity()]);

							// Saved at once, because intensity has no focus listener to save it
							// later.
							DataStore.getInstance().savePersons(PersonalDataAllergyActivity.this);

							// dismiss dialog
							dialog.dismiss();
							return true;
						}
					});
					materialDialogBuilder.show();
				}
			}
			// Every event is consumed, including moves and cancels.
			return true;
		}
	};

	/**
	 * Returns whether description, reaction, intensity and symptoms are all empty.
	 *
	 * @return True if none of the fields is filled.
	 */
	private boolean areAllFieldsEmpty() {
		// Reads the visible texts, not the Allergy, so text made only of whitespace counts as
		// empty. The non-short-circuit & evaluates all four checks.
		return descriptionField.getText().toString().trim().isEmpty() &
				reactionField.getText().toString().trim().isEmpty() &
				intensityField.getText().toString().trim().isEmpty() &
				symptomsField.getText().toString().trim().isEmpty();
	}

	/**
	 * Replaces the header, hints and intensity text with translations. It runs after
	 * populateFields, so the translated intensity replaces the array text.
	 */
	private void applyLocalizedLabels() {
		if (language == null)
			return;

		((TextView) findViewById(R.id.tvHeader)).setText(
				SubjectTranslations.getText(language,
						SubjectTranslations.TextKey.ALLERGY));

		((TextInputLayout) findViewById(R.id.tiDescription)).setHint(
				SubjectTranslations.getText(language,
						SubjectTranslations.TextKey.DESCRIPTION));

		((TextInputLayout) findViewById(R.id.tiReaction)).setHint(
				SubjectTranslations.getText(language,
						SubjectTranslations.TextKey.REACTION));

		((TextInputLayout) findViewById(R.id.tiIntensity)).setHint(
				SubjectTranslations.getText(language,
						SubjectTranslations.TextKey.INTENSITY));

		((TextInputLayout) findViewById(R.id.tiSymptoms)).setHint(
				SubjectTranslations.getText(language,
						SubjectTranslations.TextKey.SYMPTOMS));

		// The translated list maps stored values 1 to 5 onto its five entries, hence the minus
		// one. For example, a stored 2 shows values[1], the slight general reaction text.
		if (allergy.getIntensity() != null && allergy.getIntensity() > 0) {
			String[] values = {
					SubjectTranslations.getText(language,
							SubjectTranslations.TextKey.LOCALIZED_SKIN_REACTION),
					SubjectTranslations.getText(language,
							SubjectTranslations.TextKey.SLIGHT_GENERAL_REACTION),
					SubjectTranslations.getText(language,
							SubjectTranslations.TextKey.PRONOUNCED_GENERAL_REACTION),
					SubjectTranslations.getText(language,
							SubjectTranslations.TextKey.GENERAL_THREATENING_REACTION),
					SubjectTranslations.getText(language,
							SubjectTranslations.TextKey.VITAL_ORGAN_FAILURE)
			};
			intensityField.setText(values[allergy.getIntensity() - 1]);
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
		// Same lock-screen and wake flags as the person list screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		setContentView(R.layout.activity_personal_data_allergy);
		overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

		// get person id
		Integer personId = getIntent().getExtras().getInt("personId", -1);
		// -1 is the default when the extra is absent.
		if (personId == -1) {
			AppLog.debug(TAG, "No personId was set in intents' extras! leaving activity");
			finish();
		}

		// get allergy id
		Integer allergyId = getIntent().getExtras().getInt("allergyId", -1);
		if (allergyId == -1) {
			AppLog.debug(TAG, "No allergyId was set in intents' extras! leaving activity");
			finish();
		}

		// get person including allergy
		person = DataStore.getInstance().getPersons(this).get(personId);
		// Both ids are list indices, one into the stored persons and one into that person's
		// allergies.
		allergy = person.getAllergies().get(allergyId);
		// Defaults to read-only when the extra is missing.
		editing = getIntent().getExtras().getBoolean("editing", false);
		AppLog.info(TAG, "Editing mode: " + editing);
		// Null when no lang extra is given, which makes applyLocalizedLabels do nothing.
		language = (SubjectTranslations.Language) getIntent().getExtras().get("lang");

		// Order matters: views are bound before they are locked, filled and relabelled, and labels
		// come last so translations override the filled text.
		bindViews();
		disableEditing();
		populateFields();
		applyLocalizedLabels();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// remove focus from text field
		findViewById(R.id.tvHeader).setFocusableInTouchMode(true);
		findViewById(R.id.tvHeader).requestFocus();
		// if not one field is filled when the screen closes then we delete the allergy
		if (isFinishing() && areAllFieldsEmpty()) {
			AppLog.info(TAG, "All fields are empty --> delete allergy");
			person.getAllergies().remove(allergy); // delete
		}
		// save data
		DataStore.getInstance().savePersons(this);
	}
}

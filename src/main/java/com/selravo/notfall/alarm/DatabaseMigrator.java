/*
 * Copies every person row of the legacy SQLite database into Person objects held by DataStore. For
 * each person it also copies that person's medications with dosages, diseases, allergies, doctors,
 * emergency contacts, scanned documents and insurance cards, and then saves. Three private helpers
 * read a column by name and return null when the column is missing or the read throws, so the copy
 * code only has to test for null. migrate opens DatabaseAccess and walks the person cursor. For
 * each person it opens one child cursor at a time, keyed by the person's _id, and closes it before
 * opening the next. At the end it copies a stored token into the cancel password and reports the
 * outcome through MigrationCallback.
 */
package com.selravo.notfall.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.selravo.notfall.database.DatabaseAccess;
import com.selravo.notfall.log.AppLog;
import com.selravo.notfall.model.Allergy;
import com.selravo.notfall.model.DataStore;
import com.selravo.notfall.model.Diagnosis;
import com.selravo.notfall.model.Doctor;
import com.selravo.notfall.model.EmergencyContact;
import com.selravo.notfall.model.Insurance;
import com.selravo.notfall.model.MedicationSchedule;
import com.selravo.notfall.model.Person;

import java.util.Calendar;

/**
 * Migrates the SQLite database from old version to new up-to-date version.
 */
public class DatabaseMigrator {

	private static final String logTag = DatabaseMigrator.class.getSimpleName();
	
	/**
	 * Extracts a BLOB from a Cursor field.
	 * 
	 * @param cursor the cursor
	 * @param field the field
	 * @return the BLOB content
	 */
	private static byte[] readBlobColumn(Cursor cursor, String field) {
		// Stays null unless getBlob succeeds, so a missing column and a read error both give null
		// to the caller.
		byte[] returnValue = null;
		
		try {
			// getColumnIndex gives -1 for a name the cursor does not have; that case returns at
			// once instead of reaching getBlob.
			int fieldCode = cursor.getColumnIndex(field);
			
			if(fieldCode == -1) {
				AppLog.info(logTag, "No field '"+field+"' in cursor "+cursor);
				return null;
			}
			
			returnValue = cursor.getBlob(fieldCode);
		} catch(Exception e) {
			AppLog.info(logTag, "Could not get Blob out of "+cursor+" for field "+field);
		}
		
		return returnValue;
	}
	
	/**
	 * Extracts an INTEGER from a Cursor field.
	 * 
	 * @param cursor the cursor
	 * @param field the field
	 * @return the INTEGER content
	 */
	private static Integer readIntColumn(Cursor cursor, String field) {
		// Boxed Integer so that null can mean a missing column or a failed read, which a primitive
		// int could not express.
		Integer returnValue = null;
		
		try {
			int fieldCode = cursor.getColumnIndex(field);
			
			if(fieldCode == -1) {
				AppLog.info(logTag, "No field '"+field+"' in cursor "+cursor);
				return null;
			}
			
			returnValue = cursor.getInt(fieldCode);
		} catch(Exception e) {
			AppLog.info(logTag, "Could not get Integer out of "+cursor+" for field "+field);
		}
		
		return returnValue;
	}
	
	/**
	 * Extracts a String from a Cursor field.
	 * 
	 * @param cursor the cursor
	 * @param field the field
	 * @return the String content
	 */
	private static String readStringColumn(Cursor cursor, String field) {
		// Callers compare the result with "1", "0" and the text "null", so a value stored as that
		// literal text is handled separately from a real null.
		String returnValue = null;
		
		try {
			int fieldCode = cursor.getColumnIndex(field);
			
			if(fieldCode == -1) {
				AppLog.info(logTag, "No field '"+field+"' in cursor "+cursor);
				return null;
			}
			
			returnValue = cursor.getString(fieldCode);
		} catch(Exception e) {
			AppLog.info(logTag, "Could not get String out of "+cursor+" for field "+field);
		}
		
		return returnValue;
	}
	
	/**
	 * Runs on the calling thread. The callback gets false with a null reason when the person query
	 * throws or a placeholder row is met, and true with a null reason after all person rows are
	 * copied.
	 */
	public static void migrate(Context context, MigrationCallback migrationCallback) {
		
		AppLog.info(logTag, "Start migrating process...");
		
		DatabaseAccess databaseAccess = new DatabaseAccess(context);
		
		// Must happen before any query below; every cursor in this method is obtained through this
		// open connection.
		databaseAccess.open();
		
		Cursor source = null;
		
		try {
			// A SQLiteException here is treated as there being no legacy database, so migration
			// reports false and returns.
			source = databaseAccess.getPersons();
		} catch (SQLiteException ex) {
			AppLog.error(logTag, "No database available, skipping migration", ex);
			migrationCallback.onMigrationFinished(false, null);
			return;
		}
		
		// for each person
		while(source.moveToNext())
		{
			// if we find an empty aka default record we have to abort case we have no person at first
			if((readStringColumn(source, "vorname") == null) && (readStringColumn(source, "nachname") == null) && ("1".equals(readStringColumn(source, "ich")))) {
				// A row with no first name, no family name and ich = "1" counts as the placeholder
				// record; both cursor and connection are closed before reporting false. Persons
				// saved in earlier iterations stay saved.
				source.close();
				databaseAccess.close();
				migrationCallback.onMigrationFinished(false, null);
				return;
			}
			
			// migrate person
			Person person = new Person();
			
			person.setName(readStringColumn(source, "vorname"));
			person.setFamilyName(readStringColumn(source, "nachname"));
			// The person is marked as self only when the column text is exactly "1".
			person.setSelf("1".equals(readStringColumn(source, "ich")) && !"null".equals(readStringColumn(source, "ich")));
			
			Integer gender = readIntColumn(source, "geschlecht");
			
			// Zero, negative or missing gender leaves the Person's gender untouched.
			if((gender != null) && (gender > 0)) {
				person.setGender(gender);
			}
			
			// e.g.: 13.06.1985
			String birthdate = readStringColumn(source, "geburtsdatum");
			
			// Parses "13.06.1985": the first dot is at 2, so the day is "13"; the text between the
			// dots is "06", giving month 5 (June); after the last dot comes year "1985". The time
			// of day stays at the current time. A value without dots makes substring or parseInt
			// throw, and the exception leaves migrate.
			if((birthdate != null) && !birthdate.isEmpty()) {
				Calendar birthdateProper = Calendar.getInstance();
				birthdateProper.set(Calendar.DAY_OF_MONTH, Integer.parseInt(birthdate.substring(0, birthdate.indexOf("."))));
				birthdateProper.set(Calendar.MONTH, Integer.parseInt(birthdate.substring(birthdate.indexOf(".")+1, birthdate.lastIndexOf(".")))-1); // Calendar's MONTH is zero-based
				birthdateProper.set(Calendar.YEAR, Integer.parseInt(birthdate.substring(birthdate.lastIndexOf(".")+1, birthdate.length())));
				
				person.setBirthdate(birthdateProper);
			}
			
			person.setHealthInsuranceNumber(readStringColumn(source, "kvnummer"));
			person.setStreet(readStringColumn(source, "strasse"));
			person.setZip(readStringColumn(source, "plz"));
			person.setCity(readStringColumn(source, "ort"));
			person.setPersonHeight(readStringColumn(source, "groesse"));
			person.setPersonWeight(readStringColumn(source, "gewicht"));
			person.setPregnant("1".equals(readStringColumn(source, "schwanger")));
			person.setOrganDonor("1".equals(readStringColumn(source, "organspender")));
			
			String bloodGroup = readStringColumn(source, "blutgruppe_abnull");
			
			// "0" and the literal text "null" both mean no blood group; any other text must parse
			// as an int or parseInt throws.
			if((bloodGroup != null) && !"0".equals(bloodGroup) && !"null".equals(bloodGroup)) {
				person.setBloodGroup(Integer.parseInt(bloodGroup));
			}
			
			String rhesusFactor = readStringColumn(source, "blutgruppe_rhesus");
			
			if((rhesusFactor != null) && !"0".equals(rhesusFactor) && !"null".equals(rhesusFactor)) {
				person.setRhesusFactor(Integer.parseInt(rhesusFactor));
			}
			
			person.setPersonalNumber(readStringColumn(source, "perskennnummer"));
			person.setCardNumber(readStringColumn(source, "kartenkennnummer"));
			person.setCarrierNumber(readStringColumn(source, "traegerkennnunmmer"));
			
			String expireYear = readStringColumn(source, "ablaufdatum");
			
			// The column holds only a year, so "2020" becomes 1 January 2020, keeping the current
			// time of day.
			if((expireYear != null) && !expireYear.trim().isEmpty()) {
				Calendar expireDate = Calendar.getInstance();
				expireDate.set(Calendar.DAY_OF_MONTH, 1);
				expireDate.set(Calendar.MONTH, Calendar.JANUARY);
				expireDate.set(Calendar.YEAR, Integer.parseInt(expireYear));
				person.setExpireDate(expireDate);
			}
			
			// medication for person
			Cursor medicationSource = databaseAccess.getRowsForPerson("medikation", source.getInt(source.getColumnIndex("_id")));
			
			while(medicationSource.moveToNext()) {
			
				// Dosage rows are fetched by the medication's _id before the medication itself is
				// built, and this cursor is closed right after the dosage loop.
				Cursor dosageSource = databaseAccess.getDosagesByMedication(medicationSource.getLong(medicationSource.getColumnIndex("_id")));
				
				// migrate medication
				MedicationSchedule medication = new MedicationSchedule();
				
				medication.setDetails(readStringColumn(medicationSource, "bemerkung"));
				medication.setDailyFlag("1".equals(readStringColumn(medicationSource, "taeglverordnung")));
				medication.setDescription(readStringColumn(medicationSource, "bezeichnung"));
				
				// dosages for medication
				while(dosageSource.moveToNext()) {
					// migrate dosage
					// An empty or missing dosierung gives no amount, and the slots get no dose.
					String dosage = readStringColumn(dosageSource, "dosierung");
					Double amount = (dosage == null || dosage.isEmpty()) ? null : Double.parseDouble(dosage);
					// Each time slot is true only when its column text is exactly "1".
					boolean morning = (readStringColumn(dosageSource, "morgends") != null) && "1".equals(readStringColumn(dosageSource, "morgends")) && !"null".equals(readStringColumn(dosageSource, "morgends"));
					boolean midday = (readStringColumn(dosageSource, "mittags") != null) && "1".equals(readStringColumn(dosageSource, "mittags")) && !"null".equals(readStringColumn(dosageSource, "mittags"));
					boolean evening = (readStringColumn(dosageSource, "abends") != null) && "1".equals(readStringColumn(dosageSource, "abends")) && !"null".equals(readStringColumn(dosageSource, "abends"));
					boolean night = (readStringColumn(dosageSource, "nachts") != null) && "1".equals(readStringColumn(dosageSource, "nachts")) && !"null".equals(readStringColumn(dosageSource, "nachts"));
					int weekday;
					
					// Daily medications give every dosage row weekday 7. Otherwise the stored
					// wochentag is shifted down by one, so 1 becomes 0. Rows without wochentag are
					// skipped by continue and add no dosage.
					if(medication.getDailyFlag()) {
						weekday = 7;
					} else {
						Integer wochentag = readIntColumn(dosageSource, "wochentag");
						
						if(wochentag != null) {
							weekday = wochentag - 1; // stored weekday is offset by one
						} else {
							continue;
						}
					}
					
					medication.addDosage(weekday, amount, morning, midday, evening, night);
				}
				dosageSource.close();
				
				// don't consider medication without any data
				if(
						(medication.getDescription() == null || medication.getDescription().isEmpty())
						& (medication.getDetails() == null || medication.getDetails().isEmpty())
				) {
					// skip this medication
				} else {
					// Kept only when the description or the details is non-empty.
					person.getMedications().add(medication);
				}
			}
			medicationSource.close();
			
			// diseases
			Cursor diseaseSource = databaseAccess.getRowsForPerson("krankheit", source.getInt(source.getColumnIndex("_id")));
			
			while(diseaseSource.moveToNext()) {
				Diagnosis diagnosis = new Diagnosis();
				
				diagnosis.setDescription(readStringColumn(diseaseSource, "bezeichnung"));
				diagnosis.setDetails(readStringColumn(diseaseSource, "bemerkung"));

				// e.g.: 13.06.1985
				String since = readStringColumn(diseaseSource, "erstauftreten");
				
				// Same dd.MM.yyyy parsing as the birthdate, e.g. "01.02.2010" gives day 1, month 1
				// (February), year 2010.
				if((since != null) && !since.isEmpty()) {
					Calendar sinceProper = Calendar.getInstance();
					sinceProper.set(Calendar.DAY_OF_MONTH, Integer.parseInt(since.substring(0, since.indexOf("."))));
					sinceProper.set(Calendar.MONTH, Integer.parseInt(since.substring(since.indexOf(".")+1, since.lastIndexOf(".")))-1);
					sinceProper.set(Calendar.YEAR, Integer.parseInt(since.substring(since.lastIndexOf(".")+1, since.length())));
					
					diagnosis.setSince(sinceProper);
				}
				
				diagnosis.setTreatment(readStringColumn(diseaseSource, "behandlungsstatus"));
				
				// don't consider disease without any data
				if(
						(diagnosis.getDescription() == null)
						& (diagnosis.getDetails() == null)
						& (diagnosis.getTreatment() == null)
						& (diagnosis.getSince() == null)
				) {
					// skip this disease
				} else {
					// Kept when any of the four fields is non-null; unlike medications, an empty
					// string here still counts as data.
					person.getDiseases().add(diagnosis);
				}
			}
			diseaseSource.close();
			
			Cursor allergySource = databaseAccess.getRowsForPerson("allergie", source.getInt(source.getColumnIndex("_id")));
			
			// allergies
			while(allergySource.moveToNext()) {
				Allergy allergy = new Allergy();
				
				allergy.setDescription(readStringColumn(allergySource, "bezeichnung"));
				allergy.setReaction(readStringColumn(allergySource, "reaktion"));
				allergy.setSymptome(readStringColumn(allergySource, "symptome"));
				
				Integer intensity = readIntColumn(allergySource, "schweregrad");
				if(intensity != null) {
					// fix as intensity is defined with a prefix of 50 in DB
					if(intensity > 50) {
						// Severity is stored with an offset of 50, so 53 becomes 3; values of 50
						// or less leave intensity null.
						allergy.setIntensity(intensity - 50);
					}
				}
				
				// don't consider allergy without any data
				if(
						(allergy.getDescription() == null)
						& (allergy.getReaction() == null)
						& (allergy.getIntensity() == null)
						& (allergy.getSymptome() == null)
				) {
					// skip this allergy
				} else {
					// Kept when any of description, reaction, intensity or symptoms is non-null.
					person.getAllergies().add(allergy);
				}
			}
			allergySource.close();
			
			Cursor doctorSource = databaseAccess.getRowsForPerson("hausarzt", source.getInt(source.getColumnIndex("_id")));
			
			// doctors
			while(doctorSource.moveToNext()) {
				Doctor doctor = new Doctor();
				
				doctor.setDescription(readStringColumn(doctorSource, "bezeichnung"));
				doctor.setDetail(readStringColumn(doctorSource, "bemerkung"));
				doctor.setCity(readStringColumn(doctorSource, "ort"));
				doctor.setPhone(readStringColumn(doctorSource, "telefon"));
				doctor.setStreet(readStringColumn(doctorSource, "strasse"));
				doctor.setZip(readStringColumn(doctorSource, "plz"));
				
				Integer subject = readIntColumn(doctorSource, "fachgebiet");
				// fix wrong entries
				if((subject != null) && (subject == 87)) {
					// 87 is checked first and maps to 23; without that branch it would fall into
					// the offset-56 branch and become 31. Other values above 55 map as value minus
					// 56, e.g. 60 gives 4; 55 or less leaves the subject unset.
					doctor.setSubject(87-64);
				} else  if((subject != null) && (subject > 55)) {
					doctor.setSubject(subject-56);
				}
				
				// don't consider doctor without any data
				if(
						doctor.getAddress() == null
						& (doctor.getDetail() == null || doctor.getDetail().isEmpty())
						& (doctor.getPhone() == null || doctor.getPhone().isEmpty())
				) {
					// skip this doctor
				} else {
					// Kept when getAddress is non-null or detail or phone is non-empty.
					person.getDoctors().add(doctor);
				}
			}
			doctorSource.close();
			
			Cursor contactSource = databaseAccess.getRowsForPerson("kontakt", source.getInt(source.getColumnIndex("_id")));
			
			// Makes sure at most one migrated contact is the default, even if several rows have
			// standard = "1".
			boolean defaultContactModified = false;
			
			// contacts
			while(contactSource.moveToNext()) {
				EmergencyContact contact = new EmergencyContact();
				
				contact.setName(readStringColumn(contactSource, "bezeichnung"));
				contact.setPhone(readStringColumn(contactSource, "telefon"));
				
				// set only the first contact found with standard to true
				if(!defaultContactModified && "1".equals(readStringColumn(contactSource, "standard"))) {
					contact.setDefaultContact(true);
					defaultContactModified = true;
				} else {
					contact.setDefaultContact(false);
				}
				
				contact.setDetails(readStringColumn(contactSource, "bemerkung"));
				contact.setEmail(readStringColumn(contactSource, "email"));
				
				Integer type = readIntColumn(contactSource, "beziehung");
				if((type != null) && (type > 78)) {
					// Relationship is stored with an offset of 78, so 80 becomes 2; 78 or less
					// leaves it unset.
					contact.setRelationship(type - 78);
				}
				
				// don't consider contact without any data
				if(
						(contact.loadName(context) == null || contact.loadName(context).isEmpty())
						& (contact.loadPhone(context) == null || contact.loadPhone(context).isEmpty())
						& (contact.loadEmail(context) == null || contact.loadEmail(context).isEmpty())
				) {
					// skip this contact
				} else {
					// Emptiness is judged through loadName, loadPhone and loadEmail with the
					// context rather than through the raw fields just set.
					person.getContacts().add(contact);
				}
			}
			contactSource.close();
			
			// save persons to access them via DataStore
			DataStore.getInstance().getPersons(context).add(person);
			
			// store the scanned documents with the person
			byte[] drivingLicence = readBlobColumn(source, "fuehrerschein");
			
			// A missing or zero-length blob leaves the driving licence unset.
			if(drivingLicence != null && drivingLicence.length != 0) {
				person.setDrivingLicence(drivingLicence);
			}
			
			byte[] identityCard = readBlobColumn(source, "personalausweis");
			
			// Same rule for the identity card: only a non-empty blob is stored.
			if(identityCard != null && identityCard.length != 0) {
				person.setIdentityCard(identityCard);
			}
			
			// insurance card
			Cursor insuranceCardSource = databaseAccess.getCards();
			
			// getCards returns card rows that are not filtered by person, so for each person the
			// whole card table is scanned and filtered here.
			while(insuranceCardSource.moveToNext()) {
				Integer personId = readIntColumn(insuranceCardSource, "person_id");
				Integer personToCheckId = readIntColumn(source, "_id");
				
				// get only insurance cards for this person
				if((personId == null) || !personId.equals(personToCheckId)) {
					// Cards with no person_id, or with one that differs from the current person's
					// _id, are skipped; equals compares the Integer values.
					continue;
				}
				
				// its still the same person, get the insurance details
				Insurance insuranceCard = new Insurance();
				
				// Remarks and the card number are copied as raw blobs, not as strings.
				insuranceCard.setDetails(readBlobColumn(insuranceCardSource, "bemerkung"));
				insuranceCard.setInstitute(readStringColumn(insuranceCardSource, "institut"));
				
				Integer type = readIntColumn(insuranceCardSource, "typ");
				// fix as type is defined with a prefix of 88 in DB
				if((type != null) && (type > 87)) {
					// Type is stored with an offset of 88, so 88 gives 0 and 90 gives 2; 87 or
					// less leaves the type null.
					insuranceCard.setType(type - 88);
				}
				
				insuranceCard.setNumber(readBlobColumn(insuranceCardSource, "nummer"));
				
				// e.g.: 13.06.1985
				String expireDate = readStringColumn(insuranceCardSource, "gueltigkeit");
				
				if((expireDate != null) && !expireDate.isEmpty()) {
					Calendar expireDateProper = Calendar.getInstance();
					expireDateProper.set(Calendar.DAY_OF_MONTH, Integer.parseInt(expireDate.substring(0, expireDate.indexOf("."))));
					expireDateProper.set(Calendar.MONTH, Integer.parseInt(expireDate.substring(expireDate.indexOf(".")+1, expireDate.lastIndexOf(".")))-1);
					expireDateProper.set(Calendar.YEAR, Integer.parseInt(expireDate.substring(expireDate.lastIndexOf(".")+1, expireDate.length())));
					
					insuranceCard.setExpireDate(expireDateProper);
				}
				
				// set only if the type could be extracted successfully
				if(insuranceCard.getType() != null) {
					// Cards whose type could not be derived are dropped, whatever other fields
					// they have.
					person.getCards().add(insuranceCard);
				}
			}
			insuranceCardSource.close();
			
			// Saved once per person, so every person copied before a later abort is already
			// persisted.
			DataStore.getInstance().savePersons(context);
		}
		// Closed only after every person row and its child cursors are done.
		source.close();
		
		// An empty token means none was stored, and the cancel password is left as is.
		SharedPreferences settings = context.getSharedPreferences("UserValues", Context.MODE_PRIVATE);
		String password = settings.getString("cardsencryptedtoken", "");
		
		if(!password.isEmpty()) {
			DataStore.getInstance().setCancelPassword(context, password);
		}
		
		// Closed after the last database read; the token copy above uses only SharedPreferences.
		databaseAccess.close();
		
		AppLog.info(logTag, "Successfully migrated! YES");
		
		// Reached only when the loop ran to the end without meeting a placeholder row; the reason
		// is always null here.
		migrationCallback.onMigrationFinished(true, null);
	}
}

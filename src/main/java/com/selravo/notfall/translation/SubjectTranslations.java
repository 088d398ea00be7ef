/*
 * Holds fixed label texts for five languages in static maps keyed by TextKey, and serves them
 * through three static lookups that pick a map by Language. A separate map turns a stored numeric
 * doctor subject id into a TextKey, so a subject name takes two steps: id to key, then key to
 * text. getText and getSubjectText log each request and its result. When an entry is missing or
 * empty, both log a warning and return an empty string, so they always hand back a non-null
 * String. getSubjectTexts fills an array instead, walking subject ids upward from 1 to build a
 * list of subject names. Every map is filled once when the class is initialized, and no method
 * here writes to any map afterward.
 */
package com.selravo.notfall.translation;

import com.selravo.notfall.log.AppLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Static-only holder with no instance fields. Each lookup reads the class-level maps, so its
 * result depends only on the arguments passed in.
 */
public class SubjectTranslations {

    /**
     * Selects which text map a lookup reads: GERMAN, ENGLISH, FRENCH, SPAIN and ITALY choose
     * germanTexts, englishTexts, frenchTexts, spanishTexts and italianTexts. The switches in
     * getText and getSubjectText cover all five constants, so their default branch is reached only
     * if a constant is added here without a matching case; that branch then yields an empty string
     * and a warning. The constant's name() also appears in every log line, so renaming a constant
     * changes the logs.
     */
    public enum Language {
        GERMAN,
        ENGLISH,
        FRENCH,
        /**
         * Selects spanishTexts in getText and getSubjectText; in getSubjectTexts it falls through
         * to the default branch like FRENCH and ITALY.
         */
        SPAIN,
        ITALY
    }

    /**
     * Names one label independently of language; every language map uses these constants directly
     * as its keys. If the selected map has no entry for a constant, getText returns an empty
     * string and logs a warning that names the constant through name(). The spelling written here
     * is therefore what appears in the log. Renaming a constant changes those messages but not the
     * stored texts.
     */
    public enum TextKey {
        PERSONAL_DATA,
        ME,
        NAME,
        FAMILY_NAME,
        BIRTHDAY,
        INSURANCE_NUMBER,
        STREET,
        ZIP,
        CITY,
        HEIGHT,
        WEIGHT,
        GENDER,
        MALE,
        FEMALE,
        ORGAN_DONOR,
        PREGNANT,
        BLOOD_GROUP,
        UNKNOWN,
        INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT,
        PERSONAL_NUMBER,
        CARRIER_NUMBER,
        CARD_NUMER,
        EXPIRES,
        MEDICATION,
        DESCRIPTION,
        DETAILS,
        DAILY,
        DOSAGE,
        NO_DOSAGE,
        PIECES,
        MORNING,
        NOON,
        EVENING,
        NIGHT,
        MONDAY,
        TUESDAY,
        WEDNESDAY,
        THURSDAY,
        FRIDAY,
        SATUREDAY,
        SUNDAY,
        DISEASES,
        LAST_VACCINATION,
        DISEASE,
        TREATMENT,
        SINCE,
        ALLERGY,
        ALLERGIES,
        REACTION,
        INTENSITY,
        SUBJECT,
        PHONE,
        HOMEPAGE,
        CONTACT,
        CONTACTS,
        RELATIONSHIP,
        EMAIL,
        STANDARD,
        /**
         * These five constants, from LOCALIZED_SKIN_REACTION to VITAL_ORGAN_FAILURE, carry the
         * reaction intensity labels. In every language map their texts run from a local skin
         * reaction up to the failure of a vital organ.
         */
        LOCALIZED_SKIN_REACTION,
        SLIGHT_GENERAL_REACTION,
        PRONOUNCED_GENERAL_REACTION,
        GENERAL_THREATENING_REACTION,
        VITAL_ORGAN_FAILURE,
        NOT_SPECIFIED,
        FAMILY,
        FRIEND,
        ATTENDING_PHYSICAN,
        /**
         * INTERNAL_MEDICINE through ORTHOPEDICS, together with DENTIST, ONCOLOGIST, CARDIOLOGIST
         * and RHEUMATOLOGY further down, are the 27 keys reachable from subjectKeysById. A
         * constant's position in this enum plays no part in its subject id, because the ids are
         * assigned explicitly in that map.
         */
        INTERNAL_MEDICINE,
        GENERAL_MEDICINE,
        SURGERY,
        ANESTHESIOLOGY,
        GYNECOLOGY,
        PEDIATRICS,
        PSYCHIATRY_AND_PSYCHOTHERAPY,
        RADIOLOGY,
        OPHTHALMOLOGY,
        EAR_NOSE_AND_THROAT_MEDICINE,
        SKIN_AND_VENEREAL_DISEASES,
        UROLOGY,
        EMERGENCY_MEDICINE,
        CLINICAL_PHARMACOLOGY,
        NEUROSURGERY,
        NEUROLOGY,
        NUCLEAR_MEDICINE,
        PHYSICAL_AND_REHABILITATION_MEDICINE,
        PSYCHOSOMATIC_MEDICINE,
        FORENSIC_MEDICINE,
        RADIOTHERAPY,
        TRANSFUSION_MEDICINE,
        ORTHOPEDICS,

        /**
         * Reached through subject id 26 even though it sits outside the specialty block above; the
         * id map, not the enum order, decides where a subject appears in lists.
         */
        CARDIOLOGIST,
        RHEUMATOLOGY,
        VACCINATION,
        VACCINATIONS,
        DATE,
        RHESUS_FACTOR,
        SYMPTOMS,
        IDENTITY_CARD,
        DRIVING_LICENCE,
        CARDS,
        INTERVAL,
        /**
         * The constants from CHICKENPOX to COVID are vaccine names, 22 in all. Each of the five
         * language maps has text for every one of them.
         */
        CHICKENPOX,
        SHINGLES,
        TYPHOID,
        TUBERCULOSIS,
        RABIES,
        TETANUS,
        ROTAVIRUS,
        PNEUMOCOCCAL,
        WHOOPING_COUGH,
        MENINGOCOCCAL,
        MEASLES_MUMPS_RUBELLA,
        POLIO,
        INFLUENZA,
        HEPATITIS_B,
        HEPATITIS_A,
        HAEMOPHILUS_INFLUENZAE_TYPE_B,
        YELLOW_FEVER,
        CERVICAL_CANCER_HPV,
        TBE,
        DIPHTHERIA,
        CHOLERA,
        COVID,
        REMINDER,
        DOCTOR,
        DOCTORS,
        ICE,
        DENTIST,
        ONCOLOGIST,
        NO_VACCINATION_SET
    }

    /**
     * Log tag passed as the first argument to every AppLog call here, so all lookup and warning
     * lines from this class share one source label.
     */
    private static final String TAG = "SubjectTranslations";

    // Maps the stored doctor subject id to its text key
    private static Map<Integer, TextKey> subjectKeysById = new HashMap<Integer, TextKey>() {{
        // Ids run without gaps from 1 to 27, and getSubjectTexts depends on that: it walks i from
        // 1 to size() and stores each text at i-1. If a new subject took id 29 instead of 28,
        // size() would become 28. The loop would then ask for id 28, get a null key and leave the
        // last slot null, and it would never reach 29. Each id must also map to a key present in
        // the language maps, or its text is null in the array and empty from getSubjectText.
        put(1, TextKey.INTERNAL_MEDICINE);
        put(2, TextKey.GENERAL_MEDICINE);
        put(3, TextKey.SURGERY);
        put(4, TextKey.ANESTHESIOLOGY);
        put(5, TextKey.GYNECOLOGY);
        put(6, TextKey.PEDIATRICS);
        put(7, TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY);
        put(8, TextKey.RADIOLOGY);
        put(9, TextKey.OPHTHALMOLOGY);
        put(10, TextKey.EAR_NOSE_AND_THROAT_MEDICINE);
        put(11, TextKey.SKIN_AND_VENEREAL_DISEASES);
        put(12, TextKey.UROLOGY);
        put(13, TextKey.EMERGENCY_MEDICINE);
        put(14, TextKey.CLINICAL_PHARMACOLOGY);
        put(15, TextKey.NEUROSURGERY);
        put(16, TextKey.NEUROLOGY);
        put(17, TextKey.NUCLEAR_MEDICINE);
        put(18, TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE);
        put(19, TextKey.PSYCHOSOMATIC_MEDICINE);
        put(20, TextKey.FORENSIC_MEDICINE);
        put(21, TextKey.RADIOTHERAPY);
        put(22, TextKey.TRANSFUSION_MEDICINE);
        put(23, TextKey.ORTHOPEDICS);
        // From id 24 on, the ids point to keys declared away from the specialty block in TextKey.
        // A list built by getSubjectTexts still follows id order, so in German Zahnarzt comes
        // right after Orthopädie.
        put(24, TextKey.DENTIST);
        put(25, TextKey.ONCOLOGIST);
        put(26, TextKey.CARDIOLOGIST);
        put(27, TextKey.RHEUMATOLOGY);
    }};

    /**
     * German labels, put into an anonymous HashMap subclass by its instance initializer when the
     * class loads. The grouping into blocks is only for reading: a HashMap keeps no order, and a
     * second put for the same key would silently replace the first. getText and getSubjectText
     * read this map for GERMAN, and getSubjectTexts reads it to build the German subject array.
     */
    private static HashMap<TextKey, String> germanTexts = new HashMap<TextKey, String>() {
        {
            // Singular and plural headings are separate keys, so no plural is built in code. These
            // three keys have no subject id and are reached only through getText.
            put(TextKey.DOCTOR, "Arzt");
            put(TextKey.DOCTORS, "Ärzte");
            put(TextKey.SUBJECT, "Fachgebiet");

            // The 27 subject texts from INTERNAL_MEDICINE to RHEUMATOLOGY are the ones reachable
            // through subjectKeysById, so subject id 1 resolves here to Innere Medizin and id 27
            // to Rheumatologie.
            put(TextKey.INTERNAL_MEDICINE, "Innere Medizin");

            put(TextKey.GENERAL_MEDICINE, "Allgemeinmedizin");
            put(TextKey.SURGERY, "Chirurgie");
            put(TextKey.ANESTHESIOLOGY, "Anästhesiologie");
            put(TextKey.GYNECOLOGY, "Gynäkologie");
            put(TextKey.PEDIATRICS, "Pädiatrie / Kinderarzt");
            put(TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY, "Psychiatrie und Psychotherapie");
            put(TextKey.RADIOLOGY, "Radiologie");
            put(TextKey.OPHTHALMOLOGY, "Augenheilkunde");
            put(TextKey.EAR_NOSE_AND_THROAT_MEDICINE, "Hals-Nasen-Ohrenheilkunde");
            put(TextKey.SKIN_AND_VENEREAL_DISEASES, "Haut- und Geschlechtskrankheiten");
            put(TextKey.UROLOGY, "Urologie");
            put(TextKey.EMERGENCY_MEDICINE, "Notfallmedizin");
            put(TextKey.CLINICAL_PHARMACOLOGY, "Klinische Pharmakologie");
            put(TextKey.NEUROSURGERY, "Neurochirurgie");
            put(TextKey.NEUROLOGY, "Neurologie");
            put(TextKey.NUCLEAR_MEDICINE, "Nuklearmedizin");
            put(TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE, "Physikalische und Rehabilitative Medizin");
            put(TextKey.PSYCHOSOMATIC_MEDICINE, "Psychosomatische Medizin");
            put(TextKey.FORENSIC_MEDICINE, "Rechtsmedizin");
            put(TextKey.RADIOTHERAPY, "Strahlentherapie");
            put(TextKey.TRANSFUSION_MEDICINE, "Transfusionsmedizin");
            put(TextKey.ORTHOPEDICS, "Orthopädie");
            put(TextKey.DENTIST, "Zahnarzt");
            put(TextKey.ONCOLOGIST, "Onkologe");
            put(TextKey.CARDIOLOGIST, "Kardiologe");
            put(TextKey.RHEUMATOLOGY, "Rheumatologie");
            // Vaccination headings come first, then one entry for each vaccine key.
            // NO_VACCINATION_SET holds a full sentence rather than a short label and is returned
            // unchanged like every other value.
            put(TextKey.VACCINATION, "Impfung");
            put(TextKey.VACCINATIONS, "Impfungen");
            put(TextKey.NO_VACCINATION_SET, "Kein Impfdatum hinterlegt");
            put(TextKey.DATE, "Datum");
            put(TextKey.REMINDER, "Erinnerung");
            put(TextKey.LAST_VACCINATION, "Letzte Impfung");
            put(TextKey.CHICKENPOX, "Windpocken"); // Chickenpox
            put(TextKey.TYPHOID, "Typhus"); // Typhoid
            put(TextKey.TUBERCULOSIS, "Tuberkulose"); // Tuberculosis
            put(TextKey.RABIES, "Tollwut"); // Rabies
            put(TextKey.TETANUS, "Tetanus"); // Tetanus
            put(TextKey.ROTAVIRUS, "Rotaviren"); // Rotavirus
            put(TextKey.PNEUMOCOCCAL, "Pneumokokken"); // Pneumococcal
            put(TextKey.WHOOPING_COUGH, "Keuchhusten"); // Whooping cough
            put(TextKey.MENINGOCOCCAL, "Meningokokken"); // Meningococcal disease
            put(TextKey.MEASLES_MUMPS_RUBELLA, "Masern, Mumps, Röteln"); // Measles, mumps, rubella
            put(TextKey.POLIO, "Kinderlähmung"); // Polio
            put(TextKey.INFLUENZA, "Influenza"); // Influenza
            put(TextKey.HEPATITIS_B, "Hepatitis B"); // Hepatitis
            put(TextKey.HEPATITIS_A, "Hepatitis A"); // Hepatitis
            put(TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B, "Haemophilus influenzae Typ B"); // Haemophilus influenzae type B
            put(TextKey.YELLOW_FEVER, "Gelbfieber"); // Yellow fever
            put(TextKey.CERVICAL_CANCER_HPV, "Gebärmutterhalskrebs / HPV"); // Cervical cancer / HPV
            put(TextKey.TBE, "FSME");
            put(TextKey.DIPHTHERIA, "Diphtherie");
            put(TextKey.CHOLERA, "Cholera");
            put(TextKey.SHINGLES, "Gürtelrose");
            put(TextKey.COVID, "COVID-19");

            // Medication labels: the dosage headings, then the four times of day, then the seven
            // weekdays keyed MONDAY to SATUREDAY and SUNDAY, and last the NO_DOSAGE text.
            put(TextKey.MEDICATION, "Medikation");
            put(TextKey.INTERVAL, "Intervall");
            put(TextKey.DAILY, "Täglich");
            put(TextKey.DOSAGE, "Dosierung");
            put(TextKey.PIECES, "Stück");
            put(TextKey.MORNING, "Morgens");
            put(TextKey.NOON, "Mittags");
            put(TextKey.EVENING, "Abends");
            put(TextKey.NIGHT, "Nachts");
            put(TextKey.MONDAY, "Montag");
            put(TextKey.TUESDAY, "Dienstag");
            put(TextKey.WEDNESDAY, "Mittwoch");
            put(TextKey.THURSDAY, "Donnerstag");
            put(TextKey.FRIDAY, "Freitag");
            put(TextKey.SATUREDAY, "Samstag");
            put(TextKey.SUNDAY, "Sonntag");
            put(TextKey.NO_DOSAGE, "Keine Dosierung festgelegt");

            // Allergy headings, followed by the five intensity texts ordered from mildest to most
            // severe.
            put(TextKey.ALLERGIES, "Allergien");
            put(TextKey.ALLERGY, "Allergie");
            put(TextKey.REACTION, "Reaktion");
            put(TextKey.INTENSITY, "Intensität");
            put(TextKey.SYMPTOMS, "Symptome");
            put(TextKey.LOCALIZED_SKIN_REACTION, "lokal begrenzte Hautreaktion");
            put(TextKey.SLIGHT_GENERAL_REACTION, "leichte Allgemeinreaktion");
            put(TextKey.PRONOUNCED_GENERAL_REACTION, "ausgeprägte Allgemeinreaktion");
            put(TextKey.GENERAL_THREATENING_REACTION, "bedrohliche Allgemeinreaktion");
            put(TextKey.VITAL_ORGAN_FAILURE, "vitales Organversagen");

            // NAME holds the first-name label and FAMILY_NAME the last-name label, so the key name
            // alone does not say which of the two is shown.
            put(TextKey.PERSONAL_DATA, "Persönliche Daten");
            put(TextKey.ME, "Ich");
            put(TextKey.NAME, "Vorname");
            put(TextKey.FAMILY_NAME, "Nachname");
            put(TextKey.BIRTHDAY, "Geburtstag");
            put(TextKey.INSURANCE_NUMBER, "Krankenversicherungsnummer");
            put(TextKey.STREET, "Straße");
            put(TextKey.ZIP, "Postleitzahl");
            put(TextKey.CITY, "Stadt");
            put(TextKey.HEIGHT, "Größe");
            put(TextKey.WEIGHT, "Gewicht");
            put(TextKey.GENDER, "Geschlecht");
            put(TextKey.MALE, "Männlich");
            put(TextKey.FEMALE, "Weiblich");
            put(TextKey.ORGAN_DONOR, "Organspender");
            put(TextKey.PREGNANT, "Schwanger");
            put(TextKey.RHESUS_FACTOR, "Rhesusfaktor");
            put(TextKey.BLOOD_GROUP, "Blutgruppe");
            put(TextKey.UNKNOWN, "Unbekannt");
            // Heading and field labels for the international health insurance document: personal
            // number, carrier number, card number and expiry date.
            put(TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT, "Auslandskrankenschein");
            put(TextKey.PERSONAL_NUMBER, "Persönliche Kennnummer");
            put(TextKey.CARRIER_NUMBER, "Träger Kennnummer");
            put(TextKey.CARD_NUMER, "Karte Kennnummer");
            put(TextKey.EXPIRES, "Ablaufdatum");

            put(TextKey.DESCRIPTION, "Bezeichnung");
            put(TextKey.DETAILS, "Bemerkung");

            // Contact labels; CONTACT and CONTACTS are the singular and plural headings, paired in
            // the same way as DOCTOR and DOCTORS above.
            put(TextKey.PHONE, "Telefon");
            put(TextKey.HOMEPAGE, "Internetseite");
            put(TextKey.RELATIONSHIP, "Beziehung");
            put(TextKey.NOT_SPECIFIED, "Keine Bezeichnung");
            put(TextKey.ICE, "Im Notfall anrufen");
            put(TextKey.CONTACT, "Notfallkontakt");
            put(TextKey.CONTACTS, "Notfallkontakte");
            put(TextKey.EMAIL, "E-Mail");
            put(TextKey.STANDARD, "Standard");
            put(TextKey.FAMILY, "Familie");
            put(TextKey.FRIEND, "Freunde");
            put(TextKey.ATTENDING_PHYSICAN, "Behandelnder Arzt");
            // Disease labels; the German text for TREATMENT names a treatment status rather than
            // the treatment itself.
            put(TextKey.DISEASES, "Krankheiten");
            put(TextKey.DISEASE, "Krankheit");
            put(TextKey.TREATMENT, "Behandlungsstatus");
            put(TextKey.SINCE, "Seit");

        }
    };

    /**
     * English labels, holding the same set of keys as germanTexts. Switching between GERMAN and
     * ENGLISH therefore never changes which keys produce text; only the wording differs.
     */
    private static HashMap<TextKey, String> englishTexts = new HashMap<TextKey, String>() {
        {
            put(TextKey.DOCTOR, "Doctor");
            put(TextKey.DOCTORS, "Doctors");
            put(TextKey.SUBJECT, "Subject");

            // With ENGLISH, getSubjectText for id 1 returns Internal medicine, and getSubjectTexts
            // puts the same text at index 0.
            put(TextKey.INTERNAL_MEDICINE, "Internal medicine");

            put(TextKey.GENERAL_MEDICINE, "General medicine");
            put(TextKey.SURGERY, "Surgery");
            put(TextKey.ANESTHESIOLOGY, "Anesthesiology");
            put(TextKey.GYNECOLOGY, "Gynecology");
            put(TextKey.PEDIATRICS, "Pediatrics");
            put(TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY, "Psychiatry and psychotherapy");
            put(TextKey.RADIOLOGY, "Radiology");
            put(TextKey.OPHTHALMOLOGY, "Ophthalmology");
            put(TextKey.EAR_NOSE_AND_THROAT_MEDICINE, "Ear, nose and throat medicine");
            put(TextKey.SKIN_AND_VENEREAL_DISEASES, "Skin and venereal diseases");
            put(TextKey.UROLOGY, "Urology");
            put(TextKey.EMERGENCY_MEDICINE, "Emergency medicine");
            put(TextKey.CLINICAL_PHARMACOLOGY, "Clinical pharmacology");
            put(TextKey.NEUROSURGERY, "Neurosurgery");
            put(TextKey.NEUROLOGY, "Neurology");
            put(TextKey.NUCLEAR_MEDICINE, "Nuclear medicine");
            put(TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE, "Physical and rehabilitation medicine");
            put(TextKey.PSYCHOSOMATIC_MEDICINE, "Psychosomatic medicine");
            put(TextKey.FORENSIC_MEDICINE, "Forensic medicine");
            put(TextKey.RADIOTHERAPY, "Radiotherapy");
            put(TextKey.TRANSFUSION_MEDICINE, "Transfusion medicine");
            put(TextKey.ORTHOPEDICS, "Orthopedics");
            put(TextKey.DENTIST, "Dentist");
            put(TextKey.ONCOLOGIST, "Oncologist");
            put(TextKey.CARDIOLOGIST, "Cardiologist");
            put(TextKey.RHEUMATOLOGY, "Rheumatology");
            // NO_VACCINATION_SET holds a whole sentence. Like every value it is returned exactly
            // as stored, with no trimming or case change.
            put(TextKey.VACCINATION, "Vaccination");
            put(TextKey.VACCINATIONS, "Vaccinations");
            put(TextKey.NO_VACCINATION_SET, "No vaccination date provided");
            put(TextKey.DATE, "Date");
            put(TextKey.REMINDER, "Reminder");
            put(TextKey.LAST_VACCINATION, "Last vaccination");
            put(TextKey.CHICKENPOX, "Chickenpox"); // Chickenpox
            put(TextKey.TYPHOID, "Typhoid"); // Typhoid
            put(TextKey.TUBERCULOSIS, "Tuberculosis"); // Tuberculosis
            put(TextKey.RABIES, "Rabies"); // Rabies
            put(TextKey.TETANUS, "Tetanus"); // Tetanus
            put(TextKey.ROTAVIRUS, "Rotavirus"); // Rotavirus
            put(TextKey.PNEUMOCOCCAL, "Pneumococcal"); // Pneumococcal
            put(TextKey.WHOOPING_COUGH, "Whooping cough"); // Whooping cough
            put(TextKey.MENINGOCOCCAL, "Meningococcal"); // Meningococcal disease
            put(TextKey.MEASLES_MUMPS_RUBELLA, "Measles, mumps, rubella"); // Measles, mumps, rubella
            put(TextKey.POLIO, "Polio"); // Polio
            put(TextKey.INFLUENZA, "Influenza"); // Influenza
            put(TextKey.HEPATITIS_B, "Hepatitis B"); // Hepatitis
            put(TextKey.HEPATITIS_A, "Hepatitis A"); // Hepatitis
            put(TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B, "Haemophilus influenzae type B"); // Haemophilus influenzae type B
            put(TextKey.YELLOW_FEVER, "Yellow fever"); // Yellow fever
            put(TextKey.CERVICAL_CANCER_HPV, "Cervical cancer / HPV"); // Cervical cancer / HPV
            put(TextKey.TBE, "TBE");
            put(TextKey.DIPHTHERIA, "Diphtheria");
            put(TextKey.CHOLERA, "Cholera");
            put(TextKey.SHINGLES, "Shingles");
            put(TextKey.COVID, "COVID-19");

            put(TextKey.MEDICATION, "Medication");
            put(TextKey.INTERVAL, "Interval");
            put(TextKey.DAILY, "Daily");
            put(TextKey.DOSAGE, "Dosage");
            put(TextKey.PIECES, "Piece");
            // The four times of day are separate keys; a caller that wants all four reads each one
            // with its own getText call.
            put(TextKey.MORNING, "Morning");
            put(TextKey.NOON, "Noon");
            put(TextKey.EVENING, "Evening");
            put(TextKey.NIGHT, "Night");
            put(TextKey.MONDAY, "Monday");
            put(TextKey.TUESDAY, "Tuesday");
            put(TextKey.WEDNESDAY, "Wednesday");
            put(TextKey.THURSDAY, "Thursday");
            put(TextKey.FRIDAY, "Friday");
            put(TextKey.SATUREDAY, "Saturday");
            put(TextKey.SUNDAY, "Sunday");
            put(TextKey.NO_DOSAGE, "No dosage determined");

            put(TextKey.ALLERGIES, "Allergies");
            put(TextKey.ALLERGY, "Allergy");
            put(TextKey.REACTION, "Reaction");
            put(TextKey.INTENSITY, "Intensity");
            put(TextKey.SYMPTOMS, "Symptoms");
            put(TextKey.LOCALIZED_SKIN_REACTION, "localized skin reaction");
            put(TextKey.SLIGHT_GENERAL_REACTION, "slight general reaction");
            put(TextKey.PRONOUNCED_GENERAL_REACTION, "pronounced general reaction");
            put(TextKey.GENERAL_THREATENING_REACTION, "general-threatening reaction");
            put(TextKey.VITAL_ORGAN_FAILURE, "vital organ failure");

            // Personal data labels; UNKNOWN is a plain label in this map and is not used by any
            // lookup here as a fallback value.
            put(TextKey.PERSONAL_DATA, "Personal data");
            put(TextKey.ME, "Me");
            put(TextKey.NAME, "First name");
            put(TextKey.FAMILY_NAME, "Last name");
            put(TextKey.BIRTHDAY, "Birthday");
            put(TextKey.INSURANCE_NUMBER, "Health insurance number");
            put(TextKey.STREET, "Street");
            put(TextKey.ZIP, "Postal code");
            put(TextKey.CITY, "City");
            put(TextKey.HEIGHT, "Height");
            put(TextKey.WEIGHT, "Weight");
            put(TextKey.GENDER, "Gender");
            put(TextKey.MALE, "Male");
            put(TextKey.FEMALE, "Female");
            put(TextKey.ORGAN_DONOR, "Organ donor");
            put(TextKey.PREGNANT, "Pregnant");
            put(TextKey.RHESUS_FACTOR, "Rhesus factor");
            put(TextKey.BLOOD_GROUP, "Blood group");
            put(TextKey.UNKNOWN, "Unknown");
            put(TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT, "International health insurance document");
            put(TextKey.PERSONAL_NUMBER, "Personal number");
            put(TextKey.CARRIER_NUMBER, "Institution number");
            put(TextKey.CARD_NUMER, "Card number");
            put(TextKey.EXPIRES, "Expiration Date");

            put(TextKey.DESCRIPTION, "Description");
            put(TextKey.DETAILS, "Details");

            put(TextKey.PHONE, "Phone");
            put(TextKey.HOMEPAGE, "Homepage");
            put(TextKey.RELATIONSHIP, "Relationship");
            put(TextKey.NOT_SPECIFIED, "Not specified");

            // ICE, CONTACT and CONTACTS are three separate keys. A lookup for one of them never
            // falls back to another when its own entry is missing; it returns an empty string.
            put(TextKey.ICE, "Call in emergency");
            put(TextKey.CONTACT, "Emergency contact");
            put(TextKey.CONTACTS, "Emergency contacts");
            put(TextKey.EMAIL, "E-Mail");
            put(TextKey.STANDARD, "Standard");
            put(TextKey.FAMILY, "Family");
            put(TextKey.FRIEND, "Friends");
            put(TextKey.ATTENDING_PHYSICAN, "Attending physician");
            put(TextKey.DISEASE, "Disease");
            put(TextKey.DISEASES, "Diseases");
            put(TextKey.TREATMENT, "Treatment");
            put(TextKey.SINCE, "Since");
        }
    };

    /**
     * French labels, read by getText and getSubjectText for FRENCH. getSubjectTexts never reads
     * this map, so French subject names are available only one id at a time through
     * getSubjectText.
     */
    private static HashMap<TextKey, String> frenchTexts = new HashMap<TextKey, String>() {
        {
            put(TextKey.DOCTOR, "Médecin");
            put(TextKey.DOCTORS, "Médecins");
            put(TextKey.SUBJECT, "Sous réserve");
            put(TextKey.INTERNAL_MEDICINE, "Internal medicine");
            put(TextKey.GENERAL_MEDICINE, "Médecine générale");
            put(TextKey.SURGERY, "Chirurgie");
            put(TextKey.ANESTHESIOLOGY, "Anesthésiologie");
            put(TextKey.GYNECOLOGY, "Gynécologie");
            put(TextKey.PEDIATRICS, "Pédiatrie");
            put(TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY, "Psychiatrie et psychothérapie");
            put(TextKey.RADIOLOGY, "Radiologie");
            put(TextKey.OPHTHALMOLOGY, "Ophtalmologie");
            put(TextKey.EAR_NOSE_AND_THROAT_MEDICINE, "Oreille, le nez et la gorge la médecine");
            put(TextKey.SKIN_AND_VENEREAL_DISEASES, "La peau et les maladies vénériennes");
            put(TextKey.UROLOGY, "Urologie");
            put(TextKey.EMERGENCY_MEDICINE, "Médecine d´urgence");
            put(TextKey.CLINICAL_PHARMACOLOGY, "Pharmacologie clinique");
            put(TextKey.NEUROSURGERY, "Neurochirurgie");
            put(TextKey.NEUROLOGY, "Neurologie");
            put(TextKey.NUCLEAR_MEDICINE, "Médecine nucléaire");
            put(TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE, "Médecine physique et de réadaptation");
            put(TextKey.PSYCHOSOMATIC_MEDICINE, "La médecine psychosomatique");
            put(TextKey.FORENSIC_MEDICINE, "Médecine légale");
            put(TextKey.RADIOTHERAPY, "Radiothérapie");
            put(TextKey.TRANSFUSION_MEDICINE, "Médecine transfusionnelle");
            put(TextKey.ORTHOPEDICS, "Orthopédie");
            put(TextKey.DENTIST, "Dentiste");
            put(TextKey.ONCOLOGIST, "Oncologiste");
            put(TextKey.CARDIOLOGIST, "Cardiologue");
            put(TextKey.RHEUMATOLOGY, "Rheumatologie");
            // Vaccination headings and vaccine names for FRENCH, keyed the same way as in the
            // German and English maps.
            put(TextKey.VACCINATION, "Vaccination");
            put(TextKey.VACCINATIONS, "Vaccinations");
            put(TextKey.NO_VACCINATION_SET, "Aucune date de vaccination prévue");
            put(TextKey.DATE, "Date");
            put(TextKey.REMINDER, "Mémoire");
            put(TextKey.LAST_VACCINATION, "Derniers vaccination");
            put(TextKey.CHICKENPOX, "La varicelle"); // Chickenpox
            put(TextKey.TYPHOID, "Typhoïde"); // Typhoid
            put(TextKey.TUBERCULOSIS, "La tuberculose"); // Tuberculosis
            put(TextKey.RABIES, "La rage"); // Rabies
            put(TextKey.TETANUS, "Le tétanos"); // Tetanus
            put(TextKey.ROTAVIRUS, "Rotavirus"); // Rotavirus
            put(TextKey.PNEUMOCOCCAL, "Contre le pneumocoque"); // Pneumococcal
            put(TextKey.WHOOPING_COUGH, "Coqueluche"); // Whooping cough
            put(TextKey.MENINGOCOCCAL, "Méningocoque"); // Meningococcal disease
            put(TextKey.MEASLES_MUMPS_RUBELLA, "La rougeole, les oreillons, la rubéole"); // Measles, mumps, rubella
            put(TextKey.POLIO, "La polio"); // Polio
            put(TextKey.INFLUENZA, "La grippe"); // Influenza
            put(TextKey.HEPATITIS_B, "L´hépatite B"); // Hepatitis
            put(TextKey.HEPATITIS_A, "L´hépatite A"); // Hepatitis
            put(TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B, "Haemophilus influenzae de type B"); // Haemophilus influenzae type B
            put(TextKey.YELLOW_FEVER, "La fièvre jaune"); // Yellow fever
            put(TextKey.CERVICAL_CANCER_HPV, "Cancer du col / HPV"); // Cervical cancer / HPV
            put(TextKey.TBE, "TBE");
            put(TextKey.DIPHTHERIA, "Diphtérie");
            put(TextKey.CHOLERA, "Le choléra");
            put(TextKey.SHINGLES, "Le zona");
            put(TextKey.COVID, "COVID-19");

            // Medication and weekday labels for FRENCH; SATUREDAY maps to Samedi just as it maps
            // to Saturday in englishTexts.
            put(TextKey.MEDICATION, "Médicaments");
            put(TextKey.INTERVAL, "Interval");
            put(TextKey.DAILY, "Quotidienne");
            put(TextKey.DOSAGE, "Posologique");
            put(TextKey.PIECES, "Piece");
            put(TextKey.MORNING, "Matin");
            put(TextKey.NOON, "Midi");
            put(TextKey.EVENING, "Soirée");
            put(TextKey.NIGHT, "Nuit");
            put(TextKey.MONDAY, "Lundi");
            put(TextKey.TUESDAY, "Mardi");
            put(TextKey.WEDNESDAY, "Mercredi");
            put(TextKey.THURSDAY, "Jeudi");
            put(TextKey.FRIDAY, "Vendredi");
            put(TextKey.SATUREDAY, "Samedi");
            put(TextKey.SUNDAY, "Dimanche");
            put(TextKey.NO_DOSAGE, "Aucun dosage déterminé");

            // Allergy headings and the five intensity texts for FRENCH.
            put(TextKey.ALLERGIES, "Allergies");
            put(TextKey.ALLERGY, "Allergie");
            put(TextKey.REACTION, "Réaction");
            put(TextKey.INTENSITY, "Intensité");
            put(TextKey.SYMPTOMS, "Symptômes");
            put(TextKey.LOCALIZED_SKIN_REACTION, "réaction cutanée localisée");
            put(TextKey.SLIGHT_GENERAL_REACTION, "légère réaction générale");
            put(TextKey.PRONOUNCED_GENERAL_REACTION, "prononcée réaction générale");
            put(TextKey.GENERAL_THREATENING_REACTION, "La réaction générale en danger");
            put(TextKey.VITAL_ORGAN_FAILURE, "défaillance d´un organe vital");

            put(TextKey.PERSONAL_DATA, "Les données personnelles");
            put(TextKey.ME, "Je");
            put(TextKey.NAME, "Prénom");
            put(TextKey.FAMILY_NAME, "Nom de famille");
            put(TextKey.BIRTHDAY, "Anniversaire");
            // The single quote in this value needs no escaping inside a Java string literal; only
            // a double quote or a backslash would.
            put(TextKey.INSURANCE_NUMBER, "Numéro d'assurance-santé");
            put(TextKey.STREET, "Rue");
            put(TextKey.ZIP, "Code postal");
            put(TextKey.CITY, "Cité");
            put(TextKey.HEIGHT, "Taille");
            put(TextKey.WEIGHT, "Poids");
            put(TextKey.GENDER, "Genre");
            put(TextKey.MALE, "Homme");
            put(TextKey.FEMALE, "Femme");
            put(TextKey.ORGAN_DONOR, "Donneurs d´organes");
            put(TextKey.PREGNANT, "Enceinte");
            put(TextKey.RHESUS_FACTOR, "Facteur Rhésus");
            put(TextKey.BLOOD_GROUP, "Groupe sanguin");
            put(TextKey.UNKNOWN, "Inconnu");
            put(TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT, "Certificat international d´assurance santé");
            put(TextKey.PERSONAL_NUMBER, "Personnel");
            put(TextKey.CARRIER_NUMBER, "L´institution");
            put(TextKey.CARD_NUMER, "Carte");
            put(TextKey.EXPIRES, "Date d´expiration");

            put(TextKey.DESCRIPTION, "Description");
            put(TextKey.DETAILS, "Détails");

            put(TextKey.PHONE, "Téléphone");
            put(TextKey.HOMEPAGE, "Page d'accueil");
            put(TextKey.RELATIONSHIP, "Relations");
            put(TextKey.NOT_SPECIFIED, "Non précisé");

            // Contact labels for FRENCH, under the same ICE, CONTACT and CONTACTS keys used by
            // every other map.
            put(TextKey.ICE, "Appel en cas d'urgence");
            put(TextKey.CONTACT, "Les contacts d'urgence");
            put(TextKey.CONTACTS, "Personne à contacter en cas d'urgence");
            put(TextKey.EMAIL, "E-Mail");
            put(TextKey.STANDARD, "Standard");
            put(TextKey.FAMILY, "Famille");
            put(TextKey.FRIEND, "Les amis");
            put(TextKey.ATTENDING_PHYSICAN, "Médecin traitant");
            put(TextKey.DISEASES, "Maladies");
            put(TextKey.DISEASE, "Maladie");
            put(TextKey.TREATMENT, "Traitement");
            put(TextKey.SINCE, "Depuis");
        }
    };

    /**
     * Italian labels, selected by the ITALY constant. It is declared before spanishTexts, which
     * has no effect on lookups because each map is filled on its own during class initialization.
     */
    private static HashMap<TextKey, String> italianTexts = new HashMap<TextKey, String>() {
        {
            put(TextKey.DOCTOR, "Medico");
            put(TextKey.DOCTORS, "Medici");
            put(TextKey.SUBJECT, "Argomento");
            // Subject entries for ITALY; getSubjectText returns them for ids 1 to 27 through
            // subjectKeysById.
            put(TextKey.INTERNAL_MEDICINE, "Medicina Interna");
            put(TextKey.GENERAL_MEDICINE, "Prassi generale");
            put(TextKey.SURGERY, "Chirurgia");
            put(TextKey.ANESTHESIOLOGY, "Anesthesiology");
            put(TextKey.GYNECOLOGY, "Ginecologia");
            put(TextKey.PEDIATRICS, "Pediatrica");
            put(TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY, "Psichiatria e psicoterapia");
            put(TextKey.RADIOLOGY, "Radiology");
            put(TextKey.OPHTHALMOLOGY, "Oftalmico");
            put(TextKey.EAR_NOSE_AND_THROAT_MEDICINE, "Orecchio, naso e gola medicina");
            put(TextKey.SKIN_AND_VENEREAL_DISEASES, "Della pelle e malattie veneree");
            put(TextKey.UROLOGY, "Urologia");
            put(TextKey.EMERGENCY_MEDICINE, "Medicina d`emergenza");
            put(TextKey.CLINICAL_PHARMACOLOGY, "Farmacologia clinica");
            put(TextKey.NEUROSURGERY, "Neurochirurgia");
            put(TextKey.NEUROLOGY, "Neurologia");
            put(TextKey.NUCLEAR_MEDICINE, "Medicina nucleare");
            put(TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE, "Fisica e medicina riabilitativa");
            put(TextKey.PSYCHOSOMATIC_MEDICINE, "Psychological medicine");
            put(TextKey.FORENSIC_MEDICINE, "Medicina legale");
            put(TextKey.RADIOTHERAPY, "Radioterapia");
            put(TextKey.TRANSFUSION_MEDICINE, "Medicina transfusionale");
            put(TextKey.ORTHOPEDICS, "Ortopedia");
            put(TextKey.DENTIST, "Dentista");
            put(TextKey.ONCOLOGIST, "Oncologo");
            put(TextKey.CARDIOLOGIST, "Cardiologo");
            put(TextKey.RHEUMATOLOGY, "Reumatologia");
            put(TextKey.VACCINATION, "Vaccinazione");
            put(TextKey.VACCINATIONS, "Vaccinazioni");
            put(TextKey.NO_VACCINATION_SET, "Nessuna data di vaccinazione prevista");
            put(TextKey.DATE, "Data");
            put(TextKey.REMINDER, "Memoria");
            put(TextKey.LAST_VACCINATION, "Ultima vaccinazione");
            // Unlike the German, English and French maps, these vaccine lines carry no trailing
            // comments; the keys alone identify each vaccine.
            put(TextKey.CHICKENPOX, "Varicella");
            put(TextKey.TYPHOID, "Febbre tifoidea");
            put(TextKey.TUBERCULOSIS, "Tubercolosi");
            put(TextKey.RABIES, "Rabbia");
            put(TextKey.TETANUS, "Tetano");
            put(TextKey.ROTAVIRUS, "Rotavirus");
            put(TextKey.PNEUMOCOCCAL, "Pneumococco");
            put(TextKey.WHOOPING_COUGH, "Pertosse");
            put(TextKey.MENINGOCOCCAL, "Meningococcica");
            put(TextKey.MEASLES_MUMPS_RUBELLA, "Parotite, rosolia");
            put(TextKey.POLIO, "Polio");
            put(TextKey.INFLUENZA, "Influenza");
            put(TextKey.HEPATITIS_B, "Epatite B");
            put(TextKey.HEPATITIS_A, "Epatite A");
            put(TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B, "Haemophilus influenzae di tipo B");
            put(TextKey.YELLOW_FEVER, "La febbre gialla");
            put(TextKey.CERVICAL_CANCER_HPV, "Cancro del collo dell´utero / HPV");
            put(TextKey.TBE, "TBE");
            put(TextKey.DIPHTHERIA, "Difterite");
            put(TextKey.CHOLERA, "Colera");
            put(TextKey.SHINGLES, "Herpes zoster");
            put(TextKey.COVID, "COVID-19");

            // Medication, time-of-day and weekday labels for ITALY.
            put(TextKey.MEDICATION, "Medicazione");
            put(TextKey.INTERVAL, "Intervallo");
            put(TextKey.DAILY, "Quotidiano");
            put(TextKey.DOSAGE, "Dose");
            put(TextKey.PIECES, "Unità");
            put(TextKey.MORNING, "Mattina");
            put(TextKey.NOON, "Mezzogiorno");
            put(TextKey.EVENING, "Sera");
            put(TextKey.NIGHT, "Notte");
            put(TextKey.MONDAY, "Lunedi");
            put(TextKey.TUESDAY, "Martedì");
            put(TextKey.WEDNESDAY, "Mercoledì");
            put(TextKey.THURSDAY, "Giovedi");
            put(TextKey.FRIDAY, "Venerdì");
            put(TextKey.SATUREDAY, "Sabato");
            put(TextKey.SUNDAY, "Domenica");
            put(TextKey.NO_DOSAGE, "No dosaggio determinato");

            // Allergy headings and the five intensity texts for ITALY.
            put(TextKey.ALLERGIES, "Allergie");
            put(TextKey.ALLERGY, "Allergia");
            put(TextKey.REACTION, "Reazione");
            put(TextKey.INTENSITY, "Intensità");
            put(TextKey.SYMPTOMS, "Sintomi");
            put(TextKey.LOCALIZED_SKIN_REACTION, "reazione cutanea localizzata");
            put(TextKey.SLIGHT_GENERAL_REACTION, "lieve reazione generale");
            put(TextKey.PRONOUNCED_GENERAL_REACTION, "forte reazione pubblica");
            put(TextKey.GENERAL_THREATENING_REACTION, "minacciando la reazione dell`opinione pubblica");
            put(TextKey.VITAL_ORGAN_FAILURE, "insufficienza d`organo vitale");

            // Personal data and insurance document labels for ITALY.
            put(TextKey.PERSONAL_DATA, "Dati personali");
            put(TextKey.ME, "I");
            put(TextKey.NAME, "Nome");
            put(TextKey.FAMILY_NAME, "Cognome");
            put(TextKey.BIRTHDAY, "Il compleanno");
            put(TextKey.INSURANCE_NUMBER, "Numero di assicurazione sanitaria");
            put(TextKey.STREET, "Strada");
            put(TextKey.ZIP, "Codice postale");
            put(TextKey.CITY, "Posizione");
            put(TextKey.HEIGHT, "Dimensione");
            put(TextKey.WEIGHT, "Peso");
            put(TextKey.GENDER, "Sesso");
            put(TextKey.MALE, "Maschio");
            put(TextKey.FEMALE, "Femmina");
            put(TextKey.ORGAN_DONOR, "Donatore di organi");
            put(TextKey.PREGNANT, "Gravidanza");
            put(TextKey.RHESUS_FACTOR, "Fattore Rhesus");
            put(TextKey.BLOOD_GROUP, "Gruppo sanguigno");
            put(TextKey.UNKNOWN, "Sconosciuto");
            put(TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT, "Certificato sanitario straniero");
            put(TextKey.PERSONAL_NUMBER, "Numero personale");
            put(TextKey.CARRIER_NUMBER, "Numero istituzione");
            put(TextKey.CARD_NUMER, "Numero di carta");
            put(TextKey.EXPIRES, "Data di scadenza");

            put(TextKey.DESCRIPTION, "Descrizione");
            put(TextKey.DETAILS, "Dettagli");

            put(TextKey.PHONE, "Telefono");
            put(TextKey.HOMEPAGE, "Homepage");
            put(TextKey.RELATIONSHIP, "Relazione");
            put(TextKey.NOT_SPECIFIED, "Non specificato");

            // Contact and disease labels for ITALY, closing the map.
            put(TextKey.ICE, "Chiamata in caso di emergenza");
            put(TextKey.CONTACT, "Contatto di emergenza");
            put(TextKey.CONTACTS, "Contatti di emergenza");
            put(TextKey.EMAIL, "E-Mail");
            put(TextKey.STANDARD, "Standard");
            put(TextKey.FAMILY, "Famiglia");
            put(TextKey.FRIEND, "Amici");
            put(TextKey.ATTENDING_PHYSICAN, "Assistere medico");
            put(TextKey.DISEASE, "Malattia");
            put(TextKey.DISEASES, "Malattie");
            put(TextKey.TREATMENT, "Trattamento");
            put(TextKey.SINCE, "Dal");
        }
    };

    /**
     * Spanish labels, selected by the SPAIN constant. Values are returned as stored, including any
     * leading article such as La or Los, because no lookup trims or rewrites text.
     */
    private static HashMap<TextKey, String> spanishTexts = new HashMap<TextKey, String>() {
        {
            put(TextKey.DOCTOR, "Médico");
            put(TextKey.DOCTORS, "Los médicos");
            put(TextKey.SUBJECT, "Asunto");
            // Subject entries for SPAIN, reachable by id only through getSubjectText.
            put(TextKey.INTERNAL_MEDICINE, "Medicina interna");
            put(TextKey.GENERAL_MEDICINE, "Medicina general");
            put(TextKey.SURGERY, "Cirugía");
            put(TextKey.ANESTHESIOLOGY, "Anestesiología");
            put(TextKey.GYNECOLOGY, "Ginecología");
            put(TextKey.PEDIATRICS, "Pediatría");
            put(TextKey.PSYCHIATRY_AND_PSYCHOTHERAPY, "La psiquiatría y la psicoterapia");
            put(TextKey.RADIOLOGY, "Radiología");
            put(TextKey.OPHTHALMOLOGY, "Oftalmología");
            put(TextKey.EAR_NOSE_AND_THROAT_MEDICINE, "Oído, nariz y garganta, medicina");
            put(TextKey.SKIN_AND_VENEREAL_DISEASES, "La piel y enfermedades venéreas");
            put(TextKey.UROLOGY, "Urología");
            put(TextKey.EMERGENCY_MEDICINE, "Medicina de emergencia");
            put(TextKey.CLINICAL_PHARMACOLOGY, "Farmacología clínica");
            put(TextKey.NEUROSURGERY, "Neurocirugía");
            put(TextKey.NEUROLOGY, "Neurología");
            put(TextKey.NUCLEAR_MEDICINE, "Medicina nuclear");
            put(TextKey.PHYSICAL_AND_REHABILITATION_MEDICINE, "Medicina Física y rehabilitación");
            put(TextKey.PSYCHOSOMATIC_MEDICINE, "Medicina psicosomática");
            put(TextKey.FORENSIC_MEDICINE, "Medicina legal");
            put(TextKey.RADIOTHERAPY, "Radioterapia");
            put(TextKey.TRANSFUSION_MEDICINE, "Medicina transfusional");
            put(TextKey.ORTHOPEDICS, "Ortopedía");
            put(TextKey.DENTIST, "Dentista");
            put(TextKey.ONCOLOGIST, "Oncólogo");
            put(TextKey.CARDIOLOGIST, "Cardiólogo");
            put(TextKey.RHEUMATOLOGY, "Reumatología");
            put(TextKey.VACCINATION, "Vacunación");
            put(TextKey.VACCINATIONS, "Vacunación");
            put(TextKey.NO_VACCINATION_SET, "No hay fecha de vacunación prevista");
            put(TextKey.DATE, "Fecha");
            put(TextKey.REMINDER, "Memoria");
            put(TextKey.LAST_VACCINATION, "Ultima vacunación");
            put(TextKey.CHICKENPOX, "Varicela");
            put(TextKey.TYPHOID, "Tifoidea");
            put(TextKey.TUBERCULOSIS, "Tuberculosis");
            put(TextKey.RABIES, "La rabia");
            put(TextKey.TETANUS, "Tétanos");
            put(TextKey.ROTAVIRUS, "Rotavirus");
            put(TextKey.PNEUMOCOCCAL, "Neumocócica");
            put(TextKey.WHOOPING_COUGH, "La tos ferina");
            put(TextKey.MENINGOCOCCAL, "Meningocócica");
            put(TextKey.MEASLES_MUMPS_RUBELLA, "El sarampión, las paperas, la rubéola");
            put(TextKey.POLIO, "La poliomielitis");
            put(TextKey.INFLUENZA, "Influenza");
            put(TextKey.HEPATITIS_B, "La hepatitis B");
            put(TextKey.HEPATITIS_A, "La hepatitis A");
            put(TextKey.HAEMOPHILUS_INFLUENZAE_TYPE_B, "Haemophilus influenzae tipo B");
            put(TextKey.YELLOW_FEVER, "La fiebre amarilla");
            put(TextKey.CERVICAL_CANCER_HPV, "Cáncer de cuello / VPH");
            put(TextKey.TBE, "TBE");
            put(TextKey.DIPHTHERIA, "Difteria");
            put(TextKey.CHOLERA, "Cólera");
            put(TextKey.SHINGLES, "Herpes zóster");
            put(TextKey.COVID, "COVID-19");

            // Medication, time-of-day and weekday labels for SPAIN.
            put(TextKey.MEDICATION, "Medicamentos");
            put(TextKey.INTERVAL, "Intervalo de");
            put(TextKey.DAILY, "Diariamente");
            put(TextKey.DOSAGE, "Dosis");
            put(TextKey.PIECES, "Pieza");
            put(TextKey.MORNING, "Por la mañana");
            put(TextKey.NOON, "Del mediodía");
            put(TextKey.EVENING, "Soirée");
            put(TextKey.NIGHT, "Noche");
            put(TextKey.MONDAY, "Lunes");
            put(TextKey.TUESDAY, "Martes");
            put(TextKey.WEDNESDAY, "Miércoles");
            put(TextKey.THURSDAY, "Jueves");
            put(TextKey.FRIDAY, "Viernes");
            put(TextKey.SATUREDAY, "Sábado");
            put(TextKey.SUNDAY, "Domingo");
            put(TextKey.NO_DOSAGE, "No se determinó la dosis");

            put(TextKey.ALLERGIES, "Alergias");
            put(TextKey.ALLERGY, "Alergia");
            put(TextKey.REACTION, "Reacción");
            put(TextKey.INTENSITY, "Intensidad");
            put(TextKey.SYMPTOMS, "Symptômes");
            put(TextKey.LOCALIZED_SKIN_REACTION, "reacción cutánea localizada");
            put(TextKey.SLIGHT_GENERAL_REACTION, "ligera reacción general");
            put(TextKey.PRONOUNCED_GENERAL_REACTION, "reacción general pronunciada");
            put(TextKey.GENERAL_THREATENING_REACTION, "la reacción general en peligro");
            put(TextKey.VITAL_ORGAN_FAILURE, "insuficiencia de órganos vitales");

            // Personal data and insurance document labels for SPAIN.
            put(TextKey.PERSONAL_DATA, "Los datos personales");
            put(TextKey.ME, "I");
            put(TextKey.NAME, "Nombre");
            put(TextKey.FAMILY_NAME, "Apellido");
            put(TextKey.BIRTHDAY, "Cumpleaños");
            put(TextKey.INSURANCE_NUMBER, "Número de seguro de salud");
            put(TextKey.STREET, "La calle");
            put(TextKey.ZIP, "Código Postal");
            put(TextKey.CITY, "Ciudad");
            put(TextKey.HEIGHT, "Tamaño");
            put(TextKey.WEIGHT, "Peso");
            put(TextKey.GENDER, "Género");
            put(TextKey.MALE, "Hombre");
            put(TextKey.FEMALE, "Hembra");
            put(TextKey.ORGAN_DONOR, "De donantes de órganos");
            put(TextKey.PREGNANT, "Embarazadas");
            put(TextKey.RHESUS_FACTOR, "Factor Rhesus");
            put(TextKey.BLOOD_GROUP, "Grupo sanguíneo");
            put(TextKey.UNKNOWN, "Desconocida");
            put(TextKey.INTERNATIONAL_HEALTH_INSURANCE_DOCUMENT, "Certificado de seguro de salud internacional");
            put(TextKey.PERSONAL_NUMBER, "De identificación personal");
            put(TextKey.CARRIER_NUMBER, "Institución de identificación");
            put(TextKey.CARD_NUMER, "Tarjeta de identificación");
            put(TextKey.EXPIRES, "Fecha de caducidad");
            put(TextKey.DESCRIPTION, "Descripción");
            put(TextKey.DETAILS, "Detalles");

            put(TextKey.PHONE, "Teléfono");
            put(TextKey.HOMEPAGE, "Página principal");
            put(TextKey.RELATIONSHIP, "Relación");
            put(TextKey.NOT_SPECIFIED, "No especificado");

            // Contact and disease labels for SPAIN, closing the last language map.
            put(TextKey.ICE, "Llamar en caso de emergencia");
            put(TextKey.CONTACT, "Contacto de emergencia");
            put(TextKey.CONTACTS, "Contactos de emergencia");
            put(TextKey.EMAIL, "E-Mail");
            put(TextKey.STANDARD, "Estándar");
            put(TextKey.FAMILY, "Familia");
            put(TextKey.FRIEND, "Los amigos");
            put(TextKey.ATTENDING_PHYSICAN, "Médico de cabecera");
            put(TextKey.DISEASES, "Enfermedades");
            put(TextKey.DISEASE, "Enfermedad");
            put(TextKey.TREATMENT, "Tratamiento");
            put(TextKey.SINCE, "Desde");
        }
    };

    // Only German and English are filled in; other languages leave null entries
    public static String[] getSubjectTexts(Language language) {
        // The array length is the number of ids, 27 here, and position p holds the text for
        // subject id p+1. With GERMAN, index 0 gets Innere Medizin from id 1 and index 26 gets
        // Rheumatologie from id 27.
        int size = subjectKeysById.size();
        String[] subjectTexts=new String[size];
        // name() is called here before any lookup, so a null language throws NullPointerException.
        AppLog.info(TAG,"getDoctorSubjectString: getting text for " + language.name());
        // Walks ids from 1 up to size() inclusive, which relies on the ids being contiguous from
        // 1. An id missing from the map gives a null key; HashMap.get(null) finds no entry in
        // these maps, so that slot stays null.
        for (int i = 1; i <=subjectKeysById.size(); i++) {
            switch (language) {
                case GERMAN:
                    // Two lookups fill each slot: id to key, then key to German text. A key absent
                    // from germanTexts leaves the slot null, not the empty string that getText
                    // would return.
                    TextKey germanKey = subjectKeysById.get(i);
                    subjectTexts[i-1]=germanTexts.get(germanKey);
                    break;
                case ENGLISH:
                    // Same two steps against englishTexts; the language is checked again on every
                    // pass, but it cannot change during the loop, so every slot comes from the
                    // same map.
                    TextKey englishKey = subjectKeysById.get(i);
                    subjectTexts[i-1]=englishTexts.get(englishKey);
                    break;
                default:
                    break;
            }
        }
        // Arrays.toString prints an unfilled slot as the word null, so this log line shows which
        // positions got no text.
        AppLog.info(TAG, "getLanguageString: Text: " + Arrays.toString(subjectTexts));
        // Fires only when the id map itself is empty, which gives a zero-length array. Null slots
        // inside a non-empty array do not trigger this warning.
        if (size == 0) {
            AppLog.warn(TAG, "Text is null or empty.");
        }
        // A new array is built on each call, so changing its entries affects neither the maps nor
        // later calls.
        return subjectTexts;
    }

    /**
     * Resolves one subject id for any of the five languages: subjectKeysById turns the id into a
     * TextKey, then the language map turns the key into text. An unknown id such as 0 or 28 gives
     * a null key, HashMap.get(null) finds nothing, and the warning names the id as Subjectid:0 or
     * Subjectid:28 before an empty string is returned. Example: FRENCH with id 24 gives the key
     * DENTIST and the text Dentiste.
     */
    public static String getSubjectText(Language language, int id) {
        // language is dereferenced here, so a null language throws before any lookup; id needs no
        // check because any int is a valid map query.
        AppLog.info(TAG, "getDoctorSubjectString: getting text for " + language.name() + " and id " + id);
        String text;
        // Read once before the switch, so every language branch and the warning below use the same
        // key.
        TextKey key = subjectKeysById.get(id);
        switch (language) {
            case GERMAN:
                text = germanTexts.get(key);
                break;
            case ENGLISH:
                text = englishTexts.get(key);
                break;
            case FRENCH:
                text = frenchTexts.get(key);
                break;
            case SPAIN:
                text = spanishTexts.get(key);
                break;
            case ITALY:
                text = italianTexts.get(key);
                break;
            // Reached only if Language gains a constant with no case here; the empty string then
            // triggers the warning below.
            default:
                text = "";
                break;
        }
        AppLog.info(TAG, "getLanguageString: Text: " + text);
        // A null result from a missing key and the empty default lead to the same warning and the
        // same empty result, so callers never receive null.
        if (text == null || text.isEmpty()) {
            // Names the key when the id was known; otherwise it shows the raw id, since there is
            // no key to name.
            AppLog.warn(TAG, "Text is null or empty. Check the translation '" + ((key!=null)?key.name():"Subjectid:"+id) + "' for language '" + language.name() + "'");
            text = "";
        }
        return text;
    }

    /**
     * Returns the label for key in the chosen language, or an empty string when key is null or the
     * chosen map has no non-empty entry for it. Example: getText(ITALY, TextKey.DOCTORS) returns
     * Medici. A key with no entry in italianTexts returns an empty string and logs a warning that
     * names both the key and ITALY.
     */
    public static String getText(Language language, TextKey key) {
        String text;
        // Checked before any logging or lookup, so a null key returns an empty string with no log
        // line and never reaches key.name() in the warning below. Because of this early return, a
        // null language combined with a null key also returns an empty string instead of throwing.
        if(key==null) {
            return "";
        }
        // language.name() throws on a null language; for a non-null key the language argument is
        // therefore required.
        AppLog.info(TAG, "getLanguageString: getting text for " + language.name());
        switch (language) {
            case GERMAN:
                text = germanTexts.get(key);
                break;
            case ENGLISH:
                text = englishTexts.get(key);
                break;
            case FRENCH:
                text = frenchTexts.get(key);
                break;
            case SPAIN:
                text = spanishTexts.get(key);
                break;
            case ITALY:
                text = italianTexts.get(key);
                break;
            // Reached only for a Language constant without a case above; the empty string leads
            // into the warning path below.
            default:
                text = "";
                break;
        }
        AppLog.info(TAG, "getLanguageString: Text: " + text);
        // Same fallback as getSubjectText: null or empty text becomes an empty string after a
        // warning that names the key and the language.
        if (text == null || text.isEmpty()) {
            AppLog.warn(TAG, "Text is null or empty. Check the translation '" + key.name() + "' for language '" + language.name() + "'");
            text = "";
        }
        return text;
    }
}

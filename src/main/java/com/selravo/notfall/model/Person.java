/*
 * Holds one person's profile: personal data, address, body measurements, blood values, card data,
 * two image byte arrays, and lists of medications, diagnoses, allergies, doctors, contacts and
 * vaccinations. Gson SerializedName annotations map each field to a JSON key, and the class is
 * Java-serializable. Most string getters turn blank values into null, while most setters store
 * input unchanged; name and family name are blanked to null on the way in. Height and weight
 * arrive as text and are parsed, and unparseable input is logged and stored as null.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;
import com.selravo.notfall.log.AppLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

/**
 * Fields use boxed types, so an absent value is null rather than zero or false, and getters pass
 * that null through.
 */
public class Person implements Serializable {

    /**
     * Tag passed to AppLog when parsing height or weight fails.
     */
    private static String logTag = Person.class.getSimpleName();

    @SerializedName("imagePath")
    private String imagePath;
    @SerializedName("self")
    private Boolean self;
    @SerializedName("name")
    private String name;
    @SerializedName("familyName")
    private String familyName;
    @SerializedName("gender")
    private Integer gender;
    @SerializedName("birthdate")
    private Calendar birthdate;
    @SerializedName("healthInsuranceNumber")
    private String healthInsuranceNumber;
    @SerializedName("street")
    private String street;
    @SerializedName("zip")
    private String zip;
    @SerializedName("city")
    private String city;
    @SerializedName("personHeight")
    private Integer personHeight;
    @SerializedName("personWeight")
    private Double personWeight;
    @SerializedName("pregnant")
    private Boolean pregnant;
    @SerializedName("organDonor")
    private Boolean organDonor;
    @SerializedName("bloodGroup")
    private Integer bloodGroup;
    @SerializedName("rhesusFactor")
    private Integer rhesusFactor;
    @SerializedName("personalNumber")
    private String personalNumber;
    @SerializedName("carrierNumber")
    private String carrierNumber;
    @SerializedName("cardNumber")
    private String cardNumber;
    @SerializedName("expireDate")
    private Calendar expireDate;
    @SerializedName("identityCard")
    private byte[] identityCard;
    @SerializedName("drivingLicence")
    private byte[] drivingLicence;
    /**
     * Unlike the other lists this one starts null, and getCards creates it on first access.
     */
    @SerializedName("cardList")
    private List<Insurance> cards;
    /**
     * The remaining lists start empty, so their getters return an empty list rather than null for
     * a Person built by the constructor.
     */
    @SerializedName("medications")
    private List<MedicationSchedule> medications = new ArrayList<>();
    @SerializedName("diseases")
    private List<Diagnosis> diseases = new ArrayList<>();
    @SerializedName("allergies")
    private List<Allergy> allergies = new ArrayList<>();
    @SerializedName("doctors")
    private List<Doctor> doctors = new ArrayList<>();
    @SerializedName("contacts")
    private List<EmergencyContact> contacts = new ArrayList<>();
    @SerializedName("vaccinations")
    private List<Vaccination> vaccinations = new ArrayList<>();

    public Integer getRhesusFactor() {
        if (this.rhesusFactor == null) return null;
        return rhesusFactor;
    }

    public String getStreet() {
        // A value that is blank after trimming counts as unset: a street of three spaces returns
        // null here, while setStreet stores it as given.
        if (street == null || street.trim().isEmpty()) return null;
        return street;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this Person; the same
     * holds for the other list getters.
     */
    public List<Vaccination> getVaccinations() {
        return vaccinations;
    }

    /**
     * The Double is formatted by string concatenation, so a weight parsed from "70" comes back as
     * "70.0".
     */
    public String getPersonWeightText() {
        if (personWeight == null) return null;
        return "" + personWeight;
    }

    public String getZip() {
        if (zip == null || zip.trim().isEmpty()) return null;
        return zip;
    }

    /**
     * Returns true as soon as one contact has a non-null, non-empty raw id, and an empty contact
     * list gives false. The test matches the one in removeContactsWithNumber.
     */
    public boolean hasContactNumber() {
        for (EmergencyContact emergencyContact : contacts) {
            if (emergencyContact.getRawId() != null && !emergencyContact.getRawId().isEmpty())
                return true;
        }
        return false;
    }

    public Boolean getOrganDonor() {
        return organDonor;
    }

    public Boolean getPregnant() {
        return pregnant;
    }

    /**
     * A flag that was never set reads as false here, whereas getOrganDonor and getPregnant return
     * null when unset.
     */
    public Boolean isSelf() {
        return self == null ? Boolean.FALSE : self;
    }

    public void setBirthdate(Calendar birthdate) {
        this.birthdate = birthdate;
    }

    public void setBloodGroup(Integer bloodGroup) {
        this.bloodGroup = bloodGroup;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCarrierNumber(String carrierNumber) {
        this.carrierNumber = carrierNumber;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDrivingLicence(byte[] drivingLicence) {
        this.drivingLicence = drivingLicence;
    }

    public void setExpireDate(Calendar expireDate) {
        this.expireDate = expireDate;
    }

    public void setFamilyName(String familyName) {
        // Blank input is stored as null, so getFullName, which reads the field directly, never
        // sees a whitespace-only name set through this setter.
        if (familyName == null || familyName.trim().isEmpty()) familyName = null;
        this.familyName = familyName;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public void setHealthInsuranceNumber(String healthInsuranceNumber) {
        this.healthInsuranceNumber = healthInsuranceNumber;
    }

    public void setIdentityCard(byte[] identityCard) {
        this.identityCard = identityCard;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setName(String name) {
        if (name == null || name.trim().isEmpty()) name = null;
        this.name = name;
    }

    /**
     * The parameter is a primitive, so through this setter the flag can only become true or false,
     * never null again.
     */
    public void setOrganDonor(boolean value) {
        organDonor = value;
    }

    /**
     * Integer.parseInt rejects null, empty, decimal or padded text such as "180.5" or " 180". The
     * exception is logged and the height is cleared to null rather than left at its old value.
     */
    public void setPersonHeight(String personHeight) {
        Integer personHeightVal;
        try {
            personHeightVal = Integer.parseInt(personHeight);
        } catch (Exception e) {
            AppLog.warnWithException(logTag, "Could not convert '" + personHeight + "' to integer! Setting empty value", e);
            personHeightVal = null;
        }
        this.personHeight = personHeightVal;
    }

    /**
     * Double.parseDouble throws NullPointerException on null and NumberFormatException on
     * non-numeric text. The general catch handles both, so any failure clears the weight to null.
     */
    public void setPersonWeight(String personWeight) {
        Double personWeightVal;
        try {
            personWeightVal = Double.parseDouble(personWeight);
        } catch (Exception e) {
            AppLog.warnWithException(logTag, "Could not convert '" + personWeight + "' to double! Setting empty value", e);
            personWeightVal = null;
        }
        this.personWeight = personWeightVal;
    }

    public void setPersonalNumber(String personalNumber) {
        this.personalNumber = personalNumber;
    }

    /**
     * Removal goes through the iterator, so the list can shrink during the loop without a
     * ConcurrentModificationException. Contacts whose raw id is null or empty are kept.
     */
    public void removeContactsWithNumber() {
        Iterator<EmergencyContact> iterator = contacts.iterator();
        while (iterator.hasNext()) {
            EmergencyContact emergencyContact = iterator.next();
            if (emergencyContact.getRawId() != null && !emergencyContact.getRawId().isEmpty()) {
                iterator.remove();
            }
        }
    }

    public void setPregnant(boolean value) {
        pregnant = value;
    }

    // Returns null when no birthdate is set or the person is younger than one year.
    public Integer getAge() {
        if (birthdate == null) return null;

        // Counts calendar years, then subtracts one if this year's birthday, compared by month and
        // then by day, is still ahead. Example: with birth month index 5 and day 20, checked 24
        // years later in month index 5 on day 10, diff is 24 and then 23.
        Calendar now = Calendar.getInstance();
        int diff = now.get(Calendar.YEAR) - birthdate.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birthdate.get(Calendar.MONTH) || (now.get(Calendar.MONTH)
            == birthdate.get(Calendar.MONTH) && now.get(Calendar.DATE) < birthdate.get(Calendar.DATE))) {
            diff--;
        }
        // A child born within the last year yields 0 here, and a birthdate in the future yields a
        // negative count; both end as null.
        if (diff < 1) return null;

        return diff;
    }

    public void setRhesusFactor(Integer rhesusFactor) {
        this.rhesusFactor = rhesusFactor;
    }

    public List<Allergy> getAllergies() {
        return allergies;
    }

    public void setSelf(boolean value) {
        self = value;
    }

    public Calendar getBirthdate() {
        return this.birthdate;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBirthdateText() {
        if (this.birthdate == null) return null;

        // Builds DD.MM.YYYY by padding day and month to two digits; Calendar.MONTH is zero-based,
        // hence the +1. Example: day 5, month index 2 and year Y give "05.03.Y".
        String txt = "" + (birthdate.get(Calendar.DATE) < 10 ? "0" + birthdate.get(Calendar.DATE) : birthdate.get(Calendar.DATE));
        txt += ".";
        txt += (birthdate.get(Calendar.MONTH) + 1 < 10 ? "0" + (birthdate.get(Calendar.MONTH) + 1) : birthdate.get(Calendar.MONTH) + 1);
        txt += ".";
        txt += birthdate.get(Calendar.YEAR);
        return txt;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public Integer getBloodGroup() {
        if (this.bloodGroup == null) return null;
        return bloodGroup;
    }

    public List<Insurance> getCards() {
        // The list is created once and then stored, so callers always receive the same list and
        // can add to it directly.
        if (cards == null) cards = new ArrayList<>();
        return cards;
    }

    public String getCardNumber() {
        if (cardNumber == null || cardNumber.trim().isEmpty()) return null;
        return cardNumber;
    }

    public String getCarrierNumber() {
        if (this.carrierNumber == null || this.carrierNumber.trim().isEmpty()) return null;
        return carrierNumber;
    }

    public String getCity() {
        if (city == null || city.trim().isEmpty()) return null;
        return city;
    }

    public List<EmergencyContact> getContacts() {
        return this.contacts;
    }

    public List<Diagnosis> getDiseases() {
        return diseases;
    }

    public List<Doctor> getDoctors() {
        return this.doctors;
    }

    public byte[] getDrivingLicence() {
        return drivingLicence;
    }

    public Calendar getExpireDate() {
        return this.expireDate;
    }

    /**
     * Uses the same two-digit DD.MM.YYYY formatting as getBirthdateText, applied to the expiry
     * date.
     */
    public String getExpireDateText() {
        if (this.expireDate == null) return null;

        String txt = "" + (expireDate.get(Calendar.DATE) < 10 ? "0" + expireDate.get(Calendar.DATE) : expireDate.get(Calendar.DATE));
        txt += ".";
        txt += (expireDate.get(Calendar.MONTH) + 1 < 10 ? "0" + (expireDate.get(Calendar.MONTH) + 1) : expireDate.get(Calendar.MONTH) + 1);
        txt += ".";
        txt += expireDate.get(Calendar.YEAR);
        return txt;
    }

    public String getFamilyName() {
        if (familyName == null || familyName.trim().isEmpty()) return null;
        return this.familyName;
    }

    public String getFullName() {
        // Reads the fields directly. A given name alone yields that name followed by a trailing
        // space, a family name alone yields just that name, and neither yields an empty string.
        return (this.name == null ? "" : this.name + " ") + (this.familyName == null ? "" : this.familyName);
    }

    public Integer getGender() {
        if (gender == null) return null;
        return gender;
    }

    public String getHealthInsuranceNumber() {
        // Checks isEmpty without trim, so unlike most string getters it returns a whitespace-only
        // number as is.
        if (healthInsuranceNumber == null || healthInsuranceNumber.isEmpty()) return null;
        return healthInsuranceNumber;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the contents of both byte arrays rather than their identity, so
        // the output grows with the size of the stored images.
        return "Person{" +
            "imagePath='" + imagePath + '\'' +
            ", self=" + self +
            ", name='" + name + '\'' +
            ", familyName='" + familyName + '\'' +
            ", gender=" + gender +
            ", birthdate=" + birthdate +
            ", healthInsuranceNumber='" + healthInsuranceNumber + '\'' +
            ", street='" + street + '\'' +
            ", zip='" + zip + '\'' +
            ", city='" + city + '\'' +
            ", personHeight=" + personHeight +
            ", personWeight=" + personWeight +
            ", pregnant=" + pregnant +
            ", organDonor=" + organDonor +
            ", bloodGroup=" + bloodGroup +
            ", rhesusFactor=" + rhesusFactor +
            ", personalNumber='" + personalNumber + '\'' +
            ", carrierNumber='" + carrierNumber + '\'' +
            ", cardNumber='" + cardNumber + '\'' +
            ", expireDate=" + expireDate +
            ", identityCard=" + Arrays.toString(identityCard) +
            ", drivingLicence=" + Arrays.toString(drivingLicence) +
            ", cardList=" + cards +
            ", medications=" + medications +
            ", diseases=" + diseases +
            ", allergies=" + allergies +
            ", doctors=" + doctors +
            ", contacts=" + contacts +
            ", vaccinations=" + vaccinations +
            '}';
    }

    /**
     * Integer concatenation turns a height of 180 into "180". The result is null when the height
     * is unset or the last setPersonHeight input could not be parsed.
     */
    public String getPersonHeightText() {
        if (personHeight == null) return null;
        return "" + personHeight;
    }

    public byte[] getIdentityCard() {
        return identityCard;
    }

    public String getImagePath() {
        // Like getHealthInsuranceNumber, only an empty path counts as unset; a whitespace-only one
        // does not.
        if (imagePath == null || imagePath.isEmpty()) return null;
        return imagePath;
    }

    public List<MedicationSchedule> getMedications() {
        return medications;
    }

    public String getName() {
        // Repeats the blank check because values that Gson restores by reflection bypass setName.
        if (name == null || name.trim().isEmpty()) return null;
        return name;
    }

    public String getPersonalNumber() {
        if (personalNumber == null || personalNumber.trim().isEmpty()) return null;
        return personalNumber;
    }
}

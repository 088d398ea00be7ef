/*
 * Serializable, Gson-mapped medicine record with a name, a dosage form, free text, an expiry date,
 * a pzn code and a uuid. A new instance gets a random UUID, while the copy constructor keeps the
 * source's uuid, so both objects carry the same identifier.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class Medicine implements Serializable
{
	/**
	 * Bezeichnung
	*/

	@SerializedName("name")
	private String		name;

	/**
	 * Darreichungsform
	 */
	@SerializedName("dosageForm")
	private String		dosageForm;

	/**
	 * Freitext
	 */
	@SerializedName("description")
	private String		description;

	@SerializedName("expired")
	private Calendar	expired;

	@SerializedName("pzn")
	private String		pzn;

	@SerializedName("uuid")
	private String uuid;

	public Medicine()
	{
		uuid = UUID.randomUUID().toString();
	}

	/**
	 * Copies five fields from the source. expired refers to the source's own Calendar object, so
	 * changing that date in place shows in both.
	 */
	public Medicine(Medicine source)
	{
		uuid = source.getUuid();
		name = source.getName();
		description = source.getDescription();
		dosageForm = source.getDosageForm();
		expired = source.getExpired();
	}

	public String getDescription()
	{
		return description;
	}

	public String getDosageForm()
	{
		return dosageForm;
	}

	public Calendar getExpired()
	{
		return expired;
	}

	/**
	 * Unlike the date texts of the other records, a missing date gives "" rather than null.
	 * Otherwise the pattern pads day and month, so DAY_OF_MONTH 5 and MONTH index 2 format as
	 * "05.03." followed by the four-digit year.
	 */
	public String getExpiredText()
	{
		if(expired == null)
			return "";

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY);

		return sdf.format(expired.getTime());
	}

	public String getName()
	{
		return name;
	}

	public String getPzn()
	{
		return pzn;
	}

	public String getUuid() {
		return uuid;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDosageForm(String dosageForm)
	{
		this.dosageForm = dosageForm;
	}

	public void setExpired(Calendar expired)
	{
		this.expired = expired;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPzn(String pzn)
	{
		this.pzn = pzn;
	}

	@Override public String toString()
	{
		return "Medicine{" + "uuid='" + uuid + '\'' + ", name='" + name + '\'' + ", description='" + description + '\'' + ", dosageForm='" + dosageForm + '\'' + ", pzn='" + pzn + '\'' + ", expired=" + expired + '}';
	}
}

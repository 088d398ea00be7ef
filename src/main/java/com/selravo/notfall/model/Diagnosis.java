/*
 * Serializable, Gson-mapped diagnosis with a description, details, a treatment and a since date.
 * The string getters return null for null or blank text, and getSinceText renders the date for
 * display.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class Diagnosis implements Serializable
{
	@SerializedName("description")
	private String	description;

	@SerializedName("details")
	private String	details;

	@SerializedName("since")
	private Calendar	since;

	@SerializedName("treatment")
	private String	treatment;


	public String getDescription()
	{
		return (description == null || description.trim()
												.isEmpty()) ? null : description;
	}

	public String getDetails()
	{
		return (details == null || details.trim()
											.isEmpty()) ? null : details;
	}

	public Calendar getSince()
	{
		return since==null?null:since;
	}

	/**
	 * Builds day.month.year with day and month padded to two digits; Calendar.MONTH counts from
	 * zero, hence the +1. Example: DAY_OF_MONTH 5 and MONTH 2 give "05.03." followed by the year,
	 * which is not padded. A null date gives null, not an empty string.
	 */
	public String getSinceText()
	{
		if(since == null)
			return null;
		String text = "";
		text += (since.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + since.get(Calendar.DAY_OF_MONTH) : since.get(Calendar.DAY_OF_MONTH);
		text += ".";
		text += ((since.get(Calendar.MONTH) + 1) < 10) ? "0" + (since.get(Calendar.MONTH) + 1) : (since.get(Calendar.MONTH) + 1);
		text += ".";
		text += since.get(Calendar.YEAR);
		return text;
	}

	public String getTreatment()
	{
		return (treatment == null || treatment.trim()
											  .isEmpty()) ? null : treatment;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}


	public void setDetails(String details)
	{
		this.details = details;
	}

	public void setSince(Calendar since)
	{
		this.since = since;
	}

	public void setTreatment(String treatment)
	{
		this.treatment = treatment;
	}
}

/*
 * Serializable, Gson-mapped insurance record with an Integer type, an institute name, an expiry
 * date, and the number and details held as byte arrays. The getters map null or empty arrays and
 * blank institute names to null. getExpireDateText formats the expiry date for display.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Calendar;

public class Insurance implements Serializable
{
	@SerializedName("type")
	private Integer		type;

	@SerializedName("institute")
	private String		institute;

	@SerializedName("number")
	private byte[]		number;

	@SerializedName("expireDate")
	private Calendar	expireDate;

	@SerializedName("details")
	private byte[]		details;

	public byte[] getDetails()
	{
		// A zero-length array is reported as null, the same as a missing one; a non-empty array is
		// returned as the stored instance.
		return (details == null || details.length == 0) ? null : details;
	}

	public Calendar getExpireDate()
	{
		return expireDate;
	}

	public String getExpireDateText()
	{
		if(expireDate == null)
			return null;
		String text = "";
		// Day and month are padded to two digits, and MONTH gets +1 because Calendar counts months
		// from zero, so MONTH 11 prints as "12".
		text += (expireDate.get(Calendar.DAY_OF_MONTH) < 10) ? "0" + expireDate.get(Calendar.DAY_OF_MONTH) : expireDate.get(Calendar.DAY_OF_MONTH);
		text += ".";
		text += ((expireDate.get(Calendar.MONTH) + 1) < 10) ? "0" + (expireDate.get(Calendar.MONTH) + 1) : expireDate.get(Calendar.MONTH) + 1;
		text += ".";
		text += expireDate.get(Calendar.YEAR);
		return text;
	}

	public String getInstitute()
	{
		return (institute == null || institute.trim()
											  .isEmpty()) ? null : institute;
	}

	public byte[] getNumber()
	{
		return (number == null || number.length == 0) ? null : number;
	}

	public Integer getType()
	{
		return type;
	}

	public void setDetails(byte[] details)
	{
		this.details = details;
	}

	public void setExpireDate(Calendar expireDate)
	{
		this.expireDate = expireDate;
	}

	public void setInstitute(String institute)
	{
		this.institute = institute;
	}

	public void setNumber(byte[] number)
	{
		this.number = number;
	}

	public void setType(Integer type)
	{
		this.type = type;
	}
}

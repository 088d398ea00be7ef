/*
 * Serializable, Gson-mapped contact record for a doctor: a description, an Integer subject, postal
 * parts, phone, fax, email, homepage and a detail note. getAddress joins the postal parts into one
 * line. Only getDescription maps blank text to null. setHomepage normalises the value before it is
 * stored.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Doctor implements Serializable
{
	@SerializedName("description")
	private String		description;

	@SerializedName("subject")
	private Integer		subject;

	@SerializedName("street")
	private String		street;

	@SerializedName("city")
	private String		city;

	@SerializedName("zip")
	private String		zip;

	@SerializedName("phone")
	private String		phone;

	@SerializedName("fax")
	private String		fax;

	@SerializedName("email")
	private String		email;

	@SerializedName("homepage")
	private String		homepage;

	@SerializedName("detail")
	private String		detail;

	/**
	 * Each part is added only if it is non-blank, and its separator is attached to the part
	 * itself. Example: street "Main 1", zip "12345" and city "Town" give "Main 1, 12345 Town". A
	 * street alone gives "Main 1, ", and no parts give an empty string, never null.
	 */
	public String getAddress()
	{
		String ret = "";
		ret += (street != null && !street.trim()
										 .isEmpty()) ? street + ", " : "";
		ret += (zip != null && !zip.trim()
								   .isEmpty()) ? zip + " " : "";
		ret += (city != null && !city.trim()
									 .isEmpty()) ? city : "";
		return ret;
	}

	public String getCity()
	{
		return city;
	}

	public String getDescription()
	{
		return (description == null || description.trim()
												.isEmpty()) ? null : description;
	}

	public String getDetail()
	{
		return detail;
	}

	public String getEmail()
	{
		return email;
	}

	public String getFax()
	{
		return fax;
	}

	public String getHomepage()
	{
		return homepage;
	}

	public String getPhone()
	{
		return phone;
	}

	public String getStreet()
	{
		return street;
	}

	public Integer getSubject()
	{
		return subject;
	}

	public String getZip()
	{
		return zip;
	}

	public void setCity(String city)
	{
		this.city = city;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDetail(String detail)
	{
		this.detail = detail;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setFax(String fax)
	{
		this.fax = fax;
	}

	public void setHomepage(String homepage)
	{
		this.homepage = (homepage.startsWith("www.") || homepage.startsWith("http")) ? homepage : "http://" + homepage;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setStreet(String street)
	{
		this.street = street;
	}

	public void setSubject(Integer subject)
	{
		this.subject = subject;
	}

	public void setZip(String zip)
	{
		this.zip = zip;
	}
}

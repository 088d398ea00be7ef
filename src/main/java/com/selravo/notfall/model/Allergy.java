/*
 * Gson-mapped, serializable record of one allergy: a description, an Integer intensity, a reaction
 * and a symptom text. The three string getters turn null, empty or whitespace-only values into
 * null, so callers only need to test for null. The setters store their input unchanged.
 */
package com.selravo.notfall.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Allergy implements Serializable
{
	@SerializedName("description")
	private String		description;

	@SerializedName("intensity")
	private Integer		intensity;

	@SerializedName("reaction")
	private String		reaction;

	@SerializedName("symptome")
	private String		symptome;

	public String getDescription()
	{
		// Whitespace-only text such as "  " trims to empty and reads as null; any other text is
		// returned untrimmed.
		return (description == null || description.trim()
											.isEmpty()) ? null : description;
	}

	public Integer getIntensity()
	{
		return intensity;
	}

	public String getReaction()
	{
		return (reaction == null || reaction.trim()
											.isEmpty()) ? null : reaction;
	}

	public String getSymptome()
	{
		return (symptome == null || symptome.trim()
											.isEmpty()) ? null : symptome;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setIntensity(Integer intensity)
	{
		this.intensity = intensity;
	}

	public void setReaction(String reaction)
	{
		this.reaction = reaction;
	}

	public void setSymptome(String symptome)
	{
		this.symptome = symptome;
	}
}

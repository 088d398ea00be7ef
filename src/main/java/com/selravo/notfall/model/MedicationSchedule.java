/*
 * Serializable, Gson-mapped medication schedule holding dosages per weekday or one daily entry,
 * each DayDosage having morning, noon, evening and night amounts. addDosage stores an entry either
 * as the daily one or in dayList. getDayList fills dayList with the seven default weekday entries
 * when it is empty. formatDays reads that list to build a short text of the days that carry any
 * dosage. When dailyFlag is set, formatDays ignores the list and returns the daily text.
 */
package com.selravo.notfall.model;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.selravo.notfall.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MedicationSchedule implements Serializable
{
	/**
	 * Inner class, so each DayDosage belongs to an enclosing schedule. The weekday fields use day
	 * 0 to 6 in the order monday to sunday, and daily uses 7. A null slot means no dose at that
	 * time.
	 */
	public class DayDosage implements Serializable
	{
		@SerializedName("day")
		public int		day;

		@SerializedName("dosage")
		public Double	dosage;

		@SerializedName("dosageEvening")
		public Double	dosageEvening;

		@SerializedName("dosageNight")
		public Double	dosageNight;

		@SerializedName("dosageNoon")
		public Double	dosageNoon;

		DayDosage(int day)
		{
			this.day = day;
		}
	}

	@SerializedName("bDaily")
	private Boolean				dailyFlag		= false;

	@SerializedName("remind")
	private boolean				remind			= false;

	@SerializedName("description")
	private String				description;

	@SerializedName("details")
	private String				details;


	@SerializedName("daily")
	private DayDosage			daily			= new DayDosage(7);

	@SerializedName("dayList")
	private List<DayDosage>		dayList			= new ArrayList<>();

	@SerializedName("monday")
	private DayDosage			monday			= new DayDosage(0);

	@SerializedName("tuesday")
	private DayDosage			tuesday			= new DayDosage(1);

	@SerializedName("wednesday")
	private DayDosage			wednesday		= new DayDosage(2);

	@SerializedName("thursday")
	private DayDosage			thursday		= new DayDosage(3);

	@SerializedName("friday")
	private DayDosage			friday			= new DayDosage(4);

	@SerializedName("saturday")
	private DayDosage			saturday		= new DayDosage(5);

	@SerializedName("sunday")
	private DayDosage			sunday			= new DayDosage(6);

	public void addDosage(int day, Double dosage, boolean isMorning, boolean isNoon, boolean isEvening, boolean isNight)
	{
		DayDosage dayDosage = new DayDosage(day);
		// A null or zero dosage leaves all four slots null, but the entry is still stored;
		// formatDays then skips that day.
		if(dosage != null && dosage.doubleValue() != 0.0)
		{
			if(isMorning)
				dayDosage.dosage = dosage;
			if(isNoon)
				dayDosage.dosageNoon = dosage;
			if(isEvening)
				dayDosage.dosageEvening = dosage;
			if(isNight)
				dayDosage.dosageNight = dosage;
		}
		// Day 7 stands for the daily dosage
		if(day == 7)
			daily = dayDosage;
		else
			dayList.add(dayDosage);
	}

	public DayDosage getDaily()
	{
		return daily;
	}

	public List<DayDosage> getDayList()
	{
		// Fills the list on first read, so a schedule with no added entries shows all seven
		// weekdays with empty slots. Once addDosage has added any weekday entry, the default
		// weekday objects are never added.
		if(dayList.isEmpty())
		{
			dayList.add(monday);
			dayList.add(tuesday);
			dayList.add(wednesday);
			dayList.add(thursday);
			dayList.add(friday);
			dayList.add(saturday);
			dayList.add(sunday);
		}
		return dayList;
	}

	public String formatDays(Context context)
	{
		if(dailyFlag)
			return context.getString(R.string.personaldata_medication_text_daily);

		String days = "";
		for(DayDosage day : getDayList())
			if(day.dosage != null || day.dosageEvening != null || day.dosageNoon != null || day.dosageNight != null)
				days += days.isEmpty() ? context.getResources()
												  .getStringArray(R.array.personaldata_medication_field_weekdays_short)[day.day] : ", " + context.getResources()
																																				 .getStringArray(R.array.personaldata_medication_field_weekdays_short)[day.day];
		return days;
	}

	public String getDescription()
	{
		return description;
	}

	public String getDetails()
	{
		return details;
	}

	public boolean isRemind()
	{
		return remind;
	}

	public Boolean getDailyFlag()
	{
		return dailyFlag;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

	public void setRemind(boolean remind)
	{
		this.remind = remind;
	}

	public void setDailyFlag(Boolean dailyFlag)
	{
		this.dailyFlag = dailyFlag;
	}
}

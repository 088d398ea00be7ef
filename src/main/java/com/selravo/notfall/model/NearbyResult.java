/*
 * Holds one nearby place with its name, a reference string, map coordinates and a distance, all
 * set once in the constructor and never changed. Unlike the other records it is not Serializable,
 * and toString leaves out the location.
 */
package com.selravo.notfall.model;

import com.google.android.gms.maps.model.LatLng;

public class NearbyResult
{
	private Double					distance;

	private LatLng					location;

	private String					name;

	private String					reference;

	public NearbyResult(String name, String reference, LatLng location, Double distance)
	{
		this.name = name;
		this.reference = reference;
		this.location = location;
		this.distance = distance;
	}

	public Double getDistance()
	{
		return distance;
	}

	public LatLng getLocation()
	{
		return location;
	}

	public String getName()
	{
		return name;
	}

	public String getReference()
	{
		return reference;
	}

	@Override
	public String toString()
	{
		return "[name=" + name + ", reference=" + reference + ", distance=" + distance + "]";
	}

}

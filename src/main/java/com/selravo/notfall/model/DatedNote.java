/*
 * Serializable note text with a Calendar date, package-private.
 */
package com.selravo.notfall.model;

import java.io.Serializable;
import java.util.Calendar;

class DatedNote implements Serializable
{
	public Calendar	date;
	String		text;
}

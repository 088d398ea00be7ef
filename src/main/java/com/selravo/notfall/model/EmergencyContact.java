/*
 * Serializable, Gson-mapped emergency contact that can be linked to an address-book entry through
 * a contact id or a raw contact id. The load methods query the Contacts provider for the current
 * email, name and phone. They try id first and use rawId only when id is null. With no link, no
 * permission or no cursor, they fall back to the values stored in this object. The stored fields,
 * set through the setters, are therefore what these methods return when the address book cannot be
 * read.
 */
package com.selravo.notfall.model;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;

import com.google.gson.annotations.SerializedName;
import com.selravo.notfall.R;

import java.io.Serializable;

public class EmergencyContact implements Serializable
{
	@SerializedName("defaultContact")
	private boolean		defaultContact;

	@SerializedName("details")
	private String		details;

	@SerializedName("email")
	private String		email;

	/* Contact ID in the phone's contacts */
	@SerializedName("id")
	private String		id;

	@SerializedName("name")
	private String		name;

	@SerializedName("phone")
	private String		phone;

	/**
	 * Raw contact id from the address book; the load methods use it only when id is null.
	 */
	@SerializedName("rawId")
	private String		rawId;

	@SerializedName("relationship")
	private Integer		relationship;

	public String getDetails()
	{
		return details;
	}

	/**
	 * Takes the first email row of the linked contact, and id wins over rawId. With no link, no
	 * READ_CONTACTS on API 23+, a null cursor or no email row, the stored email is returned.
	 */
	public String loadEmail(Context context)
	{
		String loadedEmail = email;

		Cursor emailCursor;
		// Below API 23 (M), READ_CONTACTS is granted at install, so the runtime check is made only
		// from API 23 on. Without the permission the query is skipped instead of failing with a
		// SecurityException.
		if(id != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			// Lade den "data1" Wert abhängig von der ID
			emailCursor = context.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?",
												new String[] { id }, null);
			if(emailCursor == null)
				return loadedEmail;
			// Only the first email row is read. Because no sort order is given, a contact with
			// several addresses yields whichever row the provider returns first.
			if(emailCursor.moveToFirst())
				loadedEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		else if(rawId != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			emailCursor = context.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.RAW_CONTACT_ID + "=?",
												new String[] { rawId }, null);
			if(emailCursor == null)
				return loadedEmail;
			if(emailCursor.moveToFirst())
				loadedEmail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		}
		else
			return loadedEmail;

		// Reached only from the two branches that opened a non-null cursor, so this one close
		// covers both.
		emailCursor.close();

		return loadedEmail;
	}

	public String getRawId()
	{
		return rawId;
	}

	/**
	 * Reads DATA1 of the StructuredName row. A linked contact without that row yields the "contact
	 * deleted" text. No link, no READ_CONTACTS on API 23+ or a null cursor falls back to the stored
	 * name.
	 */
	public String loadName(Context context)
	{
		if(id != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			// Data rows of every kind share CONTACT_ID, so the MIMETYPE condition is what limits
			// the result to the structured name row, whose DATA1 holds the display name.
			String selectName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID + " = ?";
			String nameMIME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			String[] params = new String[] { nameMIME, id };
			Cursor nameCursor = context.getContentResolver()
									  .query(ContactsContract.Data.CONTENT_URI, null, selectName, params, null);
			if(nameCursor != null)
			{
				if(nameCursor.moveToFirst())
				{
					int column = nameCursor.getColumnIndex(ContactsContract.Data.DATA1);
					String name = nameCursor.getString(column);
					nameCursor.close();
					return name;
				}
				else
				{
					nameCursor.close();
					// The stored name is not used here, so a removed contact shows the resource
					// text instead of its old name.
					return context.getResources()
								  .getString(R.string.personaldata_contact_deleted);
				}
			}
		}
		else if(rawId != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			// Same query as the id branch, keyed on RAW_CONTACT_ID instead.
			String selectName = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID + " = ?";
			String nameMIME = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE;
			String[] params = new String[] { nameMIME, rawId };
			Cursor nameCursor = context.getContentResolver()
									  .query(ContactsContract.Data.CONTENT_URI, null, selectName, params, null);
			if(nameCursor != null)
			{
				if(nameCursor.moveToFirst())
				{
					int column = nameCursor.getColumnIndex(ContactsContract.Data.DATA1);
					String name = nameCursor.getString(column);
					nameCursor.close();
					return name;
				}
				else
				{
					nameCursor.close();
					return context.getResources()
								  .getString(R.string.personaldata_contact_deleted);
				}
			}
		}

		return name;
	}

	public String loadPhone(Context context)
	{
		// A null or empty stored number becomes "". The rawId branch relies on this to decide
		// whether a home number may be taken.
		String retPhone = (phone == null || phone.isEmpty()) ? "" : phone;

		Cursor phones;
		if(id != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED))
		{
			Cursor phonesDirty = context.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
												new String[] { id }, null);
			if(phonesDirty == null)
				return retPhone;
			// The id branch takes the first row of any phone type, unlike the rawId branch, which
			// looks at the type.
			if(phonesDirty.moveToFirst())
				retPhone = phonesDirty.getString(phonesDirty.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
			// Kept in phones so the single close below covers both branches.
			phones = phonesDirty;
		}
		else if(rawId != null && (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) )
		{
			Cursor phonesDirty = context.getContentResolver()
										.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?",
												new String[] { rawId }, null);
			if(phonesDirty != null )
			{
					// A mobile number wins; a home number is only taken if nothing else was found
					while(phonesDirty.moveToNext())
					{
						String number = phonesDirty.getString(phonesDirty.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
						int type = phonesDirty.getInt(phonesDirty.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
						// Types other than home and mobile, such as work, are ignored.
						switch(type)
						{
							case ContactsContract.CommonDataKinds.Phone.TYPE_HOME :
								if(retPhone.isEmpty())
									retPhone = number;
								break;
							case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE :
								retPhone = number;
								break;
						}
					}
			}
			else
				return retPhone;
			phones = phonesDirty;
		}
		else
			return retPhone;

		phones.close();

		return retPhone;
	}

	public Integer getRelationship()
	{
		return relationship;
	}

	public boolean isDefaultContact()
	{
		return defaultContact;
	}

	public void setDefaultContact(boolean defaultContact)
	{
		this.defaultContact = defaultContact;
	}


	public void setDetails(String details)
	{
		this.details = details;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public void setRawId(String rawId)
	{
		this.rawId = rawId;
	}

	public void setRelationship(Integer relationship)
	{
		this.relationship = relationship;
	}
}

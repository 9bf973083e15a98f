/*
 * Supplies the default locale, fixed medium date and time patterns, and an orientation that is
 * fixed once when the class loads.
 */
package org.galvilio.clients;

import java.awt.ComponentOrientation;
import java.util.Locale;

public class I18N
{
	public static final ComponentOrientation ORIENTATION=ComponentOrientation.getOrientation(Locale.getDefault());
	
	public static Locale getLocale()
	{
		return Locale.getDefault();
	}
	
	public static String getLocaleMediumDateFormat()
	{
		return "dd-MMM-yyyy";
	}
	
	public static String getLocaleMediumTimeFormat()
	{
		return "HH:mm:ss";
	}
}

package org.galvilio.clients;

import java.text.DecimalFormat;

import javax.swing.text.NumberFormatter;

/**
 * The following class is used to format
 * any JFormattedTextField to only accept
 * double data in various decimal places
 *
 */

public class DoubleFormatter extends NumberFormatter
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * To be used with JFormattedTextField to accept
	 * double values up to one decimal place
	 */
	public DoubleFormatter()
	{
		// Example: "#.0" always shows one decimal place, so 5 is shown as 5.0.
		super(new DecimalFormat("#.0"));
		// setAllowsInvalid(false) rejects any keystroke that would leave the text unparseable.
		setAllowsInvalid(false);
		setOverwriteMode(false);
	}
	
	public DoubleFormatter(int decimalPlaces)
	{
		this();
		
		String format = "#.0";
		// Example: 3 decimal places builds "#.000". A value of 0 or 1 keeps one decimal place.
		if(decimalPlaces > 1)
		{
			for(int i = 1; i < decimalPlaces; i++)
				format += "0";
		}
		
		setFormat(new DecimalFormat(format));

	}

	public DoubleFormatter(double min, double max)
	{
		this(min, max, 1);
	}
	
	public DoubleFormatter(double min, double max, int decimalPlaces)
	{
		this(decimalPlaces);
		
		// Range checks are added on top of the decimal format set by the chained constructor.
		setMaximum(new Double(max));
		setMinimum(new Double(min));
	}	
}

/*
 * Fills a combo box with a leading null entry and the constants of an enum type, and accepts only
 * that type or null as a selection.
 */
package org.galvilio.clients;

import java.util.ArrayList;

/**
 * Handles a drop down list for an enum class, e.g. choice of allergen.
 */
public class EnumSelector extends EventSwitchableJComboBox
{
	private static final long serialVersionUID = 1L;
	private Class<? extends Enum> type = null;
	
	public EnumSelector(Class<? extends Enum> type)
	{
		this.type = type;
		addItem(null);
		Enum[] items = type.getEnumConstants();
		for (Enum item : items)
			addItem(item);
	}

	public EnumSelector(Class<? extends Enum> type, ArrayList<Object> availableItems)
	{
		this.type = type;
		addItem(null);
		Enum[] items = type.getEnumConstants();
		// Skips every constant already contained in availableItems, so only the others are
		// offered.
		for (Enum item : items)
			if (availableItems.contains(item) == false)
				addItem(item);
	}
	
	public void setValue(Object o)
	{
		if (o == null)
		{
			setSelectedItem(null);
			return;
		}
		
		// Throws ClassCastException with an empty message for a value of any other class.
		if (type.isInstance(o) == false)
			throw new ClassCastException("");
		else
			setSelectedItem(o);
	}
}

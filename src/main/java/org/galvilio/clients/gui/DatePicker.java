/*
 * Wraps the DateTimePicker to show dates as 'dd MMM yyyy' and to allow an empty value: an empty
 * editor reads as no date, so getCalendar and getDate return null, and setDate(null) empties the
 * editor. The editor starts blank and cannot be typed into, and a non-null calendar also sets the
 * latest time that can be selected.
 */
package org.galvilio.clients.gui;

import com.lavantech.gui.comp.DateTimePicker;

import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.JFormattedTextField;

import org.apache.log4j.Logger;

public class DatePicker extends DateTimePicker {

	private static final Logger logger = Logger.getLogger(DatePicker.class);
	private static final long serialVersionUID = 1L;
	
	private JFormattedTextField editor;

	public DatePicker(GregorianCalendar calendar)
	{
		super(calendar, "dd MMM yyyy", true, false);
		setEditable(true);
		editor = this.getEditor();
		// Commits the edited value when focus is lost.
		editor.setFocusLostBehavior(JFormattedTextField.COMMIT);
		editor.setText("");
		editor.setEditable(false);
		setDateTimePopupAutoCancelEnabled(true);
		if (calendar != null)
		{
			setMaxSelectableTime(calendar);
		}
	}
	
	@Override
	public GregorianCalendar getCalendar()
	{
		if (editor.getText().trim().equals(""))
			return null;
		else
			return super.getCalendar();
	}
	
	@Override
	public Date getDate()
	{
		if (editor.getText().trim().equals(""))
			return null;
		else
			return super.getDate();
	}
	
	@Override
	public void setDate(Date date)
	{
		logger.debug("Setting DatePicker date: "+date);
		if (date != null)
		{
			super.setDate(date);
		} else {
			editor.setText("");
		}
	}

}

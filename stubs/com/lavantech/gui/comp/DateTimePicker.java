// Stand-in for the commercial LavanTech DateTimePicker component, which no package registry
// serves: a small working date (and time) picker with only the members this project calls.
package com.lavantech.gui.comp;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;

/**
 * A text field holding the formatted date and a button that opens a month calendar (and the time
 * panel when the clock is shown). A date the user picks or types fires the action "Date Changed";
 * dates set by code fire nothing.
 */
public class DateTimePicker extends JComponent {

	private static final long serialVersionUID = 1L;

	private final GregorianCalendar calendar;
	private final JFormattedTextField editor = new JFormattedTextField();
	private final JButton button = new JButton("...");
	private final TimePanel timePanel = new TimePanel();
	private final List<ActionListener> listeners = new ArrayList<ActionListener>();
	private SimpleDateFormat format;
	private boolean displayClock, editable = true;
	private Calendar maxTime;

	public DateTimePicker() {
		this(new GregorianCalendar(), "dd MMM yyyy HH:mm:ss", true, true);
	}

	/** The calendar is always shown; the clock (the time panel) when asked. */
	public DateTimePicker(GregorianCalendar calendar, String pattern, boolean showCalendar, boolean showClock) {
		super();
		this.calendar = (GregorianCalendar) calendar.clone();
		format = new SimpleDateFormat(pattern);
		displayClock = showClock;
		setLayout(new BorderLayout());
		editor.setText(format.format(this.calendar.getTime()));
		editor.setColumns(editor.getText().length());
		editor.addActionListener(e -> typed());
		button.setMargin(new Insets(0, 4, 0, 4));
		button.addActionListener(e -> showPopup(new JPopupMenu(), (GregorianCalendar) this.calendar.clone()));
		timePanel.spinner.addChangeListener(e -> {
			if (timePanel.isShowing()) {
				setTime((Date) timePanel.spinner.getValue());
				changed();
			}
		});
		add(editor, BorderLayout.CENTER);
		add(button, BorderLayout.EAST);
	}

	public JFormattedTextField getEditor() {
		return editor;
	}

	/** Whether the user may change the date (the pop-up button and typing). */
	public void setEditable(boolean editable) {
		this.editable = editable;
		editor.setEditable(editable);
		button.setEnabled(editable && isEnabled());
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		editor.setEnabled(enabled);
		button.setEnabled(enabled && editable);
	}

	/** The pop-up always closes on a click outside it. */
	public void setDateTimePopupAutoCancelEnabled(boolean enabled) {
	}

	public GregorianCalendar getCalendar() {
		return calendar;
	}

	public Date getDate() {
		return calendar.getTime();
	}

	public void setDate(Date date) {
		calendar.setTime(date);
		editor.setText(format.format(date));
	}

	/** Days after this time cannot be picked. */
	public void setMaxSelectableTime(Calendar max) {
		maxTime = (Calendar) max.clone();
	}

	public TimePanel getTimePanel() {
		return timePanel;
	}

	public void setDisplayClock(boolean display) {
		displayClock = display;
	}

	public void setPattern(String pattern) {
		format = new SimpleDateFormat(pattern);
		editor.setText(format.format(calendar.getTime()));
		editor.setColumns(editor.getText().length());
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}

	private void changed() {
		editor.setText(format.format(calendar.getTime()));
		ActionEvent e = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Date Changed");
		for (ActionListener l : listeners) {
			l.actionPerformed(e);
		}
	}

	private void typed() {
		try {
			calendar.setTime(format.parse(editor.getText()));
			changed();
		} catch (ParseException e) {
			editor.setText(format.format(calendar.getTime()));
		}
	}

	private void setTime(Date time) {
		Calendar t = Calendar.getInstance();
		t.setTime(time);
		for (int field : new int[] {Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND}) {
			calendar.set(field, t.get(field));
		}
	}

	/** Shows the month of the given day: arrows to the months around it, a button per day. */
	private void showPopup(JPopupMenu popup, GregorianCalendar month) {
		popup.removeAll();
		month.set(Calendar.DAY_OF_MONTH, 1);
		JPanel top = new JPanel(new BorderLayout());
		top.add(new JLabel(new SimpleDateFormat("MMMM yyyy").format(month.getTime()), SwingConstants.CENTER));
		for (int step : new int[] {-1, 1}) {
			JButton b = new JButton(step < 0 ? "<" : ">");
			b.setMargin(new Insets(0, 4, 0, 4));
			b.addActionListener(e -> {
				month.add(Calendar.MONTH, step);
				showPopup(popup, month);
			});
			top.add(b, step < 0 ? BorderLayout.WEST : BorderLayout.EAST);
		}
		JPanel days = new JPanel(new GridLayout(0, 7));
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int d = 0; d < 7; d++) {
			days.add(new JLabel(names[(month.getFirstDayOfWeek() + d - 1) % 7 + 1], SwingConstants.CENTER));
		}
		for (int d = 0; d < (month.get(Calendar.DAY_OF_WEEK) - month.getFirstDayOfWeek() + 7) % 7; d++) {
			days.add(new JLabel());
		}
		for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
			GregorianCalendar day = (GregorianCalendar) month.clone();
			day.set(Calendar.DAY_OF_MONTH, d);
			JButton b = new JButton(String.valueOf(d));
			b.setMargin(new Insets(1, 1, 1, 1));
			b.setEnabled(maxTime == null || !day.after(maxTime));
			b.addActionListener(e -> {
				popup.setVisible(false);
				calendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
				changed();
			});
			days.add(b);
		}
		popup.add(top);
		popup.add(days);
		if (displayClock) {
			timePanel.spinner.setValue(calendar.getTime());
			popup.add(timePanel);
		}
		popup.pack();
		popup.show(button, 0, button.getHeight());
	}
}

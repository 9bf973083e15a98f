// Stand-in for the commercial LavanTech DateTimePicker component, which no package registry
// serves: the time part of its pop-up.
package com.lavantech.gui.comp;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/** A time spinner; a change sets the picker's time at once. */
public class TimePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	final JSpinner spinner = new JSpinner(new SpinnerDateModel());

	TimePanel() {
		add(spinner);
		setSecDisplayed(true);
	}

	public void setSecDisplayed(boolean displayed) {
		spinner.setEditor(new JSpinner.DateEditor(spinner, displayed ? "HH:mm:ss" : "HH:mm"));
	}
}

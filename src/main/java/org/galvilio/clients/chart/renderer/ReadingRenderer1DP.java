/*
 * Shows a Reading cell's value rounded to one decimal place. A null cell or a null value is left
 * blank. A non-Reading value shows "!" and the class cast error is logged.
 */
package org.galvilio.clients.chart.renderer;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;
import org.galvilio.readings.Reading;

public class ReadingRenderer1DP extends DefaultTableCellRenderer {

	private final static Logger logger = Logger.getLogger(ReadingRenderer1DP.class);

	public final static long serialVersionUID = 1;

	public ReadingRenderer1DP() {
		super();
	}

	public void setValue(Object value) {
		// Display a null cell with an empty String
		if (value==null) {
			setText("");
			return;
		}

		try {
			Reading r=(Reading)value;
			if (r.getValue()==null) {
				setText("");
			} else {
				// "%.1f" rounds half up, so 7.25 becomes "7.3". The value must be a type that %f
				// accepts, such as Double or BigDecimal.
				setText(String.format("%.1f", r.getValue()));
			}

		} catch (ClassCastException e) {
			setText("!");
			logger.error("setValue: Class cast exception", e);
		}
	}
}

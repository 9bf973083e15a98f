/*
 * Shows a Reading cell as its value's toString text. A null cell or a null value is left blank. A
 * non-Reading value shows "!" and the class cast error is logged.
 */
package org.galvilio.clients.chart.renderer;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;
import org.galvilio.readings.Reading;

public class ReadingRenderer extends DefaultTableCellRenderer {

		private final static Logger logger = Logger.getLogger(ReadingRenderer.class);

		public final static long serialVersionUID = 1;

		public ReadingRenderer() {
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
					// No rounding is done here, so a value is shown with as many digits as its
					// toString gives.
					setText(r.getValue().toString());
				}

			} catch (ClassCastException e) {
				setText("!");
				logger.error("setValue: Class cast exception", e);
			}
		}
	}

/*
 * Shows Date cells as text. In comparison mode only the time is shown; otherwise the date and time
 * are shown, both through the Utils formatters. A null cell is left blank. A value that is not a
 * Date shows "!" and is logged.
 */
package org.galvilio.clients.chart.renderer;

import java.util.Date;

import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;
import org.galvilio.shared.Utils;

public class DateRenderer extends DefaultTableCellRenderer {

	private final static Logger logger = Logger.getLogger(DateRenderer.class);

	public final static long serialVersionUID = 1;
    /**
     * Read on every setValue call, so a change affects all cells drawn after it, with no need to
     * rebuild the renderer.
     */
    private boolean comparisonMode=false;

    public DateRenderer() {
        super();
    }

    public void setValue(Object value) {
        // Display a null cell with an empty String
        if (value==null) {
            setText("");
            return;
        }

        try {
            Date d=(Date)value;
            if (comparisonMode)
                setText(Utils.formatTime(d));
            else
                setText(Utils.formatDateTime(d));
        } catch (ClassCastException e) {
            setText("!");
            logger.error("setValue: Class cast exception", e);
        }
    }

    public void setComparisonMode(boolean comparisonMode) {
        this.comparisonMode = comparisonMode;
    }

}

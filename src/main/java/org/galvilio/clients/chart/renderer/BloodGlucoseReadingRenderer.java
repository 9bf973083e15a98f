/*
 * Renders blood glucose readings in a Swing table, showing "HI", "LO" or the value to one decimal
 * place and colouring the cell by how far the reading lies outside the range set in the current
 * profile. Swing calls getTableCellRendererComponent, whose call to super runs setValue to set the
 * text; the method then sets the colours. The profile is shared state given to the constructor or
 * to setProfile, and until one is set no range colouring is done.
 */
package org.galvilio.clients.chart.renderer;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.log4j.Logger;
import org.galvilio.readings.BloodGlucoseProfileReading;
import org.galvilio.readings.BloodGlucoseReading;
import org.galvilio.shared.BloodGlucoseProfile;
import org.galvilio.shared.Utils;

public class BloodGlucoseReadingRenderer extends DefaultTableCellRenderer {
	private final static Logger logger = Logger.getLogger(BloodGlucoseReadingRenderer.class);
	
	private static final long serialVersionUID = 1L;
	/**
	 * While this is null every cell is drawn with the plain white or selection background, without
	 * range colours.
	 */
	private BloodGlucoseProfile profile=null;
	public BloodGlucoseReadingRenderer(BloodGlucoseProfile profile) {
		super();
		setProfile(profile);
	}
	
	public BloodGlucoseReadingRenderer() {
		super();
	}
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
            int column) {
         Component tableCellRendererComponent = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
                 column);
         // Swing reuses this one component for every cell, so this early path sets the background
         // explicitly; otherwise a colour left by an earlier out-of-range cell would carry over to
         // empty, selected or unprofiled cells.
         if (tableCellRendererComponent==null||value==null||isSelected||profile==null) {
     		if (tableCellRendererComponent!=null) {
	     		if (isSelected)
	     			tableCellRendererComponent.setBackground(new JTable().getSelectionBackground());
	     		else
	     			tableCellRendererComponent.setBackground(Color.WHITE);
     		}

        	 return tableCellRendererComponent;
         }
         BloodGlucoseReading reading;
         reading=null;
         // A value of another type keeps the colours set by super and only logs its class.
         try {
        	 reading=(BloodGlucoseReading) value;	         
         } catch (ClassCastException e) {
        	 logger.error("getTableCellRendererComponent: value is not of type BloodGlucoseReading. value type: "+value.getClass().getName());
        	 return tableCellRendererComponent;
         }
         
         // so we have something to render and it's not currently selected
         double out_of_range=0;
         
         double reading_value=reading.getValue().doubleValue();
         BloodGlucoseProfileReading minimumBGL=profile.getMinimumBGL();
         // A missing minimum acts as 0, so no reading is ever below it; a missing maximum acts
         // as no limit, so no reading is ever above it.
         double low_threshold=minimumBGL==null?0:minimumBGL.getValue().doubleValue();
         BloodGlucoseProfileReading maximumBGL=profile.getMaximumBGL();
         double high_threshold=maximumBGL==null?Double.MAX_VALUE:maximumBGL.getValue().doubleValue();
         // out_of_range is signed: positive above the maximum, negative below the minimum, zero
         // inside. With a maximum of 10.0 a reading of 12.5 gives 2.5; with a minimum of 4.0 a
         // reading of 3.2 gives -0.8.
         if (reading_value>high_threshold) {
        	 out_of_range=reading_value-high_threshold;
         }
         // Tested after the high case, so if a profile's minimum exceeds its maximum and both
         // tests hold, the negative low distance wins.
         if (reading_value<low_threshold) {
        	 out_of_range=reading_value-low_threshold;
         }
         // Utils receives the signed distance, so one call chooses colours for the high, low and
         // in-range cases.
         tableCellRendererComponent.setBackground(Utils.getBGTargetBackgroundColor(out_of_range));
		 tableCellRendererComponent.setForeground(Utils.getBGTargetForegroundColor(out_of_range));
 	     return tableCellRendererComponent;
    }

    /**
     * Runs from super.getTableCellRendererComponent. The high and low flags take precedence over
     * the number. A value that is not a reading shows "!", and a null cell shows no text.
     */
    public void setValue(Object value) {
        if (value!=null){
        	BloodGlucoseReading reading=null;
        	try {
        		reading=(BloodGlucoseReading) value;
        	} catch (ClassCastException e) {
        		setText("!");
        		logger.error("Class cast exception.",e);
        	}
        	
        	if (reading==null) {
        		setText("!");
        	} else {
        		if (reading.isHigh()) {
        			setText("HI");
        		} else if (reading.isLow()){
        			setText("LO");
        		} else {
        			// Rounds to one decimal place, so 5.56 is shown as "5.6", with the default
        			// locale's decimal separator.
        			setText(String.format("%01.1f", reading.getValue().doubleValue()));
        		}
        	}
        } else {
            setText(null);
        }
    }

	/**
	 * A new profile changes only the cells drawn after the table next repaints.
	 */
	public void setProfile(BloodGlucoseProfile profile) {
		this.profile = profile;
	}
}

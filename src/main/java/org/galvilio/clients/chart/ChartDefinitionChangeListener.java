/*
 * A callback that receives the new `Definition` whenever a chart definition changes.
 */
package org.galvilio.clients.chart;

public interface ChartDefinitionChangeListener {

	public void chartDefinitionChanged(Definition chartDef);
	
}

/*
 * Wraps a MedicalChart for the patient record view and reports chart definition changes back over
 * the session. The constructor builds the chart once for a fixed chart type. setPatient points the
 * chart at a patient by id. Each definition change the chart reports becomes a ChartView message.
 */
package org.galvilio.clients.gp.displaypanels;

import ChartDirector.Chart;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.border.EmptyBorder;

import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.chart.ChartDefinitionChangeListener;
import org.galvilio.clients.chart.Definition;
import org.galvilio.clients.chart.MedicalChart;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.shared.ChartView;
import org.galvilio.shared.Patient;

public class ChartDisplayPanel extends DisplayPanel implements ChartDefinitionChangeListener
{
	private static final long serialVersionUID = 1L;
	private MedicalChart chart;
	public ChartDisplayPanel(PatientRecordController controller, int chartType)
	{
		super(new BorderLayout(), controller);
		Chart.setLicenseCode("YOUR-CHARTDIRECTOR-LICENSE-CODE");
		setOpaque(false);
		setBorder(new EmptyBorder(10,10,10,10));
		chart = new MedicalChart(true, controller.getGuiController().getClient(), chartType, new Dimension(600,380), true);
		add(chart, BorderLayout.CENTER);
	}
	@Override
	public void setPatient(Patient patient) 
	{
		// The patient must be non-null. Only its id is handed to the chart.
		chart.setPatient(patient.getId());
	}
	/**
	 * Each call registers this panel as a listener once more (dropping the earlier registration)
	 * before refreshing the chart.
	 */
	public void reset() 
	{
		chart.removeDefinitionChangeListener(this);
		chart.addDefinitionChangeListener(this);
		chart.refresh();
	}
	@Override
	public void chartDefinitionChanged(Definition newDefinition) 
	{
		// Records the viewing user, the controller's current patient and the new definition's
		// class name. The controller must already hold a patient, or getPatient().getId() fails.
		ChartView cv = new ChartView(controller.getGuiController().getUser().getId(), controller.getPatient().getId(), newDefinition.getClass().getName());
		controller.getGuiController().getSession().sendData(cv);
	}
}

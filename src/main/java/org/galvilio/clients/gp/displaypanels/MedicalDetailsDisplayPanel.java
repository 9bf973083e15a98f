/*
 * Builds the medical details view: eight diabetes test readings in one titled box and the counts
 * of severe hypo- and hyperglycaemia episodes in another. Each row is a PatientRecordReading whose
 * listener turns a value typed by the user into the matching reading object, stamped with the
 * current time and MANUAL entry. The listener passes that reading to the record controller and
 * then shows it in the row. Readings coming from elsewhere reach the rows through the public
 * setters, which call updateReading. setEditable switches editing on or off for every row at once.
 */
package org.galvilio.clients.gp.displaypanels;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.galvilio.clients.DisplayPanel;
import org.galvilio.clients.gp.PatientRecordController;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.readings.ACRReading;
import org.galvilio.readings.BloodPressureReading;
import org.galvilio.readings.CholesterolReading;
import org.galvilio.readings.CreatinineReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.HDLReading;
import org.galvilio.readings.HbA1cReading;
import org.galvilio.readings.LDLReading;
import org.galvilio.readings.SevereHyperglycaemiaEpisodesReading;
import org.galvilio.readings.SevereHypoglycaemiaEpisodesReading;
import org.galvilio.readings.TriglyceridesReading;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Utils;

public class MedicalDetailsDisplayPanel extends DisplayPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * One display row per reading type, all created in the constructor. The setters and
	 * setEditable use them without null checks, so they must only be called after construction.
	 */
	private PatientRecordReading m_hba1c = null, m_cr = null, m_acr = null, m_tg = null, m_ch = null, m_ldl = null, m_hdl = null, m_bp = null, hypoglycaemia = null, hyperglycaemia = null;

	public MedicalDetailsDisplayPanel(PatientRecordController controller) {
		super(new GridBagLayout(), controller);
		
		setPreferredSize(new Dimension(350, 440));
		
		// Must run before any resources.getString call below, because every row label and both box
		// titles are read from this bundle.
		initResources("org.galvilio.clients.gp.displaypanels.resources.MedicalDetailsDisplayPanelResources");
		
		hypoglycaemia = new PatientRecordReading(resources.getString("hypoglycaemia"), null, null, resources);
		hypoglycaemia.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				// Integer.parseInt throws NumberFormatException on text such as "two" or "". It
				// throws before the reading is built, so nothing reaches the controller and the
				// row keeps its old value.
				SevereHypoglycaemiaEpisodesReading r = new SevereHypoglycaemiaEpisodesReading(getPatient(), System.currentTimeMillis(), Integer.parseInt(e.getValue()), EntryMethod.MANUAL);
				// The controller is handed the new reading first; the row is only updated after
				// newReading returns, so a failure there leaves the display unchanged.
				getController().newReading(r);
				
				setSevereHypoglycaemiaEpisodes(r);
			}
		});
		hyperglycaemia = new PatientRecordReading(resources.getString("dka"), null, null, resources);
		hyperglycaemia.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				SevereHyperglycaemiaEpisodesReading r = new SevereHyperglycaemiaEpisodesReading(getPatient(), System.currentTimeMillis(), Integer.parseInt(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setSevereHyperglycaemiaEpisodes(r);
			}
		});
		m_hba1c = new PatientRecordReading(resources.getString("hba1c"), null, null, resources);
		m_hba1c.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				// Double.parseDouble accepts decimals, so "6.5" becomes 6.5. Blank or non-numeric
				// text throws before anything is recorded.
				HbA1cReading r = new HbA1cReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setHbA1c(r);
			}
		});
		m_cr = new PatientRecordReading(resources.getString("creatinine"), null, null, resources);
		m_cr.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				// Creatinine is parsed as a short, so only whole numbers from -32768 to 32767 are
				// accepted. "95" works, but "95.5" or "40000" throws NumberFormatException and
				// nothing is recorded.
				CreatinineReading r = new CreatinineReading(getPatient(), System.currentTimeMillis(), Short.parseShort(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setCreatinine(r);
			}
		});
		m_acr = new PatientRecordReading(resources.getString("acr"), null, null, resources);
		m_acr.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				ACRReading r = new ACRReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setACR(r);
			}
		});
		m_tg = new PatientRecordReading(resources.getString("trigs"), null, null, resources);
		m_tg.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				TriglyceridesReading r = new TriglyceridesReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setTriglycerides(r);
			}
		});
		m_ch = new PatientRecordReading(resources.getString("chol"), null, null, resources);
		m_ch.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				CholesterolReading r = new CholesterolReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setCholesterol(r);
			}
		});
		m_ldl = new PatientRecordReading(resources.getString("ldl"), null, null, resources);
		m_ldl.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				LDLReading r = new LDLReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setLDL(r);
			}
		});
		m_hdl = new PatientRecordReading(resources.getString("hdl"), null, null, resources);
		m_hdl.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				HDLReading r = new HDLReading(getPatient(), System.currentTimeMillis(), Double.parseDouble(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setHDL(r);
			}
		});
		m_bp = new PatientRecordReading(resources.getString("bp"), null, null, resources);
		m_bp.addNewValueListener(new NewValueListener() {
			public void newValue(NewValueEvent e) {
				// Blood pressure is not parsed here: the raw typed text goes whole to
				// BloodPressureReading.encodePressure, and that method decides what input is
				// accepted.
				BloodPressureReading r = new BloodPressureReading(getPatient(), System.currentTimeMillis(), BloodPressureReading.encodePressure(e.getValue()), EntryMethod.MANUAL);
				getController().newReading(r);
				
				setBloodPressure(r);
			}
		});
		
		// Non-opaque, so the parent panel's background shows through. The titled grey border
		// groups the eight test rows added below in order 0 to 7.
		JPanel bgTopPanel = new JPanel(new GridBagLayout());
		bgTopPanel.setOpaque(false);
		bgTopPanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), resources.getString("diabetes_details")));
		
		bgTopPanel.add(m_hba1c, Utils.getGridBagConstraints(m_hba1c, 0, 0, GridBagConstraints.EAST));
		bgTopPanel.add(m_cr, Utils.getGridBagConstraints(m_cr, 0, 1, GridBagConstraints.EAST));
		bgTopPanel.add(m_acr, Utils.getGridBagConstraints(m_cr, 0, 2, GridBagConstraints.EAST));
		bgTopPanel.add(m_tg, Utils.getGridBagConstraints(m_tg, 0, 3, GridBagConstraints.EAST));
		bgTopPanel.add(m_ch, Utils.getGridBagConstraints(m_ch, 0, 4, GridBagConstraints.EAST));
		bgTopPanel.add(m_ldl, Utils.getGridBagConstraints(m_ldl, 0, 5, GridBagConstraints.EAST));
		bgTopPanel.add(m_hdl, Utils.getGridBagConstraints(m_hdl, 0, 6, GridBagConstraints.EAST));
		bgTopPanel.add(m_bp, Utils.getGridBagConstraints(m_bp, 0, 7, GridBagConstraints.EAST));
		
		// Second box, holding only the two severe-episode count rows.
		JPanel bgHypoPanel = new JPanel(new GridBagLayout());
		bgHypoPanel.setOpaque(false);
		bgHypoPanel.setBorder(new TitledBorder(LineBorder.createGrayLineBorder(), resources.getString("severe_episodes")));
		
		bgHypoPanel.add(hypoglycaemia, Utils.getGridBagConstraints(hypoglycaemia, 0, 0, GridBagConstraints.EAST));
		bgHypoPanel.add(hyperglycaemia, Utils.getGridBagConstraints(hyperglycaemia, 0, 1, GridBagConstraints.EAST));
		
		// Both boxes are added with the same anchor, insets, horizontal fill and weights. They
		// differ only in the second coordinate (0 for the episodes box, 1 for the details box),
		// which sets their order in the panel.
		add(bgHypoPanel, Utils.getGridBagConstraints(bgHypoPanel, 0, 0, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2),
														GridBagConstraints.HORIZONTAL, 0.5, 0.33));
		add(bgTopPanel, Utils.getGridBagConstraints(bgTopPanel, 0, 1, 1, 1, GridBagConstraints.WEST, new Insets(2, 2, 2, 2),
													GridBagConstraints.HORIZONTAL, 0.5, 0.33));
	}

	@Override
	public void setPatient(Patient newPatient) {
	}
	
	/**
	 * Used both by the row's own listener after a manual entry and by outside callers with stored
	 * readings. Each setter in this group only forwards to its row's updateReading.
	 */
	public void setSevereHypoglycaemiaEpisodes(SevereHypoglycaemiaEpisodesReading e) {
		hypoglycaemia.updateReading(e);
	}
	
	public void setSevereHyperglycaemiaEpisodes(SevereHyperglycaemiaEpisodesReading e) {
		hyperglycaemia.updateReading(e);
	}
	
	public void setACR(ACRReading e) {
		m_acr.updateReading(e);
	}
	
	public void setBloodPressure(BloodPressureReading e) {
		m_bp.updateReading(e);
	}
	
	public void setCholesterol(CholesterolReading e) {
		m_ch.updateReading(e);
	}
	
	public void setCreatinine(CreatinineReading e) {
		m_cr.updateReading(e);
	}
	
	public void setHbA1c(HbA1cReading e) {
		m_hba1c.updateReading(e);
	}
	
	public void setHDL(HDLReading e) {
		m_hdl.updateReading(e);
	}
	
	public void setLDL(LDLReading e) {
		m_ldl.updateReading(e);
	}
	
	public void setTriglycerides(TriglyceridesReading e) {
		m_tg.updateReading(e);
	}
	
	@Override
	public void setEditable(boolean editable) {
		// Each of the ten rows is switched one by one after the superclass call, so a row added to
		// the constructor must also be added here or it will keep its old editable state.
		super.setEditable(editable);
		m_acr.setEditable(editable);
		m_bp.setEditable(editable);
		m_ch.setEditable(editable);
		m_cr.setEditable(editable);
		m_hba1c.setEditable(editable);
		m_hdl.setEditable(editable);
		m_ldl.setEditable(editable);
		m_tg.setEditable(editable);
		hyperglycaemia.setEditable(editable);
		hypoglycaemia.setEditable(editable);
	}

}

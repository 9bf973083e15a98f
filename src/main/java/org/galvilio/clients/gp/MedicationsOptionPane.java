/*
 * Swing panel that keeps a Medication list and a JList in step. The add button asks for name,
 * dosage and frequency through three dialogs and appends the result to both the list model and
 * meds, and the remove button takes the selected entry out of both. setMedications replaces the
 * backing list and refills the model, getMedications returns that same list, and setEditable
 * switches both buttons on or off.
 */
package org.galvilio.clients.gp;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.apache.log4j.Logger;
import org.galvilio.clients.Messages;
import org.galvilio.shared.DosageFrequency;
import org.galvilio.shared.Medication;
import org.galvilio.shared.Utils;

/**
 * Panel where user can enter a new medication or delete an existing medication
 */
public class MedicationsOptionPane extends JPanel {
    /**
     * Static instance of Logger to allow logging
     */
    private static final Logger logger =
            Logger.getLogger(MedicationsOptionPane.class);

    /**
     * Used to identify uniquely any serialised version of this class.
     */
    private static final long serialVersionUID = 1L;

    private JList medsList = null;
    /**
     * The model holds what the JList shows; meds holds the same Medication objects for
     * getMedications.
     */
    private DefaultListModel listModel = new DefaultListModel();
    /**
     * Stays null until setMedications or the first add, so getMedications can return null.
     */
    private ArrayList<Medication> meds = null;

    private JButton addButton = null;
    private JButton removeButton = null;
    private JComboBox frequencyCombo;

    public MedicationsOptionPane () {
        super(new GridBagLayout());
        addButton = new JButton(Messages.getString("add_new_medication"));
        removeButton = new JButton(Messages.getString("remove_selected_medication"));

        // Minimum, preferred and maximum are all 300x250, which fixes the panel size under the
        // layout.
        this.setMinimumSize(new Dimension(300, 250));
        this.setPreferredSize(new Dimension(300, 250));
        this.setMaximumSize(new Dimension(300, 250));

        medsList = new JList();
        medsList.setModel(listModel);
        // Single selection, so a remove acts on at most one entry.
        medsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane listScroller = new JScrollPane(medsList);
        listScroller.setMinimumSize(new Dimension(250, 150));
        listScroller.setPreferredSize(new Dimension(250, 150));
        listScroller.setMaximumSize(new Dimension(250, 150));

        // The combo is built once and reused for every add, so the frequency chosen last stays
        // selected in the next dialog.
        createFrequencyCombo();

        addButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                logger.debug("Add medication clicked");

                String _name = null;
                String _dosage = null;
                String _frequency = null;

                _name = JOptionPane.showInputDialog(Messages.getString("medication_name"));
                // Cancel returns null, and both that and an empty entry abort the add without
                // changes; the dosage prompt follows the same rule.
                if (_name == null || _name.equals("")) return;

                _dosage = JOptionPane.showInputDialog(Messages.getString("dosage"));
                if (_dosage == null || _dosage.equals("")) return;

                int opt = JOptionPane.showOptionDialog(null,
                        frequencyCombo,
                        Messages.getString("frequency"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE,
                        null, null, null);
                // Any result other than OK, including closing the dialog, aborts the add.
                if (opt != JOptionPane.OK_OPTION) return;
                // The selected DosageFrequency is stored as its toString text.
                _frequency = frequencyCombo.getSelectedItem().toString();
                if (_frequency == null || _frequency.equals("")) return;

                Medication med = new Medication(_name, _dosage, _frequency);
                // The new entry goes into both the model and meds so the display and the returned
                // list stay aligned.
                listModel.addElement(med);
                // The list is created lazily when no list was set before the first add.
                if (meds == null) {
                    meds = new ArrayList<Medication>();
                }
                meds.add(med);
            }
        });
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed (ActionEvent ae) {
                logger.debug("Remove medication clicked");

                // getSelectedValue gives null when nothing is selected, so the model is left
                // alone.
                Medication m = (Medication) medsList.getSelectedValue();
                if (m != null) {
                    listModel.removeElement(m);
                }
                if (meds != null) {
                    // Removal from meds uses equality on the same object taken from the list.
                    meds.remove(m);
                }
            }
        });

        // Column 0 holds the list in row 0, the add button in row 1 and the remove button in row
        // 2.
        this.add(listScroller, Utils.getGridBagConstraints(listScroller, 0, 0, 1, 1, GridBagConstraints.CENTER));
        this.add(addButton, Utils.getGridBagConstraints(addButton, 0, 1, 1, 1, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
        this.add(removeButton, Utils.getGridBagConstraints(removeButton, 0, 2, 1, 1, GridBagConstraints.CENTER, new Insets(5, 5, 5, 5)));
    }

    private void createFrequencyCombo () {
        // The array order sets the order of the options in the frequency dialog.
        frequencyCombo = new JComboBox(new DosageFrequency[]{
                DosageFrequency.BEFORE_FOOD,
                DosageFrequency.AFTER_FOOD,
                DosageFrequency.EVERY_DAY,
                DosageFrequency.EVERY_MORNING,
                DosageFrequency.EVERY_NIGHT,
                DosageFrequency.EVERY_FOUR_HOURS,
                DosageFrequency.TWICE_DAILY,
                DosageFrequency.THREE_TIMES_A_DAY,
                DosageFrequency.FOUR_TIMES_DAILY,
                DosageFrequency.WHEN_REQUIRED,
                DosageFrequency.IMMEDIATELY
        });
    }

    public void setMedications (ArrayList<Medication> medications) {
        // The model is cleared first so entries from a previous patient do not remain.
        listModel.clear();

        // Stores the caller's list itself, so later adds and removes change that list directly.
        this.meds = medications;

        for (Medication m : meds) {
            listModel.addElement(m);
        }
    }

    /**
     * Returns an ArrayList<Medication> object that can be assigned to medications.
     */
    public ArrayList<Medication> getMedications () {
        return meds;
    }

    public void setEditable (boolean ed) {
        // Both buttons follow the same flag; the list stays selectable either way.
        addButton.setEnabled(ed);
        removeButton.setEnabled(ed);
    }

}

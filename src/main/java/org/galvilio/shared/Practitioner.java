/*
 * Practitioner user persisted through JDO, which adds a surgery name, a patient list and patient
 * table configurations; the last two are held in memory only and are not persisted with it. The
 * surgery field carries update-key, accessor and mutator annotations that name its getter and
 * setter. Equality is by id alone, and toString puts any title before the inherited text. clone
 * sets the inherited user details, id, groups and surgery on a new instance.
 */
package org.galvilio.shared;

import java.util.ArrayList;
import java.util.Collection;

import javax.jdo.annotations.NotPersistent;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;

import org.galvilio.shared.fields.Accessor;
import org.galvilio.shared.fields.Mutator;
import org.galvilio.shared.fields.PractitionerFields;
import org.galvilio.shared.fields.PractitionerUpdateKey;

@PersistenceCapable
public class Practitioner extends User {
    
    private static final long serialVersionUID = -7926799136719800574L;
    /**
     * Starts as an empty list, so getPatients returns a non-null collection unless setPatients is
     * given null.
     */
    @NotPersistent
    private Collection<Patient> patients = new ArrayList<Patient>();
    /**
     * These strings name getSurgery and setSurgery exactly, so they must be kept in step if either
     * method is renamed.
     */
    @PractitionerUpdateKey(PractitionerFields.SURGERY)
    @Accessor("getSurgery")
    @Mutator("setSurgery")
    @Persistent
    private String surgery;
    /**
     * Null until set, so callers must handle a missing configuration list. Not persisted with the
     * practitioner: the configurations are stored as AbstractPatientTableConfiguration rows keyed
     * by its id (userID).
     */
    @NotPersistent
    private Collection<AbstractPatientTableConfiguration> tableConfigs = null;
    
    public Practitioner(String forename, String surname) {
        super(forename, surname);
    }

    /**
     * @return the patients
     */
    public Collection<Patient> getPatients() {
        return patients;
    }

    /**
     * @param patients
     *            the patients to set
     */
    public void setPatients(ArrayList<Patient> patients) {
        this.patients = patients;
    }

    public String getSurgery() {
        return surgery;
    }

    public void setSurgery(String surgery) {
        this.surgery = surgery;
    }
    
    public void setPatientTableConfigurations(Collection<AbstractPatientTableConfiguration> tableConfigs) {
        this.tableConfigs = tableConfigs;
    }
    
    public Collection<AbstractPatientTableConfiguration> getPatientTableConfigurations() {
        return tableConfigs;
    }

    public String toString() {
        if (getTitle() != null) {
            return "" + getTitle() + " " + super.toString();
        }
        return super.toString();
    }

    /**
     * Compares ids only, so two practitioners with the same id are equal whatever their other
     * fields hold.
     */
    public boolean equals(Object o) {
        if (o instanceof Practitioner) {
            Practitioner practitioner = (Practitioner) o;
            return this.getId() == practitioner.getId();
        }
        return false;
    }

    @Override
    public Object clone() {
        // The clone is built through the constructor, so its patients stay an empty list and its
        // table configurations stay null.
        Practitioner practitioner = new Practitioner(this.getForename(), this.getSurname());
        practitioner.setAddress(this.getAddress1(), this.getAddress2(), this.getCity(), this.getCounty(), this.getPostcode(), this.getCountry());
        practitioner.setTelephone1(this.getTelephone1());
        practitioner.setTelephone2(this.getTelephone2());
        practitioner.setEmail(this.getEmail());
        practitioner.setTitle(this.getTitle());
        practitioner.setGender(this.getGender());
        practitioner.setDateOfBirth(this.getDateOfBirth());
        practitioner.setId(this.getId());
        practitioner.setGroups(this.getGroups());
        practitioner.setSurgery(this.getSurgery());

        return practitioner;
    }
}

/*
 * Shows one insulin bolus row, made of an amount field and an insulin type, and sends edits to the
 * server through the client session. draw rebuilds the whole panel from m_original. Automatic
 * readings get a fixed type label, and all others get an EnumSelector. A change to that selector,
 * like a new value in the amount field, calls checkAndUpdate. checkAndUpdate maps the type to a
 * bolus code, then either sends a new reading and adopts the reply through setReading, or sends
 * field updates for the stored reading and redraws. After that it notifies the registered
 * NewValueListeners.
 */
package org.galvilio.clients.diary;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

import org.apache.log4j.Logger;
import org.galvilio.clients.ClientSession;
import org.galvilio.clients.DataListener;
import org.galvilio.clients.DoubleFormatter;
import org.galvilio.clients.EnumSelector;
import org.galvilio.clients.GUIController;
import org.galvilio.clients.gui.NewValueEvent;
import org.galvilio.clients.gui.NewValueListener;
import org.galvilio.clients.gui.PatientRecordReading;
import org.galvilio.readings.EntryMethod;
import org.galvilio.readings.InsulinBolusReading;
import org.galvilio.shared.InsulinType;
import org.galvilio.shared.Patient;
import org.galvilio.shared.Persistable;
import org.galvilio.shared.Utils;
import org.galvilio.shared.fields.ReadingFields;

/**
 * Component to edit a single InsulinBolusReading, either an existing one or one being created.
 */
class InsulinBolusReadingEditor extends JPanel
{
    public static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(InsulinBolusReadingEditor.class);

    /**
     * Limits the amount field to the range 0.0 to 999.9; the same formatter is passed to every
     * PatientRecordReading that draw builds.
     */
    private DoubleFormatter m_formatter = new DoubleFormatter(0.0, 999.9);
    /**
     * Date used while no reading is set.
     */
    private long m_date = System.currentTimeMillis();
    /**
     * Null while the row is blank. Once setReading stores a reading, getDate uses its timestamp
     * and checkAndUpdate sends updates instead of creating a reading.
     */
    private InsulinBolusReading m_original = null;
    /**
     * One size, 110 by 22, shared by the type label and the type selector, so both kinds of row
     * line up.
     */
    private Dimension m_size = new Dimension(110, 22);
    /**
     * Rebuilt by draw in the non-automatic branch; checkAndUpdate reads the chosen type from
     * whichever selector was built last.
     */
    private EnumSelector m_typeList = null;
    private PatientRecordReading m_editor = null;
    /**
     * Values the selector must not offer. UNKNOWN is listed here, and checkAndUpdate would reject
     * it anyway in its default branch.
     */
    private ArrayList<Object> m_disallowed;
    private LinkedList<NewValueListener> m_listeners = new LinkedList<NewValueListener>();

    private GUIController m_guiController;
    private Patient m_patient;

    public InsulinBolusReadingEditor(long date, Patient patient, GUIController guiController)
    {
        super();
        m_date = date;
        m_patient = patient;

        m_guiController = guiController;
        m_disallowed = new ArrayList<Object>();
        m_disallowed.add(InsulinType.UNKNOWN);

        setLayout(new SpringLayout());
        setOpaque(false);

        // With no reading set, this first draw gives an empty, editable row dated at the given
        // date.
        draw();
    }

    private void draw()
    {
        SpringLayout sl = (SpringLayout) getLayout();

        PatientRecordReading editor;

        // draw runs again after every setReading and every update, so the old children are cleared
        // first.
        removeAll();

        boolean editable = true;
        if ((m_original != null) && ((m_original.getEntryMethod() == EntryMethod.AUTOMATIC) || (m_original.getId() == 0)))
        {
            // Automatic readings and readings with id 0 are shown as a disabled text field.
            editable = false;
        }

        String timeString = Utils.formatTime(getDate());

        if ((m_original != null) && (m_original.getEntryMethod() == EntryMethod.AUTOMATIC))
        {
            JLabel typeLabel = new JLabel(m_original.getInsulinType().toString());
            if (m_original.getInsulinType() == InsulinType.UNKNOWN) {
                // Show an unknown insulin type as fast acting.
                typeLabel.setText(InsulinType.FAST_ACTING.toString());
            }

            typeLabel.setMinimumSize(m_size);
            typeLabel.setPreferredSize(m_size);

            // editable is false here for every automatic reading, so this branch always shows a
            // disabled amount field.
            editor = new PatientRecordReading(timeString, m_original, false, false, editable, m_formatter, typeLabel, DiaryUtils.getResources());
            editor.setTriggerOnUnfocus(true);
        }
        else
        {
            // Non-automatic readings get a selectable insulin type.
            m_typeList = new EnumSelector(InsulinType.class, m_disallowed);
            m_typeList.setMinimumSize(m_size);
            m_typeList.setPreferredSize(m_size);
            // A new type choice moves focus away from the selector and then tries to save, so
            // changing the type alone can create or update a reading.
            m_typeList.addItemListener(new ItemListener() {

                @Override
                public void itemStateChanged(ItemEvent event) {
                    m_typeList.transferFocus();
                    checkAndUpdate();
                }
            });

            editor = new PatientRecordReading(timeString, m_original, false, false, editable, m_formatter, m_typeList, DiaryUtils.getResources());
            editor.setTriggerOnUnfocus(true);
        }

        m_editor = editor;

        // Both the amount field and the type selector end in checkAndUpdate, so either input can
        // commit the row.
        m_editor.addNewValueListener(new NewValueListener() {

            @Override
            public void newValue(NewValueEvent event) {
                logger.debug("New value event: " + event);
                checkAndUpdate();
            }
        });

        if (m_original != null)
        {
            // Colour and tooltip follow the stored bolus type code, so a saved row shows whether
            // it is fast or slow acting.
            w_setColours(m_original, editor);
            m_typeList.setValue(m_original.getInsulinType());
        }

        add(editor);

        sl.putConstraint(SpringLayout.NORTH, m_typeList, 0, SpringLayout.NORTH, this);
        sl.putConstraint(SpringLayout.WEST, m_typeList, 0, SpringLayout.WEST, this);

        int pHeight = (int) editor.getPreferredSize().getHeight();
        // Width is 20 plus the widths of the editor and the selector; an editor of 150 and a
        // selector of 110 give 280.
        int pWidth = 20 + (int) editor.getPreferredSize().getWidth() + (int) m_typeList.getPreferredSize().getWidth();

        setPreferredSize(new Dimension(pWidth, pHeight));

        // Events are switched on only after setValue above has picked the stored type.
        m_typeList.setEventsEnabled(true);

        revalidate();
        repaint();
    }

    /**
     * A blank row keeps the date it was built with; a stored row uses its reading's own timestamp.
     */
    private long getDate()
    {
        if (m_original == null) {
            return m_date;
        }
        return m_original.getTimestamp();
    }

    private void checkAndUpdate()
    {
        int bolusType = 0;
        InsulinType type = InsulinType.UNKNOWN;
        Object o = m_typeList.getSelectedItem();
        if (o == null)
        {
            logger.error("No bolus type selected.");
            return;
        }

        type = (InsulinType) o;

        // An empty amount returns without sending, and the unfocus trigger stays on, so the user
        // can still type a value.
        if ((m_editor.getValue() == null) || (m_editor.getValue().length() < 1))
        {
            logger.debug("No value set.");
            return;
        }

        // Switched off once a send begins. Each later draw builds a fresh editor with the trigger
        // on again.
        m_editor.setTriggerOnUnfocus(false);

        // These codes match cases 6 and 5 in w_setColours. For example, NOVORAPID gives 6, and
        // after the redraw the row gets the fast acting colour and tooltip.
        switch (type)
        {
        case HUMALOG:
        case NOVORAPID:
        case APIDRA:
        case FAST_ACTING:

            // fast acting bolus
            bolusType = 6;
            break;

        case DETEMIR:
        case LANTUS:
        case BACKGROUND:

            // slow acting bolus
            bolusType = 5;
            break;

        // UNKNOWN and any type not listed above end here, with nothing sent and no listener
        // notified.
        default:

            logger.error("Unknown / no bolus type selected.");
            return;
        }

        ClientSession session = m_guiController.getClient().getSession();
        if (m_original == null)
        {
            logger.debug("Creating new reading.");

            // The reply's first element becomes m_original through setReading, so the next edit of
            // this row goes down the update branch.
            session.sendNewData(new InsulinBolusReading(m_patient, getDate(), Double.parseDouble(m_editor.getValue()), EntryMethod.MANUAL, bolusType, -1, type), new DataListener() {

                @Override
                public void handleData(ArrayList<Persistable> data)
                {
                    logger.debug("Received new data response.");
                    setReading((InsulinBolusReading) data.get(0));
                }
            });
        }
        else
        {
            logger.debug("Updating existing reading.");

            // Each field is sent as its own update keyed by the reading's id. The local copy is
            // changed as well, so the redraw shows the new value, type and colour without a
            // refetch.
            double newValue = Double.parseDouble(m_editor.getValue());
            session.sendDataUpdateReading(m_original.getId(), ReadingFields.VALUE, newValue);
            session.sendDataUpdateReading(m_original.getId(), ReadingFields.BOLUS_TYPE, new Integer(bolusType));
            session.sendDataUpdateReading(m_original.getId(), ReadingFields.INSULIN_TYPE, type);

            m_original.setBolusType(bolusType);
            m_original.setInsulinType(type);
            m_original.setValue(newValue);

            draw();
        }

        try {
            // Pauses for half a second on the calling thread before the listeners are told.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            logger.error("Ignored InterruptedException", e);
        }
        notifyNewValueListeners();
    }

    void setReading(InsulinBolusReading reading)
    {
        m_typeList.setEventsEnabled(false);
        m_original = reading;
        draw();
    }

    void addNewValueListener(NewValueListener l)
    {
        m_listeners.add(l);
    }

    private void notifyNewValueListeners()
    {
        // Each listener gets a new event whose source is this panel and whose value is null.
        for (NewValueListener l : m_listeners)
        {
            l.newValue(new NewValueEvent(this, null));
        }
    }

    /**
     * Maps bolus type codes 1 to 6 to a text colour and a tooltip prefix; any other code keeps
     * black and the plain tooltip. For example, code 3 gives the extended colour and a tooltip of
     * the "bolusExtended" text, a space, then the "insulinBolusLong" text.
     */
    private void w_setColours(InsulinBolusReading original, PatientRecordReading reading)
    {
        Color textColor = Color.BLACK;
        String tooltip = DiaryUtils.getString("insulinBolusLong");
        switch (original.getBolusType())
        {
        case 1: // standard
            textColor = new Color(0x08, 0x00, 0x6c);
            tooltip = DiaryUtils.getString("bolusStandard") + " " + tooltip;
            break;
        case 2: // scroll
            textColor = new Color(0x00, 0x92, 0x96);
            tooltip = DiaryUtils.getString("bolusScroll") + " " + tooltip;
            break;
        case 3: // extended
            textColor = new Color(0xd2, 0x00, 0x00);
            tooltip = DiaryUtils.getString("bolusExtended") + " " + tooltip;
            break;
        case 4: // multiwave
            textColor = new Color(0x9e, 0x00, 0x7c);
            tooltip = DiaryUtils.getString("bolusMultiwave") + " " + tooltip;
            break;
        case 5: // slow acting
            textColor = new Color(0xe6, 0x89, 0x00);
            tooltip = DiaryUtils.getString("slowActing") + " " + tooltip;
            break;
        case 6: // fast acting
            textColor = new Color(0x00, 0x7a, 0x0c);
            tooltip = DiaryUtils.getString("fastActing") + " " + tooltip;
            break;
        default:
            break;
        }

        // Both the disabled colour and the foreground are set, so the colour shows whether or not
        // the field is editable.
        reading.getField().getField().setDisabledTextColor(textColor);
        reading.getField().getField().setForeground(textColor);
        reading.getField().getField().setToolTipText(tooltip);
    }

}

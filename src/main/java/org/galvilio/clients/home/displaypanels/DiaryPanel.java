/*
 * Shows a day diary under a date picker that sits between previous-day and next-day buttons. The
 * Diary component holds the current date in milliseconds, and the picker and both buttons move it
 * and then bring the other controls back in line. toggleNextButton runs after every change so that
 * stepping forward stops at the current day. The layout is only built when
 * HomeSettings.INTERNAL_FRAMES is true, and the show, hide and coloured-button hooks do nothing.
 */
package org.galvilio.clients.home.displaypanels;

import com.lavantech.gui.comp.DateTimePicker;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.apache.log4j.Logger;
import org.galvilio.clients.diary.Diary;
import org.galvilio.clients.home.HomeGuiController;
import org.galvilio.clients.home.HomeSettings;
import org.galvilio.shared.Utils;

public class DiaryPanel extends DisplayPanel {

	private static final Logger logger = Logger.getLogger(DiaryPanel.class);

	public static final long serialVersionUID = 1L;

	/**
	 * A field rather than a local because toggleNextButton reads it after construction.
	 */
	private JButton buttNext;
	/**
	 * The diary whose date, in milliseconds, drives both the picker and the Next button state.
	 */
	private Diary diarySP;

	public DiaryPanel(HomeGuiController controller) {
		super(controller);

		initResources("DiaryPanelResources");
		setTitle(resources.getString("title"));

		setOpaque(false);

		// Initial panel size
		Dimension size = new Dimension(800, 600);
		// 800 by 600 is used as the minimum, preferred and current size.
		setMinimumSize(size);
		setPreferredSize(size);
		setSize(size);

		if (!HomeSettings.INTERNAL_FRAMES) {
			JLabel mainImageLabel = new JLabel();
			ImageIcon mainIcon = new ImageIcon("images/axon-t4-net-logo.jpg");
			mainImageLabel.setIcon(mainIcon);
			mainImageLabel.setBorder(new EmptyBorder(30, 30, 30, 30));
			mainImageLabel.setHorizontalAlignment(SwingConstants.LEFT);
			mainImageLabel.setVerticalAlignment(SwingConstants.TOP);
			logger.error("Not implemented!");
		} else {
			setLayout(new BorderLayout());

			diarySP = new Diary(controller);

			buttNext = new JButton(resources.getString("dayNext"));

			JPanel datePanel = new JPanel(new FlowLayout());
			datePanel.setOpaque(false);

			// The clock is hidden and selection is capped at the moment of construction, so no
			// later day can be picked; it is final so the listeners can use it.
			final DateTimePicker datePicker = new DateTimePicker();
			datePicker.setDisplayClock(false);
			datePicker.setMaxSelectableTime(new GregorianCalendar());
			// Shows the full weekday name, day number, full month name and four-digit year.
			datePicker.setPattern("EEEE d MMMM yyyy");

			datePicker.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					logger.debug("datePicker actionPerformed: " + event);
					// Only the "Date Changed" command moves the diary; other picker events are
					// just logged. The chosen Date is passed on as milliseconds.
					if (event.getActionCommand().equals("Date Changed")) {
						logger.debug("Date changed to: " + datePicker.getDate());
						diarySP.setDate(datePicker.getDate().getTime());
						toggleNextButton();
					}
				}
			});
			datePanel.add(datePicker);

			SpringLayout diaryLayout = new SpringLayout();
			JPanel diaryPanel = new JPanel(diaryLayout);
			diaryPanel.setOpaque(false);

			JButton butPrev = new JButton(resources.getString("dayPrev"));
			butPrev.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// The diary steps first, then the picker is set from the diary's date so the
					// two agree, and then Next is re-checked.
					diarySP.prevDay();
					datePicker.setDate(new Date(diarySP.getDate()));
					toggleNextButton();
				}
			});
			diaryPanel.add(butPrev);
			// Prev sits 7 pixels below the top and 5 from the left; Next shares Prev's top and
			// sits 5 from the right.
			diaryLayout.putConstraint(SpringLayout.NORTH, butPrev, 7, SpringLayout.NORTH, diaryPanel);
			diaryLayout.putConstraint(SpringLayout.WEST, butPrev, 5, SpringLayout.WEST, diaryPanel);

			buttNext.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Same order as Prev: move the diary, copy its date to the picker, then
					// re-check Next.
					diarySP.nextDay();
					datePicker.setDate(new Date(diarySP.getDate()));
					toggleNextButton();
				}
			});
			diaryPanel.add(buttNext);
			diaryLayout.putConstraint(SpringLayout.NORTH, buttNext, 0, SpringLayout.NORTH, butPrev);
			diaryLayout.putConstraint(SpringLayout.EAST, buttNext, -5, SpringLayout.EAST, diaryPanel);

			diaryPanel.add(datePanel);
			diaryLayout.putConstraint(SpringLayout.NORTH, datePanel, 0, SpringLayout.NORTH, diaryPanel);            // Fix the top of datePanel to the top of diaryPanel
			diaryLayout.putConstraint(SpringLayout.EAST, datePanel, -5, SpringLayout.WEST, buttNext);        // Stretch the datePanel to the west of buttNext
			diaryLayout.putConstraint(SpringLayout.WEST, datePanel, 5, SpringLayout.EAST, butPrev);        // Stretch the datePanel to the east of butPrev

			diaryPanel.add(diarySP);
			diarySP.setBorder(LineBorder.createBlackLineBorder());
			diaryLayout.putConstraint(SpringLayout.NORTH, diarySP, 5, SpringLayout.SOUTH, datePanel);        // Fix the top of diarySP to the bottom of datePanel
			diaryLayout.putConstraint(SpringLayout.EAST, diarySP, -5, SpringLayout.EAST, diaryPanel);        // Stretch the diarySP east to east of its parent
			diaryLayout.putConstraint(SpringLayout.WEST, diarySP, 5, SpringLayout.WEST, diaryPanel);        // Stretch the diarySP west to west of its parent
			diaryLayout.putConstraint(SpringLayout.SOUTH, diarySP, -5, SpringLayout.SOUTH, diaryPanel);    // Fix diarySP south of its parent

			add(diaryPanel, BorderLayout.CENTER);

			// Sets Next's starting state from the diary's initial date.
			toggleNextButton();
		}
	}

	/**
	 * Worked case: stepping back from today gives a date before last midnight, so Next is enabled;
	 * once the diary is back at a time at or after last midnight, the comparison fails and Next is
	 * disabled.
	 */
	private void toggleNextButton() {
		// Next is enabled only while the diary date is before the last local midnight, so that
		// users cannot step past the current day.
		buttNext.setEnabled(diarySP.getDate() < Utils.timeLastMidnight());
	}

	/**
	 * Lets the controller identify this panel as the diary screen.
	 */
	@Override
	public ScreenType getScreenType() {
		return ScreenType.SCREEN_DIARY;
	}

	/**
	 * The coloured-button, show and hide hooks are empty, so they have no effect on this screen.
	 */
	@Override
    protected void onYellowButtonPress() {
	}

	@Override
    protected void onGreenButtonPress() {
	}

	@Override
    protected void onBlueButtonPress() {
	}

	@Override
    protected void onRedButtonPress() {
	}

	@Override
    public void showPanel() {
	}

	@Override
    public void hidePanel() {
	}

}

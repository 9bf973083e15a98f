/*
 * Screen operations the home client uses to drive its display: switching, restoring and closing
 * screens; showing message screens, whose boolean result reports the user's confirmation; showing
 * patient messages; and lifecycle calls such as loggedIn and exit.
 */
package org.galvilio.clients.home;

import java.awt.event.ActionListener;

import org.galvilio.clients.GUI;
import org.galvilio.clients.MessageType;
import org.galvilio.clients.home.displaypanels.ScreenType;
import org.galvilio.readings.Reading;
import org.galvilio.shared.PatientMessage;

public interface HomeGui extends GUI {
    void exit();

    void closeAllScreens();

    void showPatientMessage(PatientMessage message);

    void restorePreviousScreen();

    void setScreen(ScreenType screen);

    void closeScreen(ScreenType screen);

    boolean showMessageScreen(MessageType type, String title, ActionListener listener, boolean modal,String pmTitle);

    boolean showMessageScreen(MessageType type, String title, ScreenType screenOnClose,ActionListener listener, boolean modal,String pmTitle);

    void closeMessageScreen(int result);

    void loggedIn();

void showManualReadingScreen(Class<? extends Reading> readingClass);

}

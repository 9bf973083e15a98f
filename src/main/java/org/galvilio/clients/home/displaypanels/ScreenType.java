package org.galvilio.clients.home.displaypanels;

/**
 * The screens of the home client. The text of each is the title its frame starts with.
 */
public enum ScreenType {
    SCREEN_LOGIN("Log in"),
    SCREEN_MENU("Main menu"),
    SCREEN_MESSAGES("Messages"),
    SCREEN_READINGS("Charts"),
    SCREEN_STARTING("Starting"),
    RECONNECTING_SCREEN("Reconnecting"),
    SCREEN_DATA("My details"),
    SCREEN_ENTER_READINGS("Enter readings"),
    SCREEN_CHANGE_PASSWORD("Change password"),
    SCREEN_DIARY("Diary"),
    SCREEN_VIDEO_CALL("Video call"),
    SCREEN_MANUAL_READING("Manual reading"),
    SCREEN_MESSAGE_PANEL("Message");

    /** The title. */
    private final String title;

    private ScreenType(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Printing a screen type or joining it into a string gives its title, not its constant
        // name. Code that needs the constant must use name().
        return title;
    }
}

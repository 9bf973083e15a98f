/*
 * Lists the four button colours that display panels define press handlers for.
 */
package org.galvilio.clients.home.displaypanels;

public enum ButtonColour {
    BLUE,
    RED,
    YELLOW,
    GREEN
}

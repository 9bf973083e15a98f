/*
 * Client subclass for the GP application that installs a GPCallHandler bound to the GUI controller
 * and returns the inherited session and controller cast to their GP types.
 */
package org.galvilio.clients.gp;

import org.galvilio.clients.Client;

public class GP extends Client {

    public GP(GPGuiController guiController) {
        super(guiController);
        setCallHandler(new GPCallHandler(guiController));
    }

    public GPSession getGPSession() {
        return (GPSession) session;
    }

    public GPGuiController getGPGuiController() {
        return (GPGuiController) guiController;
    }
}

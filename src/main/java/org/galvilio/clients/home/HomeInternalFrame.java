package org.galvilio.clients.home;

import javax.swing.JInternalFrame;

import org.galvilio.clients.home.displaypanels.ScreenType;

/**
 * The Class HomeInternalFrame.
 */
public class HomeInternalFrame extends JInternalFrame {
    
    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The type. */
    private ScreenType type;
    
    /**
     * Instantiates a new home internal frame.
     * 
     * @param type the type
     */
    public HomeInternalFrame(ScreenType type) {
        // The screen type's name becomes the title. The frame is resizable, closable, maximizable
        // and iconifiable.
        super(type.toString(), true, true, true, true);
        this.type = type;
    }
    
    /**
     * Equals.
     * 
     * @param other the other
     * @return true, if successful
     */
    @Override
    public boolean equals(Object other) {
        
        // Frames are equal when their screen types are equal, so a search with equals finds the
        // open frame of a type.
        if (other == null || !(other instanceof HomeInternalFrame))
            return false;
        
        // compare types
        if (((HomeInternalFrame)other).type == this.type)
            return true;
        
        return false;
    }
}

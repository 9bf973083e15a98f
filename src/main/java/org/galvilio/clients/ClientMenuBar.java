/*
 * Builds a menu bar with a File menu, then any extra menus a subclass passes in, then a Help menu
 * with an about dialog. The File menu forwards password change and log-off to the GUI controller
 * and can exit the program. The constructor only stores the controller, so nothing appears until a
 * subclass calls createMenu.
 */
package org.galvilio.clients;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Default menu bar with file and help menus.
 */
public class ClientMenuBar extends JMenuBar
{
	private static final long serialVersionUID = 1L;
  private static final String BUNDLE = "org.galvilio.clients.resources.ClientMenuBarResources";
  private GUIController guiController = null;

  public ClientMenuBar(GUIController controller)
  {
    this.guiController = controller;
  }

  protected void createMenu(JMenu[] subMenus)
  {
    // Final so the about listener can read the bundle later. Each mnemonic is the first character
    // of its resource string, so an empty string there throws StringIndexOutOfBoundsException.
    final ResourceBundle rb = ResourceBundle.getBundle(BUNDLE);
    JMenu file = new JMenu(rb.getString("file"));
    file.setMnemonic			(rb.getString("file_mnemonic").charAt(0));

    JMenuItem changePassword = new JMenuItem(rb.getString("change_password"), rb.getString("change_password_mnemonic").charAt(0));
    changePassword.addActionListener(new ActionListener()
    {
      @SuppressWarnings("synthetic-access")
      public void actionPerformed(ActionEvent e)
      {
        // guiController is read when the item is clicked, not when the menu is built.
        guiController.changePassword();
      }
    });
    JMenuItem logoff = new JMenuItem(rb.getString("log_off"), rb.getString("log_off_mnemonic").charAt(0));
    logoff.addActionListener(new ActionListener()
    {
      @SuppressWarnings("synthetic-access")
      public void actionPerformed(ActionEvent e)
      {
        guiController.logoff();
      }
    });

    JMenuItem exit = new JMenuItem(rb.getString("exit"), rb.getString("exit_mnemonic").charAt(0));
    exit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Ends the JVM directly with status 0 without going through the controller.
        System.exit(0);
      }
    });

    file.add(changePassword);
    file.addSeparator();
    file.add(logoff);
    file.add(exit);
    
    JMenu helpMenu = new JMenu(rb.getString("help"));
    helpMenu.setMnemonic(rb.getString("help_mnemonic").charAt(0));
    JMenuItem aboutItem = new JMenuItem(rb.getString("about"), rb.getString("about_mnemonic").charAt(0));
    aboutItem.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        JOptionPane.showMessageDialog(null, "<html>"+MessageFormat.format(rb.getString("version_string"), "1.2", "25-Mar-2008")+"<br><br><i>" +rb.getString("lavantech")+"</i></html>");
      }
    });
    helpMenu.add(aboutItem);
    
    add(file);
    if (subMenus != null)
    {
      for (JMenu menu : subMenus)
        add(menu);
    }
    // The glue takes the spare width, pushing Help to the far end of the bar after File and the
    // extra menus.
    add(Box.createGlue());
    add(helpMenu);
  }
}

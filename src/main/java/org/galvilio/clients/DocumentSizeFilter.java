package org.galvilio.clients;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Used to restrict the amount of characters you can enter
 * into a JTextField.
 */
public class DocumentSizeFilter extends DocumentFilter
{
  /**
   * The limit applies to the whole document length, not to any single edit.
   */
  private int maxCharacters;

  /**
   *
   * @param maxChars  - the maximum amount of characters you would like to stop the
   *        text field from handling.
   */
  public DocumentSizeFilter(int maxChars)
  {
    maxCharacters = maxChars;
  }

  @Override
  public void insertString(FilterBypass fb, int offs, String str, AttributeSet a) throws BadLocationException
  {
// This rejects the entire insertion if it would make
    // the contents too long. Another option would be
    // to truncate the inserted string so the contents
    // would be exactly maxCharacters in length.
    if ((fb.getDocument().getLength() + str.length()) <= maxCharacters)
      super.insertString(fb, offs, str, a);
    else
      Toolkit.getDefaultToolkit().beep();
  }

  /**
   * The replaced length is subtracted, because those characters are removed. Example: with a limit
   * of 10 and length 10, replacing 3 characters with 3 is allowed, but replacing them with 4
   * beeps.
   */
  public void replace(FilterBypass fb, int offs, int length, String str, AttributeSet a) throws BadLocationException
  {
    // This rejects the entire replacement if it would make
    // the contents too long. Another option would be
    // to truncate the replacement string so the contents
    // would be exactly maxCharacters in length.
    if ((fb.getDocument().getLength() + str.length() - length) <= maxCharacters)
      super.replace(fb, offs, length, str, a);
    else
      Toolkit.getDefaultToolkit().beep();
  }
}

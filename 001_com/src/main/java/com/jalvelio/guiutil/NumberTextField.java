/*
 * Provides a text field that holds only digits and keeps a fixed column width, read and written as
 * an int. Its document strips every non-digit from each insert, getValue returns -1 when the text
 * can't be parsed, and setValue pads single-digit values with a leading zero.
 */
package com.jalvelio.guiutil;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class NumberTextField extends JTextField
{
  private int columnWidth = 0;

  public NumberTextField(int value, int width)
  {
    super(width);
    setValue(value);
  }

  /*
   * Override the parent class member to keep the width constant.
   */
  protected int getColumnWidth()
  {
    if (columnWidth == 0)
    {
      // The width is measured once, on first use, so later font changes don't resize the field.
      columnWidth = getFontMetrics(getFont()).charWidth('W') + 1;
    }
    return columnWidth;
  }

  public int getValue()
  {
    // Returned when the text is empty or too large for an int.
    int retVal = -1;
    try
    {
      retVal = Integer.parseInt(getText());
    }
    catch (Exception e)
    {}

    return retVal;
  }

  public void setValue(int value)
  {
    // pad a leading zero
    if (value < 10)
    {
      setText("0" + value);
    }
    else
    {
      setText("" + value);
    }
  }

  // only allows digits into the text field
  protected Document createDefaultModel()
  {
    return new WholeNumberDocument();
  }

  protected class WholeNumberDocument extends PlainDocument
  {
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
    {
      char [] source = str.toCharArray();
      char [] result = new char[source.length];
      int j = 0;

      for (int i = 0; i < result.length; i++)
      {
        // Pasting "12a3" inserts "123"; a minus sign is dropped too, so the text never holds a
        // negative number.
        if (Character.isDigit(source[i]))
        {
          result[j++] = source[i];
        }
      }

      super.insertString(offs, new String(result, 0, j), a);
    }
  }
}

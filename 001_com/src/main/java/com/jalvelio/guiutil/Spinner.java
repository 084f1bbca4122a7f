package com.jalvelio.guiutil;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BoundedRangeModel;
import javax.swing.BoxLayout;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A numeric field with up and down arrows. The bounded model holds the value, and the text field
 * only displays it.
 */
public class Spinner extends JPanel
{
  private final BoundedRangeModel model;
  private final NumberTextField textf;

  private BasicArrowButton upb, downb;

  public int getValue()   	                    { return model.getValue(); }
  /**
   * The model clamps the value to its range, and the text shows the clamped value. For example, in
   * the range 0 to 59, setValue(75) shows "59".
   */
  public void setValue(int value)                  { model.setValue(value);
                                                     textf.setValue(model.getValue()); }

  public void setEnabled(boolean enabled)          { super.setEnabled(enabled);
                                                     textf.setEnabled(enabled);
                                                     upb.setEnabled(enabled);
                                                     downb.setEnabled(enabled); }

  /**
   * Capping the maximum size at the preferred size stops box layouts from stretching the spinner.
   */
  public Dimension getMaximumSize() 	            { return getPreferredSize(); }

  public void addChangeListener (ChangeListener l)    { model.addChangeListener (l); }
  public void addCaretListener (CaretListener l)      { textf.addCaretListener (l); }

  public Spinner (int initialValue, int bound)
  {
    // The range is 0 to bound, inclusive. An initial value outside it makes the model constructor
    // throw IllegalArgumentException.
    model = new DefaultBoundedRangeModel (initialValue, 0, 0, bound);

    // Set the text field width to be sufficient to hold 2 digits
    textf = new NumberTextField (initialValue, 2);

    spinnerCreate (initialValue);
  }

  public Spinner (int initialValue, int bottom, int top)
  {
    model = new DefaultBoundedRangeModel (initialValue, 0, bottom, top);

    // Set width to be sufficient to hold 2 digits
    textf = new NumberTextField (initialValue, 2);

    spinnerCreate (initialValue);
  }

  private void spinnerCreate (int initialValue)
  {
    // Change the value stored in the Spinner when you leave the field
    textf.addFocusListener (new FocusAdapter ()
    {
        public void focusLost(FocusEvent e)
        {
          // Empty or invalid text reads as -1, which the model clamps to its minimum.
          setValue (textf.getValue ());
        }
    });

    // textf must already be assigned, because setValue writes to it.
    setValue (initialValue);
    setLayout (new BoxLayout (this, BoxLayout.X_AXIS));

    // Set up the text field
    textf.setEditable (true);
    textf.setHorizontalAlignment (JTextField.RIGHT);

    // NumberTextField will handle validation of each character as they
    // are typed, but an ActionListener can check the accuracy of the
    // entry as a whole when you press return
    ActionListener al = new ActionListener ()
    {
        public void actionPerformed (ActionEvent ae)
        {
          setValue (textf.getValue ());
        }
    };
    textf.addActionListener (al);

    // Create the arrows which can nudge the value
    JPanel buttons = new JPanel ();
    buttons.setLayout (new BoxLayout (buttons, BoxLayout.Y_AXIS));

    // Custom arrow buttons which are sized to match the height of the
    // text field
    upb = new BasicArrowButton (BasicArrowButton.NORTH)
    {
      public Dimension getPreferredSize ()
      {
        // Each arrow is half the text field's height, so the stacked pair matches the field.
        return new Dimension (16, (int)textf.getPreferredSize().getHeight () / 2);
      }
    };

    al = new ActionListener ()
    {
      public void actionPerformed (ActionEvent ae)
      {
        // Set the value so that it gets verified, instead of setting
        // the text directly
        setValue (textf.getValue () + 1);
      }
    };
    upb.addActionListener (al);

    buttons.add (upb);

    downb = new BasicArrowButton (BasicArrowButton.SOUTH)
    {
      public Dimension getPreferredSize ()
      {
        return new Dimension (16, (int)textf.getPreferredSize ().getHeight () / 2);
      }
    };

    al = new ActionListener ()
    {
      public void actionPerformed (ActionEvent ae)
      {
        // Set the value so that it gets verified, instead of setting
        // the text directly
        setValue (textf.getValue () - 1);
      }
    };
    downb.addActionListener(al);

    buttons.add(downb);

   // Put it all together
    add (buttons);
    add (textf);
  }
}

package com.jalvelio.guiutil;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.JTextField;

/**
 * A JTextField that takes Date input and by default displays a date string of form "MM/DD/YYYY".
 * A Date object can be assigned to the field by calling setDate. A Date object can be retrieved
 * using getDate. If getText is called, it returns the raw string without doing any parsing.
 * If the field loses focus with an invalid date, it is reset to the current date; getDate throws
 * NumberFormatException for an invalid date.
 */
public class DateTextField extends JTextField {
    public static final int CURRENT_DATE = 0;// default format MM/DD/YYYY, fills in today's date
    public static final int BLANKS = 1;// default format MM/DD/YYYY, fills in blanks
    public static final int UNDERSCORES = 2;// default format MM/DD/YYYY, fills in underscores
    public static final int YEAR = 3;// default format YYYY, fills in zeroes

    private static final int BACKSPACE = 8;
    private static final int DELETE = 127;
    private static final int PASTE = 22;
    private static final int CUT = 24;

    /**
     * This value should have one of the 4 values above.
     */
    private int defaultType = CURRENT_DATE;
    private boolean warningMessageActive = false;

    public DateTextField() {
        // The date passed here is overwritten right below by today's date.
        this(1, 1, 1999, 0);
        Calendar calendar = Calendar.getInstance();
        // super.setText bypasses this class's setText(String), which would reparse the text.
        super.setText(
                createDateString(calendar
                        .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar
                        .get(Calendar.YEAR)));
    }

    /**
     * Constructs a DateTextField with specified date and no preferred column count.
     */
    public DateTextField(int month, int day, int year) {
        this(month, day, year, 0);
    }

    /**
     * Constructs a DateTextField showing today's date with the specified number of columns.
     */
    public DateTextField(int columns) {
        this(1, 1, 1998, columns);
        Calendar calendar = Calendar.getInstance();
        super.setText(
                createDateString(calendar
                        .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar
                        .get(Calendar.YEAR)));
    }

    /**
     * Constructs a DateTextField with specified date and number of columns.
     */
    public DateTextField(int month, int day, int year, int columns) {
        super("", columns);
        super.setText(createDateString(month, day, year));

        // A temporary focus loss keeps the text, while a permanent loss with an invalid date
        // resets it to today.
        addFocusListener(new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                if (e.isTemporary()) {
                    return;
                }
                validateDateString(e);
            }
        });

    }

    /**
     * Sets default mode of display. Legal values are CURRENT_DATE, BLANKS, UNDERSCORES or YEAR
     */
    public void setDefaultType(int type) {
        // Replaces the current text with the placeholder of the new mode. Any other value falls
        // back to CURRENT_DATE and today's date.
        if (type == BLANKS) {
            defaultType = BLANKS;
            super.setText("  /  /    ");
            return;
        }
        if (type == UNDERSCORES) {
            defaultType = UNDERSCORES;
            super.setText("__/__/____");
            return;
        }
        if (type == YEAR) {
            defaultType = YEAR;
            super.setText("0000");
            return;
        }

        /* For anything else, just assume CURRENT_DATE type. */
        defaultType = CURRENT_DATE;
        Calendar calendar = Calendar.getInstance();
        super.setText(
                createDateString(calendar
                        .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar
                        .get(Calendar.YEAR)));
    }

    /**
     * Returns current default type. Values are CURRENT_DATE, BLANKS, UNDERSCORES or YEAR
     */
    public int getDefaultType() {
        return defaultType;
    }

    /**
     * Sets the text to display the given date using the current format.
     */
    public void setDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        super.setText(
                createDateString(calendar
                        .get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH), calendar
                        .get(Calendar.YEAR)));
    }

    /**
     * Same as above. Sets the text to display the given date using the current format.
     */
    public void setText(Date date) {
        this.setDate(date);
    }

    /**
     * Parses the String as a date. If it cannot be parsed, the current date is shown instead.
     */
    public void setText(String s) {
        // Parsing with a ParsePosition returns null instead of throwing, and text after the
        // matched part is ignored. The format is lenient by default, so "13/01/2000" rolls to
        // January 2001. Null or unparseable input shows today.
        Date date = null;
        if (s != null) {
            ParsePosition pos = new ParsePosition(0);
            if (defaultType == YEAR) {
                date = new SimpleDateFormat("yyyy").parse(s, pos);
            } else {
                date = new SimpleDateFormat("MM/dd/yyyy").parse(s, pos);
            }
        }
        if (date == null) {
            date = Calendar.getInstance().getTime();
        }
        setDate(date);
    }

    /**
     * Parse the text and return a Date object. Throw an exception if the text is invalid.
     */
    public Date getDate() throws NumberFormatException {
        Calendar calendar = Calendar.getInstance();
        int initYear = 1980;
        int initMonth = 0;
        int initDay = 1;
        int[] longMonths = {1, 3, 5, 7, 8, 10, 12};              /* Months w/ 31 days */
        Vector v = new Vector(7);
        for (int i = 0; i < longMonths.length; i++) {
            v.addElement(new Integer(longMonths[i]));
        }

        int month = 0;
        int day = 0;
        int year = 0;
        calendar.set(initYear, initMonth, initDay, 12, 0, 0);
        NumberFormatException invalid = null;
        try {
            String dateString = getText();
            // Built before parsing so the range checks can throw it. The catch clauses rethrow
            // every failure with the same message.
            invalid =
                    new NumberFormatException(
                            new String("Invalid Date String: " + dateString));
            if (defaultType == YEAR) {
                // In YEAR mode the whole text is the year and the date is 1 January at noon. The
                // year is not range-checked.
                calendar.set(Integer.parseInt(dateString), 0, 1, 12, 0, 0);
                return calendar.getTime();
            }
            // Fields are read at fixed offsets: month 0-1, day 3-4, year from 6 on. Slashes are
            // not checked, and trim lets blank-padded parts such as " 5" parse. Text shorter than
            // six characters raises IndexOutOfBoundsException, which is rethrown below as
            // NumberFormatException.
            month = Integer.parseInt(dateString.substring(0, 2).trim());
            day = Integer.parseInt(dateString.substring(3, 5).trim());
            year = Integer.parseInt(dateString.substring(6).trim());
            if ((month < 1) || (month > 12)) {
                throw invalid;
            }
            if ((day < 1) || (day > 31)) {
                throw invalid;
            }
            // Day 31 is allowed only in the months listed in v, and day 30 is rejected only for
            // February.
            if ((day == 31) && !v.contains(new Integer(month))) {
                throw invalid;
            }
            if ((day == 30) && (month == 2)) {
                throw invalid;
            }
            // Gregorian rule: 29 February is accepted in 2000 and 2004 but rejected in 1900 and
            // 2001.
            if (day == 29 && month == 2) {
                /* Is it a leap year? */
                if (year % 100 == 0) {
                    // if year divisible by 100, must be divisible by 400 as well
                    if (!(year % 400 == 0)) {
                        throw invalid;
                    }
                } else if (!(year % 4 == 0)) {
                    throw invalid;
                }
            }
        } catch (IndexOutOfBoundsException ex) {
            throw new NumberFormatException(
                    new String("Invalid Date String: " + getText()));
        } catch (NumberFormatException ex) {
            throw new NumberFormatException(
                    new String("Invalid Date String: " + getText()));
        }
        calendar.set(year, month - 1, day, 12, 0, 0);
        return calendar.getTime();
    }

    /**
     * Intercept key strokes to validate the dates.
     */
    public void processKeyEvent(KeyEvent e) {
        String s1 = "";
        String s2 = "";
        String dateString;
        char character = e.getKeyChar();
        int position = 0;
        int caretPosition = 0;
        int selectionStart = 0;
        int origCaretPosition = 0;
        int length = 0;
        int direction = 1;
        int month = 0;                                          /* Decimal month number */
        int day = 0;                                          /* Decimal day number */
        int year = 0;                                          /* Decimal year number */
        int yearkey = 0;                                          /* Numeric value typed */
        boolean backSpacePressed = (character == BACKSPACE);// Backspace key
        boolean deletePressed = (character == DELETE);// Delete key
        boolean pastePressed = (character == PASTE);// Ctrl-V pressed
        boolean cutPressed = (character == CUT);// Ctrl-X pressed
        boolean isPressed = (e.paramString().startsWith("KEY_PRESSED"));

        if ((e.getKeyCode() == 0) || backSpacePressed || deletePressed || pastePressed || cutPressed) {
            if (!isValidCharacter(character)) {
                e.consume();
            } else if (isPrintableCharacter(character) || backSpacePressed || deletePressed) {
                if (!backSpacePressed && !deletePressed || isPressed) {
                    /* Get the displayed text and create the new display character string so it can be verified. */
                    dateString = getText();
                    length = dateString.length();
                    char chars[] = new char[length];        // new date string being verified
                    position = getCaretPosition();        // current caret position
                    origCaretPosition = position;
                    selectionStart = getSelectionStart();    // start of selection, if any
                    // A selection collapses to its start, and only one character is replaced, not
                    // the whole selection.
                    if (selectionStart != getSelectionEnd()) {
                        position = selectionStart;
                        setSelectionEnd(position);// end of selection, if any
                        setCaretPosition(position);
                    }
                    // Nothing happens for Backspace at the start, or for a typed key or Delete at
                    // the end.
                    if ((position <= length) &&
                            !(backSpacePressed && (position == 0)) &&
                            !((position == length) && !backSpacePressed)) {
                        int vchar = position;                // verify char location
                        if (backSpacePressed) {
                            direction = -1;
                            vchar += direction;
                        }

                        /* On delete or backspace, replace the character with a blank, underscore or zero. */
                        char baseChar = 32;
                        if (defaultType == YEAR) {
                            baseChar = 48;
                            if (deletePressed || backSpacePressed) {
                                character = baseChar;
                            }
                        } else {
                            if (deletePressed || backSpacePressed) {
                                if (defaultType == UNDERSCORES) {
                                    character = '_';
                                } else {
                                    character = baseChar;
                                }
                            }
                        }
                        /* Skip the slash ('/') if necessary. */
                        if (dateString.charAt(vchar) == '/') {
                            vchar += direction;
                        }

                        /* Now construct the new date character string. */
                        for (int i = 0; i < length; i++) {
                            if (i == vchar) {
                                chars[i] = character;
                            } else {
                                chars[i] = dateString.charAt(i);
                            }
                        }
                        dateString = new String(chars);

                        if (isValidString(dateString)) {
                            super.setText(dateString);
                            if (backSpacePressed || deletePressed) {
                                setCaretPosition(vchar);
                            } else {
                                setCaretPosition(vchar + 1);        // character entered
                            }
                        }
                    }
                }
                /* Whether or not date entry was valid, we consume to prevent the JTextField handle the key press. */
                e.consume();
            } else {
                // Ctrl-X and Ctrl-V arrive as control characters and are consumed here, so
                // keyboard cut and paste cannot alter the fixed layout.
                if (cutPressed || pastePressed) {
                    e.consume();
                }
            }
        }
        super.processKeyEvent(e);
    }

    private boolean isValidCharacter(char character) {
        boolean valid = true;

        // Rejects printable punctuation and letters, including '/' and '_'. Digits, space, control
        // characters and characters above 126 pass.
        if (((character >= 33) && (character <= 47)) ||
                ((character >= 58) && (character <= 126))) {
            valid = false;
        }
        return valid;
    }

    private boolean isPrintableCharacter(char character) {
        boolean valid = true;

        if ((character < 32) || (character > 126)) {
            valid = false;
        }
        return valid;
    }

    private boolean isValidDate(int month, int day, int year) {
        if ((month < 1) || (month > 12)) {
            return false;
        }
        if ((day < 1) || (day > 31)) {
            return false;
        }
        // Years are limited to 0-9999 so they fit four digits. The day is not checked against the
        // month.
        if ((year < 0) || (year > 9999)) {
            return false;
        }
        return true;
    }

    private boolean isValidString(String dateString) {
        return true;
    }

    /**
     * Pads to a two-digit month and day and a four-digit year: (3, 7, 45) gives "03/07/0045", or
     * "0045" in YEAR mode. Out-of-range input gives "01/01/2000", or "2000" in YEAR mode.
     */
    private String createDateString(int month, int day, int year) {
        String dateString = "";
        if (isValidDate(month, day, year)) {
            if (defaultType != YEAR) {
                if (month < 10) {
                    dateString = "0";
                }
                dateString += String.valueOf(month);
                dateString += "/";
                if (day < 10) {
                    dateString += "0";
                }
                dateString += String.valueOf(day);
                dateString += "/";
            }
            if (year < 1000) {
                dateString += "0";
                if (year < 100) {
                    dateString += "0";
                    if (year < 10) {
                        dateString += "0";
                    }
                }
            }
            dateString += String.valueOf(year);
        } else {
            if (defaultType == YEAR) {
                dateString = "2000";
            } else {
                dateString = "01/01/2000";
            }
        }
        return dateString;
    }

    private void validateDateString(FocusEvent e) {
        try {
            this.getDate();
        } catch (NumberFormatException ex) {
            this.setDate(new Date());
        }
    }
}

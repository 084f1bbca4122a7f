/*
 * Label that counts down once a second inside a JOptionPane and, on reaching zero, sets the pane's
 * value to a fixed option as if the user had picked it. The template is a MessageFormat pattern
 * whose first argument receives the remaining seconds. The Swing timer started in the constructor
 * calls actionPerformed on the event thread.
 */
package com.renterex.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;

public class CountDownLabel extends JLabel implements ActionListener {

        private JOptionPane target;
        private String      template;
        private int         countdown;
        private int         timeoutOption;
        private Object[]    templateArr;
        private Timer       timer;
        private MessageFormat format;



        public CountDownLabel(JOptionPane target, String template, int countdown, int timeoutOption) {
                this.target = target;
                this.template = template;
                this.countdown = countdown;
                this.timeoutOption = timeoutOption;
                this.format = new MessageFormat(this.template);
                this.templateArr = new Object[1];
                this.templateArr[0] = new Integer(countdown);
                this.setHorizontalAlignment(CENTER);
                this.setText(format.format(templateArr));
                // The timer starts at once, and the only place it is stopped is the zero branch of
                // actionPerformed.
                this.timer = new Timer(1000, this);
                this.timer.start();
        }


        public void actionPerformed(ActionEvent e) {
                // With countdown 3 the label shows 3, then 2, 1 and 0 on successive ticks; the
                // tick after 0 stops the timer and sets the value, so the wait is countdown + 1
                // seconds.
                if (this.countdown != 0) {
                        this.templateArr[0] = new Integer(--this.countdown);
                        this.setText(this.format.format(this.templateArr));
                } else {
                        this.timer.stop();
                        // setValue fires the pane's value property change, which a dialog made by
                        // JOptionPane.createDialog uses to close.
                        target.setValue(new Integer(timeoutOption));
                }

        }
}

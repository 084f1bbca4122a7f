/*
 * Static helpers that build commonly used Swing pieces: padded and titled borders, an
 * HTML-formatted label, an etched panel, a tree with angled lines, and a text-field listener. The
 * listener selects a field's whole text when focus arrives without a mouse press. When a press
 * comes first, selection is skipped so the click can place the caret.
 */
package com.renterex.gui;

import java.awt.BorderLayout;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.border.Border;
import javax.swing.tree.TreeModel;

public class GUIFactory {
  /**
   * The title is padded with one space on each side so the border line does not touch the text,
   * and a 3-pixel empty inner border keeps content off the frame.
   */
  public static Border createCommonBorder(String title) {
    return BorderFactory.createCompoundBorder(
        BorderFactory.createTitledBorder(" " + title + " "),
        BorderFactory.createEmptyBorder(3, 3, 3, 3));
  }

  /**
   * Builds the label with no text first, only to read its default font name, then wraps txt in an
   * HTML font tag with that face. Swing then renders txt as HTML, so any tags in it act as markup.
   */
  public static JLabel createHTMLLabel(String txt) {
    JLabel l = new JLabel();
    String fontName = l.getFont().getFontName();
    StringBuffer html = new StringBuffer();
    html.append("<html><font face=\"").append(fontName).append("\" color=black size=2.5>");
    html.append(txt).append("</font></html>");
    l.setText(html.toString());
    return l;
  }

  public static Border createTitledBorder(String title) {
    return BorderFactory.createTitledBorder(title);
  }

  public static Border createEtchedBorder() {
    return BorderFactory.createEtchedBorder();
  }

  public static Border createEmptyBorder() {
    return BorderFactory.createEmptyBorder(5, 5, 5, 5);
  }

  public static JPanel createEtchedPanel() {
    JPanel p = new JPanel(new BorderLayout());
    p.setBorder(BorderFactory.createCompoundBorder(
        BorderFactory.createEtchedBorder(),
        BorderFactory.createEmptyBorder(5, 5, 5, 5)));
    return p;
  }

  public static JTree createDirTree(TreeModel model) {
    JTree tree = new JTree(model);
    tree.setRowHeight(16);
    tree.setOpaque(true);
    // The "JTree.lineStyle" client property set to "Angled" asks the Metal look and feel to draw
    // connecting lines between nodes; other look and feels may ignore it.
    tree.putClientProperty("JTree.lineStyle", "Angled");
    return tree;
  }

  public static void setupTextField(JTextField txtFld) {
    TextFieldFocusListener listener = new TextFieldFocusListener();
    txtFld.addFocusListener(listener);
    txtFld.addMouseListener(listener);
  }

  /**
   * Each field needs its own instance, because the press flag is per-field state shared by the
   * mouse and focus callbacks.
   */
  public static class TextFieldFocusListener extends MouseAdapter implements FocusListener {
    private boolean mousePressed = false;

    public void focusGained(FocusEvent e) {
      // A focus gain that follows a mouse press skips selectAll, so the click positions the caret;
      // the flag is cleared so the next keyboard focus selects all again.
      if(mousePressed) {
        mousePressed = false; // Special check for mouse click.
        return;
      }
      ((JTextField)e.getComponent()).selectAll();
    }

    public void focusLost(FocusEvent e) {
      // Clearing here stops a press that never led to focusGained from suppressing selection on a
      // later tab-in.
      mousePressed = false;
    }

    @Override
    public void mousePressed(MouseEvent e) {
      mousePressed = true;
    }
  }
}

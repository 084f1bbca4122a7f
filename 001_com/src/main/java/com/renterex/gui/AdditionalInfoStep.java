/*
 * Wizard step that asks the user for values of custom fields named in the defaults' CUSTOM_FIELDS
 * setting. The constructor parses that setting into orderedKeys. initPanel then creates one
 * labelled text field per key and records it in fields. isComplete checks that every field is
 * non-blank and only then publishes the key order and a key-to-text map as wizard data. initPanel
 * must run before isComplete, because validation and the map both read the text fields that it
 * registers.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.WizardIterator;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.fileutils.AppDefaults;
import com.renterex.shared.BackupUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

public class AdditionalInfoStep extends WizardStep
{

    private WizardIterator iterator;
    private AppDefaults defaults;
    private ResourceBundle messages;

    private JTextField firstInputTxt;
    private JTextField lastInputTxt;

    /**
     * Keys in the order they appear in CUSTOM_FIELDS; this order drives the layout, the validation
     * order and the published additionalInfoKeys.
     */
    private List orderedKeys = new ArrayList();
    /**
     * Maps each key to its JTextField; it is filled by initPanel.
     */
    private HashMap fields = new HashMap();
    /**
     * Ensures that only the first field created becomes firstInputTxt.
     */
    private boolean firstInputComponentCreated = false;


    public AdditionalInfoStep(WizardIterator iterator)
    {
        this.iterator = iterator;
        // The defaults must already be stored under "defaultsProperties" before this step is
        // built, because parseCustomFields reads them in the constructor.
        defaults = (AppDefaults) iterator.getWizardData("defaultsProperties");

        messages = BackupUtils.getLbMessages();

        stepName = "AdditionalInfoStep";
        stepTitle = messages.getString("W_S_Additional_Info_Step");
        stepDescription = messages.getString("W_S_Additional_Info_Step_Desc");

        parseCustomFields();
    }


    public boolean isComplete()
    {
        boolean isInputComplete = validateUserInfo();

        if (isInputComplete)
        {
            // Published only after every field passes validation.
            iterator.setWizardData("additionalInfoKeys", orderedKeys);
            iterator.setWizardData("additionalInfo", createAdditionalInfoMap());
        }

        return isInputComplete;
    }

    private Map createAdditionalInfoMap()
    {
        // A HashMap keeps no key order, so consumers that need the order use the
        // additionalInfoKeys list.
        HashMap map = new HashMap();
        String key = null;

        for (Iterator iter = orderedKeys.iterator(); iter.hasNext();)
        {
            key = (String) iter.next();
            // The text is stored untrimmed, even though validation checks the trimmed text.
            map.put(key, ((JTextField) fields.get(key)).getText());
        }

        return map;
    }


    public JComponent getLastInputComponent()
    {
        return lastInputTxt;
    }


    public String getHelp()
    {
        return "help/wizard/additional_info.html";
    }


    protected void initPanel()
    {
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints c = new GridBagConstraints();
        JPanel panel = new JPanel(gridBag);

        JScrollPane scrollPane = new JScrollPane(panel, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        c.insets = new Insets(5, 5, 5, 5);
        c.anchor = GridBagConstraints.WEST;
        c.weightx = 1.0;
        c.weighty = 0;
        // The header label spans the whole row.
        c.gridwidth = GridBagConstraints.REMAINDER;

        JLabel additionalInfoLbl = new JLabel(messages.getString("S_W_Additional_information"));

        panel.add(additionalInfoLbl, c);

        String key = null;
        JLabel lbl = null;
        JTextField txtField = null;


        for (Iterator iter = orderedKeys.iterator(); iter.hasNext();)
        {
            key = (String) iter.next();
            lbl = new JLabel(key + ": ");
            lbl.setName(key);
            // Each key becomes one row: the label takes one cell, and then the text field ends the
            // row with REMAINDER.
            c.gridwidth = 1;

            // The last row absorbs all extra vertical space, so the rows stay packed at the top of
            // the scroll pane.
            if (!iter.hasNext())
            {
                // this is the last one. Set the remaining space to vertical.
                c.weighty = 1.0;
                c.anchor = GridBagConstraints.NORTHWEST;
                c.insets = new Insets(5, 5, 10, 5);
            }

            panel.add(lbl, c);
            txtField = new JTextField(20);
            txtField.setName(key);

            if (!firstInputComponentCreated)
            {
                firstInputComponentCreated = true;
                firstInputTxt = txtField;
            }

            if (!iter.hasNext())
            {
                lastInputTxt = txtField;
            }

            c.gridwidth = GridBagConstraints.REMAINDER;
            panel.add(txtField, c);

            fields.put(key, txtField);
        }

        // The border title is a fixed English string, unlike the header label, which comes from
        // messages.
        scrollPane.setBorder(createTitledContentBorder("Additional Information"));

        this.panel = new JPanel();
        this.panel.setLayout(new BorderLayout());
        this.panel.add(scrollPane, BorderLayout.CENTER);
        firstInputTxt.requestFocus();
    }


    private void parseCustomFields()
    {
        // Example: "Name","Dept" splits on commas into two tokens, and stripping the quotes gives
        // Name and Dept. StringTokenizer skips empty tokens, so ",," adds no key. Spaces are kept,
        // so ", Dept" yields " Dept".
        String CUSTOM_FIELDS = defaults.getString("CUSTOM_FIELDS");

        StringTokenizer st = new StringTokenizer(CUSTOM_FIELDS, ",");
        String key = null;
        StringBuffer sb = new StringBuffer();

        while (st.hasMoreTokens())
        {
            sb.setLength(0);
            key = st.nextToken();

            // Removes every double quote anywhere in the token, not just at its ends.
            for (int x = 0; x < key.length(); x++)
            {
                if (key.charAt(x) != '"')
                {
                    sb.append(key.charAt(x));
                }
            }

            orderedKeys.add(sb.toString());
        }
    }


    private boolean validateUserInfo()
    {
        String key = null;
        JTextField txtField = null;

        // Checks the fields in key order and stops at the first blank one, counting
        // whitespace-only text as blank. It names that field in the error and moves focus to it.
        for (Iterator iter = orderedKeys.iterator(); iter.hasNext();)
        {
            key = (String) iter.next();
            txtField = (JTextField) fields.get(key);

            if (txtField.getText().trim().equals(""))
            {
                JOptionPane.showMessageDialog(panel, "The field '" + txtField.getName()
                        + "' must be filled in", "Additional Information Field Error",
                        JOptionPane.ERROR_MESSAGE);

                txtField.requestFocus();
                return false;
            }
        }

        return true;
    }
}

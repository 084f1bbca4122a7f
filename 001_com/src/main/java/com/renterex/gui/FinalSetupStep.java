/*
 * Last wizard step. For a new user it shows an HTML confirmation built from the tab-separated
 * "confirmText" wizard data, and otherwise a reconnection notice. It also hides the cancel,
 * previous and help buttons. initPanel builds the page into a help panel stored in panel, and
 * isComplete always allows finishing.
 */
package com.renterex.gui;

import com.jalvelio.guiutil.DefaultWizardIterator;
import com.jalvelio.guiutil.HelpPanel;
import com.jalvelio.guiutil.WizardStep;
import com.renterex.shared.BackupUtils;

import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.swing.JComponent;

public class FinalSetupStep extends WizardStep
{
private DefaultWizardIterator iterator;
private ResourceBundle resource;
private String help;

	public FinalSetupStep(DefaultWizardIterator i)
		{
		iterator = i;
		resource = BackupUtils.getLbMessages();

		stepName = "FinalStep";
		stepTitle = resource.getString("W_S_Final_Step");
		stepDescription = resource.getString("W_S_Final_Step_Desc");
		}

	public JComponent getDefaultFocusComponent()
		{
		return null;
		}

	public String getHelp()
		{
		return help;
		}

	public JComponent getLastInputComponent()
		{
		return null;
		}

	protected void initPanel()
		{
		String confirmText = (String)iterator.getWizardData("confirmText");
		StringBuffer sb = new StringBuffer("<html>\n<body>\n<font face='Arial,helvetica,sans-serif' size='small'>");

		// newUser defaults to false, so the reconnection text is shown when that property is
		// absent.
		if (iterator.getProperties().getBoolean("newUser", false))
			{
			sb.append(buildDisplayText(confirmText));
			}
		else
			{// reconnected to account
			sb.append(resource.getString("S_W_successfully_reconnected_to_account"));
			}

		sb.append("</font>\n<body>\n</html>");

		// These properties are set on the shared wizard panel, so they take effect when this
		// step's panel is built.
		iterator.getWizardPanel().setProperty("helpPanel.externalLinks", "true");
		iterator.getWizardPanel().setProperty("help.inlineText", "true");
		iterator.getWizardPanel().setProperty("show.cancelButton", "false");
		iterator.getWizardPanel().setProperty("show.prevButton", "false");
		iterator.getWizardPanel().setProperty("show.helpButton", "false");

		HelpPanel hp = new HelpPanel();

		hp.setText(sb.toString());
		hp.setUseExternal(true);

		panel = hp;
		}


/**
 * Splits the text on tabs into state, user name and email address, in that order, and fills the
 * template's three placeholders with them. Missing fields become empty strings. StringTokenizer
 * skips empty tokens, so the text A, two tabs, C gives state A, user name C and an empty address.
 */
private String buildDisplayText(String text)
		{
		String state = "";
		String userName = "";
		String emailAddr = "";

		StringTokenizer st = new StringTokenizer(text, "\t");

		if (st.hasMoreTokens())
			{
			state = st.nextToken();
			}

		if (st.hasMoreTokens())
			{
			userName = st.nextToken();
			}

		if (st.hasMoreTokens())
			{
			emailAddr = st.nextToken();
			}

		return MessageFormat.format(resource.getString("S_W_New_user_confirm_TEMPLATE"),
			new Object[]{state, userName, emailAddr});
		}


	public boolean isComplete()
		{
		return true;
		}

}

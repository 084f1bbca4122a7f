/*
 * Turns a name server login reply into a fixed set of account values. valueOfLoginReplyXML runs an
 * XSLT stylesheet that flattens each child of AccountDetails into a name=value line, appending
 * DynamicProfiling=true when a ProfiledSettings element exists. It then splits the text into
 * Properties and passes them to the private constructor. The constructor parses each known key
 * once into a final field, using a default when the key is absent, and keeps the raw Properties
 * for toProperties.
 */
package org.renterex.lbp.transdata;

import com.jalvelio.util.XmlUtil;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.StringUtils;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.TransformerException;

public class AccountSettings
{
  public final String fileserverIP;
  public final int fileserverPort;
  public final String fileserverUsername;
  public final String newGroupName;
  public final String newUserName;
  public final String slaveNameserverIP;
  public final int userStatus;
  public final int backupLimit;
  public final float hardlimit;
  public final int latestVersion;
  public final boolean displayAdvertOn;
  public final boolean profilingUsed;
  /**
   * Raw parsed properties; the public fields are derived from them only once, in the constructor.
   */
  private Properties props;

  private AccountSettings(Properties props)
  {
    this.props = props;
    String pval;

    pval = props.getProperty("FileServerIP");
    if (pval != null)
      pval = pval.trim();
    fileserverIP = pval;

    // An absent port falls back to 8443, while a present but non-numeric value throws
    // NumberFormatException out of the constructor and the factory.
    pval = props.getProperty("FileServerPort");
    int port;
    if (pval != null)
      port = Integer.parseInt(pval);
    else
      port = 8443;
    fileserverPort = port;
   
    fileserverUsername = props.getProperty("Username");
    newGroupName = props.getProperty("NewGroupName");
    newUserName = props.getProperty("NewUserName");

    pval = props.getProperty("SlaveNameServerIP", null);
    if (pval != null)
      pval = pval.trim();
    slaveNameserverIP = pval;

    pval = props.getProperty("UserStatus");
    int xstatus;
    if (pval != null)
      xstatus = Integer.parseInt(pval);
    else
      xstatus = 0;
    userStatus = xstatus;

    pval = props.getProperty("Limit");
    int limit;
    if (pval != null)
      limit = Integer.parseInt(pval);
    else
      limit = 0;
    backupLimit = limit;

    pval = props.getProperty("HardLimit");
    float hlimit;
    if (pval != null)
      hlimit = Float.parseFloat(pval);
    else
      hlimit = 0.0F;
    hardlimit = hlimit;

    pval = props.getProperty("LatestVersion");
    int lv;
    if (pval != null)
      lv = Integer.parseInt(pval);
    else
      lv = 0;
    latestVersion = lv;

    // Only the exact string "true" enables adverts, so "TRUE" or "yes" leave the flag false.
    pval = props.getProperty("DisplayAdvert", "false");
    boolean daon;
    if (pval != null && pval.equals("true"))
      daon = true;
    else
      daon = false;
    displayAdvertOn = daon;

    // Accepts "true" or "on"; the stylesheet writes DynamicProfiling=true whenever the reply holds
    // any ProfiledSettings element.
    pval = props.getProperty("DynamicProfiling", "false");
    boolean dpon;
    if (pval.equals("true") || pval.equals("on"))
      dpon = true;
    else
      dpon = false;
    profilingUsed = dpon;
  }

  public static AccountSettings valueOfLoginReplyXML(String xml)
    throws TransformerException, IOException
  {
    // The position() test puts a newline between entries but none after the last one, so two
    // children A and B with texts 1 and 2 yield "A=1\nB=2". The extra DynamicProfiling line starts
    // with its own newline. Keys come from name(), so an element's name is used as written in the
    // reply.
    String result = XmlUtil.transform(xml, // XML source
        "<?xml version='1.0' encoding='utf-8'?>" +
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'" +
        "  xmlns:attix='http://www.jalvelio.com/BackupProfessional/StoragePlatform'" +
        ">" +
        "<xsl:output omit-xml-declaration='yes' method='text'/>" +
        "<xsl:template match='/'>" +
        "  <xsl:for-each select='/attix:NameServerResponse/attix:AccountDetails/*'>" +
        "    <xsl:value-of select='name()'/>" +
        "    <xsl:text>=</xsl:text>" +
        "    <xsl:value-of select='.'/>" +
        "    <xsl:if test='position() != last()'>" +
        "      <xsl:text>&#10;</xsl:text>" +
        "    </xsl:if>" +
        "  </xsl:for-each>" +
        "  <xsl:if test=\"count(/attix:NameServerResponse/attix:ProfiledSettings) > 0\">" +
        "    <xsl:text>&#10;</xsl:text>" +
        "    <xsl:text>DynamicProfiling=true</xsl:text>" +
        "  </xsl:if>" +
        "</xsl:template>" +
        "</xsl:stylesheet>");

    Properties props = StringUtils.splitStringIntoProperties(result);
    return new AccountSettings(props);
  }

  /**
   * Builds a new Properties and fills it from the stored ones through BackupUtils.copyInto.
   */
  public Properties toProperties()
  {
    Properties result = new Properties();
    BackupUtils.copyInto(props, result);
    return result;
  }
}

/*
 * Extracts the profiled settings meant for a5backup.properties from a name server login reply and
 * keeps them as Properties. valueOfLoginReplyXML flattens each matching Property element into a
 * Name=value line, splits that text into Properties and wraps them. toProperties hands them back
 * in a new Properties object.
 */
package org.renterex.lbp.transdata;

import com.jalvelio.util.XmlUtil;
import com.renterex.shared.BackupUtils;
import com.renterex.shared.StringUtils;

import java.io.IOException;
import java.util.Properties;

import javax.xml.transform.TransformerException;

public class ProfiledUserSettings
{
  private Properties props;

  private ProfiledUserSettings(Properties props)
  {
    this.props = props;
  }

  public static ProfiledUserSettings valueOfLoginReplyXML(String xml)
    throws TransformerException, IOException
  {
    // Only PropertySet elements whose File attribute equals a5backup.properties are read. The key
    // is each Property's Name attribute and the value is its text, so a Property element named X
    // with text 5 gives X=5. When nothing matches, the output text is empty.
    String result = XmlUtil.transform(xml, // XML source
        "<?xml version='1.0' encoding='utf-8'?>" +
        "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'" +
        "  xmlns:x='http://www.jalvelio.com/BackupProfessional/StoragePlatform'" +
        ">" +
        "<xsl:output omit-xml-declaration='yes' method='text'/>" +
        "<xsl:template match='/'>" +
        "  <xsl:for-each select=\"/x:NameServerResponse/x:ProfiledSettings/x:PropertySet[@File='a5backup.properties']/x:Property\">" +
        "    <xsl:value-of select='@Name'/>" +
        "    <xsl:text>=</xsl:text>" +
        "    <xsl:value-of select='.'/>" +
        "    <xsl:if test='position() != last()'>" +
        "      <xsl:text>&#10;</xsl:text>" +
        "    </xsl:if>" +
        "  </xsl:for-each>" +
        "</xsl:template>" +
        "</xsl:stylesheet>");

    Properties props = StringUtils.splitStringIntoProperties(result);
    return new ProfiledUserSettings(props);
  }

  public Properties toProperties()
  {
    Properties result = new Properties();
    BackupUtils.copyInto(props, result);
    return result;
  }
}

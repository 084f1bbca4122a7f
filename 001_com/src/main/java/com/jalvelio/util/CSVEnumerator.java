/*
 * Splits a comma-separated string with StringTokenizer and returns each item trimmed, skipping
 * blank ones.
 */
package com.jalvelio.util;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * Iterator of a CSV (Comma Separated Values) string that skips empty elements.
 */
public class CSVEnumerator implements Enumeration<String>
{
  private StringTokenizer tn;

  public CSVEnumerator(String csv)
  {
    if (csv == null || csv.trim().length() == 0)
      throw new IllegalArgumentException("Cannot iterate over an empty CSV string");
    tn = new StringTokenizer(csv, ",");
  }

  public boolean hasMoreElements() { return tn.hasMoreTokens(); }
  public String nextElement()
  {
    String str = tn.nextToken().trim();
    // StringTokenizer already drops empty tokens between adjacent commas; this loop skips
    // whitespace-only ones such as the middle of "a, ,b", and returns "" if only such tokens
    // remain.
    while (str.length() == 0 && tn.hasMoreElements())
    {
      str = tn.nextToken().trim();
    }
    return str;
  }

  public static void main(String[] args)
  {
    CSVEnumerator e = new CSVEnumerator("a,,  b,c");
    while (e.hasMoreElements())
      System.out.println(e.nextElement());
  }
}

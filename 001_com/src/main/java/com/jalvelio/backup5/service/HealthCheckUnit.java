/*
 * Wraps a type name so units sort by it; compareTo also accepts a bare String, comparing a unit
 * directly against a name.
 */
package com.jalvelio.backup5.service;

public class HealthCheckUnit implements Comparable
{
  protected String type;
  
  public HealthCheckUnit(String n) {type = n;}

  public int compareTo(Object o)
  { String g = (o instanceof HealthCheckUnit) ? ((HealthCheckUnit) o).type : (String) o;
    return type.compareTo(g);
  }

  public String getType() { return type; }
}

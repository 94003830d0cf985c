/*
 * Pairs each device kind with a fixed short code string and converts between the two.
 */
package com.ibm.servicestation.slim;

public enum DeviceType
{
  BROCADE("brocade"),
  CISCO("cisco"),
  DS4000("ds4k"),
  DS8000("ds8k"),
  NETAPP("vfiler"),
  SVC("svc"),
  XIV("xiv");
  
  private final String slimType;
  
  DeviceType(String slimType)
  {
    this.slimType = slimType;
  }
  
  public static DeviceType fromSlimType(String slimType)
  {
    for (DeviceType dt : values())
    {
      // Exact, case-sensitive match; a null argument throws NullPointerException, and an unknown
      // code returns null.
      if (slimType.equals(dt.slimType))
      {
        return dt;
      }
    }
    
    return null;
  }
  
  public String toSlimType()
  {
    return this.slimType;
  }
}

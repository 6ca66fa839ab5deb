/*
 * Declares one custom permission name as a string constant for this package.
 */
package com.lanvitia.TowVehiclesControl;

public final class Manifest {
  public static final class permission {
    public static final String TowVehiclesControl = "getui.permission.GetuiService.com.lanvitia.TowVehiclesControl";
  }
}

/*
 * Holds a single flag deciding whether the branch selection menu is shown.
 */
package com.lanvetix.landabex.model;

public class Business {

    public boolean shouldShowBranchSelectionMenu;
}

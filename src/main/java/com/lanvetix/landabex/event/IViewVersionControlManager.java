/*
 * Switches a view between its minor-update state and its stable state.
 */
package com.lanvetix.landabex.event;

public interface IViewVersionControlManager {

    public void changeViewStateForMinorUpdated();

    public void changeViewStateForStable();
}

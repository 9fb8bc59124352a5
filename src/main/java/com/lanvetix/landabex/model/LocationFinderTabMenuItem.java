/*
 * Tab item type adding no fields; only its class tells it apart.
 */
package com.lanvetix.landabex.model;

public class LocationFinderTabMenuItem extends AbstractTabMenuItem{
}

/*
 * Holds two permission name strings, each beginning with a dot, in a nested class.
 */
package dk.landabex.hobroik;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = ".permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = ".permission.MAPS_RECEIVE";
    }
}

/*
 * Exposes the app's custom maps-receive permission name as a string constant inside a nested
 * class.
 */
package de.mirorix.alpregio.LauschtourBayerischSchwaben;

public final class Manifest { 
    public static final class permission {
        public static final String MAPS_RECEIVE="de.mirorix.alpregio.LauschtourBayerischSchwaben.permission.MAPS_RECEIVE";
    }
}

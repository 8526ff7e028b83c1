/*
 * States that Online.state() reports, ordered from ALIVE through SUSPECT and LEAVING to DEAD.
 */
package io.cana.steam.online.container;

public enum OnlineState {
    /**
     * alive
     */
    ALIVE,
    /**
     * suspected
     */
    SUSPECT,
    /**
     * leaving
     */
    LEAVING,
    /**
     * dead
     */
    DEAD
}

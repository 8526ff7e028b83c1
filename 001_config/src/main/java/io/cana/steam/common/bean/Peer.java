package io.cana.steam.common.bean;

/**
 * A known cluster member handed to a membership service as a seed when it starts.
 */
public class Peer {
}

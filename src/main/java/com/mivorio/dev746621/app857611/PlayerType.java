/*
 * A single-constant enum naming streaming as the way tracks are played.
 */
package com.mivorio.dev746621.app857611;

/** How the player is asked to play: the app streams its tracks. */
public enum PlayerType {
    STREAM
}

/*
 * Plain holder with public fields; a tag never set stays null.
 */
package com.mivorio.dev746621.app857611;

/** The tags read from a track's file. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}

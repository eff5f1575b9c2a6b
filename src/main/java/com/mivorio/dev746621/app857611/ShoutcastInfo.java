/*
 * Holds one parse of a status page. parse builds a fresh object from the page text and returns
 * null on any mismatch. The shared EMPTY instance, with zero counts and an empty title, stands for
 * no page.
 */
package com.mivorio.dev746621.app857611;

/** A live stream's status page (Shoutcast 7.html): its listeners, bitrate and current song. */
public class ShoutcastInfo {
    /**
     * Every empty() call returns this one object, so its public fields must not be changed.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    /** 0 when the station is off the air. */
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /** Stands for "no status page", compared by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * The page's body is "current,status,peak,max,unique,bitrate,song", the song possibly holding
     * commas; null when the text is not such a page.
     */
    static ShoutcastInfo parse(String page) {
        // (?s) lets tags span lines: "<body>12,1,40,100,35,128,Artist - Song</body>" becomes the
        // bare list.
        String body = page.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps extra commas in the song, so "3,1,9,50,4,96,A, B" gives the title
        // "A, B".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.songTitle = fields[6].trim();
        return info;
    }
}

/*
 * Turns the text of a Shoutcast /7.html page into six counters and a title. fromHtml strips the
 * markup, splits what is left and parses each field, while empty() gives a shared blank value for
 * when nothing has been read.
 */
package com.ixtavio.pro.pubgringtonesfree;

/**
 * A Shoutcast server's status line, as its /7.html page gives it: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate and the stream's title.
 */
public class ShoutcastInfo {
    /**
     * Every empty() call returns this one instance, with all counters zero and an empty title.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    public int currentListeners;
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int totalListeners;
    public int bitrate;
    private String stationName = "";

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** Parses the comma-separated body of a /7.html page; null when it holds fewer than 7 fields. */
    public static ShoutcastInfo fromHtml(String html) {
        // The (?s) flag lets a tag that spans line breaks be removed too, and trimming runs only
        // after the tags are gone.
        String body = html.replaceAll("(?s)<[^>]*>", "").trim();
        // The limit of 7 keeps commas in the title: "5,1,9,100,7,128,Rock, Live" yields the title
        // "Rock, Live".
        String[] fields = body.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            ShoutcastInfo info = new ShoutcastInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.totalListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.stationName = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getStationName() {
        return stationName;
    }
}

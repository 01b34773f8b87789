/*
 * Plain mutable holder for a track's title, artist, album, length and current offset.
 */
package com.tellefen.tymappplatform.TAService.TAPlayControlService;

public class TAPlayControlServiceTrackInfo {

    public String title;
    public String artist;
    public String album;
    public int length;
    public int currentOffset;
}

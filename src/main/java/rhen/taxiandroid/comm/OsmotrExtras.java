/*
 * A mutable list returned as it is; callers fill and clear it directly.
 */
package rhen.taxiandroid.comm;

import java.util.ArrayList;
import java.util.List;

/**
 * The photos last sent for the photo inspection, in grid order.
 */
public class OsmotrExtras {
    private final List<byte[]> photos = new ArrayList<>();

    public List<byte[]> getPhotos() { return photos; }
}

/*
 * Opens every screen in Host.SCREENS in turn on one Host, printing the screen's class name and
 * title, then each row of its track list numbered from 1, and closes all screens at the end.
 */
package com.draderen.kellyclarksonofflinealbums;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start under Robolectric, its host here: opens each of the six album screens, as a
 * launcher would, and prints what each shows. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void openEachAlbum() {
        Host host = new Host();
        for (Class<? extends AlbumActivity> screen : Host.SCREENS) {
            AlbumActivity album = host.open(screen);
            RecyclerView tracks = album.findViewById(R.id.tracks);
            System.out.println(screen.getSimpleName() + ": " + album.getTitle());
            // Only rows the RecyclerView has laid out are counted, and each must be a TextView for
            // the cast to hold.
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  " + (i + 1) + ". " + ((TextView) tracks.getChildAt(i)).getText());
            }
        }
        host.closeScreens();
    }
}

/*
 * Checks the Playlist each screen builds from its string-array resources, and how advance,
 * previous, shuffle and the repeat modes move the current index. Every test gets its playlist
 * through screen(), so the resource names and the playlist name follow one pattern derived from
 * the screen's class name. The last test checks that an AudioItem keeps its fields through a
 * Parcel, and how areSame and isSameTrack compare items.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The screens' playlists as built from their arrays, and how playback moves through them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Looks up four arrays by name, such as "Audio590897_track_files"; getIdentifier gives 0 for a
     * name it cannot find.
     */
    private Playlist screen(String screen) {
        String p = context.getPackageName();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                context.getResources().getIdentifier(screen + "_track_files", "array", p),
                context.getResources().getIdentifier(screen + "_track_titles", "array", p),
                context.getResources().getIdentifier(screen + "_track_descriptions", "array", p),
                context.getResources().getIdentifier(screen + "_track_types", "array", p));
        // substring(5) drops the five letters of "Audio", so "Audio590897" gives the name
        // "Audio590897/playlist_1030161_748712_590897"; it is set before build().
        builder.name = screen + "/playlist_1030161_748712_" + screen.substring(5);
        return builder.build();
    }

    @Test
    public void fixedScreensNeedNoExpandingAndTheirAssetsAreInThePlaylistFolder() throws Exception {
        String[] screens = {"Audio590864", "Audio590872", "Audio590897", "Audio590904", "Audio590913"};
        // Matches screens by index: the first, fourth and fifth screens are expected to be
        // expandable.
        boolean[] expandable = {true, false, false, true, true};
        for (int s = 0; s < screens.length; s++) {
            String p = context.getPackageName();
            // The screen name is the assertion message, so a failure says which screen broke.
            assertEquals(screens[s], expandable[s], Playlist.isExpandable(context,
                    context.getResources().getIdentifier(screens[s] + "_track_types", "array", p),
                    context.getResources().getIdentifier(screens[s] + "_track_files", "array", p)));
            Playlist playlist = screen(screens[s]);
            for (int i = 0; i < playlist.size(); i++) {
                // Only asset items are opened; open throws IOException when the file is not under
                // the playlist folder, which fails the test.
                if (playlist.getItem(i).isAsset()) {
                    context.getAssets().open(playlist.folder + "/" + playlist.getItem(i).url).close();
                }
            }
        }
    }

    @Test
    public void advanceAndPreviousHonourTheRepeatMode() {
        Playlist playlist = screen("Audio590897");
        // Index 3 is the last track, as the wrap from 3 to 0 further down shows.
        playlist.setCurrentIndex(3);
        // With the default repeat mode, a completed last track does not move on, and advance
        // reports false.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index on completion, but a MANUAL advance still moves on and
        // wraps to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // Under ONE_TRACK, previous at index 0 stays at 0.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: previous from 0 goes to 3, and completing 3 goes back to 0.
        playlist.previous();
        assertEquals(3, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentTrackPlayingAndTheSamePlaylist() {
        Playlist playlist = screen("Audio590897");
        // A second, separate build stays unshuffled, so it can be compared with the shuffled one.
        Playlist original = screen("Audio590897");
        playlist.setCurrentIndex(2);
        AudioItem current = playlist.getCurrentItem();
        playlist.shuffle();
        assertTrue(AudioItem.areSame(current, playlist.getCurrentItem()));
        // After shuffle the track that was current sits at index 0.
        assertEquals(0, playlist.getCurrentIndex());
        // The reordered playlist still matches the unshuffled one, and every original item can be
        // found in it.
        assertTrue(playlist.matches(original));
        for (int i = 0; i < original.size(); i++) {
            assertTrue(playlist.indexOf(original.getItem(i)) >= 0);
        }
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(3);
        // In SHUFFLE with ALL_TRACKS, a manual advance from the last index still wraps to 0 and
        // keeps the size.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(original.size(), playlist.size());
    }

    @Test
    public void anItemSurvivesAParcelAndOnlyTheSameTrackMatchesIt() {
        AudioItem item = screen("Audio590897").getItem(3);
        // The artist is set after build, so the round trip checks a field that was changed on the
        // instance.
        item.artist = "Artis";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // The parcel is rewound to 0 before reading; otherwise the read would start past the
        // written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();
        assertEquals("Artis", copy.artist);
        // Item 3 of this screen is a live stream, and its type survives the parcel.
        assertTrue(copy.type.isLiveStream());
        assertTrue(AudioItem.areSame(item, copy));
        assertFalse(AudioItem.areSame(item, null));
        // Two nulls count as the same item, but an item and null do not.
        assertTrue(AudioItem.areSame(null, null));
        // The empty item and a remote item with empty strings are not the same track.
        assertFalse(AudioItem.empty().isSameTrack(new AudioItem("", "", "", AudioItem.TrackType.REMOTE)));
    }
}

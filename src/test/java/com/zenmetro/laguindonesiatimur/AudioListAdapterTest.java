/*
 * Checks under Robolectric that AudioListAdapter shows a three-track Playlist in a RecyclerView
 * and passes row taps and long presses to its two listeners. The playlist's second track is made
 * current and paused. A real list is then laid out in a 480 by 800 frame so that its rows exist.
 * The row views are inspected, and clicks on them are checked against the positions the listeners
 * record.
 */
package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioListAdapterTest {

	@Test
	public void showsThePlaylistAndReportsTapsAndLongPresses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The second description is empty, which is why its row's description view is expected to
		// be GONE; all three tracks are asset tracks.
		Playlist playlist = new Playlist.PlaylistExpander("screen", "list").addTracks(
				new String[] { "a.mp3", "b.mp3", "c.mp3" }, new String[] { "One", "Two", "Three" },
				new String[] { "first", "", "third" }, new String[] { "asset", "asset", "asset" }).build();
		// Track 1 as current and paused is what makes only the second row bold and gives it a
		// play-state drawable.
		playlist.setCurrentIndex(1);
		playlist.playerState = AudioService.PlaybackState.Paused;

		// The listeners append the position they are given, so the assertions can check which row
		// the adapter reported.
		final List<Integer> taps = new ArrayList<Integer>();
		final List<Integer> menus = new ArrayList<Integer>();
		AudioListAdapter adapter = new AudioListAdapter(activity,
				new AudioListAdapter.ItemClickListener() {
					@Override
					public void onItemClick(int position) {
						taps.add(position);
					}
				},
				new AudioListAdapter.ContextMenuListener() {
					@Override
					public void onCreateItemContextMenu(ContextMenu menu, int position) {
						menus.add(position);
						// Group 4 with the position as item id, so a menu item exists for the long
						// press.
						menu.add(4, position, 0, R.string.audio_context_menu_share);
					}
				},
				playlist, R.layout.audio_list_row_audio590864);
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(adapter);
		activity.setContentView(list);
		// RecyclerView creates its child rows only when it is measured and laid out; without these
		// two calls getChildCount would be 0 and no row could be found.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);

		assertEquals(3, list.getChildCount());
		View first = list.getChildAt(0);
		assertEquals("One", ((TextView) first.findViewById(R.id.title)).getText().toString());
		assertEquals("first", ((TextView) first.findViewById(R.id.description)).getText().toString());
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.description).getVisibility());
		// A row that is not current gets no play-state image at all.
		assertNull(((ImageView) first.findViewById(R.id.play_state)).getDrawable());
		// The current track is marked with its state (paused).
		TextView currentTitle = (TextView) list.getChildAt(1).findViewById(R.id.title);
		assertEquals(Typeface.BOLD, currentTitle.getTypeface().getStyle());
		assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.play_state)).getDrawable());
		assertEquals("Two", adapter.getItem(1).title);
		// Index 3 is one past the last track; getItem gives null there rather than throwing.
		assertNull(adapter.getItem(3));

		// Clicking the third row must reach onItemClick with position 2.
		list.getChildAt(2).performClick();
		assertEquals(2, (int) taps.get(0));

		// A long press builds the row's context menu through ContextMenuListener, so it should run
		// once, with position 0.
		list.getChildAt(0).performLongClick();
		assertEquals(1, menus.size());
		assertEquals(0, (int) menus.get(0));
	}
}

/*
 * Runs AssetInfoTask and RemoteInfoTask with the AsyncTask executor inline and collects each
 * TrackInfo the DialogListener receives. Tags come from ShadowMediaMetadataRetriever, registered
 * for a data source before the task runs. When no tags are registered for the source, the listener
 * receives null rather than an empty TrackInfo.
 */
package com.zenmetro.laguindonesiatimur;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/** The track-info lookups, run the way the screens run them: execute, then the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private final List<TrackInfo> infos = new ArrayList<>();
	/**
	 * Holds the results in the order they arrive; each test expects exactly one.
	 */
	private final DialogListener dialogListener = new DialogListener() {
		@Override public void onTrackInfo(TrackInfo trackInfo) { infos.add(trackInfo); }
	};

	@Before
	public void runTasksInPlace() {
		// Makes execute run the background work inline, so idle() only has to deliver the result.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A playlist's asset, opened as the screens open it. */
	private static AssetFileDescriptor descriptor() throws Exception {
		return RuntimeEnvironment.getApplication().getAssets()
				.openFd("Audio590864/playlist_1030161_748712_590864/lagu-satu.wav");
	}

	@Test
	public void assetInfoTaskReadsTheTags() throws Exception {
		AssetFileDescriptor afd = descriptor();
		// The key is built from the descriptor, start offset and length, so the tags are found
		// only when the task reads the same asset with the same bounds.
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

		new AssetInfoTask(dialogListener).execute(afd);
		idle();

		assertEquals(1, infos.size());
		assertEquals("Band", infos.get(0).artist);
		// No album was registered, so that field stays null while the artist and year are filled.
		assertNull(infos.get(0).album);
		assertEquals("1999", infos.get(0).year);
	}

	@Test
	public void assetWithoutTagsGivesNull() throws Exception {
		new AssetInfoTask(dialogListener).execute(descriptor());
		idle();

		assertEquals(1, infos.size());
		// The same asset with no registered tags gives a null TrackInfo.
		assertNull(infos.get(0));
	}

	@Test
	public void remoteInfoTaskReadsTheTagsOfTheUrl() {
		String url = "http://localhost:8089/music/lagu-dua.wav";
		// The tags are keyed by the URL string, so no server is started for this test.
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");

		new RemoteInfoTask(dialogListener).execute(url);
		idle();

		assertEquals(1, infos.size());
		assertEquals("Album", infos.get(0).album);
	}

	@Test
	public void remoteFileWithoutTagsGivesNull() {
		// Nothing is registered for this URL, so the result is null.
		new RemoteInfoTask(dialogListener).execute("http://localhost:8089/music/lagu-tiga.wav");
		idle();

		assertEquals(1, infos.size());
		assertNull(infos.get(0));
	}
}

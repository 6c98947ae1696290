package com.zenmetro.laguindonesiatimur;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The track-info lookups, run the way the screens run them: execute, then the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private final List<TrackInfo> infos = new ArrayList<>();
	private final DialogListener dialogListener = new DialogListener() {
		@Override public void onTrackInfo(TrackInfo trackInfo) { infos.add(trackInfo); }
	};

	@Before
	public void runTasksInPlace() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private AssetFileDescriptor descriptor() throws Exception {
		File file = tmp.newFile("song.mp3");
		try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[64]); }
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
	}

	@Test
	public void assetInfoTaskReadsTheTags() throws Exception {
		AssetFileDescriptor afd = descriptor();
		DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 0, 64);
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, "1999");

		new AssetInfoTask(dialogListener).execute(afd);
		idle();

		assertEquals(1, infos.size());
		assertEquals("Band", infos.get(0).artist);
		assertNull(infos.get(0).album);
		assertEquals("1999", infos.get(0).year);
	}

	@Test
	public void assetWithoutTagsGivesNull() throws Exception {
		new AssetInfoTask(dialogListener).execute(descriptor());
		idle();

		assertEquals(1, infos.size());
		assertNull(infos.get(0));
	}

	@Test
	public void remoteInfoTaskReadsTheTagsOfTheUrl() {
		String url = "http://localhost:8080/music/song.mp3";
		ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_ALBUM, "Album");

		new RemoteInfoTask(dialogListener).execute(url);
		idle();

		assertEquals(1, infos.size());
		assertEquals("Album", infos.get(0).album);
	}

	@Test
	public void remoteFileWithoutTagsGivesNull() {
		new RemoteInfoTask(dialogListener).execute("http://localhost:8080/music/none.mp3");
		idle();

		assertEquals(1, infos.size());
		assertNull(infos.get(0));
	}
}

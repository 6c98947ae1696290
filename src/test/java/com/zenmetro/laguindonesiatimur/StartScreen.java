package com.zenmetro.laguindonesiatimur;

import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: starts the screen named by the system property "screen" (default
 * Audio590864) through its launcher intent with the stand-in web server up, prints its title and
 * list rows, and writes a PNG of its window to target/&lt;screen&gt;.png.
 *
 *     mvn -o -q -B test -Dtest=StartScreen -Dscreen=Audio590864
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

	@Test
	public void start() throws Exception {
		String screen = System.getProperty("screen", "Audio590864");
		final ScreenTestSupport support = new ScreenTestSupport();
		try {
			support.start(support.launcherIntent(screen));
			// an expandable playlist arrives from its manager, which may fetch from the server
			support.await(() -> !support.rows().isEmpty());
			List<String> rows = support.rows();
			System.out.println(screen + ": " + support.title());
			for (String row : rows) {
				System.out.println("  " + row);
			}
			View window = support.layout();
			Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
			window.draw(new Canvas(bitmap));
			File png = new File("target", screen + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("  window: " + png);
			assertFalse(rows.isEmpty());
		} finally {
			support.close();
		}
	}
}

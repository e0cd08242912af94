/*
 * Asserts nothing: it is run for its console lines and the PNG, and a screen that throws while
 * starting fails the run before anything is written.
 */
package com.fenletro.cloud;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: does the host's part for the playback screen in Robolectric. It opens the screen for
 * -Dsn (and -Dsn1), lets the main looper run, prints the toasts and writes the window to -Dpng.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class Launch {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(),
				McldActivityNewPlayBack1.class).putExtra("SerialNumber",
				System.getProperty("sn"));
		if (System.getProperty("sn1") != null) {
			intent.putExtra("SerialNumber1", System.getProperty("sn1"));
		}
		// setup runs the start-up lifecycle up to visible before the decor view is taken.
		View window = Robolectric.buildActivity(McldActivityNewPlayBack1.class, intent)
				.setup().get().getWindow().getDecorView();
		// Only work due now runs; nothing delayed is waited for, so the picture shows the screen
		// as start-up left it.
		shadowOf(Looper.getMainLooper()).idle();
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			// Each toast's text is read from its shadow's private field.
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		// The configured 360 × 640 dp at xxhdpi, three pixels per dp, is 1080 × 1920 px.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// A relative path is taken from the working directory, and its folder must already exist.
		String png = System.getProperty("png", "target/playback.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			// PNG is lossless, so quality 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png);
	}
}

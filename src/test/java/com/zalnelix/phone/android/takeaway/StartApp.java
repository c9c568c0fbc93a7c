package com.zalnelix.phone.android.takeaway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.elderen.takeaway.client.NotificationService;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command (not part of the test run): with the server and push stand-ins up,
 * the host launches Welcome, runs the push service it starts and lets the splash move on to
 * SearchList; a picture of each screen goes to target/screens.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp extends ScreenTest {

	@Test
	public void start() throws Exception {
		final Welcome welcome = open(Welcome.class);
		// Starts the service the splash asked for, with flags 0 and start id 1.
		Robolectric.buildService(NotificationService.class, shadowOf(welcome).getNextStartedService()).create().startCommand(0, 1);
		picture(welcome, "welcome");
		// The splash finishes itself. Only after that is the next screen looked up.
		waitFor(welcome::isFinishing);
		picture(SearchListTest.loaded(next(welcome, SearchList.class)), "search_list");
	}

	/**
	 * The decor view must already be laid out, since a width or height of 0 makes createBitmap
	 * throw. Native graphics mode is what gives the drawing real pixels.
	 */
	static void picture(Activity activity, String name) throws Exception {
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The directory is made relative to the working directory before the file is opened.
		new File("target/screens").mkdirs();
		FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png");
		// PNG is lossless, so the quality argument of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: target/screens/" + name + ".png");
	}
}

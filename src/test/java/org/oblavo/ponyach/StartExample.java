/*
 * Runs the app once from its launcher entry under Robolectric with native drawing, so the printed
 * menu and the picture come from real layout and real fetched data. Control goes from
 * `StandIn.start` to the launch intent, then to a polling loop on the main looper. From there the
 * menu's texts are read and the decor view is drawn into a bitmap.
 */
package org.oblavo.ponyach;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import standin.StandIn;

/**
 * The start example (README: mvn -B test -Dtest=StartExample). It starts the stand-in server, then does the host's
 * part only: launches the launcher activity as Android does and lets the main looper run while the app fetches.
 * Then it prints the main screen's board menu and writes target/main-screen.png.
 */
@RunWith(PonyachTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

	@Test
	public void start() throws Exception {
		StandIn.start("b", "d", "pa", "rf");
		// The activity class is read from the package's launch intent rather than named, so the
		// test starts whatever the manifest marks as the launcher; a class that is not a
		// PonyachReaderMain fails at the assignment from `get()`.
		android.content.Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("org.oblavo.ponyach");
		@SuppressWarnings("unchecked")
		Class<PonyachReaderMain> main_class = (Class<PonyachReaderMain>) Class.forName(launch.getComponent().getClassName());
		PonyachReaderMain main = Robolectric.buildActivity(main_class, launch).setup().get();
		LinearLayout menu = (LinearLayout) main.findViewById(R.id.menuLayout);
		// At most 100 rounds of about 100 ms each, so roughly ten seconds. `idleFor` moves the
		// paused looper's clock and runs due work, and the real sleep gives background fetching
		// wall-clock time. An empty menu after the last round is not an error: nothing is printed
		// under the heading.
		for (int i = 0; i < 100 && menu.getChildCount() == 0; ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		System.out.println("Main screen's board menu:");
		for (int i = 0; i < menu.getChildCount(); ++i)
			System.out.println("  " + ((TextView) menu.getChildAt(i).findViewById(R.id.menuBoardText)).getText());
		View screen = main.getWindow().getDecorView();
		// Measuring and laying out at exactly 480 by 800, the bitmap's size, gives the view tree a
		// size before it is drawn; an unlaid view would draw at zero size.
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The path is relative to the working directory, so the run must start where a `target`
		// directory exists, as a Maven run from the project root does.
		try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("The screen: target/main-screen.png");
	}
}

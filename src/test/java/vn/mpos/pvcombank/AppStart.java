/*
 * Starts the app as the launcher would, with the TestEnv rule providing the server. It resolves
 * the launch intent from the package manager and builds that activity with it. It then lets the
 * main looper's clock pass the splash. Finally it lays out and draws the window at a fixed 480 by
 * 800 and writes it as a PNG.
 */
package vn.mpos.pvcombank;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the app in Robolectric against the server stand-in (TestEnv), launches the
 * manifest's launcher activity as Android would and saves that first screen to target/start/login.png.
 * Run with: mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Rule
	public TestEnv env = new TestEnv();

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launcher class is known only from the manifest, so it is loaded by name; the cast is
		// unchecked, hence the suppression.
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the splash goes after 1.5 s

		View v = first.getWindow().getDecorView();
		// EXACTLY specs make the decor view 480 by 800 whatever its content asks for; without
		// measure and layout the view has no size to draw.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
		// The bitmap matches the layout's size, so the whole screen fits it.
		Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		File out = new File("target/start/login.png");
		// Creates target/start when it is missing, since FileOutputStream does not create folders.
		out.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(out)) {
			// PNG is lossless, so the quality value 100 has no effect.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		System.out.println("First screen (" + launcher.getSimpleName() + ") saved to " + out.getAbsolutePath());
	}
}

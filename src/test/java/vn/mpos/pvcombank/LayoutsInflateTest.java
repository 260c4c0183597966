/*
 * Inflates every layout of the app and of the core library under the app theme. Each failure is
 * collected with its layout name, so one bad layout does not hide the others. The test then fails,
 * listing them all.
 */
package vn.mpos.pvcombank;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsInflateTest {

	// A layout that cannot inflate breaks the screen that shows it.
	@Test
	public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
		// Under the app theme, so the theme attributes the layouts refer to resolve as they would
		// on screen.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeNoTitle);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failed = new ArrayList<>();
		int count = 0;
		// The layout ids are read by reflection from the public static fields of the two R.layout
		// classes.
		for (Class<?> layouts : new Class<?>[] { R.layout.class, com.ps.mpos.lib.core.R.layout.class }) {
			for (Field field : layouts.getFields()) {
				try {
					// attached to a parent, so that <merge> layouts of the libraries inflate too
					inflater.inflate(field.getInt(null), new FrameLayout(context), true);
				} catch (Exception e) {
					// Recorded, not thrown, so every remaining layout is still tried.
					failed.add(field.getName() + ": " + e);
				}
				count++;
			}
		}
		// count above 48 guards against reflection finding too few fields, which would pass with
		// almost nothing inflated.
		assertTrue(failed.toString(), failed.isEmpty() && count > 48);
	}
}

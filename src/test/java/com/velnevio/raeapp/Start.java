package com.velnevio.raeapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListAdapter;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start. Robolectric is the Android host here: it creates the launcher activity as a
 * device would, the window is drawn into target/screen.png, and the page titles and the words
 * listed on the page shown are printed. Run it with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		RAEAppActivity activity = Robolectric.buildActivity(RAEAppActivity.class)
				.create().start().resume().visible().get();
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			System.out.println("Página " + i + ": " + pager.getAdapter().getPageTitle(i).toString().trim());
		}
		ListAdapter words = MainScreenTest.page(activity, pager.getCurrentItem()).listView.getAdapter();
		System.out.println("Palabras en la página " + pager.getCurrentItem() + ": " + words.getCount());
		for (int i = 0; i < words.getCount(); i++) {
			System.out.println("  " + words.getItem(i));
		}
	}
}

/*
 * Tests of the main screen's pager of word lists and of the about screen, plus static helpers that
 * DefinitionTest also uses. save writes a word straight into the database for one page. start
 * builds the main activity and drains the main looper. listed switches the pager to a page and
 * reads the words its fragment's list shows, and page finds that fragment by the tag the pager
 * adapter gives it. The tests cover ordering, deletion, clearing, the menus, the donate links and
 * voice input.
 */
package com.velnevio.raeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs of the main screen (RAEAppActivity) and of the about screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The store page the donate button and the third menu item are both expected to open.
	 */
	static final String STORE = "https://play.google.com/store/apps/details?id=com.velnevio.raeappdonate";

	static void save(String word, int page, String html) {
		SqliteManager sqliteManager = new SqliteManager(RuntimeEnvironment.getApplication());
		// The -1 passed to Termino is what every save in these tests uses. The word is stored
		// under the given page number, and the lists and offline search read it back from there.
		sqliteManager.insertTermino(new Termino(word, -1, html), page);
		// Closing right away means the activity opens its own connection to the same database
		// afterwards.
		sqliteManager.close();
	}

	static RAEAppActivity.DiccionarioFragment page(RAEAppActivity activity, int page) {
		// Fragments added by the pager adapter are tagged "android:switcher:<pager
		// id>:<position>". That tag is how a page's fragment, and its listView, is reached without
		// touching the adapter.
		return (RAEAppActivity.DiccionarioFragment) activity.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page);
	}

	/** Shows the page, as a swipe would, and returns the words its list holds. */
	static List<String> listed(RAEAppActivity activity, int page) {
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
		// Changing the page posts work, and the fragment for a page not yet shown may not exist
		// until the looper runs it.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = page(activity, page).listView.getAdapter();
		List<String> words = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			words.add(adapter.getItem(i).toString());
		}
		return words;
	}

	static ActivityController<RAEAppActivity> start() {
		ActivityController<RAEAppActivity> main = Robolectric.buildActivity(RAEAppActivity.class).setup();
		// Setting up posts work on the main looper that fills the lists; idling lets it run before
		// the test inspects anything.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static int shownPage(Activity activity) {
		return ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem();
	}

	@Test
	public void startListsEachPageNewestFirstAndResumesOnTheLastPage() {
		save("casa", 0, "<div>casa</div>");
		save("perro", 0, "<div>perro</div>");
		save("hola", 1, "<div>hola</div>");
		ActivityController<RAEAppActivity> main = start();
		assertEquals(0, shownPage(main.get()));
		// The two page-0 words come back in reverse order of saving: newest first.
		assertEquals(Arrays.asList("perro", "casa"), listed(main.get(), 0));
		assertEquals(Arrays.asList("hola"), listed(main.get(), 1));

		EditText text = (EditText) main.get().findViewById(R.id.editText1);
		text.setText("hola");
		// The keyboard's search action on the text box starts the same search as the button. The
		// current page here is 1, set by the listed call above.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals("hola", shadowOf(main.get()).getNextStartedActivity().getStringExtra("palabra"));
		((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(0);
		// After the page is moved back to 0 and the screen resumes, it returns to page 1, where
		// the last search was made.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, shownPage(main.get()));
	}

	@Test
	public void deletingAWordRemovesItFromItsPageOnly() {
		save("casa", 0, "<div>casa</div>");
		save("perro", 0, "<div>perro</div>");
		save("casa", 1, "<div>casa</div>");
		RAEAppActivity activity = start().get();
		ListView list = page(activity, 0).listView;
		// Row 1 is "casa", because page 0 lists "perro" first.
		View row = list.getChildAt(1);
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// The press is held for two seconds, longer than the platform long-press timeout, so the
		// up event counts as a long press and not a tap. That is why no activity starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Opciones", shadowOf(dialog).getTitle());
		// The first option of the "Opciones" dialog deletes the word. It is removed from page 0's
		// list and from page 0 in the database, while the same word on page 1 stays.
		shadowOf(dialog).clickOnItem(0);

		assertEquals(1, list.getAdapter().getCount());
		assertEquals("perro", list.getAdapter().getItem(0).toString());
		SqliteManager sqliteManager = new SqliteManager(activity);
		assertEquals("[perro]", sqliteManager.getTerminos(0).toString());
		assertEquals("[casa]", sqliteManager.getTerminos(1).toString());
		sqliteManager.close();
	}

	@Test
	public void clearingHistoryEmptiesTheCurrentPageOnly() {
		save("casa", 0, "<div>casa</div>");
		save("hola", 1, "<div>hola</div>");
		RAEAppActivity activity = start().get();
		// Used here only to move the pager to page 1 so the menu acts on that page.
		listed(activity, 1);
		// Menu item 0 clears the history of the page being shown. The screen stays on page 1 and
		// page 0 keeps its word.
		shadowOf(activity).clickMenuItem(0);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, shownPage(activity));
		assertEquals(0, page(activity, 1).listView.getAdapter().getCount());
		assertEquals(Arrays.asList("casa"), listed(activity, 0));
	}

	@Test
	public void aboutOpensFromTheMenuAndItsImagesOpenTheirPages() {
		RAEAppActivity activity = start().get();
		// Menu item 1 opens the about screen; its two images each start a VIEW intent for their
		// own web page.
		shadowOf(activity).clickMenuItem(1);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		about.findViewById(R.id.logo).performClick();
		Intent logo = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, logo.getAction());
		assertEquals("http://www.appmaker.example", logo.getDataString());
		about.findViewById(R.id.donate).performClick();
		Intent donate = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, donate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.example.raeappdonate", donate.getDataString());
	}

	@Test
	public void donateButtonAndMenuOpenTheStorePage() {
		RAEAppActivity activity = start().get();
		activity.findViewById(R.id.butonDonate).performClick();
		Intent button = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, button.getAction());
		assertEquals(STORE, button.getDataString());
		shadowOf(activity).clickMenuItem(2);
		Intent menu = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, menu.getAction());
		assertEquals(STORE, menu.getDataString());
	}

	@Test
	public void voiceSearchShowsOnlyWithARecogniserAndFillsTheSearchBox() {
		// With no activity able to handle speech recognition, the voice button is hidden at start.
		assertEquals(View.GONE, start().get().findViewById(R.id.buttonSearch).getVisibility());

		ResolveInfo recogniser = new ResolveInfo();
		recogniser.activityInfo = new ActivityInfo();
		recogniser.activityInfo.packageName = "com.example.voice";
		recogniser.activityInfo.name = "com.example.voice.Recogniser";
		// Registering a handler for the recognise-speech intent makes the package manager find
		// one. A new screen is then started, because the button's visibility is checked at start.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recogniser);
		RAEAppActivity activity = start().get();
		View voice = activity.findViewById(R.id.buttonSearch);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());

		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("hola mundo", "ola mundo")));
		// The result holds two candidates; the first one fills the box.
		shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, heard);
		EditText text = (EditText) activity.findViewById(R.id.editText1);
		assertEquals("hola mundo", text.getText().toString());
		// The cursor is put at the end of the text: "hola mundo" has 10 characters.
		assertEquals(10, text.getSelectionEnd());
	}
}

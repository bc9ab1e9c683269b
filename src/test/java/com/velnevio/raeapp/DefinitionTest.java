/*
 * Drives the definition screen through the main screen the way a user would. Each test types a
 * word on a pager page, presses search or taps a listed word, catches the Intent the main screen
 * starts, and opens DefinitionActivity with it. The helpers then play the WebView's side: the
 * page-finished callback and the "HTMLOUT" bridge call for a dictionary page, or polling for
 * loadData on the synonyms page. The tests check the URL, the extras, what gets saved, sharing,
 * back navigation and the text encoding.
 */
package com.velnevio.raeapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubs.BuscapalabraStub;

/** The jobs of the definition screen, each started from the main screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class DefinitionTest {
	/**
	 * A minimal page whose only text is the definition; the share test expects this text, trimmed,
	 * as the body that is sent.
	 */
	static final String CASA_HTML = "<html><head></head><body><div>Edificio para habitar.</div></body></html>";
	/**
	 * Rebuilt before every test, so each test starts from a freshly started main screen.
	 */
	private ActivityController<RAEAppActivity> main;

	@Before
	public void startMain() {
		main = MainScreenTest.start();
	}

	/** Types the word on the page, presses the search button and returns what it started. */
	private Intent search(String word, int page) {
		((ViewPager) main.get().findViewById(R.id.pager)).setCurrentItem(page);
		((EditText) main.get().findViewById(R.id.editText1)).setText(word);
		// The page must be selected first: the started Intent carries the current page as "tipo",
		// and in the tests it picks which dictionary URL is used. The method returns null when the
		// click started nothing, for example for blank input.
		main.get().findViewById(R.id.buton1).performClick();
		return shadowOf(main.get()).getNextStartedActivity();
	}

	private static DefinitionActivity open(Intent intent) {
		// setup() runs create, start and resume, so by the time this returns the screen has
		// already asked its WebView to load the word.
		return Robolectric.buildActivity(DefinitionActivity.class, intent).setup().get();
	}

	private static ShadowWebView web(DefinitionActivity definition) {
		return shadowOf((WebView) definition.findViewById(R.id.webview));
	}

	/** The WebView's part once a page has loaded: onPageFinished, then the bridge's call. */
	private static void pageLoaded(DefinitionActivity definition, String html) {
		ShadowWebView web = web(definition);
		// The URL passed is the one the screen last loaded, as a real WebView would report.
		// processHTML must follow onPageFinished because the bridge call is how the page's HTML
		// reaches the screen.
		web.getWebViewClient().onPageFinished((WebView) definition.findViewById(R.id.webview), web.getLastLoadedUrl());
		((DefinitionActivity.MyJavaScriptInterface) web.getJavascriptInterface("HTMLOUT")).processHTML(html);
	}

	@Test
	public void lookUpLoadsTheDictionaryAndListsTheWordOnReturn() {
		// Leading and trailing spaces and upper case go in; the assertions expect the word trimmed
		// and lowercased, online, with page 0 as "tipo".
		Intent intent = search(" Casa ", 0);
		assertEquals(DefinitionActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("casa", intent.getStringExtra("palabra"));
		assertFalse(intent.getBooleanExtra("offline", true));
		assertEquals(0, intent.getIntExtra("tipo", -1));

		DefinitionActivity definition = open(intent);
		assertEquals("http://lema.rae.es/drae/srv/search?val=casa", web(definition).getLastLoadedUrl());
		assertTrue(web(definition).getLastAdditionalHttpHeaders().get("User-Agent").startsWith("Mozilla/5.0"));
		pageLoaded(definition, CASA_HTML);
		// The word only shows in page 0's list after the main screen resumes and its posted work
		// runs, so the load and bridge call must have stored it.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[casa]", MainScreenTest.listed(main.get(), 0).toString());

		// Three spaces count as no word: nothing starts and a toast asks for input.
		assertNull(search("   ", 0));
		assertEquals("Escriba alguna palabra", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void offlineOpensOnlyWordsSavedOnThePage() {
		MainScreenTest.save("casa", 1, CASA_HTML);
		// With no active network the search goes offline, and only words saved on the current page
		// can open.
		shadowOf((ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Intent intent = search("casa", 1);
		assertTrue(intent.getBooleanExtra("offline", false));
		// Offline, the saved HTML is handed straight to loadData instead of a URL being fetched.
		assertEquals(CASA_HTML, web(open(intent)).getLastLoadData().data);

		assertNull(search("perro", 1));
		assertEquals("Palabra no encontrada en modo offline.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAListedWordOpensItForItsPage() {
		MainScreenTest.save("casa", 1, CASA_HTML);
		main.pause().resume();
		assertEquals("[casa]", MainScreenTest.listed(main.get(), 1).toString());
		ListView list = MainScreenTest.page(main.get(), 1).listView;
		shadowOf(list).performItemClick(0);

		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		assertEquals("casa", intent.getStringExtra("palabra"));
		assertEquals(1, intent.getIntExtra("tipo", -1));
	}

	@Test
	public void synonymsShowOnlyTheSiteItemsWithAbsoluteLinks() throws Exception {
		// The local synonyms server must already be listening when the screen opens, because the
		// page is fetched as soon as the screen starts.
		HttpServer site = BuscapalabraStub.start(80);
		String shown;
		try {
			shown = loadedData(open(search("casa", 2)));
		} finally {
			// The server is stopped even if loading fails, so port 80 is freed. The second open
			// below then relies on it being down.
			site.stop(0);
		}
		assertTrue(shown.contains("class=\"item\""));
		assertTrue(shown.contains("data-ref=\"http://www.buscapalabra.com/sinonimos-y-antonimos.html?palabra=hogar\""));
		assertTrue(shown.contains("data-ref=\"http://www.buscapalabra.com/definiciones.html?palabra=casa\""));
		// The headings, scripts and navigation parts of the site are dropped. Relative links end
		// up as absolute data-ref attributes, and no href is left.
		assertFalse(shown.contains("<h1") || shown.contains("<script") || shown.contains("href="));

		assertTrue(loadedData(open(search("casa", 2))).contains("No se ha podido conectar."));
	}

	/** Waits for the screen's own thread to hand its page to the WebView. */
	private static String loadedData(DefinitionActivity definition) throws InterruptedException {
		// Up to 100 waits of 100 ms, about ten seconds, idling the main looper each time so work
		// posted by the screen's thread runs. If nothing ever loads, the next line fails with a
		// null.
		for (int i = 0; i < 100 && web(definition).getLastLoadData() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return web(definition).getLastLoadData().data;
	}

	@Test
	public void shareShowsOnceThePageIsKnownAndSendsTheDefinition() {
		DefinitionActivity definition = open(search("casa", 0));
		View share = definition.findViewById(R.id.btnshare);
		assertEquals(View.GONE, share.getVisibility());
		pageLoaded(definition, CASA_HTML);
		assertEquals(View.VISIBLE, share.getVisibility());

		share.performClick();
		Intent chooser = shadowOf(definition).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Compartir definición", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Definición de : casa", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Edificio para habitar.", send.getStringExtra(Intent.EXTRA_TEXT).trim());
	}

	@Test
	public void linksLoadInTheScreenAndBackWalksTheHistory() {
		DefinitionActivity definition = open(search("casa", 0));
		WebView webView = (WebView) definition.findViewById(R.id.webview);
		// The shadow's back history only holds entries pushed by hand, so the first page is pushed
		// here and the followed link below.
		web(definition).pushEntryToHistory(web(definition).getLastLoadedUrl());
		String link = "http://lema.rae.es/drae/srv/search?val=hogar";
		// Returning true means the screen takes the link itself and loads it into the same
		// WebView.
		assertTrue(web(definition).getWebViewClient().shouldOverrideUrlLoading(webView, link));
		assertEquals(link, web(definition).getLastLoadedUrl());
		web(definition).pushEntryToHistory(link);

		// With two entries, back steps the WebView back once and keeps the screen open. With only
		// the first entry left, the second back finishes the screen and goBack is not called
		// again.
		definition.onBackPressed();
		assertEquals(1, web(definition).getGoBackInvocations());
		assertFalse(definition.isFinishing());
		definition.onBackPressed();
		assertEquals(1, web(definition).getGoBackInvocations());
		assertTrue(definition.isFinishing());
	}

	@Test
	public void accentsAndEnyeAreEncodedForTheSiteAndForLoadData() {
		DefinitionActivity definition = open(search("Ñandú", 1));
		// On page 1 the lowercased word is percent-encoded in Latin-1, one byte per accented
		// letter, as %F1 and %FA.
		assertEquals("http://lema.rae.es/dpd/srv/search?key=%F1and%FA", web(definition).getLastLoadedUrl());
		// The helper adds a UTF-8 meta tag inside the head and turns ñ and É into named entities.
		// It writes % as %25 because loadData reads its data as percent-encoded.
		assertEquals("<head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" /></head>a&ntilde;o 100%25 &Eacute;",
				definition.latin1ToUTF8("<head></head>año 100% É"));
	}
}

/*
 * Tests SqliteManager on its own against the app context's database. Words are stored per page and
 * matched regardless of case, and the table is rebuilt when a connection opens if it has gone
 * missing.
 */
package com.velnevio.raeapp;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SqliteManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void eachPageKeepsItsOwnDefinitionAndWordsMatchWhateverTheirCase() {
		SqliteManager sqliteManager = new SqliteManager(context);
		sqliteManager.insertTermino(new Termino("casa", -1, "<div>drae</div>"), 0);
		sqliteManager.insertTermino(new Termino("casa", -1, "<div>dpd</div>"), 1);
		sqliteManager.insertTermino(new Termino("perro", -1, "<div>can</div>"), 1);
		assertEquals("<div>drae</div>", sqliteManager.getTermino("Casa", 0));
		assertEquals("<div>dpd</div>", sqliteManager.getTermino("CASA", 1));
		// A word not stored on the asked page gives an empty string, not null.
		assertEquals("", sqliteManager.getTermino("casa", 2));
		// Only page 1's words are listed, newest first; an unused page gives an empty list.
		assertEquals("[perro, casa]", sqliteManager.getTerminos(1).toString());
		assertEquals("[]", sqliteManager.getTerminos(2).toString());
		sqliteManager.close();
	}

	@Test
	public void aMissingTableIsMadeAgainOnOpen() {
		SqliteManager sqliteManager = new SqliteManager(context);
		// Dropping the table through the open handle leaves a database without it. Opening a new
		// manager must create it again before the insert works.
		sqliteManager.db.execSQL("DROP TABLE terminos");
		sqliteManager.close();
		sqliteManager = new SqliteManager(context);
		sqliteManager.insertTermino(new Termino("casa", -1, "<div>drae</div>"), 0);
		assertEquals("[casa]", sqliteManager.getTerminos(0).toString());
		sqliteManager.close();
	}
}

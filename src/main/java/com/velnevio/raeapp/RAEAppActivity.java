/*
 * Main search screen: a three-page pager lists each dictionary's word history from SQLite, and a
 * typed or spoken word opens DefinitionActivity. Lookups pass through searchAndCompare. It lets a
 * search go ahead when online, or offline only when the cache holds the word. It then calls
 * buscarTermino, which the fragments' list taps also use. The current page index is kept in the
 * static shared preferences under "current", so onResume can rebuild the pager and return to that
 * page. The page index 0..2 is passed on as tipo, and SqliteManager stores it as index plus one.
 */
package com.velnevio.raeapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class RAEAppActivity extends FragmentActivity implements
		View.OnClickListener {
	private ImageButton button;
	private ImageButton buttonSearchVoice;
	private ImageButton buttonDonate;
	private EditText edittext;
	private ViewPager mPager;
	private DiccionarioFragmentAdapter mAdapter;
	private TitlePageIndicator mIndicator;
	private boolean inTablet;
	private String TAG = "RAEAppActivity";
    /**
     * Request code for the speech recognizer; onActivityResult ignores results that carry any
     * other code.
     */
    private static int REQUEST_CODE = 12;
    
    /**
     * Page titles. The array's length (3) sets the page count, and each index is also the tipo
     * used for lookups and storage.
     */
    private static final String[] CONTENT = new String[] {
            "  Diccionario Español  ", "  Panhispánico  ", "  Sinónimos/Antónimos  ",
    };
    /**
     * Static and assigned in onCreate, so onResume, buscarTermino and the menu rely on onCreate
     * having run first. The editor only writes the "current" page key.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		prefs = getSharedPreferences("RAEPrefs",MODE_PRIVATE);
		editor = prefs.edit();
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Diagonal in inches from pixel size over density; xdpi is a float, so the division is not
		// truncated. Example: 1280x800 at 160 dpi gives 8 and 5 inches, and sqrt(64+25) ≈ 9.4, so
		// inTablet is true.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);
		inTablet = screenInches >= 6.5;
		
		buttonDonate = (ImageButton) findViewById(R.id.butonDonate);
		button = (ImageButton) findViewById(R.id.buton1);
		buttonSearchVoice = (ImageButton) findViewById(R.id.buttonSearch);
		edittext = (EditText) findViewById(R.id.editText1);
		
		mPager = (ViewPager)findViewById(R.id.pager);
        mIndicator = (TitlePageIndicator)findViewById(R.id.indicator);
        
		button.setOnClickListener(this);
		buttonSearchVoice.setOnClickListener(this);
		mAdapter = new DiccionarioFragmentAdapter(getSupportFragmentManager());

		mPager.setAdapter(mAdapter);
		mIndicator.setViewPager(mPager);
		
		buttonDonate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velnevio.raeappdonate"));
				startActivity(browserIntent);
			}
		});

		// Voice search is hidden when no activity can handle speech recognition.
		if (!hasVoice()) {
			buttonSearchVoice.setVisibility(View.GONE);
		}
		
        // The keyboard's search action runs the same lookup as the search button; other actions
        // return false so the system handles them.
        edittext.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
				boolean handled = false;

				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchAndCompare();
					handled = true;
				}
				return handled;
			}
		});

	}

	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		// Counts as online only when the active network is connected.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Saves the current page before leaving, so onResume restores it on return. The extras carry
	 * the word, whether the device is offline at this moment, and the page index as tipo,
	 * unshifted (0..2).
	 */
	final void buscarTermino(Termino t) {
		editor.putInt("current", mPager.getCurrentItem());
		editor.commit();
		Intent intent = new Intent(this, DefinitionActivity.class);
		intent.putExtra("palabra", t.getPalabra());
		intent.putExtra("offline", !isNetworkAvailable());
		intent.putExtra("tipo", mPager.getCurrentItem());
		startActivity(intent);
	}

	/**
	 * Handles the search and voice buttons; the donate button has its own listener in onCreate.
	 */
	@Override
	public void onClick(final View v) {
		if (v == button) {
			searchAndCompare();
		}
		
		if (v == buttonSearchVoice){
			startVoiceRecognitionActivity();
		}
	}
    
    private void startVoiceRecognitionActivity() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Pronuncie término a buscar ...");
        startActivityForResult(intent, REQUEST_CODE);
    }
	
	/**
	 * Empty or whitespace-only input only shows a toast. Otherwise the word is lowercased. Online
	 * it is searched directly; offline only when the cache for the current page returns a
	 * non-empty definition. For example, offline with "casa" never stored on that page, getTermino
	 * returns "" and the not-found toast appears.
	 */
	public void searchAndCompare(){
		String palabra = edittext.getText().toString().trim();
		if (palabra.length() == 0) {
			Toast.makeText(RAEAppActivity.this, "Escriba alguna palabra",Toast.LENGTH_SHORT).show();
		} else {
			palabra = palabra.toLowerCase();
			Termino t = new Termino(palabra);
			if (isNetworkAvailable()) {
				buscarTermino(t);
			} else {
				// A fresh manager per lookup, closed right after the single query.
				SqliteManager sqliteManager = new SqliteManager(this);
				String termino = sqliteManager.getTermino(t.getPalabra(), mPager.getCurrentItem());
				sqliteManager.close();
				if (termino.compareTo("") != 0){
					buscarTermino(t);
				} else {
					Toast.makeText(RAEAppActivity.this,"Palabra no encontrada en modo offline.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Recreates the adapter so every page queries SQLite again, picking up words added or deleted
	 * while away. It then selects the saved page on both pager and indicator, or page 0 when none
	 * has been saved.
	 */
	@Override
    protected void onResume() {
        mAdapter = new DiccionarioFragmentAdapter(getSupportFragmentManager());
        mPager.setAdapter(mAdapter);
        mIndicator.setViewPager(mPager);
        mPager.setCurrentItem(prefs.getInt("current", 0));
        mIndicator.setCurrentItem(prefs.getInt("current", 0));
        super.onResume();
    }
	
	/**
	 * Creates a new DiccionarioFragment for each page requested, passing its index as the
	 * "position" argument.
	 */
	class DiccionarioFragmentAdapter extends FragmentPagerAdapter {
        public DiccionarioFragmentAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
		public Fragment getItem(final int position) {
        	DiccionarioFragment diccionarioFragment = new DiccionarioFragment();
        	Bundle bundle = new Bundle();
        	bundle.putInt("position", position);
        	diccionarioFragment.setArguments(bundle);
            return diccionarioFragment;
        }

        @Override
		public int getCount() {
            return CONTENT.length;
        }

        @Override
		public CharSequence getPageTitle(final int position) {
            return CONTENT[position];
        }
    }
	
	/**
	 * One history list per page. PAGINA comes from the arguments and selects which tipo is loaded
	 * and deleted; the newest entries come first.
	 */
	public static class DiccionarioFragment extends Fragment{
		ListView listView;
		int PAGINA;
		private ArrayList<Termino> terminos;

		@Override
		public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			    final Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.diccionarioitem, container, false);
			PAGINA = this.getArguments().getInt("position", 0);

			listView = (ListView) view.findViewById(R.id.listView1);

			SqliteManager sqliteManager = new SqliteManager(getActivity());
			terminos = sqliteManager.getTerminos(PAGINA);
			sqliteManager.close();

			listView.setAdapter(new TerminoAdapter(terminos));
			// A long press vibrates for 25 ms and offers a single "Eliminar" option (index 0). It
			// deletes every row of this page whose palabra matches the word, then removes the item
			// from the adapter so the list updates without reloading.
			listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,int position, long id) {
					final Termino termino = (Termino) parent.getItemAtPosition(position);
					final String selectedPalabra = termino.getPalabra();
					Vibrator vi = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
					vi.vibrate(25);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Opciones");
					builder.setItems(new CharSequence[] { "Eliminar" },
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int item) {
									if (item == 0) {
										SqliteManager sqliteManager = new SqliteManager(getActivity());
										sqliteManager.deleteTermino(selectedPalabra, PAGINA);
										sqliteManager.close();
										TerminoAdapter adapter = (TerminoAdapter) listView.getAdapter();
										adapter.remove(termino);
										adapter.notifyDataSetChanged();
									}
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					return true;
				}		
			});
			
			// A tap reruns the lookup through the hosting activity; the cast requires the fragment
			// to be hosted by RAEAppActivity.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(final AdapterView<?> parent,
										final View view, 
										final int position, 
										final long id) {
					Termino t = (Termino) parent.getItemAtPosition(position);
					((RAEAppActivity) getActivity()).buscarTermino(t);
				}
			});
			return view;
		}

		/**
		 * Renders each Termino's word into textView1 of the listitem layout, inflating a view only
		 * when convertView is null.
		 */
		public class TerminoAdapter extends ArrayAdapter<Termino> {
			private ArrayList<Termino> terminos = new ArrayList<Termino>();
			private TextView palabra;

			public TerminoAdapter(ArrayList<Termino> terminos) {
				super(getActivity(), R.layout.listitem, terminos);
				this.terminos = terminos;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = convertView;
				if (v == null) {
					LayoutInflater vi = (LayoutInflater) 
							getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					v = vi.inflate(R.layout.listitem, null);
				}
				palabra = (TextView) v.findViewById(R.id.textView1);
				palabra.setText(terminos.get(position).getPalabra());
				return v;
			}

			@Override
			public Termino getItem(int position) {
				return terminos.get(position);
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Three items in group NONE with ids 0, 1 and 2, which onMenuItemSelected switches on.
		menu.add(Menu.NONE, 0, Menu.NONE, "Borrar historial").setIcon(
				android.R.drawable.ic_menu_close_clear_cancel);
		menu.add(Menu.NONE, 1, Menu.NONE, "Acerca de").setIcon(
				android.R.drawable.ic_menu_info_details);
		menu.add(Menu.NONE, 2, Menu.NONE, "Donar").setIcon(
				android.R.drawable.ic_menu_help);
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int group = item.getGroupId();
		if (group == Menu.NONE) {
			switch (item.getItemId()) {
			// Clears the current page's history. It saves the page, deletes with the "%" pattern,
			// which SqliteManager treats as every word, then calls onResume to rebuild the pager
			// on the same page.
			case 0:
				editor.putInt("current", mPager.getCurrentItem());
				editor.commit();
				SqliteManager sqliteManager = new SqliteManager(this);
				sqliteManager.deleteTermino("%", mPager.getCurrentItem());
				sqliteManager.close();
				onResume();
				break;
			case 1:
				Intent intentAbout = new Intent(this, AboutActivity.class);
				startActivity(intentAbout);
				break;
			case 2:
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.velnevio.raeappdonate"));
				startActivity(browserIntent);
				break;
			}
		}

		// Passes every selection to the superclass, also after handling it here.
		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results of this activity's own request are used. The first match, ranked
        // highest by the recognizer, fills the field with the cursor at the end, and the keyboard
        // is asked to show; the user still starts the search.
        if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (!matches.isEmpty()) {
				edittext.setText(matches.get(0));
				edittext.requestFocus();
				edittext.setSelection(edittext.getText().toString().length());
				getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	        	getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
            Log.i(TAG, matches.toString());
        }
		super.onActivityResult(requestCode, resultCode, data);
	}
    
    //Chequeta si el dispositivo tiene capacidad de usar reconocimiento de voz
    private boolean hasVoice() {
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(
				RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
		// No resolving activity means the device offers no speech recognizer.
		if (activities.size() == 0)
			return false;
		else {
			return true;
		}
	}
}

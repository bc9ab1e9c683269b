/*
 * Shows one term's definition or synonym list in a WebView and saves the rendered page locally.
 * The intent supplies the word, a type code that picks one of three search URLs, and an offline
 * flag. In offline mode the saved HTML comes from SqliteManager; otherwise executeSearch fetches
 * the page. Dictionary pages load straight into the WebView, while synonym pages are downloaded on
 * a worker thread, trimmed with Jsoup and loaded as data. When any page finishes, injected
 * JavaScript hands its HTML to MyJavaScriptInterface, which stores it on the term, replaces the
 * saved row and reveals the share button.
 */
package com.velnevio.raeapp;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class DefinitionActivity extends Activity {
	
	private ProgressBar asyncProgress;
	private ImageButton btnshare;
	private TextView progresText;
	/**
	 * Opened in onCreate and closed in onDestroy. It is used both by the offline read and by the
	 * insert that follows every page load.
	 */
	private SqliteManager sqliteManager ;		
	private String TAG = "DefinitionActivity";
	private String NO_ACCESS_RAE ="<html><head></head><body><h1>No he podido acceder a la RAE...</h1></body></html>";
	/**
	 * Fallback page shown when the synonym download or its parsing throws.
	 */
	private String NO_CONNECT_RAE ="<html><head></head><body><h1>No se ha podido conectar.</h1></body></html>";
	/**
	 * Current page address. onCreate sets it from the type, and every link the WebView intercepts
	 * replaces it. executeSearch reads it, including from its worker thread.
	 */
	private String url = "";
	/**
	 * Headers sent with every direct WebView load, giving the request a desktop browser user
	 * agent.
	 */
	private Map<String, String> extraHeaders;
	/**
	 * The term on screen. The JavaScript bridge fills in its HTML, and the share button sends its
	 * text.
	 */
	private Termino termino;
	private WebView webview;
	/**
	 * Type code compared against Termino.SPAN, PANAHISPAN and SINANT. It chooses the URL, the
	 * fetch path and the database key, and it is 0 when the extra is absent.
	 */
	private int tipo;
	private boolean offline;
	
	/**
	 * Closes the database helper that onCreate opened.
	 */
	@Override
    protected void onDestroy() {
        super.onDestroy();
        sqliteManager.close();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);	  
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	  setContentView(R.layout.definition);
	  sqliteManager = new SqliteManager(this);	  
	  final Intent intent = getIntent();	  
	  this.termino = new Termino(intent.getStringExtra("palabra"));
	  this.offline = intent.getBooleanExtra("offline", false);
	  this.tipo = intent.getIntExtra("tipo", 0);
	  
	  this.asyncProgress = (ProgressBar) this.findViewById(R.id.asyncprogress);
	  this.progresText = (TextView)this.findViewById(R.id.progtext);
	  this.webview = (WebView) this.findViewById(R.id.webview);
	  this.btnshare = (ImageButton)this.findViewById(R.id.btnshare); 
	  this.webview.getSettings().setBuiltInZoomControls(true);
	  this.webview.getSettings().setJavaScriptEnabled(true);	  
	  // Both progress widgets start hidden; the chrome client shows them while a load is below 100
	  // percent.
	  this.asyncProgress.setVisibility(View.GONE);
	  this.progresText.setVisibility(View.GONE);
	  this.progresText.setTextColor(Color.BLACK);
	  this.progresText.bringToFront();
	  this.btnshare.setVisibility(View.GONE);
	  final ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.progressBar1);
	  loadingProgressBar.setVisibility(View.INVISIBLE);
	  this.extraHeaders = new HashMap<String, String>();
      this.extraHeaders.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/33.0.1750.154 Safari/537.36");
      this.extraHeaders.put("Content-Type", "text/html; charset=UTF-8");
	  // Registered under the name HTMLOUT, which is the name the script injected in onPageFinished
	  // calls.
	  webview.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
	  // Shares the term's human-readable HTML as plain text through the system chooser. The button
	  // only becomes visible after processHTML has set the term's HTML.
	  btnshare.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			  Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		      sharingIntent.setType("text/plain");
		      sharingIntent.putExtra(Intent.EXTRA_SUBJECT,"Definición de : "+termino.getPalabra());
		      sharingIntent.putExtra(Intent.EXTRA_TEXT, termino.getHumanHtml());
		      startActivity(Intent.createChooser(sharingIntent, "Compartir definición")); 			
		}
	 });
	  
	  this.webview.setWebChromeClient(new WebChromeClient() {

		 // Any progress under 100 shows the bar, spinner and text, and 100 hides them. For
		 // example, 40 shows all three and sets the bar to 40.
		 public void onProgressChanged(WebView view, int newProgress) {
		    super.onProgressChanged(view, newProgress);		   
		    loadingProgressBar.setProgress(newProgress);
		    if (newProgress == 100) {
		    	loadingProgressBar.setVisibility(View.INVISIBLE);
		    	asyncProgress.setVisibility(View.GONE);
		    	progresText.setVisibility(View.GONE);
		      } else {
			    loadingProgressBar.setVisibility(View.VISIBLE);
			    asyncProgress.setVisibility(View.VISIBLE);
			    progresText.setVisibility(View.VISIBLE);		    	
		    }
		  }
		});
	  this.webview.setWebViewClient(new WebViewClient(){
		
		// Every clicked link goes through executeSearch instead of default navigation, so it gets
		// the same fetch path and headers as the first page. Returning true stops the WebView from
		// loading the link itself.
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String urlget) {		
				url = urlget;				
				executeSearch();
				return true;

		}	
		  
        public void onPageFinished(WebView view, String url) {                        
           // Hand the loaded page back through the JS bridge so it can be stored
           view.loadUrl("javascript:window.HTMLOUT.processHTML('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
           super.onPageFinished(view, url);               
		  } 
			});
		// The three checks are independent, and a type that matches none leaves url empty.
		// Dictionary words are encoded with cleanToUri; synonym words use Uri.encode, which emits
		// UTF-8 percent codes.
		if(this.tipo == Termino.SPAN)
			url = "http://lema.rae.es/drae/srv/search?val="+this.cleanToUri(this.termino.getPalabra());
		if(this.tipo == Termino.PANAHISPAN)
			url = "http://lema.rae.es/dpd/srv/search?key="+this.cleanToUri(this.termino.getPalabra());
		if(this.tipo == Termino.SINANT)
			url = "http://www.buscapalabra.com/sinonimos-y-antonimos.html?palabra="+Uri.encode(this.termino.getPalabra())+"&sinonimos=true&antonimos=true";
		
		// Offline mode reads the saved HTML for this word and type without fetching anything.
		// loadData still fires onPageFinished, so the bridge also runs for cached pages.
		if(this.offline){
			Log.i(TAG, "offline : "+tipo+" - para: "+termino.getPalabra());					
			String htmlcode = sqliteManager.getTermino(termino.getPalabra(), tipo);
			this.asyncProgress.setVisibility(View.GONE);
			this.progresText.setVisibility(View.GONE);
			this.webview.loadData(htmlcode, "text/html", "utf-8");
		}
		else{
			executeSearch();
		}	
	}	
	
    /**
     * Deletes and then inserts, so each word and type keeps a single saved page. Nothing happens
     * without a connection, and exceptions are logged rather than thrown. The JavaScript bridge
     * calls this off the UI thread.
     */
    private void insertDatabase(Termino termino){
    	if(isNetworkAvailable())
    		try{
		           Log.i(TAG, "Insert database : "+this.tipo+" - para: "+termino.getPalabra());       		               
		           sqliteManager.deleteTermino(termino.getPalabra(), this.tipo);
		           sqliteManager.insertTermino(termino, this.tipo);
    		}catch(Exception ex){Log.e("DefinitionActivity","Error to delete termino cuando network available en thread-> "+ex.toString());}
    }
    	
	/**
	 * Dictionary types load url straight into the WebView. The synonym type downloads it on a new
	 * thread because the markup must be edited before display.
	 */
	private void executeSearch(){
		if(this.tipo != Termino.SINANT){
				this.webview.loadUrl(this.url, this.extraHeaders);
		}
		else{
			// Synonyms are fetched and trimmed by hand before being shown
			new Thread() {
				public void run() {				
					try {
					    HttpClient client = new DefaultHttpClient();
					    HttpGet request = new HttpGet();
					    StringBuffer sb = new StringBuffer("");						
					    // url is read when the thread runs, so it picks up the value set by the
					    // click that started it.
					    request.setURI(new URI(url));
					    HttpResponse response = client.execute(request);
					    BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent(),"UTF-8"));	
					    String line = "";					
					    // Lines are appended without their line breaks.
					    while ((line = in.readLine()) != null) {
					        sb.append(line);
					    }					    					    
					    in.close();	
					    client.getConnectionManager().shutdown();
					    String content = sb.toString();
				        Document doc = Jsoup.parse(content);	
		    			// Each removal has its own try block, so a missing element, which makes
		    			// first() or getElementById return null, only skips that step instead of
		    			// aborting the page.
		    			try{doc.getElementsByTag("h1").first().remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementById("social").remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementById("contenedor_formularios").remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementById("contenedor_formularios").remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementsByTag("script").remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementsByClass("resultados_paginados").remove();}catch(Exception ex){ex.printStackTrace();};
		    			try{doc.getElementsByClass("post-it").remove();}catch(Exception ex){ex.printStackTrace();};
		    			// Only elements with class item are kept for display.
		    			final Elements el = doc.getElementsByClass("item");		    	
					   runOnUiThread(new Runnable() {
			                @Override			                
			                public void run() {		                	
			                	// Renaming href to data-ref makes the links inert, and
			                	// site-relative paths are made absolute. The markup is then
			                	// entity-encoded and loaded on the UI thread, as WebView calls
			                	// require.
			                	webview.loadData(latin1ToUTF8(el.toString().replace("href=", "data-ref=").replace("/sinonimos-y-antonimos.html", "http://www.buscapalabra.com/sinonimos-y-antonimos.html").replace("/definiciones.html", "http://www.buscapalabra.com/definiciones.html")), "text/html", "UTF-8");
			                }				            
					   });					   	    
						}
						catch (Exception e) {e.printStackTrace(); runOnUiThread(new Runnable() {
			                @Override			                
			                public void run() {
			                	webview.loadData(NO_CONNECT_RAE, "text/html", "utf-8");
			                }
			                
			            });}		
				}
			}.start();		
		}		
	}
	
	/**
	 * True only when an active network exists and reports itself connected; getActiveNetworkInfo
	 * returns null when there is none.
	 */
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager  = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	 }
	
	@TargetApi(5)
	@Override
	    public void onBackPressed() {
	        if (this.webview.canGoBack()) {
	            this.webview.goBack();
	        } else {
	            super.onBackPressed();
	        }
	    }
   
    /**
     * Object exposed to page scripts as HTMLOUT.
     */
    class MyJavaScriptInterface 
    {    	
        /**
         * From API 17 on, only methods with this annotation can be called from JavaScript.
         */
        @JavascriptInterface
        public void processHTML(String html)
        {        	
        	// Stores the entity-encoded HTML on the shared term and saves it. The share button is
        	// then shown through runOnUiThread, because this method runs on a WebView background
        	// thread.
        	termino.setRAEHtml(latin1ToUTF8(html));     
        	DefinitionActivity.this.insertDatabase(termino);
        	runOnUiThread(new Runnable() {
        		@Override
        		public void run() {
        			btnshare.setVisibility(View.VISIBLE);
        		}
        	});
        }
    }

	// Replaces special characters with HTML entities and escapes '%' for loadData
	public String latin1ToUTF8(String latinValue) {
		// A UTF-8 meta tag is inserted into the head first, then each listed character becomes its
		// named entity. The chained replace calls run in order, so each sees the output of the
		// previous ones. Because '%' becomes %25 after the entities are in place, an entity such
		// as &aacute; is untouched while a literal 50% becomes 50%25. Example: "año" becomes
		// "a&ntilde;o".
		return latinValue.replace("<head>" , "<head><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\" />" )
				.replace("\u00e1" , "&aacute;" )
				.replace("\u00e9" , "&eacute;" )
				.replace("\u00ed" , "&iacute;" )
				.replace("\u00f3" , "&oacute;" )
				.replace("\u00fa" , "&uacute;" )
				.replace("\ufffd?" , "&Aacute;" )
				.replace("\u00c9" , "&Eacute;" )
				.replace("\ufffd?" , "&Iacute;" )
				.replace("\u00d3" , "&Oacute;" )
				.replace("\u00da" , "&Uacute;" )
				.replace("\u00c5" , "&Aring;" )
				.replace("\u00c4" , "&Auml;" )
				.replace("\u00c3" , "&Atilde;" )
				.replace("\u00c2" , "&Acirc;" )
				.replace("\u00e2" , "&acirc;" )
				.replace("\u00e3" , "&atilde;" )
				.replace("\u00e4" , "&auml;" )
				.replace("\u00e5" , "&aring;" )
				.replace("\u00e6" , "&aelig;" )
				.replace("\u00ea" , "&ecirc;" )
				.replace("\u00eb" , "&euml;" )
				.replace("\u00ee" , "&icirc;" )
				.replace("\u00ef" , "&iuml;" )
				.replace("\u00f0" , "&eth;" )
				.replace("\u00f4" , "&ocirc;" )
				.replace("\u00f5" , "&otilde;" )
				.replace("\u00f6" , "&ouml;" )
				.replace("\u00f8" , "&oslash;" )
				.replace("\u00fb" , "&ucirc;" )
				.replace("\u00fc" , "&uuml;" )
				.replace("\u00fd" , "&yacute;" )
				.replace("\u00fe" , "&thorn;" )
				.replace("\u00ff" , "&yuml;" )
				.replace("\u00c6" , "&AElig;" )
				.replace("\u00ca" , "&Ecirc;" )
				.replace("\u00cb" , "&Euml;" )
				.replace("\ufffd?" , "&ETH;" )
				.replace("\u00ce" , "&Icirc;" )
				.replace("\ufffd?" , "&Iuml;" )
				.replace("\u00d4" , "&Ocirc;" )
				.replace("\u00d6" , "&Ouml;" )
				.replace("\u00d8" , "&Oslash;" )
				.replace("\u00db" , "&Ucirc;" )
				.replace("\u00dc" , "&Uuml;" )
				.replace("\ufffd?" , "&Yacute;" )				
				.replace("\u201c" , "&ldquo;" )
				.replace("\u201c" , "&ldquo;" )
				.replace("\u00f1" , "&ntilde;" )
				.replace("\u00d1" , "&Ntilde;" )
				.replace("\u00a9" , "&copy;" )
				.replace("\u00ba" , "&ordm;" )
				.replace("\u00aa" , "&ordf;" )
				.replace("\u00a1" , "&iexcl;" )
				.replace("%" , "%25" )
				.replace("\u2019" , "&rsquo;" )
				.replace("\u2018" , "&lsquo;" )
				.replace("\u2018" , "&lsquo;" )				
				.replace("\u2019" , "&rsquo;" )	
				.replace("`" , "&#96;" )
				.replace("\u00b4" , "&acute;" )
				.replace("\u00ab" , "&laquo;" )
				.replace("\u00bb" , "&raquo;" )
				.replace("\ufffd?" , "&rdquo;" )
				.replace("\u201e" , "&bdquo;" )
				.replace("\u201c" , "&ldquo;" )
				.replace("\u0192" , "&fnof;" )
				.replace("\u0391" , "&Alpha;" )
				.replace("\u0392" , "&Beta;" )
				.replace("\u0393" , "&Gamma;" )
				.replace("\u0394" , "&Delta;" )
				.replace("\u0395" , "&Epsilon;" )
				.replace("\u0396" , "&Zeta;" )
				.replace("\u0397" , "&Eta;" )
				.replace("\u0398" , "&Theta;" )
				.replace("\u0399" , "&Iota;" )
				.replace("\u039a" , "&Kappa;" )
				.replace("\u039b" , "&Lambda;" )
				.replace("\u039c" , "&Mu;" )
				.replace("\ufffd?" , "&Nu;" )
				.replace("\u039e" , "&Xi;" )
				.replace("\u039f" , "&Omicron;" )
				.replace("\u03a0" , "&Pi;" )
				.replace("\u03a1" , "&Rho;" )
				.replace("\u03a3" , "&Sigma;" )
				.replace("\u03a4" , "&Tau;" )
				.replace("\u03a5" , "&Upsilon;" )
				.replace("\u03a6" , "&Phi;" )
				.replace("\u03a7" , "&Chi;" )
				.replace("\u03a8" , "&Psi;" )
				.replace("\u03a9" , "&Omega;" )
				.replace("\u03b1" , "&alpha;" )
				.replace("\u03b2" , "&beta;" )
				.replace("\u03b3" , "&gamma;" )
				.replace("\u03b4" , "&delta;" )
				.replace("\u03b5" , "&epsilon;" )
				.replace("\u03b6" , "&zeta;" )
				.replace("\u03b7" , "&eta;" )
				.replace("\u03b8" , "&theta;" )
				.replace("\u03b9" , "&iota;" )
				.replace("\u03ba" , "&kappa;" )
				.replace("\u03bb" , "&lambda;" )
				.replace("\u03bc" , "&mu;" )
				.replace("\u03bd" , "&nu;" )
				.replace("\u03be" , "&xi;" )
				.replace("\u03bf" , "&omicron;" )
				.replace("\u03c0" , "&pi;" )
				.replace("\ufffd?" , "&rho;" )
				.replace("\u03c2" , "&sigmaf;" )
				.replace("\u03c3" , "&sigma;" )
				.replace("\u03c4" , "&tau;" )
				.replace("\u03c5" , "&upsilon;" )
				.replace("\u03c6" , "&phi;" )
				.replace("\u03c7" , "&chi;" )
				.replace("\u03c8" , "&psi;" )
				.replace("\u03c9" , "&omega;" )
				.replace("\u03d1" , "&thetasym;" )
				.replace("\u03d2" , "&upsih;" )
				.replace("\u03d6" , "&piv;" )
				.replace("\u2022" , "&bull;" )
				.replace("\u2026" , "&hellip;" )
				.replace("\u2032" , "&prime;" )
				.replace("\u2033" , "&Prime;" )
				.replace("\u203e" , "&oline;" )
				.replace("\ufffd?\ufffd" , "&frasl;" )
				.replace("\u2118" , "&weierp;" )
				.replace("\u2111" , "&image;" )
				.replace("\u211c" , "&real;" )
				.replace("\u2122" , "&trade;" )
				.replace("\u2135" , "&alefsym;" )
				.replace("\u2205" , "&empty;" )
				.replace("\u2234" , "&there4;" )
				.replace("\u223c" , "&sim;" )
				.replace("\u2245" , "&cong;" )
				.replace("\u2248" , "&asymp;" )
				.replace("\u2261" , "&equiv;" );
	}
	
	/**
	 * Percent-encodes six lowercase Spanish letters with their ISO-8859-1 byte values; for
	 * example, "año" gives "a%F1o". Capitals, spaces and all other characters pass through
	 * unchanged.
	 */
	public String cleanToUri(String palabra){		
			return palabra.replace("á" , "%E1").replace("é" , "%E9").replace("í" , "%ED").replace("ó" , "%F3").replace("ú" , "%FA").replace("ñ" , "%F1");		
	}
	
	/**
	 * Undoes cleanToUri for the same six uppercase-hex codes, so "a%F1o" gives back "año".
	 */
	public String cleanToUriReverse(String palabra){		
		return palabra.replace("%E1" , "á").replace("%E9" , "é").replace("%ED" , "í").replace("%F3" , "ó").replace("%FA" , "ú").replace("%F1" , "ñ");		
	}
}

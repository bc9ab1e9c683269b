/*
 * Holds one word with its row id and raw HTML definition. getHumanHtml turns that HTML into
 * readable text: it drops script elements, keeps the div elements and strips their tags through
 * Html.fromHtml.
 */
package com.velnevio.raeapp;

import android.text.Html;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class Termino {
	private String palabra;
	private int id;
	private String raeHTML;
	public static int SPAN = 0;
	public static int PANAHISPAN = 1;
	public static int SINANT = 2;
	private String TAG = "Termino";

	public Termino() {
		palabra = "palabra";
		id = -1;
		raeHTML = "demo";
	}

	/**
	 * Used for typed searches: the id is -1 and the definition is empty until filled in.
	 */
	public Termino(String palabra) {
		this.palabra = palabra;
		this.id = -1;
		raeHTML = "";
	}

	public Termino(String palabra, int id, String raeHTML) {
		this.palabra = palabra;
		this.id = id;
		this.raeHTML = raeHTML;
	}

	public String getHumanHtml() {
		String html = getRAEHtml();
		Document doc = Jsoup.parse(html);
		doc.getElementsByTag("script").remove();
		Elements el = doc.getElementsByTag("div");
		return Html.fromHtml(el.toString()).toString();
	}

	public String getPalabra() {
		return palabra;
	}

	public void setPalabra(String palabra) {
		this.palabra = palabra;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getRAEHtml() {
		return raeHTML;
	}

	public void setRAEHtml(String raeHTML) {
		this.raeHTML = raeHTML;
	}

	/**
	 * Returns the word, so any display that relies on toString shows it.
	 */
	@Override
	public String toString() {
		return palabra;
	}
}

package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stand-in for the synonyms site that the app's page 2 reads (www.buscapalabra.com), which these
 * machines can't reach. GET /sinonimos-y-antonimos.html?palabra=W looks W up in sinonimos.txt
 * beside this file and answers a page of the site's shape: the parts the app strips (h1, #social,
 * #contenedor_formularios, script, .resultados_paginados, .post-it) and the results in .item
 * elements with relative links. A word it doesn't hold gets the page with no item.
 * Start it on its own from the project's root: java stubs/BuscapalabraStub.java (127.0.0.1:80).
 */
public class BuscapalabraStub {
	public static void main(String[] args) throws IOException {
		start(80);
		System.out.println("Synonyms site stand-in listening on 127.0.0.1:80");
	}

	public static HttpServer start(int port) throws IOException {
		final List<String> thesaurus = Files.readAllLines(Paths.get("stubs", "sinonimos.txt"), StandardCharsets.UTF_8);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sinonimos-y-antonimos.html", exchange -> {
			String palabra = "";
			String query = exchange.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				if (pair.startsWith("palabra=")) {
					palabra = URLDecoder.decode(pair.substring("palabra=".length()), StandardCharsets.UTF_8);
				}
			}
			byte[] body = page(palabra, thesaurus).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	static String page(String palabra, List<String> thesaurus) {
		StringBuilder items = new StringBuilder();
		for (String line : thesaurus) {
			String[] parts = line.split("\\|");
			if (!line.startsWith("#") && parts[0].equals(palabra)) {
				items.append(item("Sinónimos", parts[1], palabra)).append(item("Antónimos", parts[2], palabra));
			}
		}
		return "<html><head><title>Sinónimos de " + palabra + "</title><script>var pagina = 1;</script></head><body>"
				+ "<h1>Sinónimos y antónimos de " + palabra + "</h1>"
				+ "<div id=\"social\">Compartir</div>"
				+ "<div id=\"contenedor_formularios\"><form action=\"/sinonimos-y-antonimos.html\"><input name=\"palabra\"></form></div>"
				+ "<div class=\"resultados_paginados\">Página 1</div>"
				+ "<div class=\"post-it\">Nota</div>"
				+ items + "</body></html>";
	}

	static String item(String title, String words, String palabra) {
		StringBuilder item = new StringBuilder("<div class=\"item\"><b>" + title + "</b>");
		for (String word : words.split(",")) {
			item.append(" <a href=\"/sinonimos-y-antonimos.html?palabra=").append(word).append("\">").append(word).append("</a>");
		}
		return item.append(" <a href=\"/definiciones.html?palabra=").append(palabra).append("\">Definición</a></div>").toString();
	}
}

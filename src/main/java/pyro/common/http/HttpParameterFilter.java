/*
 * Collects the request parameters of the URL's query string and, for a POST, of the form body,
 * URL-decoded, into one map set as the exchange attribute HttpConstants.parameters, which
 * MainHttpRequestHandler reads.
 */
package pyro.common.http;

import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;

public class HttpParameterFilter extends Filter {

	@Override
	public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
		HashMap<String, String> params = new HashMap<String, String>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		if (exchange.getRequestMethod().equalsIgnoreCase(HttpConstants.post)) {
			parse(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), params);
		}
		exchange.setAttribute(HttpConstants.parameters, params);
		chain.doFilter(exchange);
	}

	/**
	 * Splits name=value pairs on &; a name without = gets an empty value.
	 */
	private void parse(String query, HashMap<String, String> params) throws IOException {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int i = pair.indexOf('=');
			String name = i < 0 ? pair : pair.substring(0, i);
			String value = i < 0 ? "" : pair.substring(i + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
	}

	@Override
	public String description() {
		return "Puts the query and form parameters in the attribute " + HttpConstants.parameters;
	}
}

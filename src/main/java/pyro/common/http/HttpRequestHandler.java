/*
 * Contract for turning an HTTP method, URL and parameter map into a response string.
 */
package pyro.common.http;

import java.util.HashMap;

public interface HttpRequestHandler {

	String processRequest(String http_method, String url, HashMap<String,String>  params);

}

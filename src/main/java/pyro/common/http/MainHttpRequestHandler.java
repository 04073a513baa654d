/*
 * Handles one HTTP exchange on its own thread. For any path containing ".htm", which also covers
 * ".html", it passes the method, the full URI and the parameter map to the request processor and
 * writes the result as a 200 response. For other paths it only logs the URI. The exchange is
 * closed in every case, also when an exception escapes.
 */
package pyro.common.http;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;

import pyro.common.util.PyroLogger;

public class MainHttpRequestHandler implements Runnable{
	
	private HttpExchange exchange = null;
	private HttpRequestHandler requestProcessor = null;
	private static PyroLogger log = PyroLogger.getLogger(MainHttpRequestHandler .class);

	public MainHttpRequestHandler(HttpExchange exchange, HttpRequestHandler requestProcessor){
		this.exchange = exchange;
		this.requestProcessor = requestProcessor;
	}
	
	@Override
	public void run() {
		try {
			String path = exchange.getRequestURI().getPath();
			if(path != null){
				if(path.toLowerCase().contains(".htm")  ||  path.toLowerCase().contains(".html")  ){  
					// Parameters come from the exchange attribute named by
					// HttpConstants.parameters. If that attribute is absent, params is null.
					HashMap<String, String> params =  (HashMap<String, String>) exchange.getAttribute(HttpConstants.parameters);
					String http_method = exchange.getRequestMethod();
					// empty body when no handler produced a response
					byte[] response = new byte[0];
					String responseStr = requestProcessor.processRequest(http_method,exchange.getRequestURI().toString(), params);
					if(responseStr != null){
						response = responseStr.getBytes();
					}
						// The status is 200 even when no handler answered, in which case the body
						// is empty.
						exchange.sendResponseHeaders(200, response.length);
						exchange.getResponseBody().write(response);  
						
            }else{
            	log.info("UNKNOWN URL:"+ exchange.getRequestURI());
            }
			}
		}catch (Exception ex){
			log.info(ex.getMessage());
		}finally{
			exchange.close();
		}
	}
}

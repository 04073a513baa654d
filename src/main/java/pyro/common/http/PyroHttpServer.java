/*
 * Runs an embedded HTTP server on a given port, with HttpParameterFilter installed on the root
 * context, and serves each request on a new thread through MainHttpRequestHandler. By default
 * requests go to an HttpRequestProcessor, so handlers registered here are selected by parameter
 * value. A replacement default handler takes over all requests instead.
 */
package pyro.common.http;

import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import pyro.common.util.PyroLogger;

public class PyroHttpServer implements Runnable {

	private int http_port = 0;
	private HttpRequestHandler requestProcessor;
	private static PyroLogger log = PyroLogger.getLogger(PyroHttpServer.class);

	public PyroHttpServer(int http_port){
		this.http_port = http_port;
		requestProcessor = new HttpRequestProcessor();
	}
	
	@Override
	public void run() {
		
		try{
			HttpHandler handler = new HttpHandler(){			
				
				@Override
				public void handle(HttpExchange exchange) {
			    	try{
			    		// The requestProcessor field is read per request, so a later
			    		// setDefaultHttpRequestHandler call affects requests that arrive after it.
			    		MainHttpRequestHandler reqhandler = new MainHttpRequestHandler(exchange,requestProcessor);
			    		new Thread(reqhandler).start();
			    	}catch(Exception ex){
			    		ex.printStackTrace();
			    		log.info(ex.getMessage());
			    	}
				}
			};
			log.info("Starting HTTP Server at port :"+http_port);
			InetSocketAddress address = new InetSocketAddress(http_port); 
			HttpServer httpserver = HttpServer.create(address, 0);
			HttpContext context = httpserver.createContext("/", handler); 
			
			context.getFilters().add(new HttpParameterFilter());
			// start returns at once, and the server keeps running on its own threads after run
			// ends.
			httpserver.start(); 
			log.info("HTTP Server startd at port :"+http_port);
		}
		catch(Exception ex){
			ex.printStackTrace();
			log.info(ex.getMessage());
		}
	
		
		
	}
	
	 public void setDefaultHttpRequestHandler(HttpRequestHandler requestHandler){
		this.requestProcessor = requestHandler;
	}
	 
	 public void registerHttpRequestHandler(String http_parameter, String parameter_value, HttpRequestHandler requestHandler){
		log.info("registerHttpRequestHandler : regitering for " + http_parameter + "=" +parameter_value);
		// This works only while the processor is an HttpRequestProcessor. After
		// setDefaultHttpRequestHandler installs another type, this cast throws ClassCastException.
		HttpRequestProcessor rp = (HttpRequestProcessor)this.requestProcessor;
		rp.registerHttpRequestHandler(http_parameter, parameter_value, requestHandler);
	}
}

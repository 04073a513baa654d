/*
 * Sends each HTTP request to one registered handler, chosen by the value of a request parameter.
 * Registering appends a parameter name, an expected value and their joined key to three parallel
 * arrays, and maps that key to the handler. processRequest scans the arrays in registration order
 * and passes the request to the first entry whose parameter value matches. It returns that
 * handler's response, or null when nothing matches.
 */
package pyro.common.http;

import java.util.HashMap;

import pyro.common.util.PyroLogger;

public class HttpRequestProcessor implements HttpRequestHandler{

	private static PyroLogger log = PyroLogger.getLogger(HttpRequestProcessor.class);
	/**
	 * These are parallel arrays: index i of names, values and name_values all describe the same
	 * registration.
	 */
	private String[] http_parameter_names = new String[]{}; 
	private String[] http_parameter_values = new String[]{};
	private String[] http_parameter_name_values = new String[]{};
	private HashMap<String,HttpRequestHandler> requestHandlers = new HashMap<String,HttpRequestHandler>();

	
	public String processRequest(String http_method, String url, HashMap<String,String> params) {
		String parameter = null;
		log.info("URL:"+url);
		String parameter_Value  = null;
		String response = null;
		int i=0;
		boolean flag_handler = false;
		while(i<http_parameter_names.length){
			// Reuses the previous lookup when consecutive entries name the same parameter, so
			// params.get runs once for each run of identical names.
			if(parameter == null || !http_parameter_names[i].equals(parameter)){
				parameter = http_parameter_names[i];
				parameter_Value = params.get(parameter);
			}
			log.info("parameter:" + parameter_Value);
		if( parameter_Value != null && parameter_Value.equals(http_parameter_values[i])){
				HttpRequestHandler requestHandler=requestHandlers.get(http_parameter_name_values[i]);
				try{
					// If the handler throws, the exception is logged and response stays null, but
					// the scan still stops at this entry.
					response = requestHandler.processRequest(http_method,url, params);
					
				}catch(Exception e){
					log.info("Exception in "+
							parameter_Value+" handler : " + requestHandler.getClass().getName() + " : " + e);
				};
				flag_handler=true;
				break;
			}
			i++;
		}
		
		if(!flag_handler){
			log.info("NO Handler found for URL:"+url);
		}
		return response;
	}
	
	public void registerHttpRequestHandler(String http_parameter, String parameter_value, HttpRequestHandler requestHandler){
		String parameter_names[] = new String[http_parameter_names.length+1];
		String parameter_values[] = new String[http_parameter_values.length+1];
		String parameter_name_values[] = new String[http_parameter_name_values.length+1];
		
		for(int i=0;i<http_parameter_names.length; i++){
			parameter_names[i] = http_parameter_names[i];
			parameter_values[i] = http_parameter_values[i];
			parameter_name_values[i] = http_parameter_name_values[i];
		}
		
		parameter_names[http_parameter_names.length] = http_parameter;
		parameter_values[http_parameter_values.length] = parameter_value;
		// The map key is the name joined to the value, so "action" and "login" give "actionlogin".
		// Registering the same pair again adds another array entry but replaces the map value, so
		// the newest handler answers.
		parameter_name_values[http_parameter_name_values.length] = http_parameter+parameter_value;
		
		http_parameter_names = parameter_names;
		http_parameter_values = parameter_values;
		http_parameter_name_values = parameter_name_values;
		
		requestHandlers.put(http_parameter_name_values[http_parameter_names.length-1], requestHandler);		
	}

	
}

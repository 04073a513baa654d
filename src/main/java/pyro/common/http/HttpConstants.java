/*
 * Shared string keys, including the exchange attribute name used for request parameters.
 */
package pyro.common.http;

public interface HttpConstants {

	
	final static String post = "post";
	public static final String parameters = "parameters";
	
}

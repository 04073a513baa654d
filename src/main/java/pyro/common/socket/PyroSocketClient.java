/*
 * Keeps a reconnecting, line-based TCP client running with four threads that share two queues. The
 * outer thread connects, waits while the running flag is set, then disconnects and reconnects.
 * Each connection starts a Receiver that reads lines into inQ and a Sender that drains outQ to the
 * socket. A RequestHandler, started once in the constructor, takes lines from inQ and passes them
 * to the SocketRequestProcessor, with this client as the reply sender. When the Receiver clears
 * running at end of stream, the Sender stops and the outer thread tears the connection down.
 */
package pyro.common.socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import pyro.common.util.PyroLogger;

public class PyroSocketClient extends Thread implements  SocketMessageSender{

	
	private static PyroLogger log = PyroLogger.getLogger(PyroSocketClient.class);
	
	
	private String host;
	private int port;
	
	private Socket socket;
	
	private Receiver receiver;
	private Sender sender;
	private SocketRequestProcessor processor;
	/**
	 * connect sets this flag for each connection and the Receiver clears it. The Sender, the
	 * Receiver and the outer loop all stop on it.
	 */
	private volatile boolean running;
	/**
	 * inQ holds received lines for the RequestHandler, and outQ holds lines queued by sendMessage
	 * for the Sender.
	 */
	private BlockingQueue<String> inQ; 
	private BlockingQueue<String> outQ;
	private String ping;
	private String regTag;
	private RequestHandler handler;
	
	private SocketListener sl = null;
	
	public PyroSocketClient(String name, String host, int port, 
			SocketRequestProcessor processor){
		super(name + " Server");
		this.host =  host;
		this.port = port;
		this.processor = processor;
		// The processor also serves as the single connection listener, and a later addListener
		// call replaces it.
		addListener(processor);
		this.inQ = new LinkedBlockingQueue<String>();
		this.outQ = new LinkedBlockingQueue<String>();
		this.handler = new RequestHandler(name, processor);
		this.handler.start();
	}

	private void setRunning(boolean running){
		this.running = running;
	}
	private boolean isRunning(){
		return running;
	}
	
	@Override
	public void sendMessage(String message) {
		try{
			this.outQ.put(message);
		}catch (InterruptedException ex){
			log.info("EXCEPTION in sendMessage() : "+ ex.getMessage());
		}	
	}
	
	private String getMessage(){
		String message = null;
		try{
			message =  this.inQ.take();
		}catch (InterruptedException ex){
			log.info("EXCEPTION in getMessage() : "+ ex.getMessage());
		}
		return message;
	}
	
	
	public void run() {
		System.out.println("PyroSocketClient thread started ..");
		while (true) {
			try {
				connectToServer();
				if ( sl !=null){
					sl.connected( new SocketEvent("Sockect Connected", this));
				}
							
				// Checks every 5 seconds until the Receiver clears running.
				while(running) {
					Thread.sleep(5000);
				}
					System.out.println(this.getName()+" >================>  Disconnected  ");
					// The code -1 marks this ordinary end of a connection, and it is the only code
					// that notifies the listener.
					disconnect(-1);
					Thread.sleep(1000);
					
			} catch (Exception e) {
			
			}
		}
	}
	
	private void connectToServer() {
		if (socket == null || 
				socket.isConnected() == false
				|| socket.isClosed() || socket.isInputShutdown() 
				|| socket.isOutputShutdown()) {
			// Waits 5 seconds before every attempt, including the first, and retries until connect
			// leaves a socket set.
			do {
				try {
					Thread.sleep(5000);
				} catch (InterruptedException ioe) {
					ioe.printStackTrace();
				} catch (Exception e) {
					System.out.println("Exception");
				}
				connect();
			} while (socket == null);
		}
		System.out.println(this.getName()+" >================>  Connected  ");
	}

	private void connect() {
		try {
			socket = new Socket(host, port);

			// New threads are built for each connection because a finished Thread cannot be
			// restarted.
			receiver = new Receiver(this.getName(), this.ping);
			sender = new Sender(this.getName(), this.regTag);
			
			this.running = true;
			
			try {
				receiver.start();
			} catch (IllegalThreadStateException itse) {
				itse.printStackTrace();
			}
			try {
				sender.start();
			} catch (IllegalThreadStateException itse) {
				itse.printStackTrace();
			}
		} catch (UnknownHostException uhe) {
			System.out.println("Problem connecting to "+ this.getName()+" -> Unknown Host Exception  ");
			// A positive code skips the listener notification. disconnect also sets socket to
			// null, so connectToServer tries again.
			disconnect(1);
		} catch (NoRouteToHostException nrthe){
			System.out.println("Problem connecting to  " + this.getName()+ " -> No Route To Host Exception  ");
			disconnect(2);
		} catch(ConnectException ce) {
			disconnect(3);
		} catch (IOException ioe) {
			System.out.println("Problem connecting to  " + this.getName() + " -> IO Exception ");
			disconnect(4);
		} catch (Exception e) {
			disconnect(5);
		}
		   
	}

public void disconnect(int ex) {
	try { 		
		try { 
			if (receiver !=null) 
			{
				if(sl !=null && ex == -1)sl.disconnected( new SocketEvent("Sockect Desconnected", this));
				// The joins wait for both threads to leave their loops, which they do once running
				// is false.
				receiver.join(); 
				sender.join(); 
			} 
		} catch (InterruptedException e) {
		} catch (Exception e){
		}
		if(socket!=null)socket.close();
	} catch (IOException e) {
	}
	finally{
		socket=null;
	}
}


	/**
	 * The Receiver reads this at each read timeout, so a change takes effect at once.
	 */
	public void setPing(String str) {
		this.ping = str;
	}
	
	/**
	 * Read when each Sender is built, so a new tag applies from the next connection.
	 */
	public void setRegTag(String regTag) {
		this.regTag = regTag;
	}
	
	class Receiver extends Thread {
		
		private BufferedReader in;
		public Receiver(String name, String ping) {
			super(name + " Receiver");
			try {
				in = new BufferedReader(
						new InputStreamReader(socket.getInputStream()));
			} catch (IOException e) {
				e.printStackTrace();
			}
 		}
		
		public void run() {
				try {
					while (isRunning()) {
						try {
							String strTag = receive();
							if (strTag != null) {
								log.info("Receiver : " + strTag);
								inQ.offer(strTag);
							} else {
								// nothing received; stop this connection
								setRunning(false);
							}
							Thread.sleep(1);
						} catch (SocketTimeoutException ste) {		
							// After 30 seconds with no line received, the ping is queued through
							// outQ if it is set.
							if(ping != null){
							sendMessage(ping);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (NullPointerException e) {
					System.out.println(e);
				} catch (Exception e) {
					System.out.println(e);
				}  
			}
		
		 public String receive() throws Exception {
				String recv = null;
				try{
					if(socket == null){
						throw new Exception("socket null");
					}
					// readLine returns null at end of stream, and the run loop treats that as a
					// disconnection. An IOException also gives null after it is logged.
					socket.setSoTimeout(30000);
					if(in !=null )recv = in.readLine();
				}catch (SocketTimeoutException ste){
					throw ste;
				}catch (IOException ioe) {
					System.out.println("Io Exception for " +  getName());
				}
				return recv;
			}
		 
		 
	}
	
	class Sender extends Thread {

		private BufferedWriter out;

		public Sender(String name, String regTag) {
			super(name + " Sender");
			try {
				out = new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream()));
				// The registration tag is written directly during construction, so it comes before
				// any queued message on each new connection.
				if (regTag != null){
					log.info("Sender : " + regTag);
					out.write(regTag + "\n");
					out.flush();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public void run() {
			try {
				while (isRunning()) {
					try{ 
					 // Drains the queue completely, then sleeps 100 ms. take does not block here
					 // because size was checked first.
					 while (isRunning() && outQ.size() > 0) {
						String strTag = outQ.take();
						log.info("Sender : " + strTag);
						send(strTag);
					 }
					 try{
					 Thread.sleep(100);
					 }catch (InterruptedException e){}
					}catch(Exception ex){
						
					}
				} 
			} catch (Exception e) { 
				System.out.println(e); 
			} 
		}

		/**
		 * Adds a newline to each message and flushes, so every message goes out as one line.
		 */
		public void send(String message) throws Exception { 
			try{ 
				if (out != null){ 
					out.write(message); 
					out.write("\n");
					out.flush();
				}
			}catch(Exception e){ 
				System.out.println("Error : " + this.getName() );
				// Rethrown to run, whose inner catch swallows it and keeps looping.
				throw e;
			}
		}
	}
	
	class RequestHandler extends Thread{
		private SocketRequestProcessor processor;
		public RequestHandler(String name, SocketRequestProcessor processor) {
			super(name + " Response handler");
			this.processor = processor;
		}
		
		/**
		 * Keeps running after processing errors: the outer loop restarts after logging, and this
		 * thread lasts for the client's lifetime across reconnects.
		 */
		public void run(){
			String message = null;
			while(true){
				try{
					while(true){
						message =  getMessage();
						if(message != null){
							processor.process(message, getSocketMessageSender());
						}
						Thread.sleep(10);
					}
				}catch (Exception ex){
					System.out.println("Got Exception in processing the message " + message);
					ex.printStackTrace();
				}
			}
		}
	}
		
	public void addListener(SocketListener sl){
		this.sl = sl;
	}
	
	/**
	 * Returns this client, so the processor's replies go through sendMessage into outQ.
	 */
	public SocketMessageSender getSocketMessageSender(){
		return this;
	}
}

/*
 * Switches the root logger to a new log file and replays messages that were held back during the
 * switch. run raises PyroLogger's shared isChangeFileInProcess flag, so PyroLogger's level methods
 * store messages in its static maps instead of logging them. It then replaces the root handlers,
 * clears the flag and calls recovery. recovery empties each map through the PyroLogger instance
 * that first received each message. PyroLogger.init schedules run on a single-thread executor.
 */
package pyro.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;

class ChangeFile implements Runnable {
	public void run() {
		// Set before any handler is closed, so messages from other threads go to the maps rather
		// than to a closed handler.
		PyroLogger.isChangeFileInProcess = true;
		Logger logger = Logger.getLogger("");
		Handler[] handlers = logger.getHandlers();
		File fileToCreateDir = new File(PyroLogger.createFolderPath());
		// Creates the folder for the new period's file ahead of time, because FileHandler does not
		// create missing directories.
		fileToCreateDir.mkdirs();
		for (int i = 0; i < handlers.length; i++) {
			logger.removeHandler(handlers[i]);
			// Closing flushes pending records and releases the old file's lock.
			handlers[i].close();
		}

		FileHandler fileHandler = null;
		try {
			// A console handler is added only when the configured value equals yes, ignoring case.
			if (PyroLogger.CONSOLE_LOGGER_NAME.compareToIgnoreCase("yes") == 0) {
				// initialize a ConsoleHander and bind it to logger instance.
				ConsoleHandler handler = new ConsoleHandler();
				handler.setFormatter(new LogFormatter());
				handler.setErrorManager(new ErrorManager() {
					public void error(String message, Exception exception,
							int code) {
						if (exception instanceof InterruptedIOException) {
							Thread.currentThread().interrupt();
						} else
							exception.printStackTrace();
					}
				});
				logger.addHandler(handler);
			}
		    try{
			String fileName=PyroLogger.createFileName();
			System.out.println("New file name.."+fileName);
			// The true argument appends, so reopening a name already used in the same period keeps
			// the earlier records.
			fileHandler = new FileHandler(fileName, true);
		    }catch(IOException e)
		    {
		    	e.printStackTrace();
		    }
			// A file that cannot be opened leaves only the console handler, and the flag is still
			// cleared.
			if (fileHandler != null) {
				fileHandler.setFormatter(new LogFormatter());
				fileHandler.setErrorManager(new ErrorManager() {
					public void error(String message, Exception exception, int code) {
						if (exception instanceof InterruptedIOException) {
							Thread.currentThread().interrupt();
						} else
							exception.printStackTrace();
					}
				});
				logger.addHandler(fileHandler);
			}
			// Cleared before recovery so the replayed calls reach the new handlers instead of
			// being stored again.
			PyroLogger.isChangeFileInProcess = false;
			
			this.recovery();
		} catch (SecurityException exception) {
			exception.printStackTrace();
		}
		
	}

	//recovery:- A Function To Recover Logs From RAM 
	public void recovery()
	{
		// Levels are replayed in this fixed order, so all messages of one level come before the
		// next level's, whatever order they were logged in.
		this.recoveryinfo(PyroLogger.our_InfoMAP);
	    this.recoverysevere(PyroLogger.our_SevereMap);
	    this.recoveryfine(PyroLogger.our_FineMap);
	    this.recoveryFiner(PyroLogger.our_FinerMAP);
	    this.recoveryFinest(PyroLogger.our_FinestMap);
	    this.recoverywarning(PyroLogger.our_WarningMAP);
	}
	
	/**
	 * Each key is removed before it is logged, so each held message is written once. The map's key
	 * enumeration is weakly consistent, so entries added while it runs may or may not be visited
	 * in this pass.
	 */
	public void recoveryinfo(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).info(s);
		}
	}
	
	public void recoverysevere(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).severe(s);
		}
	}
	
	public void recoveryfine(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).fine(s);
		}
	}
	
	
	public void recoveryFiner(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).finer(s);
		}
	}
	
	public void recoveryFinest(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).finest(s);
		}
	}
	
	public void recoverywarning(ConcurrentHashMap<String,PyroLogger> hash)
	{
		Enumeration<String> e=hash.keys();
		while(e.hasMoreElements())
		{
			String s=e.nextElement();
			(hash.remove(s)).warning(s);
		}
	}
}

/*
 * Wraps java.util.logging loggers so that log files rotate by date and messages survive the moment
 * of rotation. The first PyroLogger built runs init. init reads settings from ConfigLoader,
 * replaces the root handlers with a file handler and an optional console handler, and schedules
 * ChangeFile. Every level method checks the shared static flags. It prints to standard output if
 * init failed. It stores the message in a per-level map while ChangeFile is switching files.
 * Otherwise it logs normally.
 */
package pyro.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Calendar;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.ConsoleHandler;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class PyroLogger {
	/**
	 * Once a failed init sets this, every level method prints to standard output instead of
	 * logging.
	 */
	private static boolean initException = false;
	
	private Logger myLogger;
	private static LogManager myLogManager;
	/**
	 * ChangeFile raises this while handlers are swapped; the level methods then park messages in
	 * the maps below.
	 */
	protected static volatile boolean isChangeFileInProcess = false;
	/**
	 * Makes init run only for the first PyroLogger built; later instances just wrap their Logger.
	 */
	private static boolean flag_init = false;
	
	private static String LOG_PROPERTIES_FILE;
	protected static String LOG_FILE_PATH;
	private static String LOG_FILE_NAME;
	private static String LOG_FILE_EXTENSION;
	private static String LOG_FILE_NAME_FORMAT;
	private static String LOG_FOLDER_NAME_FORMAT;
	protected static String CONSOLE_LOGGER_NAME;
	
	//Messages kept in RAM while the log file is being changed
	protected static ConcurrentHashMap<String,PyroLogger> our_InfoMAP=new ConcurrentHashMap<String,PyroLogger>();
	protected static ConcurrentHashMap<String,PyroLogger> our_WarningMAP=new ConcurrentHashMap<String,PyroLogger>();
	protected static ConcurrentHashMap<String,PyroLogger> our_FinerMAP=new ConcurrentHashMap<String,PyroLogger>();
	protected static ConcurrentHashMap<String,PyroLogger> our_FineMap=new ConcurrentHashMap<String,PyroLogger>();
	protected static ConcurrentHashMap<String,PyroLogger> our_SevereMap=new ConcurrentHashMap<String,PyroLogger>();
	protected static ConcurrentHashMap<String,PyroLogger> our_FinestMap=new ConcurrentHashMap<String,PyroLogger>();
	
	
	static void init() {
		LOG_PROPERTIES_FILE = ConfigLoader
				.getProperty("LOG_PROPERTIES_FILE");
		LOG_FILE_PATH = ConfigLoader.getProperty("LOG_FILE_PATH");
		LOG_FILE_NAME = ConfigLoader.getProperty("LOG_FILE_NAME");
		LOG_FILE_EXTENSION = ConfigLoader.getProperty("LOG_FILE_EXTENSION");
		LOG_FILE_NAME_FORMAT = ConfigLoader
				.getProperty("LOG_FILE_NAME_FORMAT");
		LOG_FOLDER_NAME_FORMAT = ConfigLoader
				.getProperty("LOG_FOLDER_NAME_FORMAT");
		CONSOLE_LOGGER_NAME = ConfigLoader
				.getProperty("CONSOLE_LOGGER_NAME");
		try {
			
			File testFile = new File(createFolderPath());
			testFile.mkdirs();

			String configFile = LOG_PROPERTIES_FILE;
			String logFile = createFileName();

			// Reading the configuration resets logging first, and the loop below then removes any
			// root handlers, so only the handlers added here remain.
			configureLogManager(configFile);
			if (logFile != null) {
				Logger logger = Logger.getLogger("");//root logger
				Handler[] handlers = logger.getHandlers();
				for (int i = 0; i < handlers.length; i++) {
					logger.removeHandler(handlers[i]);
					handlers[i].close();
				}
			
				FileHandler fileHandler = new FileHandler(logFile, true);

				if (CONSOLE_LOGGER_NAME.compareToIgnoreCase("yes") == 0) {
					// initialize a ConsoleHander and bind it to logger
					// instance.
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

				fileHandler.setFormatter(new LogFormatter());
				fileHandler.setErrorManager(new ErrorManager() {
					public void error(String message, Exception exception,
							int code) {
						if (exception instanceof InterruptedIOException) {
							Thread.currentThread().interrupt();
						} else
							exception.printStackTrace();
					}
				});
				logger.addHandler(fileHandler);
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
			initException = true;
		}

		// Computes the time left until the next full hour, e.g. at 10:20:30.400 it gives 600 ms,
		// 30 s and 40 min before adjustment.
		Calendar calendar = Calendar.getInstance();
		int millSecond = 1000 - calendar.get(Calendar.MILLISECOND);
		int second = 60 - calendar.get(Calendar.SECOND);
		int minute = 60 - calendar.get(Calendar.MINUTE);

		// Each decrement borrows one unit because the next smaller unit is counted up to its full
		// 60 or 1000. In the example this gives 39 min 29 s 600 ms, which is 2,369,600 ms, ending
		// at exactly 11:00:00.000.
		if (second > 0 && minute > 0)
			minute--;

		if (millSecond > 0 && second > 0)
			second--;
		long initialDelay = minute * 60 + second;
		// Daily rotation also waits out the hours left after the next full hour, up to midnight.
		if (getDelayForChangeFile() == 24 * 60 * 60 * 1000)
			initialDelay += (23 - calendar.get(Calendar.HOUR_OF_DAY)) * 60 * 60;
		initialDelay = initialDelay * 1000 + millSecond;
		// The first run lands on the next hour boundary, or on midnight for daily rotation. Each
		// later run starts the fixed delay after the previous one finishes, so the start times
		// shift by the duration of each run. The thread is a daemon, so it does not keep the
		// process alive.
		Executors.newScheduledThreadPool(1, r -> {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}).scheduleWithFixedDelay(
				new ChangeFile(), initialDelay, getDelayForChangeFile(),
				TimeUnit.MILLISECONDS);
	}

	PyroLogger(Logger logger) {
		// Locked so that two first loggers built at once run init only once.
		synchronized (PyroLogger.class) {
			if (!flag_init) {
				flag_init = true;
				// Failures are caught so the constructor still returns an instance, and that
				// instance then falls back to printing.
				try{
		        init();
		        }
				catch(Exception e)
				{
				  e.printStackTrace();
				  initException=true;
				}
			}
		}

		myLogger = logger;
	}

	/**
	 * Each call builds a new wrapper, while java.util.logging hands back the same Logger for the
	 * same name.
	 */
	public static PyroLogger getLogger(String namespace) {
		Logger logger = Logger.getLogger(namespace);
		PyroLogger pyrologger = new PyroLogger(logger);
		return pyrologger;
	}

	public static PyroLogger getLogger(Class C) {
		String namespace = C.getName();

		return getLogger(namespace);
	}

	public static PyroLogger getLogger(Logger logger) {
		return new PyroLogger(logger);
	}

	/**
	 * The ./ prefix resolves the configured path against the process's working directory.
	 */
	private static void configureLogManager(String filePath) throws IOException {

		myLogManager = LogManager.getLogManager();

		try (FileInputStream in = new FileInputStream("./" + filePath)) {
			myLogManager.readConfiguration(in);
		}
	}

	/**
	 * Each level method takes the first route that applies: standard output after a failed init,
	 * the matching map during a file change, otherwise the wrapped Logger. Storing this instance
	 * as the value lets ChangeFile replay the message through the same named logger.
	 */
	public void info(String logMessage) {
		
		
		if(initException)
		{
			System.out.println(logMessage);
		}
		//Logging Value Info in RAM
		else if(isChangeFileInProcess)
		{
			// The message text is the key, so a message repeated during the switch is stored once,
			// with the last caller as its logger.
			our_InfoMAP.put(logMessage,this);
		}
		
		else{
		myLogger.info(logMessage);
		}
	}

	public void finest(String logMessage) {
		
		if(initException)
		{
			System.out.println(logMessage);
		}
		//Logging Value Finest in RAM
		else if(isChangeFileInProcess)
		{
			our_FinestMap.put(logMessage,this);
		}
		else{
        myLogger.finest(logMessage);
		}
	}

	 public void finer(String logMessage) {
		
		 if(initException)
			{
				System.out.println(logMessage);
			}
			//Logging Value Finer in RAM
			else if(isChangeFileInProcess)
			{
				our_FinerMAP.put(logMessage,this);
			}
			else{
	    myLogger.finer(logMessage);
			}
	}

	public void fine(String logMessage) {
		
		if(initException)
		{
			System.out.println(logMessage);
		}
		//Logging Value Fine in RAM
		else if(isChangeFileInProcess)
		{
			our_FineMap.put(logMessage,this);
		}
		else{
		myLogger.fine(logMessage);
		}
	}

	public void severe(String logMessage) {
		
		if(initException)
		{
			System.out.println(logMessage);
		}
		//Logging Value Severe in RAM
		else if(isChangeFileInProcess)
		{
			our_SevereMap.put(logMessage,this);
		}
		else{
		myLogger.severe(logMessage);
		}
	}

	public void warning(String logMessage) {
		
	if(initException)
	{
		System.out.println(logMessage);
	}
	//Logging Value Warning in RAM
	else if(isChangeFileInProcess)
	{
		our_WarningMAP.put(logMessage,this);
	}
	else{
		myLogger.warning(logMessage);
	}
	}

	/**
	 * Joins LOG_FILE_PATH and the folder name with no separator between them. With no folder name,
	 * a path whose second-to-last character is a slash loses its last two characters: logs//
	 * becomes logs, while logs/x/ stays as it is.
	 */
	protected static String createFolderPath() {
		String name = createFolderName();
		String path = LOG_FILE_PATH;

		if (name.length() == 0) {
			int pathLength = path.length();

			String secondLastChar = path.substring(pathLength - 2, pathLength - 1);
			if (secondLastChar.equals("/")) {
				path = path.substring(0, pathLength - 2);
			}

		} else
			path = path + name;

		return path;
	}

	/**
	 * Checks the tokens from finest to coarsest. DD gives year-month-day, MM gives year-month and
	 * YYYY gives the year. Any other text is used literally as the folder name. Numbers are not
	 * zero-padded, and MONTH is shifted by one because Calendar counts months from zero.
	 */
	private static String createFolderName() {
		String name = LOG_FOLDER_NAME_FORMAT;

		if (name == null) {
			name = "";
			return name;
		}
		Calendar calendar = Calendar.getInstance();
		if (name.contains("DD")) {
			name = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		} else if (name.contains("MM")) {
			name = calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1);
		} else {
			if (name.contains("YYYY"))
				name = calendar.get(Calendar.YEAR) + "";
		}

		return name;
	}

	private static int getDelayForChangeFile() {
		// The default is 86,400,000 ms; a file name format containing HH switches rotation to
		// hourly, 3,600,000 ms.
		int delay = 24 * 60 * 60 * 1000;// by default its a 1 day

		String format = LOG_FILE_NAME_FORMAT;

		if (format == null) {
			format = "";
		}

		if (format.contains("HH")) {
			delay = 60 * 60 * 1000;

		}
		return delay;
	}

	/**
	 * Appends the same date tokens as createFolderName to LOG_FILE_NAME. Unlike the folder case, a
	 * format with no recognised token adds nothing here, and an empty result becomes out.
	 */
	private static String createFileNameWithFormat() {
		String name = LOG_FILE_NAME;
		if (name == null)
			name = "";
		String format = LOG_FILE_NAME_FORMAT;

		if (format == null)
			format = "";

		Calendar calendar = Calendar.getInstance();
		if (format.contains("DD")) {
			name = name + calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1) + "-"
					+ calendar.get(Calendar.DAY_OF_MONTH);
		} else if (format.contains("MM")) {
			name = name + calendar.get(Calendar.YEAR) + "-"
					+ (calendar.get(Calendar.MONTH) + 1);
		} else {
			if (format.contains("YYYY"))
				name = name + calendar.get(Calendar.YEAR);
		}
		
		if(name.length()==0)
			name="out";
		

		return name;
	}

	/**
	 * Called by init and by each rotation, so the current date is read again every time and a new
	 * period produces a new folder and file name.
	 */
	protected static String createFileName() {
		return createFolderPath() + "/" + createFileNameWithFormat() + "."
				+ LOG_FILE_EXTENSION;
	}
}

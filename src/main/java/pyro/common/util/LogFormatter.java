/*
 * Writes each log record as one line: date and time, level, logger name and message.
 */
package pyro.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

public class LogFormatter extends Formatter {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	@Override
	public String format(LogRecord record) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis()))
				+ " " + record.getLevel() + " " + record.getLoggerName() + " - "
				+ formatMessage(record) + LINE_SEPARATOR;
	}
}

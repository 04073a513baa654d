/*
 * Checks that logged messages reach the dated log file, and that ChangeFile replays the messages
 * held while a file change was in process, and clears the flag when the new file cannot open.
 */
package pyro.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class PyroLoggerTest {
	private static String logText() throws Exception {
		return new String(Files.readAllBytes(Paths.get(PyroLogger.createFileName())), "UTF-8");
	}

	@Test
	public void messageReachesDatedFile() throws Exception {
		PyroLogger log = PyroLogger.getLogger(PyroLoggerTest.class);
		String message = "to file " + System.nanoTime();
		log.warning(message);
		assertTrue(logText().contains("WARNING pyro.common.util.PyroLoggerTest - " + message));
	}

	@Test
	public void changeFileReplaysHeldMessages() throws Exception {
		PyroLogger log = PyroLogger.getLogger(PyroLoggerTest.class);
		String message = "held " + System.nanoTime();
		PyroLogger.isChangeFileInProcess = true;
		log.info(message);
		assertTrue(PyroLogger.our_InfoMAP.containsKey(message));
		assertTrue(!logText().contains(message));
		new ChangeFile().run();
		assertEquals(0, PyroLogger.our_InfoMAP.size());
		assertTrue(logText().contains(message));
	}

	@Test
	public void changeFileClearsFlagWhenFileCannotOpen() throws Exception {
		PyroLogger.getLogger(PyroLoggerTest.class);
		String path = PyroLogger.LOG_FILE_PATH;
		PyroLogger.LOG_FILE_PATH = "pom.xml/";
		try {
			new ChangeFile().run();
			assertFalse(PyroLogger.isChangeFileInProcess);
		} finally {
			PyroLogger.LOG_FILE_PATH = path;
			new ChangeFile().run();
		}
	}
}

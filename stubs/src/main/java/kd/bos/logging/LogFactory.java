// Stand-in for the platform's LogFactory, written from its callers.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Hands out loggers backed by java.util.logging, one per class name: info goes to INFO, error to
 * SEVERE, so the usual java.util.logging configuration sets what is printed.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		Logger logger = Logger.getLogger(cls.getName());
		return new Log() {
			@Override
			public void info(String msg) {
				logger.log(Level.INFO, msg);
			}

			@Override
			public void error(String msg) {
				logger.log(Level.SEVERE, msg);
			}

			@Override
			public void error(String msg, Throwable t) {
				logger.log(Level.SEVERE, msg, t);
			}

			@Override
			public void error(Throwable t) {
				logger.log(Level.SEVERE, String.valueOf(t), t);
			}
		};
	}
}

/*
 * Sends static log calls to android.util.Log and, when file logging is on, also to numbered log
 * files written on a background thread. setLevel turns a LogLevel into four cumulative flags, and
 * every error, warn, info, debug and verbose overload checks its flag first. The params overloads
 * append a bracketed argument list and then call the plain forms. File output only starts after
 * initFileLogging has applied the configured level and file flag, picked or created the log folder
 * and built the single FileLogWriter. That writer queues each line on one shared executor thread,
 * rotates through a fixed set of files by time, and stores the file index and next rotation time
 * in SdkPreferences so that a restart continues the same cycle.
 */
package app.log;

import android.content.Context;
import android.util.Log;

import app.mce.SdkConfiguration;
import app.mce.SdkManager;
import app.sdk.support.SdkPreferences;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Equivalent of <code>android.util.Log</code> with a log level that can be changed at runtime and optional
 * logging to rotating files.
 * 
 * <p>
 * The levels in terms of verbosity, from least to most, are ERROR, WARN, INFO and VERBOSE. Debug logs are written
 * on the verbose level.
 * </p>
 */
public class Logger {
	public enum LogLevel {
		none, error, warn, info, verbose;

		/**
		 * Returns null only for null input. Any string that matches no constant after lowercasing
		 * becomes none rather than an error.
		 */
		public static LogLevel parse(String value) {
			if(value != null) {
				// The match is exact, so only lowercase "debug" maps to verbose. "DEBUG" is
				// lowercased to "debug", which is not a constant, so valueOf throws and the result
				// is none.
				if("debug".equals(value)) {
					return verbose;
				}
				LogLevel result = null;
				try {
					result = LogLevel.valueOf(value.toLowerCase());
				} catch(Exception e) {
				}
				if(result == null) {
					result = LogLevel.none;
				}
				return result;
			}
			return null;
		}
	};

	public enum LogEvent {
		SDK_REG, MCE_LOC_UPDATE, MCE_SEND_EVENTS, DEVICE_BOOT_COMPLETE, C2DM_REG, C2DM_ERROR, C2DM_MSG
	}

	private static FileLogWriter fileWriter;
	private static boolean errorEnabled = false;
	private static boolean fileLogging;

	private static boolean infoEnabled = false;
	private static boolean initialized;

	/**
	 * Gives each level a priority from 0 (none) to 4 (verbose); applyLevel compares these
	 * priorities against fixed thresholds.
	 */
	private static final Map<LogLevel, Integer> levelPriorities = new HashMap<LogLevel, Integer>();
	private static boolean verboseEnabled = false;
	private static boolean warnEnabled = false;
	public static final String TAG = "IBM.MCE " + SdkManager.getVersion() + " : ";

	static {
		levelPriorities.put(LogLevel.none, 0);
		levelPriorities.put(LogLevel.error, 1);
		levelPriorities.put(LogLevel.warn, 2);
		levelPriorities.put(LogLevel.info, 3);
		levelPriorities.put(LogLevel.verbose, 4);
	}

	public static void debug(String loggerName, String msg) {
		if(verboseEnabled) {
			Log.d(TAG + loggerName, msg);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.DEBUG, TAG + loggerName, msg);
			}
		}
	}

	public static void debug(String loggerName, String msg, Throwable th) {
		if(verboseEnabled) {
			Log.d(TAG + loggerName, msg, th);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.DEBUG, TAG + loggerName, msg + (th != null ? " / " + th.toString() : ""));
			}
		}
	}

	/**
	 * The flag is checked before formatArgs runs, so disabled levels skip building the string. The
	 * same holds for every params overload below.
	 */
	public static void debug(String loggerName, String msg, Throwable th, String... params) {
		if(verboseEnabled) {
			debug(loggerName, msg + " [" + formatArgs(params) + "]", th);
		}
	}

	public static void debug(String loggerName, String msg, String... params) {
		if(verboseEnabled) {
			debug(loggerName, msg + " [" + formatArgs(params) + "]");
		}
	}

	public static void error(String loggerName, String msg) {
		if(errorEnabled) {
			Log.e(TAG + loggerName, msg);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.ERROR, TAG + loggerName, msg);
			}
		}
	}

	public static void error(String loggerName, String msg, Throwable th) {
		if(errorEnabled) {
			Log.e(TAG + loggerName, msg, th);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.ERROR, TAG + loggerName, msg + (th != null ? " / " + th.toString() : ""));
			}
		}
	}

	public static void error(String loggerName, String msg, Throwable th, String... params) {
		if(errorEnabled) {
			error(loggerName, msg + " [" + formatArgs(params) + "]", th);
		}
	}

	public static void error(String loggerName, String msg, String... params) {
		if(errorEnabled) {
			error(loggerName, msg + " [" + formatArgs(params) + "]");
		}
	}

	/**
	 * Logs an event line to the log file
	 * 
	 * @param event
	 * @param str
	 */
	public static void logEvent(LogEvent event, String str) {
		// Event lines ignore the level flags and need only file logging and a writer. The code 222
		// tells FileLogWriter.write to use the event line format.
		if(fileLogging && fileWriter != null) {
			fileWriter.write(222, event.toString(), str);
		}
	}

	/**
	 * For example, name "id" and value "42" give the line text id, "42".
	 */
	public static void logEvent(LogEvent event, String name, String value) {
		logEvent(event, name + ", \"" + value + "\"");
	}

	public static void flush() {
		if(fileLogging && fileWriter != null) {
			try {
				fileWriter.flush();
			} catch(IOException e) {
			}
		}
	}

	/**
	 * Wraps each parameter as @{p}. For ("a","b") this gives "@{a}@{b}", so the caller's line
	 * reads "msg [@{a}@{b}]". An empty params list gives "msg []".
	 */
	private static String formatArgs(String... params) {
		StringBuilder sb = new StringBuilder();
		for(String param : params) {
			sb.append("@{").append(param).append("}");
		}
		return sb.toString();
	}

	public static void info(String loggerName, String msg) {
		if(infoEnabled) {
			Log.i(TAG + loggerName, msg);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.INFO, TAG + loggerName, msg);
			}
		}
	}

	public static void info(String loggerName, String msg, String... params) {
		if(infoEnabled) {
			info(loggerName, msg + " [" + formatArgs(params) + "]");
		}
	}

	public static boolean initFileLogging(Context context, SdkConfiguration config) throws IOException {

		boolean result = false;

		// Only the first call does any work. Later calls return false at once, even if file
		// logging is active.
		if(initialized) {
			return result;
		}
		// The flag is set before any step that can fail, so a failed folder setup or an
		// IOException from the writer is never retried in the same process.
		initialized = true;
		setLevel(config.getLogLevel());
		setFileLogging(config.isLogFile());
		StringBuilder logger = new StringBuilder("MCE SDK Log to File initialization failed:\n");

		// A configured level of none suppresses the file writer even when file logging is
		// requested. The level and file flag above are applied either way.
		if(fileLogging && !LogLevel.none.equals(config.getLogLevel())) {
			result = true;
			File logRoot = null;
			File currentLogFolder = null;
			String currentLog = SdkPreferences.getCurrentLogFolder(context);
			logger.append("Current log folder: ").append(currentLog).append("\n");
			if(currentLog != null) {
				currentLogFolder = new File(currentLog);
				if(!currentLogFolder.exists()) {
					logger.append("Current log folder does not exist\n");
					if(!currentLogFolder.mkdirs()) {
						logger.append("Current log folder failed to create");
						Log.e(TAG, logger.toString());
						return false;
					}
				}
				// Reusing a stored folder still builds the writer but reports false.
				result = false;
			} else {
				// With no stored folder, a new folder named by the current time is created under
				// the external cache dir, and its path is saved so that later starts reuse it.
				logger.append("External Cache Dir = ").append(context.getExternalCacheDir()).append("\n");
				if(context.getExternalCacheDir() != null) {
					logRoot = new File(context.getExternalCacheDir() + "/ibm-mce-android-sdk/logs");
					DateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
					currentLogFolder = new File(logRoot, format.format(new java.util.Date(System.currentTimeMillis())));
					logger.append("Log Folder = ").append(currentLogFolder).append("\n");
					if(!currentLogFolder.mkdirs()) {
						logger.append("Log folder does not exist: " + currentLogFolder);
						Log.e(TAG, logger.toString());
						return false;
					} else {
						SdkPreferences.setCurrentLogFolder(context, currentLogFolder.getAbsolutePath());
					}
				} else {
					Log.e(TAG, logger.toString());
					return false;
				}
			}
			// maxFiles becomes the rotation modulus. For example, 3 cycles through 1.log, 2.log
			// and 3.log.
			int maxFiles = Math.max(0, config.getLogIterations());
			// Hours are converted to milliseconds: 24 becomes 24 × 3,600,000 = 86,400,000. A
			// result of 0 makes rotate use its 100-year horizon instead.
			long iterationDuration = Math.max(0, config.getLogIterationDurationInHours()) * 60L * 60L * 1000L;
			fileWriter = new FileLogWriter(context, maxFiles, iterationDuration, config.getLogBufferSize(), currentLogFolder);
		}
		return result;
	}

	/**
	 * The literal "Task" binds to the varargs, so each line ends with " [@{Task}]".
	 */
	public static void logJobTask(String progress, int jobId, String subject, Object data) {
		debug("JobLogger", "[" + progress + "] <" + jobId + ">: " + subject + " -> " + data, "Task");
	}

	/**
	 * The thresholds are cumulative. For example, warn (2) enables error and warn but leaves info
	 * and verbose off.
	 */
	private static void applyLevel(int level) {
		errorEnabled = level >= 1;
		warnEnabled = level >= 2;
		infoEnabled = level >= 3;
		verboseEnabled = level >= 4;
	}

	/**
	 * Sets the log level for all logs
	 * 
	 * @param level
	 */
	public static void setLevel(LogLevel level) {
		// level must be non-null, because a null key finds no priority and unboxing it throws.
		applyLevel(levelPriorities.get(level));
	}

	public static void setFileLogging(boolean logging) {
		Logger.fileLogging = logging;
	}

	public static void verbose(String loggerName, String msg) {
		if(verboseEnabled) {
			Log.v(TAG + loggerName, msg);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.VERBOSE, TAG + loggerName, msg);
			}
		}
	}

	public static void verbose(String loggerName, String msg, String... params) {
		if(verboseEnabled) {
			verbose(loggerName, msg + " [" + formatArgs(params) + "]");
		}
	}

	public static void warn(String loggerName, String msg) {
		if(warnEnabled) {
			Log.w(TAG + loggerName, msg);
			if(fileLogging && fileWriter != null) {
				fileWriter.write(Log.WARN, TAG + loggerName, msg);
			}
		}
	}

	public static void warn(String loggerName, String msg, String... params) {
		if(warnEnabled) {
			warn(loggerName, msg + " [" + formatArgs(params) + "]");
		}
	}

	/**
	 * Profile lines bypass the level flags and go to profile.log, not to the rotating files.
	 */
	public static void profile(String loggerName, String msg) {
		if(fileLogging && fileWriter != null) {
			fileWriter.writeProfile(loggerName, msg);
		}
	}

	/**
	 * Owns the current rotating log file and profile.log inside one folder. Every write is queued
	 * on the shared executor, so lines reach disk in the order they were submitted.
	 */
	private static class FileLogWriter {
		private Context context;

		private BufferedWriter writer;
		private int maxFiles;
		private long rotationMillis;
		private int flushEvery;
		private File folder;
		private static ExecutorService executor;
		private int linesWritten;
		private Date nextRotation;
		private int fileIndex;
		private BufferedWriter profileWriter;

		public FileLogWriter(Context context, int maxFiles, long rotationMillis, int flushEvery, File folder) throws IOException {
			this.context = context;
			this.maxFiles = maxFiles;
			this.rotationMillis = rotationMillis;
			this.flushEvery = flushEvery;
			this.folder = folder;
			// An index of -1 means no file has been chosen yet. Any other value resumes the file
			// and rotation deadline stored by the last rotate.
			this.fileIndex = SdkPreferences.getCurrentLogIteration(context);
			this.nextRotation = new Date(SdkPreferences.getNextLogIterationTime(context));
			File profileFile = new File(this.folder, "profile.log");
			// An existing profile.log is appended to.
			profileWriter = new BufferedWriter(new FileWriter(profileFile, profileFile.exists()));
			// A fresh state or an expired deadline starts the next file, overwriting it. Otherwise
			// the current file is reopened for appending.
			if(fileIndex == -1 || new Date(System.currentTimeMillis()).after(nextRotation)) {
				rotate();
			} else {
				openFile(false);
			}
		}

		private synchronized boolean openFile(boolean overwrite) {
			File log = new File(folder, currentFileName());
			try {
				// Appends only when not overwriting and the file already has content. Otherwise
				// the file is truncated or created.
				this.writer = new BufferedWriter(new FileWriter(log, !overwrite && log.length() > 0));
				this.writer.flush();
				Log.i(TAG, "Generated log file: " + log);
				// Logs every file in the folder with its size, to Logcat only.
				for(File test:folder.listFiles()) {
					Log.i(TAG, "Log file: " + test.getName() + " [" + test.length() + "]");
				}
	        } catch (Exception e) {
	             Log.e("@Log", "Failed to create log writer " + log, e);
	             return false;
	        }
			return true;
		}

		/**
		 * Index 0 maps to 1.log, so file names run from 1.log to maxFiles.log.
		 */
		private String currentFileName() {
			return (fileIndex + 1) + ".log";
		}

		private void rotate() throws IOException {
			if(writer != null) {
				writer.flush();
				writer.close();
			}
			// Starting from -1 the index becomes 0 (1.log). With maxFiles 3, index 2 wraps back to
			// 0 and 1.log is overwritten.
			fileIndex = (fileIndex + 1) % maxFiles;
			File nextIteration = new File(folder, currentFileName());
			// The result is not checked. If opening fails, the previous writer, already closed,
			// stays in place.
			openFile(true);
			Log.i("@Log", "Generating next iteration file " + nextIteration);
			linesWritten = 0;
			if(rotationMillis > 0) {
				nextRotation = new Date(System.currentTimeMillis() + rotationMillis);
			} else {
				// 100 × 365 × 24 × 60 × 60 × 1000 = 3,153,600,000,000 ms. The 60L factor moves the
				// product to long before it can overflow int.
				nextRotation = new Date(System.currentTimeMillis() + 100 * 365 * 24 * 60L * 60L * 1000);
			}
			Log.i("@Log", "Next iteration time is " + DateUtils.toSafeString(nextRotation));
			// Persisting both values lets the constructor decide after a restart whether to resume
			// this file or rotate.
			SdkPreferences.setCurrentLogIteration(context, fileIndex);
			SdkPreferences.setNextLogIterationTime(context, nextRotation.getTime());
		}

		public void flush() throws IOException {
			if(writer != null) {
				writer.flush();
			}
		}

		/**
		 * The caller's thread only queues the line. The rotation check, formatting and writing all
		 * happen on the executor thread.
		 */
		public synchronized void write(final int level, final String category, final String str) {
			if(writer != null) {
				executor.submit(new Runnable() {

					@Override
					public void run() {
						try {
							long time = System.currentTimeMillis();
							// Rotation is checked once per line, so a file can outlive its
							// deadline if no line arrives.
							if(new Date(time).after(nextRotation)) {
								Log.i("@Log", "Next iteration detected " + DateUtils.toSafeString(new Date(time)) + " is after " + DateUtils.toSafeString(nextRotation));
								rotate();
							}
							DateFormat df = DateFormat.getDateTimeInstance();
							String timeString = df.format(time);
							// A level that matches no case writes nothing but still counts toward
							// the flush threshold.
							switch(level) {
							case Log.ERROR:
								writer.write(timeString + " ERROR   / " + category + " " + str);
								writer.newLine();
								break;
							case Log.WARN:
								writer.write(timeString + " WARN    / " + category + " " + str);
								writer.newLine();
								break;
							case Log.INFO:
								writer.write(timeString + " INFO    / " + category + " " + str);
								writer.newLine();
								break;
							case Log.DEBUG:
								writer.write(timeString + " DEBUG   / " + category + " " + str);
								writer.newLine();
								break;
							case Log.VERBOSE:
								writer.write(timeString + " VERBOSE / " + category + " " + str);
								writer.newLine();
								break;
							// entries written by logEvent
							case 222:
								// Event lines use their own fixed date format and take a fresh
								// timestamp rather than the time captured above.
								SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
								writer.write("event, " + sdf.format(new Date() /* current time by default */) + " , "
										+ category + " , " + str);
								writer.newLine();
								break;
							}
							linesWritten++;
							// flushEvery is the line count between flushes. With 10, every tenth
							// line is flushed; with 0 or less, every line is flushed.
							if(linesWritten >= flushEvery) {
								linesWritten = 0;
								writer.flush();
							}
						} catch(Exception e) {
							// Recovery is tried only when the current file has vanished. Otherwise
							// the failing line is dropped.
							File test = new File(FileLogWriter.this.folder, FileLogWriter.this.currentFileName());
							if(!test.exists()) {
								try {
									if(folder.exists() || folder.mkdirs()) {
										// The writer of the vanished file is closed before it is replaced.
										if(writer != null) {
											writer.close();
										}
										// openFile catches its own errors, so the catch below
										// covers only a failed close.
										openFile(false);
									} else {
										Log.e("@Log", "Can't create log folder. Disabling logging", e);
										// Nulling the writer sends later writes to the else
										// branch, which tries to reopen the file.
										writer = null;
									}
								} catch(Exception ignored) {
									Log.e("@Log", "Can't write to log file. Disabling logging", e);
									writer = null;
								}
							}
						}
					}
				});
			} else {
				// The line is resubmitted only after the file reopens. If opening fails, the line
				// is lost.
				if(folder.exists() || folder.mkdirs()) {
					if(openFile(false)) {
						write(level, category, str);
					}
				}
			}
		}

		static {
			// A single thread serves every FileLogWriter and carries both log and profile tasks,
			// so the two outputs never interleave mid-line.
			executor = Executors.newSingleThreadExecutor();
		}

		public void writeProfile(final String category, final String str) {
			if(profileWriter != null) {
				executor.submit(new Runnable() {

					@Override
					public void run() {
						try {
							long time = System.currentTimeMillis();
							DateFormat df = DateFormat.getDateTimeInstance();
							String timeString = df.format(time);
							profileWriter.write("[" + timeString + "] " + category + " : " + str);
							profileWriter.newLine();
							// Unlike the rotating log, each profile line is flushed at once.
							profileWriter.flush();
						} catch(Exception e) {
							File test = new File(FileLogWriter.this.folder, "profile.log");
							if(!test.exists()) {
								try {
									if(folder.exists() || folder.mkdirs()) {
										if(profileWriter != null) {
											profileWriter.close();
										}
										profileWriter = new BufferedWriter(new FileWriter(test, true));
									} else {
										Log.e(TAG, "Can't create log folder. Disabling profile logging", e);
										profileWriter = null;
									}
								} catch(Exception ignored) {
									Log.e(TAG, "Can't write to profile file. Disabling profile logging", e);
									profileWriter = null;
								}
							}
						}
					}
				});
			} else {
				// With no writer, this reopens profile.log for appending and resubmits the same
				// line.
				if(folder.exists() || folder.mkdirs()) {
					try {
						File profileFile = new File(folder, "profile.log");
						// Here too an existing profile file is appended to.
						profileWriter = new BufferedWriter(new FileWriter(profileFile, profileFile.exists()));
						Log.i("@Log", "Re-enabling profile logging");
						writeProfile(category, str);
					} catch(Exception e) {
					}
				}
			}
		}
	}
}

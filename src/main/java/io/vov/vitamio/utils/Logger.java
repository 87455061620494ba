/*
 * Every public helper funnels into log, which always writes to logcat and, when the message level
 * is at least LOG_LEVEL, also appends a timestamped line and any stack trace to a daily file.
 * getLogFile chooses that file on every call. It sits in a folder named LOG_FILE_NAME under
 * external storage when that is mounted, and under the system root directory otherwise. The folder
 * is created if it is absent, and chmod is run on the folder and the file through Runtime.exec. No
 * state is kept between calls; each write opens the file and closes it again.
 */
package io.vov.vitamio.utils;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Logger
{
  public static final String LOG_FILE_NAME = "letv";
  private static final boolean LOG_SWITCH = true;
  private static final boolean LOGCAT = true;
  /**
   * This is the threshold for file output: with DEBUG, VERBOSE messages reach logcat only.
   */
  private static final LEVEL LOG_LEVEL = LEVEL.DEBUG;
  private static final boolean LOG_FILE = true;

  public static void w(String TAG, String msg)
  {
    log(TAG, msg, LEVEL.WARNING, null);
  }

  public static void w(String TAG, String msg, Throwable tr)
  {
    log(TAG, msg, LEVEL.WARNING, tr);
  }

  public static void e(String TAG, String msg)
  {
    log(TAG, msg, LEVEL.ERROR, null);
  }

  public static void e(String TAG, String msg, Throwable tr)
  {
    log(TAG, msg, LEVEL.ERROR, tr);
  }

  public static void d(String TAG, String msg)
  {
    log(TAG, msg, LEVEL.DEBUG, null);
  }

  public static void d(String TAG, String msg, Throwable tr)
  {
    log(TAG, msg, LEVEL.DEBUG, tr);
  }

  public static void i(String TAG, String msg)
  {
    log(TAG, msg, LEVEL.INFO, null);
  }

  public static void i(String TAG, String msg, Throwable tr)
  {
    log(TAG, msg, LEVEL.INFO, tr);
  }

  public static void v(String TAG, String msg)
  {
    log(TAG, msg, LEVEL.VERBOSE, null);
  }

  public static void v(String TAG, String msg, Throwable tr)
  {
    log(TAG, msg, LEVEL.VERBOSE, tr);
  }

  private static File getLogFile()
  {
    String logFileName = "";
    File logFile = null;
    // The day is part of the file name, in the form LOG_FILE_NAME(yyyy-MM-dd).log, so each
    // calendar day gets its own file.
    SimpleDateFormat logFileDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    String logDate = logFileDateFormat.format(new Date());

    String logFilePath = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? Environment.getExternalStorageDirectory() + "/" + LOG_FILE_NAME + "/" : Environment.getRootDirectory().getAbsolutePath() + "/" + LOG_FILE_NAME + "/";
    File logFileDir = new File(logFilePath);

    logFileName = LOG_FILE_NAME + "(" + logDate + ").log";
    if (logFileDir.exists()) {
      for (File file : logFileDir.listFiles()) {
        if ((file.isFile()) && (file.getName().equals(logFileName))) {
          logFile = file;
          break;
        }
      }
      // When no existing file has today's name, only a File path is built here; the FileWriter in
      // log creates the file on its first append.
      if (null == logFile) {
        logFile = new File(logFilePath, logFileName);
      }
      try
      {
        String cmd = "chmod 777 " + logFilePath;
        // The exit status of chmod is ignored; only exceptions from exec or waitFor reach the
        // catch.
        Runtime.getRuntime().exec(cmd).waitFor();
        cmd = "chmod 777 " + logFile.getAbsolutePath();
        Runtime.getRuntime().exec(cmd).waitFor();
      }
      catch (Exception e)
      {
        // log catches this through its Throwable handler, so the file write is skipped while the
        // logcat output has already happened.
        throw new RuntimeException(e);
      }
    }
    else {
      logFileDir.mkdirs();
      try
      {
        String cmd = "chmod 777 " + logFilePath;
        Runtime.getRuntime().exec(cmd).waitFor();
        logFile = new File(logFilePath, logFileName);

        cmd = "chmod 777 " + logFile.getAbsolutePath();
        Runtime.getRuntime().exec(cmd).waitFor();
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    return logFile;
  }

  private static void log(String TAG, String msg, LEVEL logLevel, Throwable tr)
  {
    // Without a throwable, the level picks the logcat priority; for example, INFO (level 2)
    // becomes Log.VERBOSE + 2. With a throwable, Log.e is used whatever the level.
    if (tr == null)
      // LEVEL counts up from VERBOSE as android.util.Log's priorities do.
      Log.println(Log.VERBOSE + logLevel.level, TAG, msg);
    else {
      Log.e(TAG, msg, tr);
    }
    if (logLevel.level >= LOG_LEVEL.level) {
      FileWriter fileWriter = null;
      BufferedWriter bufWriter = null;
      try {
        String split = "     ";
        SimpleDateFormat logDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String logDate = logDateFormat.format(new Date());
        String logMsg = logDate + split + logLevel.name + split + TAG + split + msg;
        // Opening in append mode keeps the lines already written to the same day's file.
        fileWriter = new FileWriter(getLogFile(), true);
        bufWriter = new BufferedWriter(fileWriter);
        bufWriter.write(logMsg);
        bufWriter.newLine();
        if (tr != null) {
          // The stack trace goes into the same buffer before the flush, so it follows its message
          // line directly.
          tr.printStackTrace(new PrintWriter(bufWriter));
        }
        bufWriter.flush();
      }
      catch (Throwable t)
      {
        // Any failure in building or writing the file is only logged, so callers never see an
        // exception from the file path.
        Log.e("Logger", t.getMessage(), t);
      } finally {
        try {
          if (bufWriter != null) {
            bufWriter.close();
          }
          if (fileWriter != null)
            fileWriter.close();
        }
        catch (Exception e)
        {
          Log.e("Logger", e.getMessage(), e);
        }
      }
    }
  }

  public static void main(String[] args)
  {
    String s = "afasdf|!|aadf";
    System.out.println(s.split("|!|").length);
  }

  /**
   * name is the text written in file lines, and level orders severity both for the LOG_LEVEL check
   * and for the logcat priority offset.
   */
  private static enum LEVEL
  {
    VERBOSE("VERBOSE", 0),
    DEBUG("DEBUG", 1),
    INFO("INFO", 2),
    WARNING("WARNING", 3),
    ERROR("ERROR", 4);

    private final String name;
    private final int level;

    private LEVEL(String name, int level)
    {
      this.name = name;
      this.level = level;
    }
  }
}

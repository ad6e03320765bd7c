// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** the kernel's logs: "kernel" writes to a file, "console" to the console; each keeps its records */
public class KernelLogs
{
	public static class Log extends Handler
	{
		public final String mId;
		public final String mFile;
		private final Handler mOut;
		private final List<LogRecord> mRecords = new ArrayList<LogRecord>();

		Log(String aId, String aFile, Handler aOut)
		{
			mId = aId;
			mFile = aFile;
			mOut = aOut;
		}

		public synchronized void publish(LogRecord aRecord)
		{
			mRecords.add(aRecord);
			mOut.publish(aRecord);
			mOut.flush();
		}

		/** aCount records, aOffset back from the newest, newest first */
		public synchronized List<LogRecord> records(int aOffset, int aCount)
		{
			List<LogRecord> result = new ArrayList<LogRecord>();
			for (int i = mRecords.size() - 1 - Math.max(aOffset, 0); i >= 0 && result.size() < aCount; i--)
			{
				result.add(mRecords.get(i));
			}
			return result;
		}

		public void flush()
		{
			mOut.flush();
		}

		public void close()
		{
			mOut.close();
		}
	}

	private final Logger mLogger = Logger.getAnonymousLogger();
	private final List<Log> mLogs = new ArrayList<Log>();

	public KernelLogs()
	{
		mLogger.setUseParentHandlers(false);
		try
		{
			File dir = new File(System.getProperty("dorvitor.log.dir", System.getProperty("java.io.tmpdir")));
			File file = new File(dir, "dorvitor-kernel.log");
			FileHandler fh = new FileHandler(file.getPath(), true);
			fh.setFormatter(new SimpleFormatter());
			mLogs.add(new Log("kernel", file.getPath(), fh));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
		mLogs.add(new Log("console", null, new ConsoleHandler()));
		for (Log l : mLogs)
		{
			mLogger.addHandler(l);
		}
	}

	public Logger getLogger()
	{
		return mLogger;
	}

	public List<Log> getLogs()
	{
		return mLogs;
	}
}

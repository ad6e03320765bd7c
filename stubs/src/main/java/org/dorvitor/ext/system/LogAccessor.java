// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.ext.system;

import java.util.logging.LogRecord;

import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.KernelLogs;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** dorvitor:/logLevels lists the kernel's logs; viewLog gives count records, offset back from the newest */
public class LogAccessor extends StandardAccessorImpl
{
	public LogAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		KernelLogs logs = ((Kernel)aContext.getKernelContext().getKernel()).getLogs();
		HDSBuilder b = new HDSBuilder();
		if (aContext.getThisRequest().getIdentifier().equals("dorvitor:/logLevels"))
		{
			b.pushNode("logs");
			for (KernelLogs.Log log : logs.getLogs())
			{
				b.pushNode("log");
				b.addNode("id", log.mId);
				if (log.mFile != null)
				{
					b.addNode("file", log.mFile);
				}
				b.popNode();
			}
		}
		else
		{
			String id = aContext.getThisRequest().getArgumentValue("log");
			int offset = Integer.parseInt(aContext.getThisRequest().getArgumentValue("offset"));
			int count = Integer.parseInt(aContext.getThisRequest().getArgumentValue("count"));
			KernelLogs.Log log = null;
			for (KernelLogs.Log l : logs.getLogs())
			{
				log = l.mId.equals(id) ? l : log;
			}
			if (log == null)
			{
				throw new NKFException("Log not found", id);
			}
			b.pushNode("records");
			for (LogRecord r : log.records(offset, count))
			{
				b.pushNode("record");
				b.addNode("time", new java.util.Date(r.getMillis()).toString());
				b.addNode("level", r.getLevel().getName());
				b.addNode("message", r.getMessage());
				b.popNode();
			}
		}
		aContext.createResponseFrom(b.getRoot()).setExpiry(0);
	}
}

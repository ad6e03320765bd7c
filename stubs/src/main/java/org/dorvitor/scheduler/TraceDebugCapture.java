// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.scheduler;

import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;

/** records each space and element that a resolution tries */
public class TraceDebugCapture
{
	private final HDSBuilder mBuilder = new HDSBuilder();

	public TraceDebugCapture()
	{
		mBuilder.pushNode("trace");
	}

	public void enterSpace(String aSpace)
	{
		mBuilder.pushNode("space");
		mBuilder.addNode("name", aSpace);
	}

	public void element(String aGrammar, boolean aMatched)
	{
		mBuilder.pushNode("endpoint");
		mBuilder.addNode("grammar", aGrammar);
		mBuilder.addNode("match", aMatched);
		mBuilder.popNode();
	}

	public void leaveSpace()
	{
		mBuilder.popNode();
	}

	public IHDSNode toHDS()
	{
		return mBuilder.getRoot();
	}
}

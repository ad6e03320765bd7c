package org.dorvitor.mod.architecture.bits.channel;

/**
 * Neighbouring channel positions [start, end) that share a space in one column; a null space
 * is a gap.
 */
public class SpaceGroup {
	private final SpaceDefinition mSpace;
	private final int mStart;
	private int mEnd;
	private boolean mHasChannelThrough;
	
	public SpaceGroup(SpaceDefinition aSpace, int aStart) {
		mSpace = aSpace;
		mStart = aStart;
		// Empty until setEnd is called; the end is exclusive.
		mEnd = aStart;
	}
	
	public void setEnd(int aEnd) {
		mEnd = aEnd;
	}
	
	/** Marks a gap that a channel crosses on its way to a deeper space. */
	public void setHasChannelThrough() {
		mHasChannelThrough = true;
	}
	
	public boolean hasChannelThrough() {
		return mHasChannelThrough;
	}
	
	public SpaceDefinition getSpace() {
		return mSpace;
	}
	
	public int getStart() {
		return mStart;
	}
	
	public int getEnd() {
		return mEnd;
	}
}

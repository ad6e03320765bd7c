package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The space groups at one depth, in channel order.
 */
public class Column {
	private final int mDepth;
	private final List<SpaceGroup> mGroups;
	
	public Column(int aDepth, List<SpaceGroup> aGroups) {
		mDepth = aDepth;
		mGroups = aGroups;
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	public List<SpaceGroup> getSpaceGroups() {
		return mGroups;
	}
	
	/**
	 * For each space drawn as more than one bar, the number of channels between each bar and the
	 * next. Gaps that merging hides do not count.
	 */
	public float getBadness() {
		float badness = 0.0f;
		// Scored on the merged groups, so a bar split only by an empty gap counts as one.
		List<SpaceGroup> groups = getWithGapsMerged().getSpaceGroups();
		for(int i = 0;i < groups.size();i++) {
			SpaceGroup next = getNextOfSameSpace(groups, i);
			if(next != null) {
				// Groups A[0,1) B[1,3) A[3,4) give 3 - 1 = 2, the channels lying between the two A
				// bars.
				badness += next.getStart() - groups.get(i).getEnd();
			}
		}
		return badness;
	}
	
	/**
	 * For each bar of a split space and the next bar of that space, the two shuffles that join
	 * them: the later moved just after the earlier, and the earlier moved just before the later.
	 */
	public List<Shuffle> getShuffles(Shuffle aShuffle) {
		List<Shuffle> shuffles = new ArrayList<>();
		List<SpaceGroup> groups = getWithGapsMerged().getSpaceGroups();
		for(int i = 0;i < groups.size();i++) {
			SpaceGroup first = groups.get(i);
			SpaceGroup next = getNextOfSameSpace(groups, i);
			if(next != null) {
				// Moves the later bar's block [start, end) to just after the earlier bar.
				shuffles.add(ChannelViewAccessor.shuffleChannels(aShuffle, next.getStart(), next.getEnd(), first.getEnd()));
				// Moves the earlier bar's block to just before the later bar.
				shuffles.add(ChannelViewAccessor.shuffleChannels(aShuffle, first.getStart(), first.getEnd(), next.getStart()));
			}
		}
		return shuffles;
	}
	
	/**
	 * A copy where each gap with no channel through it, lying between two groups of the same
	 * space, is joined with them into one group.
	 */
	public Column getWithGapsMerged() {
		List<SpaceGroup> merged = new ArrayList<>();
		for(int i = 0;i < mGroups.size();i++) {
			SpaceGroup group = mGroups.get(i);
			SpaceGroup last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			SpaceGroup next = (i + 1 < mGroups.size()) ? mGroups.get(i + 1) : null;
			// Only a gap that nothing crosses, between two bars of the same non-null space, is
			// hidden.
			if(group.getSpace() == null && !group.hasChannelThrough() && last != null && next != null
					&& last.getSpace() != null && last.getSpace() == next.getSpace()) {
				// A new group replaces the last one, so this column's own groups stay unchanged.
				SpaceGroup joined = new SpaceGroup(last.getSpace(), last.getStart());
				joined.setEnd(next.getEnd());
				merged.set(merged.size() - 1, joined);
				i++; // next is inside joined
			} else {
				merged.add(group);
			}
		}
		return new Column(mDepth, merged);
	}
	
	private static SpaceGroup getNextOfSameSpace(List<SpaceGroup> aGroups, int aIndex) {
		SpaceDefinition space = aGroups.get(aIndex).getSpace();
		if(space == null) {
			return null;
		}
		for(int j = aIndex + 1;j < aGroups.size();j++) {
			// Spaces are compared by reference, not with equals.
			if(aGroups.get(j).getSpace() == space) {
				return aGroups.get(j);
			}
		}
		return null;
	}
}

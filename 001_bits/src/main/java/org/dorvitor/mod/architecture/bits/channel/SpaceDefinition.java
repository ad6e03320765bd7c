package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A space with its column depth, the channels through it and the spaces that lead into it.
 */
public class SpaceDefinition {
	private final String mSpaceHash;
	private int mDepth;
	// Spaces one step earlier on some path, so always shallower than this one.
	private final List<SpaceDefinition> mDependencies = new ArrayList<>();
	private final List<ChannelDefinition> mChannels = new ArrayList<>();
	
	public SpaceDefinition(String aSpaceHash, int aDepth) {
		mSpaceHash = aSpaceHash;
		mDepth = aDepth;
	}
	
	public String getSpaceHash() {
		return mSpaceHash;
	}
	
	public int getDepth() {
		return mDepth;
	}
	
	/** Moves this space to the shallower aDepth, and its dependencies to at most one less. */
	public void pushDepth(int aDepth) {
		pushDepth(aDepth, new HashSet<>());
	}
	
	private void pushDepth(int aDepth, Set<SpaceDefinition> aSeen) {
		// aSeen stops the walk on dependency cycles.
		if(aDepth >= mDepth || !aSeen.add(this)) {
			return;
		}
		mDepth = aDepth;
		for(SpaceDefinition sd:mDependencies) {
			// Pushing to -2 puts the dependencies at -3 at most, keeping each shallower than this
			// space.
			sd.pushDepth(aDepth - 1, aSeen);
		}
	}
	
	public void offsetDepth(int aOffset) {
		mDepth += aOffset;
	}
	
	public void addDependency(SpaceDefinition aSpace) {
		// A space is never its own dependency, and each dependency appears once.
		if(aSpace != this && !mDependencies.contains(aSpace)) {
			mDependencies.add(aSpace);
		}
	}
	
	public void addChannel(ChannelDefinition aChannel) {
		// A channel appears once, however many times it is added.
		if(!mChannels.contains(aChannel)) {
			mChannels.add(aChannel);
		}
	}
	
	public List<ChannelDefinition> getChannels() {
		return mChannels;
	}
}

package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.List;

import org.dorvitor.ext.system.representation.IRepDeployedModules;

/**
 * The logical endpoints that follow one path of spaces, drawn as one channel.
 */
public class ChannelDefinition {
	private final String mPathString;
	private final List<String> mPath;
	private final List<String> mLogicalEndpoints = new ArrayList<>();
	private int mHeight;
	
	public ChannelDefinition(String aPathString, List<String> aPath) {
		mPathString = aPathString;
		// Copied, so addOrphanParent never changes the caller's list.
		mPath = new ArrayList<>(aPath);
	}
	
	public void addLogicalEndpoint(String aId) {
		mLogicalEndpoints.add(aId);
	}
	
	public List<String> getPathList() {
		// The list itself, not a copy; changes made through it change this channel's path.
		return mPath;
	}
	
	/** Puts the space importing a single-space channel in front of its path. */
	public void addOrphanParent(String aSpaceHash) {
		// Index 0 is the shallowest space of the path.
		mPath.add(0, aSpaceHash);
	}
	
	/** The identifiers in the order found; they are their own labels, so aModules is unused. */
	public String getTitle(IRepDeployedModules aModules) {
		return String.join(" ", mLogicalEndpoints);
	}
	
	public void setHeight(int aHeight) {
		mHeight = aHeight;
	}
	
	public int getHeight() {
		return mHeight;
	}
}

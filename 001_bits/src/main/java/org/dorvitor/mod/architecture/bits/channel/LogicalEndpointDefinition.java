package org.dorvitor.mod.architecture.bits.channel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dorvitor.ext.system.representation.IRepDeployedModules;

/**
 * One logical endpoint identifier and the chain of spaces it is delegated through.
 */
public class LogicalEndpointDefinition {
	private final String mId;
	// space hash -> hash of the space it delegates to there, null where the space holds it
	private final Map<String,String> mDelegations = new LinkedHashMap<>();
	
	public LogicalEndpointDefinition(String aId) {
		mId = aId;
	}
	
	public void declareSpace(String aSpaceHash, String aPhysicalHash, String aDelegatedHash, IRepDeployedModules aModules) {
		// The first declaration in a space wins, as resolution would pick it first.
		if(!mDelegations.containsKey(aSpaceHash)) {
			mDelegations.put(aSpaceHash, aDelegatedHash);
		}
	}
	
	/** The first declared space holding the endpoint itself, else the end of the first chain. */
	public String getOrigin() {
		for(Map.Entry<String,String> entry:mDelegations.entrySet()) {
			if(entry.getValue() == null) {
				return entry.getKey();
			}
		}
		// Reached only when every declared space delegates; with no declarations at all, next()
		// throws NoSuchElementException.
		List<String> path = getPathFrom(mDelegations.keySet().iterator().next());
		return path.get(path.size() - 1);
	}
	
	/** True where the space declares the endpoint and no other space delegates into it. */
	public boolean startsIn(String aSpaceHash) {
		if(!mDelegations.containsKey(aSpaceHash)) {
			return false;
		}
		for(Map.Entry<String,String> entry:mDelegations.entrySet()) {
			// A space that delegates to itself does not count as leading into it.
			if(aSpaceHash.equals(entry.getValue()) && !aSpaceHash.equals(entry.getKey())) {
				return false;
			}
		}
		return true;
	}
	
	/** Follows the delegations from the space; a cycle stops at the first repeated space. */
	public List<String> getPathFrom(String aSpaceHash) {
		List<String> path = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		String spaceHash = aSpaceHash;
		// seen.add is false for a repeated space, which ends the walk: a > b > a gives [a, b].
		while(spaceHash != null && seen.add(spaceHash)) {
			path.add(spaceHash);
			spaceHash = mDelegations.get(spaceHash);
		}
		return path;
	}
	
	public String getPathStringFrom(String aSpaceHash) {
		// For example "m/a > m/b > m/c".
		return String.join(" > ", getPathFrom(aSpaceHash));
	}
}

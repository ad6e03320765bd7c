package org.dorvitor.mod.architecture.bits.channel;

import java.util.Arrays;

/**
 * An order of the channels: get(i) is the original index of the channel at position i.
 */
public class Shuffle {
	private final int[] mOrder;
	// Unscored shuffles never beat a scored one.
	private float mBadness = Float.MAX_VALUE;
	
	public Shuffle(int[] aOrder) {
		// The array is kept, not copied; changing it afterwards changes this order.
		mOrder = aOrder;
	}
	
	public int size() {
		return mOrder.length;
	}
	
	public int get(int aIndex) {
		return mOrder[aIndex];
	}
	
	public void setBadness(float aBadness) {
		mBadness = aBadness;
	}
	
	public float getBadness() {
		return mBadness;
	}
	
	public String toString() {
		// For example "[0, 3, 1, 2] badness=0.0".
		return Arrays.toString(mOrder) + " badness=" + mBadness;
	}
}

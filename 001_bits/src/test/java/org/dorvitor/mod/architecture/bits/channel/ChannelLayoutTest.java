/*
 * Builds small hand-made cases to check the channel layout model: how a column groups channels by
 * space, scores split spaces and proposes shuffles that join them, how a logical endpoint follows
 * its delegations, and how pushing a depth walks dependencies. The column helper repeats the
 * accessor's grouping for any order of a fixed space array, so a test can score each shuffle
 * directly.
 */
package org.dorvitor.mod.architecture.bits.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ChannelLayoutTest {
	/**
	 * JUnit makes a new instance for each test method, so both start at depth 0 in every test,
	 * which the depth test relies on.
	 */
	private final SpaceDefinition mA = new SpaceDefinition("m/a", 0);
	private final SpaceDefinition mB = new SpaceDefinition("m/b", 0);
	
	/** Groups the channels' spaces in shuffled order as the accessor does; null is a gap. */
	private static Column column(SpaceDefinition[] aSpaces, boolean aThrough, Shuffle aShuffle) {
		List<SpaceGroup> groups = new ArrayList<>();
		SpaceGroup last = null;
		// A new group starts whenever the space differs from the previous position's, closing the
		// previous group at j; the last group is closed at the size, so the shuffle must not be
		// empty.
		for(int j = 0;j < aShuffle.size();j++) {
			SpaceDefinition sd = aSpaces[aShuffle.get(j)];
			if(last == null || last.getSpace() != sd) {
				if(last != null) {
					last.setEnd(j);
				}
				last = new SpaceGroup(sd, j);
				if(sd == null && aThrough) {
					last.setHasChannelThrough();
				}
				groups.add(last);
			}
		}
		last.setEnd(aShuffle.size());
		return new Column(0, groups);
	}
	
	private static int[] order(Shuffle aShuffle) {
		int[] result = new int[aShuffle.size()];
		for(int i = 0;i < result.length;i++) {
			result[i] = aShuffle.get(i);
		}
		return result;
	}
	
	@Test
	public void shuffleJoinsSplitSpace() {
		SpaceDefinition[] spaces = {mA, mB, mB, mA};
		Shuffle identity = new Shuffle(new int[]{0, 1, 2, 3});
		Column col = column(spaces, false, identity);
		// Groups are A[0,1), B[1,3), A[3,4), so the badness is 3 - 1 = 2.
		assertEquals(2.0f, col.getBadness(), 0.0f); // A..A with two channels between
		List<Shuffle> shuffles = col.getShuffles(identity);
		assertFalse(shuffles.isEmpty());
		// The first shuffle moves the later A block [3,4) to position 1, giving A, A, B, B.
		assertArrayEquals(new int[]{0, 3, 1, 2}, order(shuffles.get(0)));
		for(Shuffle shuffle:shuffles) {
			// The second moves channel 0 before position 3, giving B, B, A, A; both orders leave
			// no space split.
			assertEquals(shuffle.toString(), 0.0f, column(spaces, false, shuffle).getBadness(), 0.0f);
		}
	}
	
	@Test
	public void badnessGrowsWithDistance() {
		Shuffle identity = new Shuffle(new int[]{0, 1, 2, 3});
		// A, B, A, A scores 2 - 1 = 1, A, B, B, A scores 2, and A, A, B, B splits no space and so
		// proposes no shuffles.
		float near = column(new SpaceDefinition[]{mA, mB, mA, mA}, false, identity).getBadness();
		float far = column(new SpaceDefinition[]{mA, mB, mB, mA}, false, identity).getBadness();
		assertTrue(near > 0.0f && far > near);
		assertTrue(column(new SpaceDefinition[]{mA, mA, mB, mB}, false, identity).getShuffles(identity).isEmpty());
	}
	
	@Test
	public void gapWithoutChannelThroughIsMerged() {
		SpaceDefinition[] spaces = {mA, null, mA, mB};
		Shuffle identity = new Shuffle(new int[]{0, 1, 2, 3});
		Column merged = column(spaces, false, identity).getWithGapsMerged();
		assertEquals(2, merged.getSpaceGroups().size());
		assertEquals(0, merged.getSpaceGroups().get(0).getStart());
		assertEquals(3, merged.getSpaceGroups().get(0).getEnd());
		assertEquals(0.0f, column(spaces, false, identity).getBadness(), 0.0f);
		// A channel crossing the gap keeps the space split.
		Column through = column(spaces, true, identity);
		// Once the gap is marked as crossed it stays, and A[0,1) to A[2,3) scores 2 - 1 = 1.
		assertEquals(4, through.getWithGapsMerged().getSpaceGroups().size());
		assertTrue(through.getBadness() > 0.0f);
	}
	
	@Test
	public void pathFollowsDelegationsToOrigin() {
		LogicalEndpointDefinition led = new LogicalEndpointDefinition("res:/x");
		// Declared out of path order: getOrigin still picks m/c as the only space with no
		// delegation, and only m/a has no space delegating into it.
		led.declareSpace("m/b", "p", "m/c", null);
		led.declareSpace("m/a", "p", "m/b", null);
		led.declareSpace("m/c", "p", null, null);
		assertEquals("m/c", led.getOrigin());
		assertTrue(led.startsIn("m/a"));
		assertFalse(led.startsIn("m/b"));
		assertFalse(led.startsIn("m/z"));
		assertEquals(Arrays.asList("m/a", "m/b", "m/c"), led.getPathFrom("m/a"));
		assertEquals(Arrays.asList("m/c"), led.getPathFrom("m/c"));
		assertNotEquals(led.getPathStringFrom("m/a"), led.getPathStringFrom("m/b"));
	}
	
	@Test
	public void pushDepthKeepsDependenciesShallower() {
		SpaceDefinition c = new SpaceDefinition("m/c", 0);
		c.addDependency(mB);
		mB.addDependency(mA);
		mB.addDependency(c); // a cycle must not loop
		// c moves to -2, mB to -3, mA to -4; the walk from mB back to c stops because c was
		// already seen, though -4 is shallower than -2.
		c.pushDepth(-2);
		assertEquals(-2, c.getDepth());
		assertEquals(-3, mB.getDepth());
		assertEquals(-4, mA.getDepth());
	}
	
	@Test
	public void shuffleChannelsMovesBlock() {
		Shuffle identity = new Shuffle(new int[]{0, 1, 2, 3, 4});
		// Block [1,3) moved before position 4 lands after channel 3; block [3,5) moved before
		// position 1 lands after channel 0.
		assertArrayEquals(new int[]{0, 3, 1, 2, 4}, order(ChannelViewAccessor.shuffleChannels(identity, 1, 3, 4)));
		assertArrayEquals(new int[]{0, 3, 4, 1, 2}, order(ChannelViewAccessor.shuffleChannels(identity, 3, 5, 1)));
	}
}

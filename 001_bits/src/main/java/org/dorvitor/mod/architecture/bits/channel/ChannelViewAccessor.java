/*
 * Builds an SVG diagram for one deployed module, named by its hash in the entityId argument,
 * showing the request channels that cross its spaces. onSource collects each identified element of
 * every space into logical endpoint definitions, keeps only those originating in this module, and
 * groups them into channels by the path of spaces they cross. Each space then gets a depth, so
 * that a channel runs left to right through increasing depths. A bounded search over Shuffle
 * permutations picks the channel order whose per-depth Columns score the lowest badness.
 * generateDiagram draws one coloured box per channel in that order and one vertical bar per space
 * group in each depth column, with all working state kept in onSource locals and passed down as
 * arguments.
 */
package org.dorvitor.mod.architecture.bits.channel;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.ext.system.representation.impl.SpaceGraph;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSPredicateFactory;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.builtin.branchmerge.BranchMergeSpace;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;

/**
 * Accessor generating an SVG diagram of the channels through the spaces of a module.
 */
public class ChannelViewAccessor extends StandardAccessorImpl {
	/**
	 * The class has no fields, so one instance can serve concurrent requests; all per-request
	 * state lives in method locals.
	 */
	public ChannelViewAccessor() {
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aRequest) throws Exception {
		String entityHash = aRequest.getThisRequest().getArgumentValue("entityId");
		
		// Fetch the list of modules...
		IRepDeployedModules modules = (IRepDeployedModules) aRequest.source("active:moduleList", IRepDeployedModules.class);
		// extract the hdoc from its representation...
		IHDSNode ourModule;
		{
			IHDSNodeList allModules = modules.getHierarchy().getNodes("/modules/module");
			// The module is matched on its child "hash" node, and only the first match is used.
			ourModule = allModules.filter(HDSPredicateFactory.namedChildStringEquals("hash", entityHash)).getFirstNode();
		}
		IHDSNodeList spaceNodes = ourModule.getNodes("//spaces/space");
		System.out.println("spaces=" + spaceNodes.size());

		// Build a map of all LogicalEndpointDefinitions.
		Map<String,LogicalEndpointDefinition> logicalEndpoints;
		{
			// Keyed by identifier string, so an identifier exposed by several spaces accumulates
			// every space in one definition through declareSpace.
			logicalEndpoints = new HashMap();
			for(IHDSNode spaceNode:spaceNodes) {
				String spaceHash = (String)spaceNode.getFirstValue("hash");
				ISpaceMeta spaceMeta = (ISpaceMeta)modules.metadataForHash(spaceHash);
				ISpaceElements spaceElements = spaceMeta.getElements();
	
				for(int index=0;index<spaceElements.size();index++) {
					IIdentifier id = spaceElements.getIdentifier(index);
					if(id==null) { // skip elements without an identifier
						continue;
					}
					String ids = id.toString();
					LogicalEndpointDefinition led = logicalEndpoints.get(ids);
					if(led == null) {
						led = new LogicalEndpointDefinition(ids);
						logicalEndpoints.put(ids, led);
					}
					// The delegated space's hash is only looked up when present, so declareSpace
					// receives null for elements that do not delegate.
					ISpace delegatedSpace = spaceElements.getDelegatedSpace(index);
					String delegatedHash = null;
					if(delegatedSpace != null) {
					  delegatedHash = modules.hashForComponent(delegatedSpace);
					}
					IEndpoint physicalEp = spaceElements.getPhysicalEndpoint(index);
					String physicalHash = modules.hashForComponent(physicalEp);
					led.declareSpace(spaceHash, physicalHash, delegatedHash, modules);
				}
			}
			System.out.println("leds=" + logicalEndpoints.size());
		}
		
		// Remove any LogicalEndpointDefinitions that don't originate in the current module
		{
			// The trailing slash stops a module hash that is a prefix of another from matching it.
			String ehHead = entityHash + '/';
			Iterator<Map.Entry<String,LogicalEndpointDefinition>> entryIter = logicalEndpoints.entrySet().iterator();
			while(entryIter.hasNext()) {
				Map.Entry<String,LogicalEndpointDefinition> entry = entryIter.next();
				LogicalEndpointDefinition led = entry.getValue();
				String originHash = led.getOrigin();
				if(!originHash.startsWith(ehHead)) {
					entryIter.remove();
				}
			}
			System.out.println("local leds=" + logicalEndpoints.size());
		}
		
		// For each space in the module, pull out each ChannelDefinition and store in a map...
		Map<String,ChannelDefinition> channels;
		{
			// Insertion order is kept because it becomes the initial channel order that the
			// shuffle search starts from.
			channels = new LinkedHashMap();
			for(IHDSNode spaceNode:spaceNodes) {
				String spaceHash = (String)spaceNode.getFirstValue("hash");
				ISpace space = (ISpace)modules.componentForHash(spaceHash);
				// Branch-merge spaces never start a channel, though they can still appear inside a
				// path built from another space.
				if(space instanceof BranchMergeSpace) {
					continue;
				}
				
				// find logicalEndpoints that start in this space
				Iterator<Map.Entry<String,LogicalEndpointDefinition>> ledIter = logicalEndpoints.entrySet().iterator();
				while(ledIter.hasNext()) {
					Map.Entry<String,LogicalEndpointDefinition> entry = ledIter.next();
					LogicalEndpointDefinition led = entry.getValue();
					if(led.startsIn(spaceHash)) {
						// Endpoints sharing the same path string from this space collapse into one
						// channel that lists all their identifiers.
						String pathString = led.getPathStringFrom(spaceHash);
						ChannelDefinition cd = channels.get(pathString);
						if(cd == null) {
							cd = new ChannelDefinition(pathString, led.getPathFrom(spaceHash));
							channels.put(pathString, cd);
						}
						cd.addLogicalEndpoint(entry.getKey());
					}
				}
			}
			System.out.println("channels=" + channels.size());
		}

		// Process the channels, scattering them into SpaceDefinitions...
		Map<String,SpaceDefinition> spaceDefinitions;
		{
			SpaceGraph sg = (SpaceGraph)aRequest.source("active:moduleListSpaceGraph", SpaceGraph.class);
			Iterator<Map.Entry<String,ChannelDefinition>> channelIter = channels.entrySet().iterator();
			while(channelIter.hasNext()) {
				Map.Entry<String,ChannelDefinition> entry = channelIter.next();
				// A single-space channel is kept only if the space graph gives exactly one
				// in-edge; that parent is recorded with addOrphanParent, otherwise the channel is
				// dropped.
				if(entry.getValue().getPathList().size() < 2) {
					// Channels listed here have a single space and will be discarded...
					// But first we need to find the parent space that directly contains them.
					// better ask the space graph...
					String orphanedSpaceHash = entry.getValue().getPathList().get(0);
					// check how many in-edges there are...
					SpaceGraph.Edge[] edges = sg.getEdgesIn(orphanedSpaceHash);
					if(edges!=null && edges.length==1) {
						// If there's only one in-edge, accept that as the parent
						String surrogateParentSpaceHash = edges[0].getSpaceHash();
						entry.getValue().addOrphanParent(surrogateParentSpaceHash);
					} else {
						// things get more complicated - discard the channel.
						channelIter.remove();
					}
				}
			}
			
			spaceDefinitions = new HashMap();
			for(ChannelDefinition cd:channels.values()) {
				// The path is walked from its last space back to its first, with depth falling by
				// one per step. For path [A,B,C], C gets 0, B -1 and A -2, and the offset below
				// turns these into 2, 1 and 0.
				int depth = 0;
				SpaceDefinition parent = null;
				for(int pathIndex = cd.getPathList().size() - 1;pathIndex >= 0; pathIndex--) {
					String spaceHash = cd.getPathList().get(pathIndex);
					SpaceDefinition sd = spaceDefinitions.get(spaceHash);	
					if(sd == null) {
						sd = new SpaceDefinition(spaceHash, depth);
						spaceDefinitions.put(spaceHash, sd);
					} else if(sd.getDepth() <= depth) {
						depth = sd.getDepth();
					} else {
						// push the existing space out to this depth
						sd.pushDepth(depth);
					}
					// Each space records the space before it in the path as a dependency of the
					// space after it.
					if(parent != null) {
						parent.addDependency(sd);
					}
					sd.addChannel(cd);
					depth -= 1;
					parent = sd;
				}
			}			
		}

		// Offset depths so the shallowest space is at depth zero...
		int minDepth = 0;
		// After offsetting, the leftmost space has depth 0 and maxDepth equals -minDepth, the
		// number of depth columns minus one.
		for(SpaceDefinition sd: spaceDefinitions.values()) {
			int depth = sd.getDepth();
			if(depth < minDepth) {
				minDepth = depth;
			}
		}
		for(SpaceDefinition sd: spaceDefinitions.values()) {
			sd.offsetDepth(-minDepth);
		}

		// Try improving the channel ordering...
		// Each channel can be swapped with each other.
		// Create initial shuffle - basically the original order of the channel list.
		int maxDepth = -minDepth;
		// The identity permutation scores the original LinkedHashMap order; Shuffle.get(position)
		// returns the index of a channel in channelList.
		int[] p = new int[channels.size()];
		for(int index = 0; index < p.length; index++) {
			p[index] = index;
		}
		Shuffle initialShuffle = new Shuffle(p);
		
		List<ChannelDefinition> channelList = new ArrayList(channels.values());
		List<Shuffle> results = new ArrayList();
		recurseShuffle(channelList, spaceDefinitions, initialShuffle, maxDepth, 0, results);
		// Every visited shuffle, including the initial one, is in results; the strict comparison
		// keeps the earliest on a tie.
		Shuffle best = initialShuffle;
		for(Shuffle shuffle:results) {
			if(shuffle.getBadness() < best.getBadness()) {
				best = shuffle;
			}
		}
		System.out.println(best.toString() + " (best)");

		// re-order channelList to reflect the best shuffle...
		List<ChannelDefinition> channelList2 = new ArrayList(channelList.size());
		for(int index = 0;index < channelList.size(); index++) {
			channelList2.add(channelList.get(best.get(index)));
		}
		// Columns are recomputed for the chosen shuffle against the unshuffled list, so group
		// start and end positions match indexes in channelList2.
		List<Column> columns = getColumnsForShuffle(best, channelList, spaceDefinitions, maxDepth);
		
		// produce viz
		IHDSNode diagram = generateDiagram(spaceDefinitions, channelList2, columns, modules, spaceNodes, aRequest);
		INKFResponse resp = aRequest.createResponseFrom(diagram);
		// EXPIRY_ALWAYS is set as the expiry and the MIME type marks the body as SVG.
		resp.setExpiry(INKFResponse.EXPIRY_ALWAYS);
		resp.setMimeType("image/svg+xml");
	}
	
	/**
	 * Depth-first search over reorderings: it scores aShuffle, appends it to aResults, and while
	 * badness stays above zero and fewer than six levels have been taken, branches into the
	 * shuffles offered by the worst-scoring column or columns.
	 */
	private void recurseShuffle(List<ChannelDefinition> aChannels, Map<String, SpaceDefinition> aSpaceDefinitions, Shuffle aShuffle, int aMaxDepth, int aRecurse, List<Shuffle> aResults) {
		List<Column> columns = getColumnsForShuffle(aShuffle, aChannels, aSpaceDefinitions, aMaxDepth);
		float totalBadness = 0.0f;
		Column baddest1 = null;
		Column baddest2 = null;
		float baddestValue = 0.0f;
		// Each deeper column counts 0.9 times the one before it (1, 0.9, 0.81, ...), so disorder
		// in the leftmost columns weighs most.
		float weight = 1.0f;
		for(Column col:columns) {
			float badness = weight * col.getBadness();
			totalBadness += badness;
			weight *= 0.9f;
			if(badness > baddestValue) {
				baddestValue = badness;
				baddest1 = col;
				baddest2 = null;
			} else if(badness == baddestValue) {
				// On a tie the second candidate is the latest tying column; a new strict maximum
				// clears it.
				baddest2 = col;
			}
		}

		aShuffle.setBadness(totalBadness);
		aResults.add(aShuffle);
		// A positive total means at least one column scored above zero, so baddest1 is set here.
		if(aRecurse < 6 && totalBadness > 0.0f) {
			List<Shuffle> shuffles = baddest1.getShuffles(aShuffle);
			for(Shuffle shuffle:shuffles) {
				recurseShuffle(aChannels, aSpaceDefinitions, shuffle, aMaxDepth, aRecurse+1, aResults);
			}
			if(baddest2 != null) {
				shuffles = baddest2.getShuffles(aShuffle);
				for(Shuffle shuffle:shuffles) {
					recurseShuffle(aChannels, aSpaceDefinitions, shuffle, aMaxDepth, aRecurse+1, aResults);
				}
			}
		}
	}
	
	/**
	 * Produces one Column per depth from 0 to aMaxDepth. Walking the channels in shuffled order,
	 * consecutive channels that meet the same space at that depth form one SpaceGroup [start,end),
	 * and channels with no space there form gap groups.
	 */
	private List<Column> getColumnsForShuffle(Shuffle aShuffle, List<ChannelDefinition> aChannels, Map<String, SpaceDefinition> aSpaceDefinitions, int aMaxDepth) {
		List<Column> columns = new ArrayList();
		
		for(int depth=0;depth <= aMaxDepth;depth++) {
			SpaceDefinition lastSpace = null;
			SpaceGroup lastGroup = null;

			Map<String,SpaceGroup> groups = new HashMap();
			List<SpaceGroup> groupList = new ArrayList();
			int c = 0;
			for(int j=0;j<aChannels.size();j++) {
				ChannelDefinition cd = aChannels.get(aShuffle.get(j));
				SpaceDefinition sd = null;
				boolean hasChannelThrough=false;
				// If a path has two spaces at this depth, the one nearest the path start wins,
				// because the loop runs backwards. Any space deeper than this depth marks the
				// channel as passing through.
				for(int i = cd.getPathList().size() - 1;i >= 0;i--) {
					String spaceHash = cd.getPathList().get(i);
					SpaceDefinition sd2 = aSpaceDefinitions.get(spaceHash);
					if(sd2.getDepth() == depth) {
						sd = sd2;
					} else if(sd2.getDepth() > depth) {
						hasChannelThrough = true;
					}
				}
				// Groups split on object identity. For example, positions 0 and 1 in space X, 2 in
				// none and 3 in X give X[0,2), gap[2,3), X[3,4).
				if(lastSpace != sd) {
					if(lastGroup != null) {
						lastGroup.setEnd(c);
					}
					SpaceGroup newGroup = new SpaceGroup(sd, c);
					// Only the first channel of a gap decides whether the gap is marked as passed
					// through.
					if(sd == null && hasChannelThrough) {
						newGroup.setHasChannelThrough();
					}
					groupList.add(newGroup);
					lastGroup = newGroup;
					lastSpace = sd;
				}
				c += 1;
			}
			// A trailing gap is dropped, and the last real group runs to the end of the channel
			// list. With no group at all, the column stays empty.
			if(lastGroup == null) {
			} else if(lastGroup.getSpace() == null) {
				groupList.remove(lastGroup);
			} else {
				lastGroup.setEnd(aChannels.size());
			}
			Column col = new Column(depth, groupList);
			columns.add(col);
		}
		return columns;
	}
	
	/**
	 * Moves the block of positions [aSrcStart,aSrcEnd) so that it lands before position aDest of
	 * the old order. Example: [0,1,2,3,4] with block [3,5) and dest 1 gives [0,3,4,1,2]; block
	 * [0,2) with dest 4 gives [2,3,0,1,4]. aDest must be below aSrcStart or at least aSrcEnd,
	 * otherwise the result array is written past its end.
	 */
	static Shuffle shuffleChannels(Shuffle aShuffle, int aSrcStart, int aSrcEnd, int aDest) {
		int[] result = new int[aShuffle.size()];
		int pos = 0;
		if(aDest < aSrcStart) {
			for(int i = 0;i < aDest;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i = aSrcStart;i < aSrcEnd;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i=aDest;i < aSrcStart;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i=aSrcEnd;i<aShuffle.size();i++) {
				result[pos++] = aShuffle.get(i);
			}
		} else {
			for(int i=0;i<aSrcStart;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i = aSrcEnd;i < aDest;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i=aSrcStart;i<aSrcEnd;i++) {
				result[pos++] = aShuffle.get(i);
			}
			for(int i=aDest;i<aShuffle.size();i++) {
				result[pos++] = aShuffle.get(i);
			}
		}
		return new Shuffle(result);
	}

	/**
	 * Channel heights are set first because every y coordinate comes from cumulative heights; then
	 * channel boxes are drawn, then the space bars, on a fixed 1024 by 1600 canvas.
	 */
	private IHDSNode generateDiagram(Map<String,SpaceDefinition> aSpaces, List<ChannelDefinition> aChannels, List<Column> aColumns, IRepDeployedModules aModules, IHDSNodeList aSpaceNodes, INKFRequestContext aContext) throws Exception {
		float diagramHeight = 1600.f;
		float diagramWidth = 1024.f;
		
		HDSBuilder builder = new HDSBuilder();
		builder.pushNode("svg");
		builder.addNode("@xmlns", "http://www.w3.org/2000/svg");
		builder.addNode("@version", "1.1");
		builder.addNode("@width",(int)diagramWidth);
		builder.addNode("@height",(int)diagramHeight);
		// The CSS is sourced as a resource and embedded as the text of the style element.
		builder.pushNode("style", aContext.source("res:/org/dorvitor/mod/architecture/bits/channel/style.css",String.class));
		builder.addNode("@type", "text/css");
		builder.popNode();
		
		builder.pushNode("g");
		builder.pushNode("rect");
		builder.addNode("@x", "0");
		builder.addNode("@y", "0");
		builder.addNode("@width", diagramWidth);
		builder.addNode("@height", diagramHeight);
		builder.addNode("@class", "bg");
		builder.popNode();
		
		int xs = 40; // x-step for space depth
		int ys = 10; // y-step for channels
		int xo = 350; // x-offset for right hand side
		int yo = ys / 4; // y-offset
		
		int minHeightForSpace = 8; // this is the minimum height for a channel if it's exclusive to the space
		
		// Calculate min channel height for each
		for(ChannelDefinition cd:aChannels) {
			String title = cd.getTitle(aModules);
			List<String> titleRows = Utils.splitIntoRows(title, 60, " /-");
			// The height is counted in ys units: three plus one per title row, with titles wrapped
			// at 60 characters on space, slash or hyphen.
			int height = 3 + titleRows.size();
			if(height < minHeightForSpace) {
				// A channel that is the only one in some space on its path is raised to 8 units.
				// For example, a two-row title gives 5, which becomes 8.
				boolean exclusive = false;
				for(String spaceHash:cd.getPathList()) {
					if(aSpaces.get(spaceHash).getChannels().size() == 1) {
						exclusive = true;
						break;
					}
				}
				if(exclusive) {
					height = minHeightForSpace;
				}
			}
			cd.setHeight(height);
		}
		
		// Generate each channel box
		int y=0;
		String[] palette = new String[]{"0834C3","B163A3","009B77","DD4124","D65076","EFC050","5B5EA6","98B4D4","DFCFBE"};
		for(ChannelDefinition cd:aChannels) {
			List<String> pathList = cd.getPathList();
			
			String spaceHash1 = aSpaces.get(pathList.get(0)).getSpaceHash();
			IHDSNode spaceNode = aSpaceNodes.filter(HDSPredicateFactory.namedChildStringEquals("hash", spaceHash1)).getFirstNode();
			// A public first space makes the box start at the left edge instead of at its depth
			// column.
			boolean isPublic = (spaceNode != null) && spaceNode.getFirstValue("public").toString().equals("true");
			
			int x0 = aSpaces.get(pathList.get(0)).getDepth() * xs;
			int x1 = isPublic ? 2 : x0;
			// x2 is the right edge of the last space's bar, whose width is xs/2 and which begins
			// at xo + depth*xs.
			int x2 = xo + aSpaces.get(pathList.get(pathList.size()-1)).getDepth() * xs + xs/2;
			// chTop sums the heights of earlier channels (0 for the first), and chBot adds this
			// one. A first channel of height 5 gives y = 2 + 10 = 12 and height 50 - 20 = 30.
			int chTop = getCummulativeHeightOfChannel(y-1, aChannels);
			int chBot = getCummulativeHeightOfChannel(y, aChannels);
			
			builder.pushNode("rect");
			builder.addNode("@x", x1);
			builder.addNode("@y", yo + chTop*ys + ys);
			builder.addNode("@width", x2 - x1);
			builder.addNode("@height", (chBot-chTop)*ys - ys*2);
			builder.addNode("@rc", 5);
			builder.addNode("@ry", 5);
			builder.addNode("@class", "channel");
			// Colours cycle through the nine palette entries by channel position.
			String rgb = palette[y%palette.length];
			builder.addNode("@style", "fill:#" + rgb);
			builder.popNode();

			boolean darkText = getTextColorFor(rgb);
			String title = cd.getTitle(aModules);
			List<String> titleRows = Utils.splitIntoRows(title, 60, " /-");
			for(int i = 0;i < titleRows.size();i++) {
				builder.pushNode("text", titleRows.get(i));
				builder.addNode("@x", x1 + 5);
				builder.addNode("@y", yo + chTop*ys + 25 + i*10);
				builder.addNode("@font-size", 10);
				builder.addNode("@text-anchor", "left");
				builder.addNode("@fill", darkText?"#000":"#FFF");
				builder.popNode();
			}			
			y+=1;
		}
		
		// Generate each column for visible space groups
		for(Column col:aColumns) {
			Column colMerged = col.getWithGapsMerged();
			for(SpaceGroup group:colMerged.getSpaceGroups()) {
				if(group.getSpace() != null) {
					int x = xo + col.getDepth() * xs;
					// The bar spans from before the group's first channel through its last one. It
					// starts 5 px above the first channel box and ends 5 px below the last,
					// because boxes inset by ys and bars by ys/2.
					int chTop = getCummulativeHeightOfChannel(group.getStart() - 1, aChannels);
					int chBot = getCummulativeHeightOfChannel(group.getEnd() - 1, aChannels);
					int y1 = yo + chTop*ys + ys/2;
					int height = (chBot - chTop)*ys - ys;
					builder.pushNode("rect");
					builder.addNode("@x", x);
					builder.addNode("@y", y1);
					builder.addNode("@rc", 5);
					builder.addNode("@ry", 5);
					builder.addNode("@width", xs/2);
					builder.addNode("@height", height);
					builder.addNode("@class", "space");
					builder.popNode();
					
					builder.pushNode("g");
					// The name is rotated to run upward, centred vertically on the bar and placed
					// at x + 13 inside it.
					builder.addNode("@transform", "translate(" + (x + xs/3) + " " + (y1+height/2) + ") rotate(-90)");
						
					String spaceHash = group.getSpace().getSpaceHash();
					ISpaceMeta spaceMeta = (ISpaceMeta)aModules.metadataForHash(spaceHash);
						
					builder.pushNode("text", spaceMeta.getName());
					builder.addNode("@x", 0);
					builder.addNode("@y", 0);
					builder.addNode("@class", "space-text");
					builder.popNode();
	
					builder.popNode();
				}
			}
		}
		
		return builder.getRoot();
	}
	
	/**
	 * Returns true when dark text should be used. The hex colour is decoded, signed bytes are
	 * lifted to 0-255, and luminance is weighted 0.2126/0.7152/0.0722 with a threshold of 128.
	 */
	private boolean getTextColorFor(String aRGB) {
		byte[] rgb = Utils.fromHexString(aRGB);
		int r = rgb[0]; if(r< 0)r+=256;
		int g = rgb[1]; if(g< 0)g+=256;
		int b = rgb[2]; if(b< 0)b+=256;
		// EFC050 gives 50.8 + 137.3 + 5.8 = 193.9, so dark text; 0834C3 gives 1.7 + 37.2 + 14.1 =
		// 53.0, so white text.
		float brightness = 0.2126f * r + 0.7152f*g + 0.0722f*b;
		return brightness > 128;
	}
	
	/**
	 * Sums the heights of channels 0 through aChannelIndex inclusive, so an index of -1 yields 0;
	 * setHeight must already have run on those channels.
	 */
	private int getCummulativeHeightOfChannel(int aChannelIndex,List<ChannelDefinition> aChannels) {
		int h = 0;
		for(int i = 0;i <= aChannelIndex;i++) {
			h += aChannels.get(i).getHeight();
		}
		return h;
	}
	
	/**
	 * Hashes the data with MD5 and turns the first three digest bytes into a six-digit hex colour
	 * through byteToHex.
	 */
	private String colourFromData(byte[] aBytes) throws Exception {
		MessageDigest md=MessageDigest.getInstance("MD5");
		md.update(aBytes);
		byte[] digest = md.digest();
		String r = byteToHex(digest[0]);
		String g = byteToHex(digest[1]);
		String b = byteToHex(digest[2]);
		return r + g + b;
	}
	
	private String byteToHex(byte aByte) {
		int i= aByte; 
		if(i<0) i+=256;
		// The byte is halved and raised by 128, which maps 0-255 onto 128-255 (0 becomes 80, 255
		// becomes ff), so each channel value is light and always two hex digits.
		i=128+(i/2);  // lighten
		String r = Integer.toHexString(i);
		if(r.length() == 1) r = "0" + r;
		return r;
	}
}

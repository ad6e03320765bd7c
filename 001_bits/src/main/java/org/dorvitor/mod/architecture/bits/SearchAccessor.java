/*
 * Maintains a full-text index of the deployed modules, their spaces and endpoints, and answers
 * ranked lookups against it. A "RawResults" request first makes sure an index exists, by
 * requesting the index resource or waiting for a running build. It then sends an escaped query to
 * active:textSearch, weights each hit by the kind of item it names, and returns hits with titles
 * and descriptions from module metadata. An "Index" request walks the module hierarchy, writes
 * items in batches through active:textIndexBatch and then marks the index built. mIndexDir and
 * mIndexBuilt are shared across threads; the spaceChanged callback, registered at commissioning,
 * clears both so the next query rebuilds.
 */
package org.dorvitor.mod.architecture.bits;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.dorvitor.container.ISpaceListener;
import org.dorvitor.ext.system.representation.IRepDeployedModules;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.meta.IModuleMeta;
import org.dorvitor.layer0.meta.IPhysicalEndpointMeta;
import org.dorvitor.layer0.meta.IPrototypeMeta;
import org.dorvitor.layer0.meta.IRepresentationMeta;
import org.dorvitor.layer0.meta.ISpaceElements;
import org.dorvitor.layer0.meta.ISpaceMeta;
import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.IMetaRepresentation;

public class SearchAccessor extends StandardAccessorImpl implements ISpaceListener
{
/**
 * Index directory as a file: URI string. Null means no build has run, the last one failed, or a
 * space change dropped it; non-null while mIndexBuilt is false means a build is running, which
 * waiting queries poll for.
 */
private volatile String mIndexDir;

	/**
	 * Batch of index items being assembled; it is used only on the synchronized onSearchIndex path
	 * and is replaced after each flush.
	 */
	private HDSBuilder mIndexSpecificationBuilder;

	/**
	 * Number of items in the current batch; reaching 400 triggers a flush.
	 */
	private int mIndexCount;

	private AtomicBoolean mIndexBuilt = new AtomicBoolean();

	public SearchAccessor()
	{
		// Instances are called concurrently, which is why shared state uses a volatile field, an
		// AtomicBoolean and synchronized build and reset methods.
		declareThreadSafe();
	}

	// ==================================================================================================================
	// Initialisation & cleanup
	// ==================================================================================================================

	public void postCommission(INKFRequestContext aContext) throws Exception
	{
		// Registration makes the kernel call spaceChanged when spaces change; preDecommission
		// removes it, so the two calls must stay paired.
		aContext.getKernelContext().getKernel().addSpaceListener(this);
	}

	public void preDecommission(INKFRequestContext aContext) throws Exception
	{
		aContext.getKernelContext().getKernel().removeSpaceListener(this);
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		// Any type other than the two below produces no response from this method.
		String type = aContext.getThisRequest().getArgumentValue("type");
		if (type.equals("Index"))
		{
			onSearchIndex(aContext);
		}
		else if (type.equals("RawResults"))
		{
			onRawResults(aContext);
		}
	}

	public void onRawResults(INKFRequestContext aContext) throws Exception
	{
		// Blocks until an index exists or the running build ends.
		lazyInitialiseIndex(aContext, true);
		String entityId = aContext.getThisRequest().getArgumentValue("entityId");
		// Query syntax in the id is escaped, so it is searched as plain text.
		entityId = String.valueOf(entityId).replaceAll("[\\\\+\\-!():^\\[\\]\"{}~*?|&/]", "\\\\$0");
		INKFRequest req = aContext.createRequest("active:textSearch");
		req.addArgument("directory", mIndexDir);
		req.addArgument("limit", "50");
		// Matches the id against the full text (d1) and the uncamelized text (d2), plus a prefix
		// match on d1. After the escaping above, an id such as a:b arrives here as a\:b.
		req.addArgumentByValue("operand", "d1:(" + entityId + ") d2:(" + entityId + ") d1:(" + entityId + "*)");
		IHDSNode rs = (IHDSNode) aContext.issueRequest(req);
		IHDSNodeList hits = rs.getNodes("/hits/hit");
		// Keyed by item hash, so when two hits share a hash, both use the later weighted score
		// below.
		Map<String, Float> scores = new HashMap<String, Float>();
		float maxScore = 0;

		/*
		 * we have a mix of result types from the search set
		 * so we need to adjust the raw scores to weight the different 
		 * result types
		 */		
		DecimalFormat df = new DecimalFormat("0.0000");
		for (IHDSNode hit : hits)
		{
			// The score arrives as text and is parsed with the four-decimal pattern; text that
			// cannot be parsed throws a ParseException.
			float score = df.parse((String)hit.getFirstValue("score")).floatValue();
			String hash = (String) hit.getFirstValue("field[1]/value");
			String type = (String) hit.getFirstValue("field[2]/value");
			// Modules weigh most, representations and prototypes next, then spaces, while
			// endpoints count half. Any other type, such as L or an empty type, keeps weight 1;
			// for example, a raw 0.5 on a module becomes 2.0.
			float weight = 1;
			if (type.equals("M"))
			{
				weight = 4;
			}
			if (type.equals("R"))
			{
				weight = 3;
			}
			if (type.equals("P"))
			{
				weight = 3;
			}
			if (type.equals("S"))
			{
				weight = 1.5f;
			}
			if (type.equals("E"))
			{
				weight = 0.5f;
			}
			score = score * weight;
			if (score > maxScore)
			{
				maxScore = score;
			}
			scores.put(hash, score);
		}

		// Resolves each hit's hash to the metadata that supplies its title and description.
		IRepDeployedModules modules = (IRepDeployedModules) aContext.source("active:moduleList",IRepDeployedModules.class);

		/*
		 * scale and finalise the search results
		 */
		HDSBuilder b = new HDSBuilder();
		b.pushNode("hits");
		for (IHDSNode hit : hits)
		{
			String hash = (String) hit.getFirstValue("field[1]/value");
			// Scaling by 0.02 and keeping only results above 0.002 drops any hit whose weighted
			// score is 0.1 or less. A module at 2.0 gives 0.04 and stays; an endpoint with raw
			// 0.15 weighs 0.075, scales to 0.0015 and is dropped.
			float score = 0.02f * scores.get(hash);
			if (score > 0.002f)
			{
				b.pushNode("hit");
				b.addNode("score", Float.toString(score));
				String type = (String) hit.getFirstValue("field[2]/value");
				IMetaRepresentation meta = modules.metadataForHash(hash);
				// A hash with no metadata still yields a hit, but one holding only its score.
				if (meta != null)
				{
					// The resolver id carries the item's type letter, e.g.
					// explorerSearchResolver-M for a module.
					addResultField(b, "resolverID", "explorerSearchResolver-" + type);
					addResultField(b, "documentID", hash);
					addResultField(b, "title", meta.getName());
					addResultField(b, "desc", meta.getDescription());
				}
				b.popNode();
			}
		}
		aContext.createResponseFrom(b.getRoot());
	}

	/**
	 * Appends one name/value field node under the hit currently open in the builder.
	 */
	private void addResultField(HDSBuilder b, String aName, String aValue)
	{
		b.pushNode("field");
		b.addNode("name", aName);
		b.addNode("value", aValue);
		b.popNode();
	}

	/**
	 * A null directory means no build has started, so the index resource is requested to start
	 * one. Otherwise a waiting caller polls every 50 ms until the running build finishes, or fails
	 * and clears the directory.
	 */
	private void lazyInitialiseIndex(INKFRequestContext aContext, boolean aWait) throws Exception
	{
		if (mIndexDir == null)
		{
			INKFRequest req = aContext.createRequest("res:/aebits/view/searchIndex");
			if (aWait)
			{
				// The synchronous request returns only when the requested index resource has
				// completed.
				aContext.issueRequest(req);
			}
			else
			{
				aContext.issueAsyncRequest(req);
			}
		}
		else
		{
			if (!mIndexBuilt.get() && aWait)
			{
				// wait for index, or for a failed build to clear the directory
				while (!mIndexBuilt.get() && mIndexDir != null)
				{
					// Polling ends when the build sets the flag or when the directory is cleared,
					// either by a failed build or by spaceChanged.
					Thread.sleep(50);
				}
			}
		}
	}

	/**
	 * Synchronized so only one build runs at a time, and spaceChanged, also synchronized, cannot
	 * drop the directory in the middle of a build.
	 */
	public synchronized void onSearchIndex(INKFRequestContext aContext) throws Exception
	{
		// A build queued behind one that has just finished has nothing left to do.
		if (mIndexBuilt.get())
		{
			return;
		}
		/*
		 * create the URI for the search index. We use the name of an
		 * arbitrary, temporary file to marshal the URI to something
		 * we know will be writable
		 */
		String indexDirName = "ExplorerSearchIndex" + System.currentTimeMillis();
		// createTempFile yields a file in the system temporary directory. The file is deleted at
		// once and only its parent is kept, so the index goes into a fresh directory named
		// ExplorerSearchIndex plus the current milliseconds.
		File temp = File.createTempFile(indexDirName, null);
		File tempDir = temp.getParentFile();
		temp.delete();
		File searchDirFile = new File(tempDir, indexDirName + File.separator);
		searchDirFile.mkdir();
		String searchDir = searchDirFile.toURI().toString();
		
		// Publishing the directory before the build makes concurrent queries wait in
		// lazyInitialiseIndex instead of requesting another build.
		mIndexDir = searchDir;
		try
		{
			resetIndex();
			IRepDeployedModules modules = (IRepDeployedModules) aContext.source("active:moduleList",
					IRepDeployedModules.class);
			IHDSNode list = modules.getHierarchy();
			// Indexing order is each module, then each of its spaces found at any depth under
			// spaces, then that space's endpoints and identifiers.
			for (IHDSNode module : list.getNodes("/modules/module"))
			{
				String mHash = (String) module.getFirstValue("hash");
				IModuleMeta moduleMeta = (IModuleMeta) modules.metadataForHash(mHash);
				indexItem(moduleMeta, null, mHash, aContext);
				for (IHDSNode space : module.getNodes("spaces//space"))
				{
					String spaceHash = (String) space.getFirstValue("hash");
					ISpaceMeta spaceMeta = (ISpaceMeta) modules.metadataForHash(spaceHash);
					indexItem(spaceMeta, null, spaceHash, aContext);
					ISpaceElements se = spaceMeta.getElements();
					IEndpoint lastEp = null;
					for (int i = 0; i < se.size(); i++)
					{
						IEndpoint ep = se.getPhysicalEndpoint(i);
						IIdentifier eid = se.getIdentifier(i);
						// Consecutive elements backed by the same endpoint object are indexed
						// once, under the first element's identifier. A repeat separated by
						// another endpoint is indexed again.
						if (ep != lastEp)
						{
							lastEp = ep;
							String epHash = modules.hashForComponent(ep);
							IMetaRepresentation epMeta = modules.metadataForHash(epHash);
							indexItem(epMeta, eid, epHash, aContext);
						}
						if (se.getDelegatedSpace(i) == null)
						{
							// this is a locally known active space so record it
							if (eid != null)
							{
								// Non-delegated identifiers are indexed under a hash built from
								// the space hash and the identifier, e.g. spaceHash/res:/x.
								String eHash = spaceHash + "/" + eid.toString();
								IMetaRepresentation eMeta = modules.metadataForHash(eHash);
								indexItem(eMeta, eid, eHash, aContext);
							}
						}
					}
				}
			}
			// Writes the final partial batch, which is empty if the last item filled a batch of
			// 400; the built flag is set only after this write succeeds.
			writeIndex(aContext);
			mIndexBuilt.set(true);
		}
		catch (Exception e)
		{
			// A failed build clears the directory, so the next query starts a new one.
			mIndexDir = null;
			throw e;
		}
	}

	private void resetIndex()
	{
		// Starts a new batch root that later items are pushed under.
		mIndexCount = 0;
		mIndexSpecificationBuilder = new HDSBuilder();
		mIndexSpecificationBuilder.pushNode("batch");
	}

	/**
	 * Builds two search texts for one item: d1 from the name, description and type-specific
	 * extras, and d2 from the uncamelized name, the identifier with colons turned into spaces and,
	 * for endpoints, the uncamelized grammar. The first matching instanceof branch sets the type
	 * letter, so metadata matching several interfaces gets the earliest letter; metadata matching
	 * none gets an empty type.
	 */
	private String indexItem(IMetaRepresentation aMeta, IIdentifier aId, String aHash, INKFRequestContext aContext)
			throws Exception
	{
		StringBuilder fullText = new StringBuilder(128);
		StringBuilder camelText = new StringBuilder(128);
		String rawName = aMeta.getName();
		fullText.append(rawName);
		fullText.append(' ');
		String camelName = unCamelize(rawName);
		camelText.append(camelName);
		camelText.append(' ');
		if (aId != null)
		{
			String id = aId.toString().replaceAll("\\:", " ");
			camelText.append(id);
			camelText.append(' ');
		}
		if (aMeta.getDescription() != null)
		{
			fullText.append(aMeta.getDescription());
			fullText.append(' ');
		}
		String type = "";
		if (aMeta instanceof IModuleMeta)
		{
			fullText.append(((IModuleMeta) aMeta).getSource().toString());
			type = "M";
		}
		else if (aMeta instanceof IPhysicalEndpointMeta)
		{
			type = "E";
		}
		else if (aMeta instanceof ISpaceMeta)
		{
			type = "S";
		}
		else if (aMeta instanceof IRepresentationMeta)
		{
			// Class names are split on dots so package segments become separate words, e.g.
			// a.b.Foo becomes a b Foo.
			String className = ((IRepresentationMeta) aMeta).getImplementation().getName();
			className = className.replaceAll("\\.", " ");
			fullText.append(className);
			type = "R";
		}
		else if (aMeta instanceof IPrototypeMeta)
		{
			String className = ((IPrototypeMeta) aMeta).getImplementation().getName();
			className = className.replaceAll("\\.", " ");
			fullText.append(className);
			fullText.append(' ');
			fullText.append(aHash);
			type = "P";
		}
		else if (aMeta instanceof IEndpointMeta)
		{
			String rawGrammar = ((IEndpointMeta) aMeta).getIdentifierGrammar().toString();
			fullText.append(rawGrammar);
			fullText.append(' ');
			String grammar = unCamelize(rawGrammar);
			camelText.append(grammar);
			fullText.append(' ');
			fullText.append(aHash);
			type = "L";
		}
		mIndexSpecificationBuilder.pushNode("item");
		addIndexField("hash", aHash, "NO", "YES");
		addIndexField("type", type, "NO", "YES");
		addIndexField("d1", fullText.toString(), "ANALYZED", "NO");
		addIndexField("d2", camelText.toString(), "ANALYZED", "NO");
		mIndexSpecificationBuilder.popNode();
		mIndexCount++;
		// Flushes every 400 items: the 400th item makes the count exceed 399, so the batch is
		// written and a fresh one is started.
		if (mIndexCount > 399)
		{
			writeIndex(aContext);
			resetIndex();
		}
		return fullText.toString();
	}

	/**
	 * onRawResults reads the stored hash and type back by position as field[1] and field[2], so
	 * items must keep adding these two fields first and in this order.
	 */
	private void addIndexField(String aName, String aValue, String aAnalyze, String aStore)
	{
		mIndexSpecificationBuilder.pushNode("field");
		mIndexSpecificationBuilder.addNode("@index", aAnalyze);
		mIndexSpecificationBuilder.addNode("@store", aStore);
		mIndexSpecificationBuilder.addNode("name", aName);
		mIndexSpecificationBuilder.addNode("value", aValue);
		mIndexSpecificationBuilder.popNode();
	}

	private void writeIndex(INKFRequestContext aContext) throws Exception
	{
		INKFRequest req = aContext.createRequest("active:textIndexBatch");
		req.addArgument("directory", mIndexDir);
		// Sends the whole batch built so far, by value, to the text index in the current
		// directory.
		req.addArgumentByValue("operand", mIndexSpecificationBuilder.getRoot());
		aContext.issueRequest(req);
	}

	/**
	 * Inserts a space before a capital that follows a non-capital, at each switch between digits
	 * and non-digits, and before the last capital of a run when a lowercase letter follows it. For
	 * example, HTTPServerAccessor2 becomes HTTP Server Accessor 2.
	 */
	private static String unCamelize(String aInput)
	{
		StringBuilder result = new StringBuilder();
		boolean lastUpper = false;
		boolean lastDigit = false;
		for (int i = 0; i < aInput.length(); i++)
		{
			char c = aInput.charAt(i);
			boolean upper = Character.isUpperCase(c);
			boolean digit = Character.isDigit(c);
			if (i > 0)
			{
				if ((upper && !lastUpper) || (digit != lastDigit))
				{
					result.append(" ");
				}
				if (lastUpper && upper)
				{
					if (i < aInput.length() - 1)
					{
						if (Character.isLowerCase(aInput.charAt(i + 1)))
						{
							result.append(" ");
						}
					}
				}
			}
			result.append(c);
			lastUpper = upper;
			lastDigit = digit;
		}
		return result.toString();
	}

	/**
	 * Clearing the directory makes the next query trigger a full rebuild. A change during a build
	 * waits for it to finish; the dropped index's files are deleted.
	 */
	public synchronized void spaceChanged()
	{
		// Clearing the flag stops onSearchIndex from returning early on the next build request.
		mIndexBuilt.set(false);
		if (mIndexDir != null)
		{
			// The directory is stored as a file: URI string, so it is converted back to a File
			// here.
			File dir = new File(URI.create(mIndexDir));
			// listFiles returns null when the path is not a readable directory, and that case is
			// mapped to an empty array. Only direct children are deleted before the directory
			// itself.
			for (File f : Objects.requireNonNullElse(dir.listFiles(), new File[0]))
			{
				f.delete();
			}
			dir.delete();
		}
		mIndexDir = null;
	}
}

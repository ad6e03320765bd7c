// Stand-in for the host kernel: the system module's documentation services over the modules' <docs> entries.
package org.dorvitor.ext.system;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.miscellaneous.PerFieldAnalyzerWrapper;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.similarities.ClassicSimilarity;
import org.apache.lucene.store.ByteBuffersDirectory;
import org.apache.lucene.store.Directory;
import org.dorvitor.container.impl.DeployedModules;
import org.dorvitor.container.impl.Kernel;
import org.dorvitor.container.impl.Module;
import org.dorvitor.layer0.meta.IEndpointMeta;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.urii.IMetaRepresentation;

/**
 * The documentation services, by argument type. Each deployed module declares its entries in its
 * module.xml as /docs/entry with id, title, category, eid (the element identifier it documents),
 * book, path (the document, a resource of the module) and desc. A document's name, in wiki links
 * and in the book map, is its entry id.
 * <ul>
 * <li>Search (active:nkseSearch): a query over the entries (fields id, eid, title, category, book,
 * text), giving /hits/hit with score and fields resolverID, documentID and title.</li>
 * <li>Resolver (active:nkseSearchResolver): documentID to the entry's path.</li>
 * <li>Entry (active:documentationEntry): id to the entry node.</li>
 * <li>Render (active:docRendererInner): docentry to HTML, its title and its document as wiki text.</li>
 * <li>Raw (active:rawDocRenderer): docsrc to HTML, {endpoint}hash{/endpoint} giving that endpoint's
 * name, grammar and description.</li>
 * <li>BookMap (active:documentBookMap): entry id to book.</li>
 * </ul>
 */
public class DocumentationAccessor extends StandardAccessorImpl
{
	public static final String RESOLVER_ID = "doc";
	private static final Pattern ENDPOINT = Pattern.compile("\\{endpoint\\}(.*?)\\{/endpoint\\}", Pattern.DOTALL);

	/** the modules the index was built from, and the index */
	private List<Module> mIndexed;
	private Directory mIndex;

	public DocumentationAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		String type = aContext.getThisRequest().getArgumentValue("type");
		Kernel kernel = (Kernel)aContext.getKernelContext().getKernel();
		switch (type == null ? "" : type)
		{
		case "Search":
			onSearch(aContext, kernel);
			break;
		case "Resolver":
			aContext.createResponseFrom(text(findEntry(kernel, aContext.getThisRequest().getArgumentValue("documentID")), "path"));
			break;
		case "Entry":
			onEntry(aContext, kernel);
			break;
		case "Render":
			onRender(aContext, kernel);
			break;
		case "Raw":
			onRaw(aContext, kernel);
			break;
		case "BookMap":
			onBookMap(aContext, kernel);
			break;
		default:
			throw new NKFException("Unknown documentation service", type);
		}
	}

	// ==================================================================================================================
	// Search
	// ==================================================================================================================

	private void onSearch(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		String operand = (String)aContext.source("arg:operand", String.class);
		int limit = 50;
		if (aContext.getThisRequest().argumentExists("limit"))
		{
			limit = Integer.parseInt(aContext.getThisRequest().getArgumentValue("limit").trim());
		}
		// identifiers are matched whole whatever the analyzer
		Map<String, Analyzer> keywords = new HashMap<String, Analyzer>();
		keywords.put("id", new KeywordAnalyzer());
		keywords.put("eid", new KeywordAnalyzer());
		keywords.put("book", new KeywordAnalyzer());
		Analyzer analyzer = new PerFieldAnalyzerWrapper(TextSearchAccessor.analyzer(aContext), keywords);
		org.apache.lucene.search.Query query = TextSearchAccessor.parse(operand, analyzer);
		synchronized (this)
		{
			try (DirectoryReader reader = DirectoryReader.open(index(aKernel)))
			{
				IndexSearcher searcher = new IndexSearcher(reader);
				// TF-IDF: a one-word field that matches scores idf squared, at least 1
				searcher.setSimilarity(new ClassicSimilarity());
				aContext.createResponseFrom(TextSearchAccessor.search(searcher, query, limit));
			}
		}
	}

	/** the index of every deployed entry, rebuilt when the deployed modules change */
	private Directory index(Kernel aKernel) throws Exception
	{
		List<Module> modules = aKernel.getModules();
		if (mIndex != null && modules.equals(mIndexed))
		{
			return mIndex;
		}
		Directory dir = new ByteBuffersDirectory();
		IndexWriterConfig config = new IndexWriterConfig(new StandardAnalyzer());
		config.setSimilarity(new ClassicSimilarity());
		try (IndexWriter w = new IndexWriter(dir, config))
		{
			for (Module m : modules)
			{
				if (m.mDocs == null)
				{
					continue;
				}
				for (IHDSNode entry : m.mDocs.getNodes("/docs/entry"))
				{
					String id = text(entry, "id");
					if (id.isEmpty())
					{
						continue;
					}
					Document doc = new Document();
					doc.add(new StoredField("resolverID", RESOLVER_ID));
					doc.add(new StoredField("documentID", id));
					doc.add(new TextField("title", text(entry, "title"), Field.Store.YES));
					doc.add(new StringField("id", id, Field.Store.NO));
					doc.add(new StringField("eid", text(entry, "eid"), Field.Store.NO));
					doc.add(new StringField("book", text(entry, "book"), Field.Store.NO));
					doc.add(new TextField("category", text(entry, "category"), Field.Store.NO));
					String all = text(entry, "title") + " " + text(entry, "category") + " " + text(entry, "desc") + " " + id + " " + text(entry, "eid");
					doc.add(new TextField(TextSearchAccessor.DEFAULT_FIELD, all, Field.Store.NO));
					w.addDocument(doc);
				}
			}
			w.commit();
		}
		if (mIndex != null)
		{
			mIndex.close();
		}
		mIndex = dir;
		mIndexed = modules;
		return dir;
	}

	// ==================================================================================================================
	// Entries
	// ==================================================================================================================

	/** the first deployed entry with the id, or an exception */
	private static IHDSNode findEntry(Kernel aKernel, String aId) throws NKFException
	{
		Module m = findModule(aKernel, aId);
		if (m == null)
		{
			throw new NKFException("Documentation entry not found", aId);
		}
		for (IHDSNode entry : m.mDocs.getNodes("/docs/entry"))
		{
			if (text(entry, "id").equals(aId.trim()))
			{
				return entry;
			}
		}
		return null;
	}

	/** the module that declares the entry with the id, or null */
	private static Module findModule(Kernel aKernel, String aId)
	{
		if (aId == null)
		{
			return null;
		}
		for (Module m : aKernel.getModules())
		{
			if (m.mDocs != null)
			{
				for (IHDSNode entry : m.mDocs.getNodes("/docs/entry"))
				{
					if (text(entry, "id").equals(aId.trim()))
					{
						return m;
					}
				}
			}
		}
		return null;
	}

	private void onEntry(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		IHDSNode entry = findEntry(aKernel, aContext.getThisRequest().getArgumentValue("id"));
		// a copy: the entry node, under a root of its own
		HDSBuilder b = new HDSBuilder();
		b.pushNode("entry");
		b.importChildren(entry);
		aContext.createResponseFrom(b.getRoot().getFirstNode("entry"));
	}

	private void onRender(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		IHDSNode entry = (IHDSNode)aContext.source("arg:docentry", IHDSNode.class);
		if (!"entry".equals(entry.getName()) && entry.getFirstNode("entry") != null)
		{
			entry = entry.getFirstNode("entry");
		}
		String path = text(entry, "path");
		StringBuilder html = new StringBuilder("<div class=\"doc\"><h1>");
		html.append(WikiParserAccessor.escape(text(entry, "title"))).append("</h1>");
		String source = path.isEmpty() ? null : load(aKernel, findModule(aKernel, text(entry, "id")), path);
		if (source == null)
		{
			html.append("<p>").append(WikiParserAccessor.escape(text(entry, "desc"))).append("</p>");
		}
		else if (path.matches(".*\\.x?html?$"))
		{
			// an HTML document: what its body holds
			Matcher body = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)").matcher(source);
			html.append(body.find() ? body.group(1) : source);
		}
		else
		{
			html.append(WikiParserAccessor.toXHTML(source));
		}
		aContext.createResponseFrom(html.append("</div>").toString()).setMimeType("text/html");
	}

	/** a document's text from its module's class loader (any module's when unknown), or null */
	private static String load(Kernel aKernel, Module aModule, String aPath) throws Exception
	{
		String name = aPath.startsWith("/") ? aPath.substring(1) : aPath;
		List<Module> modules = aKernel.getModules();
		if (aModule != null)
		{
			modules.add(0, aModule);
		}
		for (Module m : modules)
		{
			try (InputStream in = m.mLoader == null ? null : m.mLoader.getResourceAsStream(name))
			{
				if (in != null)
				{
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		return null;
	}

	private void onRaw(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		String src = (String)aContext.source("arg:docsrc", String.class);
		DeployedModules modules = new DeployedModules(aKernel.getModules());
		StringBuilder html = new StringBuilder("<div class=\"doc\">");
		Matcher m = ENDPOINT.matcher(src);
		int last = 0;
		while (m.find())
		{
			appendWiki(html, src.substring(last, m.start()));
			String hash = m.group(1).trim();
			IMetaRepresentation meta = modules.metadataForHash(hash);
			html.append("<div class=\"endpoint\">");
			if (meta == null)
			{
				html.append("<p>No endpoint ").append(WikiParserAccessor.escape(hash)).append("</p>");
			}
			else
			{
				html.append("<h2>").append(WikiParserAccessor.escape(orEmpty(meta.getName()))).append("</h2>");
				if (meta instanceof IEndpointMeta && ((IEndpointMeta)meta).getIdentifierGrammar() != null)
				{
					html.append("<p class=\"grammar\"><code>").append(WikiParserAccessor.escape(((IEndpointMeta)meta).getIdentifierGrammar())).append("</code></p>");
				}
				html.append("<p class=\"desc\">").append(WikiParserAccessor.escape(orEmpty(meta.getDescription()))).append("</p>");
			}
			html.append("</div>");
			last = m.end();
		}
		appendWiki(html, src.substring(last));
		aContext.createResponseFrom(html.append("</div>").toString()).setMimeType("text/html");
	}

	private static void appendWiki(StringBuilder aHtml, String aText)
	{
		if (!aText.trim().isEmpty())
		{
			aHtml.append(WikiParserAccessor.toXHTML(aText));
		}
	}

	private void onBookMap(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Module m : aKernel.getModules())
		{
			if (m.mDocs != null)
			{
				for (IHDSNode entry : m.mDocs.getNodes("/docs/entry"))
				{
					String id = text(entry, "id");
					String book = text(entry, "book");
					if (!id.isEmpty() && !book.isEmpty())
					{
						map.putIfAbsent(id, book);
					}
				}
			}
		}
		aContext.createResponseFrom(map);
	}

	/** a child's trimmed text, or "" */
	private static String text(IHDSNode aNode, String aChild)
	{
		Object v = aNode == null ? null : aNode.getFirstValue(aChild);
		return v == null ? "" : v.toString().trim();
	}

	private static String orEmpty(String aText)
	{
		return aText == null ? "" : aText;
	}
}

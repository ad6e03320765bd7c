// Stand-in for the host kernel: the system module's documentation services over the modules' <docs> entries.
package org.dorvitor.ext.system;

import static org.dorvitor.ext.system.WikiParserAccessor.escape;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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

/** The documentation services, by argument type, over each module's /docs/entry (id, title, category, eid, book, path, desc). */
public class DocumentationAccessor extends StandardAccessorImpl
{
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
		if (type.equals("Search"))
		{
			// identifiers are matched whole whatever the analyzer
			Analyzer kw = new KeywordAnalyzer();
			Analyzer analyzer = new PerFieldAnalyzerWrapper(TextSearchAccessor.analyzer(aContext), Map.of("id", kw, "eid", kw, "book", kw));
			synchronized (this)
			{
				try (DirectoryReader reader = DirectoryReader.open(index(kernel)))
				{
					IndexSearcher searcher = new IndexSearcher(reader);
					// TF-IDF: a one-word field that matches scores idf squared, at least 1
					searcher.setSimilarity(new ClassicSimilarity());
					aContext.createResponseFrom(TextSearchAccessor.search(aContext, searcher, analyzer));
				}
			}
		}
		else if (type.equals("Resolver"))
		{
			aContext.createResponseFrom(text(findEntry(kernel, aContext.getThisRequest().getArgumentValue("documentID")), "path"));
		}
		else if (type.equals("Entry"))
		{
			// a copy: the entry node, under a root of its own
			HDSBuilder b = new HDSBuilder();
			b.pushNode("entry");
			b.importChildren(findEntry(kernel, aContext.getThisRequest().getArgumentValue("id")));
			aContext.createResponseFrom(b.getRoot().getFirstNode("entry"));
		}
		else if (type.equals("Render"))
		{
			onRender(aContext, kernel);
		}
		else if (type.equals("Raw"))
		{
			onRaw(aContext, kernel);
		}
		else
		{
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (Module m : kernel.getModules())
			{
				for (IHDSNode entry : entries(m))
				{
					if (!text(entry, "id").isEmpty() && !text(entry, "book").isEmpty())
					{
						map.putIfAbsent(text(entry, "id"), text(entry, "book"));
					}
				}
			}
			aContext.createResponseFrom(map);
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
				for (IHDSNode entry : entries(m))
				{
					String id = text(entry, "id");
					Document doc = new Document();
					doc.add(new StoredField("resolverID", "doc"));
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
		}
		if (mIndex != null)
		{
			mIndex.close();
		}
		mIndex = dir;
		mIndexed = modules;
		return dir;
	}

	/** a module's entries that have an id */
	private static List<IHDSNode> entries(Module aModule)
	{
		List<IHDSNode> result = new ArrayList<IHDSNode>();
		if (aModule != null && aModule.mDocs != null)
		{
			for (IHDSNode entry : aModule.mDocs.getNodes("/docs/entry"))
			{
				if (!text(entry, "id").isEmpty())
				{
					result.add(entry);
				}
			}
		}
		return result;
	}

	/** the module that declares the entry with the id, or null */
	private static Module findModule(Kernel aKernel, String aId)
	{
		for (Module m : aKernel.getModules())
		{
			if (findEntry(m, aId) != null)
			{
				return m;
			}
		}
		return null;
	}

	private static IHDSNode findEntry(Module aModule, String aId)
	{
		for (IHDSNode entry : entries(aModule))
		{
			if (aId != null && text(entry, "id").equals(aId.trim()))
			{
				return entry;
			}
		}
		return null;
	}

	private static IHDSNode findEntry(Kernel aKernel, String aId) throws NKFException
	{
		IHDSNode entry = findEntry(findModule(aKernel, aId), aId);
		if (entry == null)
		{
			throw new NKFException("Documentation entry not found", aId);
		}
		return entry;
	}

	private void onRender(INKFRequestContext aContext, Kernel aKernel) throws Exception
	{
		IHDSNode entry = (IHDSNode)aContext.source("arg:docentry", IHDSNode.class);
		if (!"entry".equals(entry.getName()) && entry.getFirstNode("entry") != null)
		{
			entry = entry.getFirstNode("entry");
		}
		String path = text(entry, "path");
		String source = null;
		// the document from its module's class loader, else any module's
		List<Module> modules = aKernel.getModules();
		modules.add(0, findModule(aKernel, text(entry, "id")));
		for (Module m : modules)
		{
			InputStream in = source != null || path.isEmpty() || m == null || m.mLoader == null ? null : m.mLoader.getResourceAsStream(path.replaceFirst("^/", ""));
			if (in != null)
			{
				try (in)
				{
					source = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
			}
		}
		StringBuilder html = new StringBuilder("<div class=\"doc\"><h1>").append(escape(text(entry, "title"))).append("</h1>");
		if (source == null)
		{
			html.append("<p>").append(escape(text(entry, "desc"))).append("</p>");
		}
		else if (path.matches(".*\\.x?html?$"))
		{
			Matcher body = Pattern.compile("(?is)<body[^>]*>(.*?)(</body>|$)").matcher(source);
			html.append(body.find() ? body.group(1) : source);
		}
		else
		{
			html.append(WikiParserAccessor.toXHTML(source));
		}
		aContext.createResponseFrom(html.append("</div>").toString()).setMimeType("text/html");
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
			wiki(html, src.substring(last, m.start()));
			last = m.end();
			IMetaRepresentation meta = modules.metadataForHash(m.group(1).trim());
			if (meta == null)
			{
				html.append("<div class=\"endpoint\"><p>No endpoint ").append(escape(m.group(1).trim())).append("</p></div>");
				continue;
			}
			html.append("<div class=\"endpoint\"><h2>").append(escape(Objects.toString(meta.getName(), ""))).append("</h2>");
			if (meta instanceof IEndpointMeta && ((IEndpointMeta)meta).getIdentifierGrammar() != null)
			{
				html.append("<p class=\"grammar\"><code>").append(escape(((IEndpointMeta)meta).getIdentifierGrammar())).append("</code></p>");
			}
			html.append("<p class=\"desc\">").append(escape(Objects.toString(meta.getDescription(), ""))).append("</p></div>");
		}
		wiki(html, src.substring(last));
		aContext.createResponseFrom(html.append("</div>").toString()).setMimeType("text/html");
	}

	private static void wiki(StringBuilder aHtml, String aText)
	{
		if (!aText.isBlank())
		{
			aHtml.append(WikiParserAccessor.toXHTML(aText));
		}
	}

	/** a child's trimmed text, or "" */
	private static String text(IHDSNode aNode, String aChild)
	{
		Object v = aNode.getFirstValue(aChild);
		return v == null ? "" : v.toString().trim();
	}
}

// Stand-in for the host kernel: the system module's text index and search services, on Lucene.
package org.dorvitor.ext.system;

import java.io.File;
import java.net.URI;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.KeywordAnalyzer;
import org.apache.lucene.analysis.core.SimpleAnalyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexOptions;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/**
 * active:textIndexBatch adds one document per /batch/item to the index in the file: directory
 * given; active:textSearch parses operand with the classic query parser and returns /hits/hit
 * with score and the stored fields in order.
 */
public class TextSearchAccessor extends StandardAccessorImpl
{
	/** the default field of a query with none */
	public static final String DEFAULT_FIELD = "text";
	private static final int DEFAULT_LIMIT = 50;
	/** one writer at a time, and no search while a batch is written */
	private static final Object LOCK = new Object();

	public TextSearchAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		if ("Batch".equals(aContext.getThisRequest().getArgumentValue("type")))
		{
			onBatch(aContext);
		}
		else
		{
			onSearch(aContext);
		}
	}

	private void onBatch(INKFRequestContext aContext) throws Exception
	{
		IHDSNode batch = (IHDSNode)aContext.source("arg:operand", IHDSNode.class);
		Analyzer analyzer = analyzer(aContext);
		int count = 0;
		synchronized (LOCK)
		{
			try (Directory dir = directory(aContext); IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(analyzer)))
			{
				for (IHDSNode item : batch.getNodes("/batch/item"))
				{
					Document doc = new Document();
					for (IHDSNode field : item.getNodes("field"))
					{
						IndexableField f = field(field);
						if (f != null)
						{
							doc.add(f);
						}
					}
					w.addDocument(doc);
					count++;
				}
				w.commit();
			}
		}
		aContext.createResponseFrom(Integer.toString(count));
	}

	/** a field: @index ANALYZED (the default), NOT_ANALYZED or NO; @store YES (the default) or NO */
	private static IndexableField field(IHDSNode aField)
	{
		String name = (String)aField.getFirstValue("name");
		Object value = aField.getFirstValue("value");
		String index = (String)aField.getFirstValue("@index");
		String store = (String)aField.getFirstValue("@store");
		boolean analyzed = index == null || index.equalsIgnoreCase("ANALYZED");
		boolean indexed = analyzed || index.equalsIgnoreCase("NOT_ANALYZED");
		boolean stored = store == null || store.equalsIgnoreCase("YES");
		if (name == null || (!indexed && !stored))
		{
			return null;
		}
		FieldType type = new FieldType();
		type.setStored(stored);
		type.setTokenized(analyzed);
		type.setOmitNorms(indexed && !analyzed);
		type.setIndexOptions(!indexed ? IndexOptions.NONE : analyzed ? IndexOptions.DOCS_AND_FREQS_AND_POSITIONS : IndexOptions.DOCS);
		type.freeze();
		return new Field(name, value == null ? "" : value.toString(), type);
	}

	private void onSearch(INKFRequestContext aContext) throws Exception
	{
		String operand = (String)aContext.source("arg:operand", String.class);
		int limit = DEFAULT_LIMIT;
		if (aContext.getThisRequest().argumentExists("limit"))
		{
			limit = Integer.parseInt(aContext.getThisRequest().getArgumentValue("limit").trim());
		}
		Query query = parse(operand, analyzer(aContext));
		IHDSNode hits;
		synchronized (LOCK)
		{
			try (Directory dir = directory(aContext))
			{
				if (!DirectoryReader.indexExists(dir))
				{
					hits = search(null, query, limit);
				}
				else
				{
					try (DirectoryReader reader = DirectoryReader.open(dir))
					{
						hits = search(new IndexSearcher(reader), query, limit);
					}
				}
			}
		}
		aContext.createResponseFrom(hits);
	}

	/** the index directory: the file: URI in argument directory */
	private static Directory directory(INKFRequestContext aContext) throws Exception
	{
		String uri = aContext.getThisRequest().getArgumentValue("directory");
		if (uri == null)
		{
			throw new NKFException("Argument not found", "directory");
		}
		File f = new File(new URI(uri.trim()));
		f.mkdirs();
		return FSDirectory.open(f.toPath());
	}

	/** the analyzer named by argument analyzer, StandardAnalyzer by default */
	static Analyzer analyzer(INKFRequestContext aContext) throws Exception
	{
		String name = aContext.getThisRequest().argumentExists("analyzer") ? aContext.getThisRequest().getArgumentValue("analyzer") : null;
		String simple = name == null ? "StandardAnalyzer" : name.substring(name.lastIndexOf('.') + 1).trim();
		switch (simple)
		{
		case "StandardAnalyzer":
			return new StandardAnalyzer();
		case "WhitespaceAnalyzer":
			return new WhitespaceAnalyzer();
		case "KeywordAnalyzer":
			return new KeywordAnalyzer();
		case "SimpleAnalyzer":
			return new SimpleAnalyzer();
		default:
			throw new NKFException("Unknown analyzer", name);
		}
	}

	static Query parse(String aQuery, Analyzer aAnalyzer) throws NKFException
	{
		try
		{
			return new QueryParser(DEFAULT_FIELD, aAnalyzer).parse(aQuery);
		}
		catch (ParseException e)
		{
			throw new NKFException("Bad search query", aQuery, e);
		}
	}

	/** /hits/hit with score and the stored fields in order, as field with name and value; no searcher, no hits */
	static IHDSNode search(IndexSearcher aSearcher, Query aQuery, int aLimit) throws Exception
	{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("hits");
		if (aSearcher != null && aLimit > 0)
		{
			for (ScoreDoc sd : aSearcher.search(aQuery, aLimit).scoreDocs)
			{
				Document doc = aSearcher.storedFields().document(sd.doc);
				b.pushNode("hit");
				b.addNode("score", formatScore(sd.score));
				for (IndexableField f : doc.getFields())
				{
					b.pushNode("field");
					b.addNode("name", f.name());
					b.addNode("value", f.stringValue());
					b.popNode();
				}
				b.popNode();
			}
		}
		return b.getRoot();
	}

	/** "0.123456": read by DecimalFormat("0.0000") and Float.parseFloat alike */
	static String formatScore(float aScore)
	{
		return String.format(Locale.ROOT, "%.6f", aScore);
	}
}

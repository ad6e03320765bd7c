// Stand-in for the host kernel: the system module's text index and search services, on Lucene.
package org.dorvitor.ext.system;

import java.io.File;
import java.net.URI;
import java.util.Locale;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.core.WhitespaceAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

/** active:textIndexBatch (type Batch) and active:textSearch over the index in the file: directory */
public class TextSearchAccessor extends StandardAccessorImpl
{
	public static final String DEFAULT_FIELD = "text";
	/** one writer at a time, and no search while a batch is written */
	private static final Object LOCK = new Object();

	public TextSearchAccessor()
	{
		declareThreadSafe();
	}

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		File file = new File(new URI(aContext.getThisRequest().getArgumentValue("directory").trim()));
		file.mkdirs();
		synchronized (LOCK)
		{
			try (Directory dir = FSDirectory.open(file.toPath()))
			{
				if (!"Batch".equals(aContext.getThisRequest().getArgumentValue("type")))
				{
					try (DirectoryReader reader = DirectoryReader.indexExists(dir) ? DirectoryReader.open(dir) : null)
					{
						aContext.createResponseFrom(search(aContext, reader == null ? null : new IndexSearcher(reader), analyzer(aContext)));
					}
					return;
				}
				IHDSNode batch = (IHDSNode)aContext.source("arg:operand", IHDSNode.class);
				int count = 0;
				try (IndexWriter w = new IndexWriter(dir, new IndexWriterConfig(analyzer(aContext))))
				{
					for (IHDSNode item : batch.getNodes("/batch/item"))
					{
						Document doc = new Document();
						for (IHDSNode f : item.getNodes("field"))
						{
							// @index ANALYZED (the default) or NO; @store YES (the default) or NO
							String name = (String)f.getFirstValue("name");
							Object value = f.getFirstValue("value");
							String text = value == null ? "" : value.toString();
							boolean stored = !"NO".equalsIgnoreCase((String)f.getFirstValue("@store"));
							doc.add("NO".equalsIgnoreCase((String)f.getFirstValue("@index")) ? new StoredField(name, text) : new TextField(name, text, stored ? Field.Store.YES : Field.Store.NO));
						}
						w.addDocument(doc);
						count++;
					}
					w.commit();
				}
				aContext.createResponseFrom(Integer.toString(count));
			}
		}
	}

	/** StandardAnalyzer, or WhitespaceAnalyzer when argument analyzer names it */
	static Analyzer analyzer(INKFRequestContext aContext)
	{
		String name = aContext.getThisRequest().getArgumentValue("analyzer");
		return name != null && name.trim().endsWith("WhitespaceAnalyzer") ? new WhitespaceAnalyzer() : new StandardAnalyzer();
	}

	/** operand parsed and searched for limit hits: /hits/hit with score and the stored fields in order; no searcher, no hits */
	static IHDSNode search(INKFRequestContext aContext, IndexSearcher aSearcher, Analyzer aAnalyzer) throws Exception
	{
		String operand = (String)aContext.source("arg:operand", String.class);
		String limit = aContext.getThisRequest().getArgumentValue("limit");
		org.apache.lucene.search.Query query = new QueryParser(DEFAULT_FIELD, aAnalyzer).parse(operand);
		HDSBuilder b = new HDSBuilder();
		b.pushNode("hits");
		int n = limit == null ? 50 : Integer.parseInt(limit.trim());
		if (aSearcher != null && n > 0)
		{
			for (ScoreDoc sd : aSearcher.search(query, n).scoreDocs)
			{
				b.pushNode("hit");
				b.addNode("score", String.format(Locale.ROOT, "%.6f", sd.score));
				for (IndexableField f : aSearcher.storedFields().document(sd.doc).getFields())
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
}

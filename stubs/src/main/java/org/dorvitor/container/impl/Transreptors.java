// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.StringReader;

import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.representation.IHDSInversion;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.xml.util.XMLUtils;
import org.dorvitor.xml.xda.DOMXDA;
import org.dorvitor.xml.xda.IXDAReadOnly;
import org.w3c.dom.Document;

/** converts a representation to another class: String, Document, HDS, XDA, metas, field types */
public class Transreptors
{
	public Object transrept(Object aFrom, Class<?> aTo) throws Exception
	{
		if (aTo == null || aFrom == null || aTo.isInstance(aFrom))
		{
			return aFrom;
		}
		if (aFrom instanceof TraceDebugCapture)
		{
			return transrept(((TraceDebugCapture)aFrom).toHDS(), aTo);
		}
		if (aTo == String.class)
		{
			return isXML(aFrom) ? HDSFactory.serialize(toDocument(aFrom)) : aFrom.toString();
		}
		if (aTo == Document.class)
		{
			return toDocument(aFrom);
		}
		if (aTo == IHDSNode.class || aTo == IHDSInversion.class)
		{
			return HDSFactory.fromDOM(toDocument(aFrom));
		}
		if (aTo == IXDAReadOnly.class || aTo == DOMXDA.class)
		{
			return new DOMXDA(toDocument(aFrom), false);
		}
		if (aFrom instanceof String)
		{
			// a field type such as Integer or Boolean
			return aTo.getMethod("valueOf", String.class).invoke(null, ((String)aFrom).trim());
		}
		throw new NKFException("No transreptor", aFrom.getClass().getName() + " to " + aTo.getName());
	}

	private static boolean isXML(Object aFrom)
	{
		return aFrom instanceof Document || aFrom instanceof IHDSNode || aFrom instanceof DOMXDA || aFrom instanceof Meta;
	}

	private Document toDocument(Object aFrom) throws Exception
	{
		if (aFrom instanceof Document)
		{
			return (Document)aFrom;
		}
		if (aFrom instanceof DOMXDA)
		{
			return ((DOMXDA)aFrom).getDocument();
		}
		if (aFrom instanceof IHDSNode)
		{
			return HDSFactory.toDOM((IHDSNode)aFrom, true);
		}
		if (aFrom instanceof Meta)
		{
			Meta m = (Meta)aFrom;
			HDSBuilder b = new HDSBuilder();
			b.pushNode("meta");
			b.addNode("name", m.getName());
			b.addNode("desc", m.getDescription());
			if (m.getIconPath() != null)
			{
				b.addNode("icon", m.getIconPath());
			}
			m.addFields(b);
			return HDSFactory.toDOM(b.getRoot(), true);
		}
		if (aFrom instanceof String)
		{
			return XMLUtils.parse(new StringReader((String)aFrom));
		}
		throw new NKFException("No transreptor", aFrom.getClass().getName() + " to a document");
	}
}

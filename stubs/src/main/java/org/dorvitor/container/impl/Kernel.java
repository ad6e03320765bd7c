// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.dorvitor.container.IKernel;
import org.dorvitor.container.ISpaceListener;
import org.dorvitor.layer0.nkf.NKFException;
import org.dorvitor.layer0.nkf.impl.NKFContextImpl;
import org.dorvitor.layer0.nkf.impl.NKFRequestImpl;
import org.dorvitor.layer0.nkf.impl.NKFResponseReadOnlyImpl;
import org.dorvitor.layer0.representation.impl.HDSFactory;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.dorvitor.request.IRequestScopeLevel;
import org.dorvitor.request.impl.RequestScopeLevelImpl;
import org.dorvitor.scheduler.TraceDebugCapture;
import org.dorvitor.urii.IEndpoint;
import org.dorvitor.urii.IIdentifier;
import org.dorvitor.urii.ISpace;
import org.dorvitor.urii.impl.Version;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** The stand-in kernel: deploys module definitions, resolves requests through scopes, calls endpoints. */
public class Kernel implements IKernel
{
	private final List<Module> mModules = new CopyOnWriteArrayList<Module>();
	private final List<ISpaceListener> mListeners = new CopyOnWriteArrayList<ISpaceListener>();
	private final AtomicInteger mGeneration = new AtomicInteger();
	private final ExecutorService mExecutor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "kernel-async");
		t.setDaemon(true);
		return t;
	});
	private final KernelLogs mLogs = new KernelLogs();
	private final Transreptors mTransreptors = new Transreptors();

	public Kernel()
	{
		mLogs.getLogger().info("kernel started");
	}

	public Logger getLogger()
	{
		return mLogs.getLogger();
	}

	public KernelLogs getLogs()
	{
		return mLogs;
	}

	public ExecutorService getExecutor()
	{
		return mExecutor;
	}

	public List<Module> getModules()
	{
		return new ArrayList<Module>(mModules);
	}

	public void addSpaceListener(ISpaceListener aListener)
	{
		mListeners.add(aListener);
	}

	public void removeSpaceListener(ISpaceListener aListener)
	{
		mListeners.remove(aListener);
	}

	public ISpace getSpace(IIdentifier aId, Version aMin, Version aMax)
	{
		for (Module m : mModules)
		{
			for (Space s : m.mSpaces)
			{
				if (s.mId.equals(aId.toString()) && compare(m.mVersion, aMin.toString()) >= 0 && compare(m.mVersion, aMax.toString()) <= 0)
				{
					return s;
				}
			}
		}
		return null;
	}

	private static int compare(String aA, String aB)
	{
		String[] a = aA.split("\\.");
		String[] b = aB.split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++)
		{
			int d = Integer.parseInt(i < a.length ? a[i] : "0") - Integer.parseInt(i < b.length ? b[i] : "0");
			if (d != 0)
			{
				return d;
			}
		}
		return 0;
	}

	/** an imported space: one of the importing module's own spaces first, else a public one */
	public Space findSpace(String aId, Module aFrom)
	{
		if (aFrom != null)
		{
			for (Space s : aFrom.mSpaces)
			{
				if (s.mId.equals(aId))
				{
					return s;
				}
			}
		}
		for (Module m : mModules)
		{
			for (Space s : m.mSpaces)
			{
				if (s.mPublic && s.mId.equals(aId))
				{
					return s;
				}
			}
		}
		return null;
	}

	// ==================================================================================================================
	// Deployment
	// ==================================================================================================================

	public Module deploy(InputStream aModuleXml, ClassLoader aLoader, URI aSource) throws Exception
	{
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Document d = f.newDocumentBuilder().parse(aModuleXml);
		Element root = d.getDocumentElement();
		Module m = new Module();
		m.mId = text(root, "id");
		m.mVersion = text(root, "version");
		m.mName = text(root, "name");
		m.mDesc = orEmpty(text(root, "desc"));
		m.mSource = aSource;
		m.mLoader = aLoader;
		m.mHash = Integer.toHexString((m.mId + ":" + m.mVersion).hashCode());
		Element docs = child(root, "docs");
		if (docs != null)
		{
			Document dd = f.newDocumentBuilder().newDocument();
			dd.appendChild(dd.importNode(docs, true));
			m.mDocs = HDSFactory.fromDOM(dd);
		}
		for (Element s : children(root, "space"))
		{
			parseSpace(s, m, null);
		}
		mModules.add(m);
		mGeneration.incrementAndGet();
		for (Space s : m.mSpaces)
		{
			for (Physical p : s.mPhysicals)
			{
				if (p.mEndpoint instanceof StandardAccessorImpl)
				{
					((StandardAccessorImpl)p.mEndpoint).postCommission(commissionContext(s, p));
				}
			}
		}
		getLogger().info("deployed module " + m);
		spacesChanged();
		return m;
	}

	public void undeploy(Module aModule) throws Exception
	{
		for (Space s : aModule.mSpaces)
		{
			for (Physical p : s.mPhysicals)
			{
				if (p.mEndpoint instanceof StandardAccessorImpl)
				{
					((StandardAccessorImpl)p.mEndpoint).preDecommission(commissionContext(s, p));
				}
			}
		}
		mModules.remove(aModule);
		mGeneration.incrementAndGet();
		getLogger().info("removed module " + aModule);
		spacesChanged();
	}

	private NKFContextImpl commissionContext(Space aSpace, Physical aPhysical)
	{
		return new NKFContextImpl(this, new NKFRequestImpl("commission:" + aPhysical.mId, null), RequestScopeLevelImpl.createRootScopeLevel(aSpace), aPhysical.mEndpoint);
	}

	private void spacesChanged()
	{
		for (ISpaceListener l : mListeners)
		{
			l.spaceChanged();
		}
	}

	private Space parseSpace(Element aSpaceEl, Module aModule, Space aParent) throws Exception
	{
		Space s = new Space();
		s.mId = text(aSpaceEl, "id");
		s.mName = orDefault(text(aSpaceEl, "name"), s.mId);
		s.mDesc = orEmpty(text(aSpaceEl, "desc"));
		s.mPublic = aParent == null && "true".equals(aSpaceEl.getAttribute("public"));
		s.mModule = aModule;
		s.mParent = aParent;
		String hash = aModule.mHash + "/" + Integer.toHexString(s.mId.hashCode());
		for (Space other : aModule.mSpaces)
		{
			if (other.mHash.equals(hash))
			{
				hash = hash + aModule.mSpaces.size();
			}
		}
		s.mHash = hash;
		aModule.mSpaces.add(s);
		Map<String, Physical> byClass = new HashMap<String, Physical>();
		for (Node n = aSpaceEl.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (!(n instanceof Element))
			{
				continue;
			}
			Element el = (Element)n;
			switch (el.getTagName())
			{
			case "endpoint":
			case "overlay":
				org.dorvitor.container.impl.Element e = newElement(s, el);
				e.mKind = el.getTagName().equals("overlay") ? org.dorvitor.container.impl.Element.Kind.OVERLAY : org.dorvitor.container.impl.Element.Kind.ENDPOINT;
				e.mGrammar = text(el, "grammar");
				e.mIdentifier = orDefault(e.mId, e.mGrammar);
				e.mRep = text(el, "rep");
				for (Element arg : children(el, "arg"))
				{
					e.mArgs.put(arg.getAttribute("name"), arg.getTextContent().trim());
				}
				String proto = el.getAttribute("prototype");
				String className = proto.isEmpty() ? text(el, "class") : null;
				Physical p = className == null ? null : byClass.get(className);
				if (p == null)
				{
					IEndpoint instance = (IEndpoint)(className != null ? aModule.mLoader.loadClass(className) : findPrototype(proto, aModule).mClass).getDeclaredConstructor().newInstance();
					p = newPhysical(s, className != null ? instance.getClass().getSimpleName() : e.mId, instance, e.mName, e.mDesc);
					if (className != null)
					{
						byClass.put(className, p);
					}
				}
				e.mPhysical = p;
				if (e.mKind == org.dorvitor.container.impl.Element.Kind.OVERLAY)
				{
					p.mElement = e;
					e.mInner = parseSpace(child(el, "space"), aModule, s);
				}
				break;
			case "import":
				org.dorvitor.container.impl.Element imp = newElement(s, el);
				imp.mKind = org.dorvitor.container.impl.Element.Kind.IMPORT;
				imp.mImport = el.getTextContent().trim();
				imp.mName = "Import " + imp.mImport;
				imp.mPhysical = newPhysical(s, "import:" + imp.mImport, new ImportEndpoint(imp.mImport), imp.mName, "");
				imp.mPhysical.mElement = imp;
				break;
			case "prototype":
				Prototype pr = new Prototype();
				pr.mId = text(el, "id");
				pr.mName = orDefault(text(el, "name"), pr.mId);
				pr.mDesc = orEmpty(text(el, "desc"));
				pr.mIcon = text(el, "icon");
				pr.mSpace = s;
				@SuppressWarnings("unchecked")
				Class<IEndpoint> c = (Class<IEndpoint>)aModule.mLoader.loadClass(text(el, "class"));
				pr.mClass = c;
				s.mPrototypes.add(pr);
				break;
			case "representation":
				Representation r = new Representation();
				r.mId = text(el, "id");
				r.mName = orDefault(text(el, "name"), r.mId);
				r.mDesc = orEmpty(text(el, "desc"));
				r.mClass = aModule.mLoader.loadClass(text(el, "class"));
				r.mSpace = s;
				s.mRepresentations.add(r);
				org.dorvitor.container.impl.Element re = newElement(s, el);
				re.mKind = org.dorvitor.container.impl.Element.Kind.REPRESENTATION;
				re.mIdentifier = r.mId;
				re.mPhysical = newPhysical(s, r.mId, r, r.mName, r.mDesc);
				break;
			case "space":
				parseSpace(el, aModule, s);
				break;
			default:
			}
		}
		return s;
	}

	private org.dorvitor.container.impl.Element newElement(Space aSpace, Element aEl)
	{
		org.dorvitor.container.impl.Element e = new org.dorvitor.container.impl.Element();
		e.mId = text(aEl, "id");
		e.mName = orDefault(text(aEl, "name"), orDefault(e.mId, text(aEl, "grammar")));
		e.mDesc = orEmpty(text(aEl, "desc"));
		e.mDoc = text(aEl, "doc");
		e.mSpace = aSpace;
		e.mKernel = this;
		aSpace.mElements.add(e);
		return e;
	}

	private Physical newPhysical(Space aSpace, String aId, IEndpoint aEndpoint, String aName, String aDesc)
	{
		Physical p = new Physical();
		p.mId = aId;
		p.mEndpoint = aEndpoint;
		p.mSpace = aSpace;
		p.mName = aName == null ? aId : aName;
		p.mDesc = aDesc;
		aSpace.mPhysicals.add(p);
		return p;
	}

	private Prototype findPrototype(String aId, Module aModule) throws NKFException
	{
		List<Module> modules = new ArrayList<Module>(mModules);
		modules.add(0, aModule);
		for (Module m : modules)
		{
			for (Space s : m.mSpaces)
			{
				for (Prototype p : s.mPrototypes)
				{
					if (p.mId.equals(aId))
					{
						return p;
					}
				}
			}
		}
		throw new NKFException("Prototype not found", aId);
	}

	private static String text(Element aEl, String aChild)
	{
		Element c = child(aEl, aChild);
		return c == null ? null : c.getTextContent().trim();
	}

	private static String orDefault(String aText, String aDefault)
	{
		return aText == null ? aDefault : aText;
	}

	private static String orEmpty(String aText)
	{
		return orDefault(aText, "");
	}

	private static Element child(Element aEl, String aName)
	{
		List<Element> list = children(aEl, aName);
		return list.isEmpty() ? null : list.get(0);
	}

	private static List<Element> children(Element aEl, String aName)
	{
		List<Element> result = new ArrayList<Element>();
		for (Node n = aEl.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n instanceof Element && ((Element)n).getTagName().equals(aName))
			{
				result.add((Element)n);
			}
		}
		return result;
	}

	// ==================================================================================================================
	// Resolution and requests
	// ==================================================================================================================

	/** finds the element for a request in its scope, or null */
	public Resolution resolve(NKFRequestImpl aRequest, IRequestScopeLevel aScope, TraceDebugCapture aCapture)
	{
		for (IRequestScopeLevel level = aScope; level != null; level = level.getParent())
		{
			List<Space> path = new ArrayList<Space>();
			Resolution r = resolveIn((Space)level.getSpace(), aRequest, aCapture, path, new HashSet<Space>());
			if (r != null)
			{
				// the endpoint's own space goes at the head, over the spaces it was reached through
				IRequestScopeLevel scope = aScope;
				for (Space s : path)
				{
					if (scope.getSpace() != s)
					{
						scope = new RequestScopeLevelImpl(s, scope);
					}
				}
				r.mScope = scope;
				return r;
			}
		}
		return null;
	}

	private Resolution resolveIn(Space aSpace, NKFRequestImpl aRequest, TraceDebugCapture aCapture, List<Space> aPath, Set<Space> aSeen)
	{
		if (!aSeen.add(aSpace))
		{
			return null;
		}
		aPath.add(aSpace);
		if (aCapture != null)
		{
			aCapture.enterSpace(aSpace.toString());
		}
		try
		{
			// the space's own resources come before what it imports
			String id = aRequest.getIdentifier();
			if (aRequest.getEndpointId() == null && id.startsWith("res:/") && aSpace.mModule != null && isFile(aSpace.getClassLoader().getResource(id.substring(5))))
			{
				return new Resolution(ResourceEndpoint.element(aSpace), java.util.Collections.<String, String>emptyMap());
			}
			for (org.dorvitor.container.impl.Element e : aSpace.mElements)
			{
				Map<String, String> captured = e.match(aRequest);
				if (aCapture != null && e.mGrammar != null)
				{
					aCapture.element(e.mGrammar, captured != null);
				}
				if (captured != null)
				{
					return new Resolution(e, captured);
				}
				Space delegated = e.mKind == org.dorvitor.container.impl.Element.Kind.IMPORT || e.mKind == org.dorvitor.container.impl.Element.Kind.OVERLAY ? e.getDelegated() : null;
				if (delegated != null)
				{
					int size = aPath.size();
					Resolution r = resolveIn(delegated, aRequest, aCapture, aPath, aSeen);
					if (r != null && e.mKind == org.dorvitor.container.impl.Element.Kind.OVERLAY)
					{
						// the overlay takes the request and passes it on into its space
						aPath.subList(size, aPath.size()).clear();
						return new Resolution(e, java.util.Collections.<String, String>emptyMap());
					}
					if (r != null)
					{
						return r;
					}
				}
			}
			aPath.remove(aPath.size() - 1);
			return null;
		}
		finally
		{
			if (aCapture != null)
			{
				aCapture.leaveSpace();
			}
		}
	}

	/** a resource that is a file, not a folder */
	private static boolean isFile(java.net.URL aUrl)
	{
		try
		{
			return aUrl != null && (aUrl.getProtocol().equals("file") ? new java.io.File(aUrl.toURI()).isFile() : !aUrl.toString().endsWith("/"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public NKFResponseReadOnlyImpl<Object> issue(NKFRequestImpl aRequest, IRequestScopeLevel aScope) throws Exception
	{
		Resolution r = resolve(aRequest, aScope, null);
		if (r == null)
		{
			throw new NKFException("Request Resolution Failure", aRequest.getIdentifier());
		}
		NKFRequestImpl inner = aRequest.copy(aRequest.getIdentifier());
		for (Map.Entry<String, String> arg : r.mElement.mArgs.entrySet())
		{
			inner.getArguments().put(arg.getKey(), new NKFRequestImpl.Ref(arg.getValue()));
		}
		inner.getArguments().putAll(r.mCaptured);
		NKFContextImpl context = new NKFContextImpl(this, inner, r.mScope, r.getEndpoint());
		((StandardAccessorImpl)r.getEndpoint()).onRequest(context);
		NKFResponseReadOnlyImpl<Object> resp = context.getResponse();
		Class<?> wanted = aRequest.getRepresentationClass();
		if (wanted != null && resp.getRepresentation() != null && !wanted.isInstance(resp.getRepresentation()))
		{
			resp = resp.with(transrept(resp.getRepresentation(), wanted));
		}
		return resp;
	}

	public NKFResponseReadOnlyImpl<Object> response(Object aRepresentation)
	{
		return new NKFResponseReadOnlyImpl<Object>(aRepresentation, mGeneration::get);
	}

	public Object transrept(Object aRepresentation, Class<?> aClass) throws Exception
	{
		return mTransreptors.transrept(aRepresentation, aClass);
	}

	/** the scope of a request from outside: every public space of every deployed module */
	public IRequestScopeLevel getPublicScope(ISpace aHead)
	{
		IRequestScopeLevel scope = null;
		List<Module> modules = getModules();
		for (int i = modules.size() - 1; i >= 0; i--)
		{
			ISpace[] spaces = modules.get(i).getPublicSpaces();
			for (int j = spaces.length - 1; j >= 0; j--)
			{
				scope = new RequestScopeLevelImpl(spaces[j], scope);
			}
		}
		return aHead == null ? scope : new RequestScopeLevelImpl(aHead, scope);
	}
}

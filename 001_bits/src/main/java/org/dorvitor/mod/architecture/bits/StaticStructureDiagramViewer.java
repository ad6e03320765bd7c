/*
 * Renders the panel for a space structure diagram from the defaults argument as an HDS tree: a
 * script, a form of controls, and an empty container whose url and scale attributes describe the
 * diagram to load. One generated svgId ties these together, because the script, every button and
 * select handler, and all control ids are derived from it. Select controls are preselected from
 * the defaults, and response headers wrap the result as a wide control panel titled from the
 * defaults.
 */
package org.dorvitor.mod.architecture.bits;

import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.representation.IHDSNodeList;
import org.dorvitor.layer0.representation.impl.HDSBuilder;
import org.dorvitor.mod.architecture.MenuAccessor;
import org.dorvitor.mod.architecture.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;

public class StaticStructureDiagramViewer extends StandardAccessorImpl
{

	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		// The defaults supply the title, roots, scale, decorator, depth, lib and module; any of
		// them may be absent.
		IHDSNode defaults = (IHDSNode) aContext.source("arg:defaults", IHDSNode.class);
		String title = (String) defaults.getFirstValue("title");
		String url = "/tools/ae/view/StaticStructureDiagram?";
		String rootHash = null;
		IHDSNodeList rootNodes = defaults.getNodes("root");
		// Every root is appended as a query parameter and the first is remembered. With roots h1
		// and h2, the url becomes /tools/ae/view/StaticStructureDiagram?&root=h1&root=h2.
		for (IHDSNode rootNode : rootNodes)
		{
			if (rootHash == null)
			{
				rootHash = (String)rootNode.getValue();
			}
			url = url + "&root=" + rootNode.getValue();
		}
		String scale = (String) defaults.getFirstValue("scale");
		if (scale == null)
		{
			// A missing scale falls back to 1.0, which is written to both the hidden input and the
			// container.
			scale = "1.0";
		}
		String decorator = (String) defaults.getFirstValue("decorator");
		String depth = (String) defaults.getFirstValue("depth");
		String lib = (String) defaults.getFirstValue("lib");
		String module = (String) defaults.getFirstValue("module");
		if (decorator != null)
		{
			url = url + "&decorator=" + decorator;
		}
		// The same string names the container, the form (form plus id) and each control (id plus
		// scale, module, lib, depth or shading).
		String svgId = "svg" + Utils.getUniqueId();
		StringBuilder script = new StringBuilder();
		// The script is wrapped in HTML comment markers. Once the container is ready, it calls
		// initLinksRaw for module and space elements and then doSVGUpdate for this diagram.
		script.append("<!--\n");
		script.append("$('#" + svgId + "').ready(function() {");
		script.append("initLinksRaw('.el-module','gMenuModule'); ");
		script.append("initLinksRaw('.el-space','gMenuSpace'); ");
		script.append("doSVGUpdate('" + svgId + "' ); ");
		script.append("}); ");
		script.append("\n-->");
		HDSBuilder b = new HDSBuilder();
		b.pushNode("div");
		b.addNode("@svgId", svgId);
		if (title != null)
		{
			b.addNode("@tabtitle", title);
		}
		// A single root passes its hash to the explorer template; several roots, or none, pass
		// null.
		MenuAccessor.addExplorerTemplate(b, aContext, (rootNodes.size() == 1) ? rootHash : null, "StaticStructureDiagram", null);
		b.addNode("@tabicon", "ui-icon-ae ui-icon-ae-ssd");
		b.pushNode("script", script.toString());
		b.addNode("@type", "text/javascript");
		b.popNode();
		
		// the form holds hidden inputs to retain state and also the controls to modify the transform
		b.pushNode("form");
		b.addNode("@id", "form" + svgId);
		// Carries the scale as a form value named scale, with an id derived from svgId.
		b.pushNode("input");
		b.addNode("@type", "hidden");
		b.addNode("@id", svgId+"scale");
		b.addNode("@value", scale);
		b.addNode("@name","scale");
		b.popNode();
		
		// diagram controls
		b.pushNode("div");
		b.addNode("@style","margin:0.5em 0;");
		b.addNode("@class","row");
		b.pushNode("div");
		b.addNode("@class","col-sm-4");
		b.pushNode("div");
		b.addNode("@class","btn-group");
		b.pushNode("button","-");
		b.addNode("@type", "button");
		b.addNode("@class", "btn btn-default");
		b.addNode("@title", "smaller");
		// The zoom, refresh and download handlers each receive svgId, so every call names this
		// diagram's id.
		b.addNode("@onclick", "javascript:doSmaller('" + svgId + "')");
		b.popNode();
		b.pushNode("button","+");
		b.addNode("@type", "button");
		b.addNode("@class", "btn btn-default");
		b.addNode("@title", "larger");
		b.addNode("@onclick", "javascript:doLarger('" + svgId + "')");
		b.popNode();
		b.pushNode("button");
		b.addNode("@type", "button");
		b.addNode("@class", "btn btn-default");
		b.addNode("@title", "refresh");
		b.addNode("@onclick", "javascript:doSVGUpdate('" + svgId + "')");
		b.pushNode("span");
		b.addNode("@class", "icon-refresh");
		b.popNode(); // span
		b.popNode(); // button
		b.pushNode("button");
		b.addNode("@type", "button");
		b.addNode("@class", "btn btn-default");
		b.addNode("@title", "download");
		b.addNode("@onclick", "javascript:downloadSVG('" + svgId + "')");
		b.pushNode("span");
		b.addNode("@class", "icon-download-alt");
		b.popNode(); // span
		b.popNode(); // button
		b.pushNode("a");
		b.addNode("@class", "btn btn-default");
		b.addNode("@title", "settings");
		b.addNode("@href", "/tools/ae/view/editSettings");
		b.pushNode("span");
		b.addNode("@class", "icon-cog");
		b.popNode(); // span
		b.popNode(); // a
		b.popNode();//button-group
		b.popNode();//div
		
		b.pushNode("div");
		b.addNode("@class","col-sm-2");
		b.pushNode("select");
		b.addNode("@name", "module");
		b.addNode("@id", svgId+"module");
		b.addNode("@class","form-control");
		b.addNode("@onchange", "javascript:doSVGUpdate('" + svgId + "')");
		// A null module default matches no option, so no option is marked selected and the HTML
		// default applies.
		writeOption(b, "Hide Module" ,"hide" , module);
		writeOption(b, "Show Module" ,"show" , module);
		b.popNode();
		b.popNode();
		
		b.pushNode("div");
		b.addNode("@class","col-sm-2");
		b.pushNode("select");
		b.addNode("@id", svgId+"lib");
		b.addNode("@name", "lib");
		b.addNode("@class","form-control");
		b.addNode("@onchange", "javascript:doSVGUpdate('" + svgId + "')");
		writeOption(b, "Hide Libraries" ,"hide" , lib);
		writeOption(b, "Merge Libraries" ,"merge" , lib);
		writeOption(b, "Show Libraries" ,"show" , lib);
		b.popNode();
		b.popNode();
		
		b.pushNode("div");
		b.addNode("@class","col-sm-2");
		b.pushNode("select");
		b.addNode("@name", "depth");
		b.addNode("@id", svgId+"depth");
		b.addNode("@class","form-control");
		b.addNode("@onchange", "javascript:doSVGUpdate('" + svgId + "')");
		// Depth options are all, module, and 1 to 9; the depth default preselects the matching
		// value.
		writeOption(b, "Depth All" ,"all" , depth);
		writeOption(b, "Module Depth" ,"module" , depth);
		writeOption(b, "Depth 1" ,"1" , depth);
		writeOption(b, "Depth 2" ,"2" , depth);
		writeOption(b, "Depth 3" ,"3" , depth);
		writeOption(b, "Depth 4" ,"4" , depth);
		writeOption(b, "Depth 5" ,"5" , depth);
		writeOption(b, "Depth 6" ,"6" , depth);
		writeOption(b, "Depth 7" ,"7" , depth);
		writeOption(b, "Depth 8" ,"8" , depth);
		writeOption(b, "Depth 9" ,"9" , depth);
		b.popNode();
		b.popNode();
		
		
		b.pushNode("div");
		b.addNode("@class","col-sm-2");
		// Shading has no default in the arguments, so Full Shading is always preselected.
		String shading = "full";
		b.pushNode("select");
		b.addNode("@id", svgId+"shading");
		b.addNode("@name", "shading");
		b.addNode("@class","form-control");
		b.addNode("@onchange", "javascript:doSVGUpdate('" + svgId + "')");
		writeOption(b, "Full Shading" ,"full" , shading);
		writeOption(b, "No Shading" ,"off" , shading);
		b.popNode();
		b.popNode();
		b.popNode(); // row
		b.popNode(); // form
		
		
		b.pushNode("div");
		b.addNode("@id", svgId);
		b.addNode("@class", "svgdiv");
		b.addNode("@style", "overflow: visible");
		// The container starts empty; its url attribute is the only place the root and decorator
		// parameters appear.
		b.addNode("@url", url);
		b.addNode("@scale", scale);
		b.popNode();
		
		IHDSNode root = b.getRoot();
		INKFResponse resp = aContext.createResponseFrom(root);
		// The headers wrap the tree as a wide control panel that uses the title from the defaults.
		resp.setHeader("WrappedControlPanel", title);
		resp.setHeader("WrappedControlPanelSubtitle", "Space Structure Diagram");
		resp.setHeader("WrappedControlPanelIcon", "/tools/ae/pub/images/48/Space48.png");
		resp.setHeader("WrappedControlPanelWide", true);
	}

	/**
	 * Writes an option whose text is also its value, marked selected when it equals the current
	 * value.
	 */
	private static void writeOption(HDSBuilder aBuilder, String aOption, String aCurrent)
	{
		aBuilder.pushNode("option", aOption);
		if (aOption.equals(aCurrent))
		{
			aBuilder.addNode("@selected", "true");
		}
		aBuilder.popNode();
	}

	/**
	 * Writes an option with separate display text and value. Selection compares the value, never
	 * the text, with the current setting, and a null setting selects nothing.
	 */
	private static void writeOption(HDSBuilder aBuilder, String aText, String aOption, String aCurrent)
	{
		aBuilder.pushNode("option", aText);
		aBuilder.addNode("@value", aOption);
		if (aOption.equals(aCurrent))
		{
			aBuilder.addNode("@selected", "true");
		}
		aBuilder.popNode();
	}
}

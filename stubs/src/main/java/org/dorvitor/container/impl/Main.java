// Stand-in for the host kernel: a plain replacement with only the members the tools call.
package org.dorvitor.container.impl;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

/**
 * The start: boots the stand-in kernel, deploys every module.xml on the class path and each module
 * folder named on the command line, and serves HTTP on localhost (port: setting dorvitor.http.port,
 * default 1060).
 */
public class Main
{
	public static void main(String[] aArgs) throws Exception
	{
		Kernel kernel = boot(aArgs);
		int port = new HttpBridge(kernel).start(Integer.getInteger("dorvitor.http.port", 1060));
		kernel.getLogger().info("serving http://localhost:" + port + "/");
	}

	public static Kernel boot(String... aFolders) throws Exception
	{
		Kernel kernel = new Kernel();
		ClassLoader loader = Main.class.getClassLoader();
		for (URL url : Collections.list(loader.getResources("module.xml")))
		{
			try (InputStream in = url.openStream())
			{
				kernel.deploy(in, loader, url.toURI());
			}
		}
		for (String folder : aFolders)
		{
			deployFolder(kernel, new File(folder));
		}
		return kernel;
	}

	public static Module deployFolder(Kernel aKernel, File aFolder) throws Exception
	{
		URLClassLoader loader = new URLClassLoader(new URL[] { aFolder.toURI().toURL() }, Main.class.getClassLoader());
		File xml = new File(aFolder, "module.xml");
		try (InputStream in = xml.toURI().toURL().openStream())
		{
			return aKernel.deploy(in, loader, xml.toURI());
		}
	}
}

package eu.pelviria.praxis.core.resource;

import eu.pelviria.praxis.common.Configuration;
import eu.pelviria.praxis.common.Log;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.Registry;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;

import org.jdom.input.SAXBuilder;

/**
 * The program descriptions of a resource folder; a resource id is the file's path in it without
 * ".xml" (ids under "local/" stay on their server).
 */
public class ResourceRepository extends RemoteRepositoryHolder implements RemoteRepositoryHolder.RemoteRepository {
	public static Registry rmiRegistry;
	public static final String RMI_NAME = "PraxisResourceRepository";
	private static ResourceRepository defaultRepository;

	private final TreeMap<String, ProgramDescription> descriptions = new TreeMap<String, ProgramDescription>();

	public ResourceRepository(File folder) {
		// A missing folder only logs: listFiles then returns null and the repository stays empty.
		if (!folder.isDirectory())
			Log.log.warning("No resource folder at " + folder.getAbsolutePath());
		load(folder, "");
	}

	private void load(File dir, String prefix) {
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (File f : files) {
			String path = prefix + f.getName();
			if (f.isDirectory()) {
				// Subfolders become id prefixes, e.g. text/sort.xml gives the id text/sort.
				load(f, path + "/");
			} else if (path.endsWith(".xml")) {
				String id = path.substring(0, path.length() - 4);
				try {
					descriptions.put(id, new ProgramDescription(id, new SAXBuilder().build(f).getRootElement()));
				} catch (Exception e) {
					// one bad description does not spoil the others
					Log.log.log(Level.WARNING, "Skipping the program description " + f, e);
				}
			}
		}
	}

	/** @return the repository of the folder named by the setting "resources" */
	public static synchronized ResourceRepository getDefault() {
		// Built once, from the setting as read on the first call; later changes to the setting are
		// not seen. Synchronized so that only one instance is made.
		if (defaultRepository == null)
			defaultRepository = new ResourceRepository(new File(Configuration.get("resources")));
		return defaultRepository;
	}

	/** @return the ids, sorted */
	@Override
	public List<String> getResources() {
		// A copy, so callers cannot change the map; TreeMap yields its keys sorted.
		return new ArrayList<String>(descriptions.keySet());
	}

	public ProgramDescription getProgramDescription(String id) {
		return descriptions.get(id);
	}
}

/** Declares RemoteRepository (a class cannot implement an interface nested in itself) */
abstract class RemoteRepositoryHolder {
	/** The part of the repository a server publishes in its RMI registry */
	public interface RemoteRepository extends Remote {
		List<String> getResources() throws RemoteException;
	}
}

package eu.pelviria.praxis.common;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang.SystemUtils;

public class Utile {
	static private final int IOBufferSize = 1024;

	public enum ResourceAvailability {
		AVAILABLE,
		NOT_AVAILABLE
	}

	/** A simple holder for an object */
	public static class SimpleContainer {
		public Object data;
	}

	/**
	 * Renames a file.
	 * 
	 * This method first tries to rename the file using the java.io.File#renameTo() method.
	 * If it fails, it moves it by copying the contents.
	 * Unlike java.io.File#renameTo(), this works across different filesystem or directories.
	 * 
	 * @param original the original file
	 * @param dest the destination file
	 * @return true if the file was successfully renamed or copied
	 */
	static public boolean renameFile(File original, File dest) {
		// Equal paths need no work. renameTo typically fails across filesystems, hence the copy
		// below.
		if ( original.equals(dest) ) return true;
		if ( original.renameTo(dest) )
			return true;
		Log.log.finest("java.io.File#renameTo() failed: copying the file instead");
		// The parent directory is created only for the copy fallback, since renameTo already
		// failed.
		if ( dest.getParent() != null && !dest.getParentFile().exists() && !dest.getParentFile().mkdirs() )
			return false; // problem creating the parent directory
		FileInputStream in=null;
		FileOutputStream out=null;
		try {
			in = new FileInputStream(original);
			out= new FileOutputStream(dest);
			byte[] buffer= new byte[IOBufferSize];
			int bytesRead;
			while ( (bytesRead=in.read(buffer)) >= 0)
				out.write(buffer,0,bytesRead);
			out.flush();
		} catch (IOException e) { Log.log.log(Level.SEVERE, "Failed to copy the file", e); return false; }
		finally {
			try { if ( in != null) in.close(); }
			catch(IOException e) { Log.log.info("IOException"); }
			try { if (out!= null) out.close(); }
			catch (IOException e) { Log.log.info("IOException"); }
		}
		// The original is removed only after the copy succeeded. An IOException returns false
		// earlier and leaves both files in place.
		original.delete();
		return true;
	}
	static public void  copyFile(File original, File dest) throws IOException {
		if ( original.equals(dest) ) return;
		// copyStream already closes both streams, so try-with-resources closes them a second time.
		try (FileInputStream in= new FileInputStream(original); FileOutputStream out= new FileOutputStream(dest)) {
			copyStream(in, out);
		}
	}
	/**
	 * Both streams are always closed, even when copying fails. out is still closed if closing in
	 * throws.
	 */
	static public void copyStream(InputStream in, OutputStream out) throws IOException {
		try {
		byte[] buffer= new byte[IOBufferSize];
		int bytesRead;
		while ( (bytesRead=in.read(buffer)) >= 0)
			out.write(buffer,0,bytesRead);
		}
		finally {
		    try {
		        if (in != null) {
		            in.close();
		        }
		    }
		    finally {
		        if (out != null) {
		            out.close();
		        }
		    }
		}
	}
	/**
	 * A source that does not exist is silently ignored.
	 */
	static public void deepCopyFile(File src, File dst) throws IOException {
		if ( !src.exists() ) {
			return;
		}
		if ( !src.isDirectory() ) {
			copyFile(src,dst);
			return;
		}
		// src is a directory
		if ( !dst.exists() ) {
			if ( !dst.mkdir() ) throw new IOException(
					"Unable to create the destination directory: "+dst);
		}
		// This catches a destination that already exists as a regular file.
		if ( !dst.exists() || !dst.isDirectory() ) {
			throw new IOException("Cannot copy a directory into a file");
		}
		File[] srcFiles= src.listFiles();
		for ( int i=0; i < srcFiles.length; i++ ) {
			File d= new File(dst,srcFiles[i].getName());
			if ( srcFiles[i].isDirectory() ) {
				d.mkdirs();
				deepCopyFile(srcFiles[i], d);
			}
			else
				copyFile(srcFiles[i],d);
		}
	}
	/**
	 * Recursively delete a file and its content.
	 *  
	 * Unlike java.io.File#delete(), this deletes the whole subtree.
	 * 
	 * @param file the file or directory to delete.
	 * @return true the file or directory was successfully deleted. 
	 */
	static public boolean deleteRecursively(File file) {
		Log.log.finest("Deleting: "+file);
		if (file==null) return true; // the file does not exist
		// listFiles returns null for a regular file, so only directories are recursed into.
		File[] filesInDir= file.listFiles();
		boolean ret=true;
		if ( filesInDir != null ) {
			for ( int i=0; i < filesInDir.length; i++ )
				ret&= deleteRecursively(filesInDir[i]);
		}
		// Children are deleted first because a non-empty directory cannot be deleted. &= always
		// evaluates its right side, so one failure does not stop the remaining deletions.
		ret&= file.delete();
		return ret;
	}
	
	/**
	 * An empty iterable gives "". Null elements become "null" through String.valueOf.
	 */
	public static <T>String join(Iterable<T> objects, String delimiter) {
		Iterator<T> iter = objects.iterator();
		if (!iter.hasNext()) {
			return "";
		}
		StringBuffer buffer = new StringBuffer(String.valueOf(iter.next()));
		while (iter.hasNext()) {
			buffer.append(delimiter).append(String.valueOf(iter.next()));
		}
		return buffer.toString();
	}

	/**
	 * Zips the entire content of a directory.
	 * @param srcPath the directory to zip
	 * @param destZipFile the zip file to create
	 * @param excludedFiles : a list of files to not add in the archive
	 * @return true if successful
	 */
	static public boolean zipDirectory(File srcPath, File destZipFile, List<String> excludedFiles) {
		int nb_entries=0;
		try (FileOutputStream fileout= new FileOutputStream(destZipFile); ZipOutputStream out= new ZipOutputStream(fileout)) {
			File[] files=srcPath.listFiles();
			for ( int i=0; i < files.length; i++ ) {
				if ( excludedFiles != null ) {
					if ( excludedFiles.contains(files[i].getName()) )
						continue;
				}
				// This keeps the archive from including itself when it is written inside srcPath.
				if ( files[i].equals(destZipFile) )
					continue;
				if ( files[i].getName().startsWith(".nfs") ) // skip NFS temporary files
					continue;
				// Entry names are relative to srcPath, with no enclosing top directory.
				zip_addEntry(out,files[i],files[i].getName(),null);
			}
			out.flush();
			out.close();
			return true;
		} catch (ZipException ze) {
			// nb_entries is never incremented in this method, so a ZipException is not printed.
			if ( nb_entries != 0 ) ze.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
		
	}
	
	static public void zipFiles(Map<String, File> files, File zipFile) throws IOException {
		ZipOutputStream out = null;
		try {
			out = new ZipOutputStream(new FileOutputStream(zipFile));
			for (Map.Entry<String, File> entry : files.entrySet()) {
				String filename = entry.getKey();
				File file = entry.getValue();
				zip_addEntry(out, file, filename, null);
			}
			out.close();
		} catch (IOException ioe) {
			Log.log.log(Level.WARNING, "Error while zipping files", ioe);
			throw ioe;
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
	
	/** add specified File (sourceDirectory) to the zip archive under the destination name
	 * <p>
	 * If sourceDirectory is a directory, add all files in that directory,
	 * recursing into subdirectories.
	 * @param out
	 * 		OutputZipStream
	 * @param sourceDirectory
	 * 		file or directory to be added to the archive
	 * @param destinationDirectoryName
	 * 		the name of the directory which becomes the new filesystem root directory in the zip archive.
	 * 		The names of the files added to the archive will start with this path.
	 * @param comment
	 * 		the comment of the entry, used only when sourceDirectory is a regular file
	 * @throws IOException
	 * 		if adding the requested entry failed 
	 */
	static public void zip_addEntry(ZipOutputStream out, File sourceDirectory, String destinationDirectoryName, String comment) throws IOException {
		Log.log.finest("adding: "+sourceDirectory.getPath()+" in "+destinationDirectoryName);
		
		// Zip entry names use '/', whatever the platform separator is.
		destinationDirectoryName= destinationDirectoryName.replace(File.separatorChar, '/');
		
		if (!sourceDirectory.isDirectory()) {
			addRegularFile(out, sourceDirectory, destinationDirectoryName, comment);
			return;
		}
		File[] files=sourceDirectory.listFiles();
		// An empty directory adds no entry at all, so it is absent from the archive.
		for ( int i=0; i < files.length; i++ ) {
			if ( files[i].isDirectory() ) {
				zip_addEntry(out,files[i],destinationDirectoryName+'/'+files[i].getName(),null);
			} else {
				addRegularFile(out, files[i], destinationDirectoryName+'/'+files[i].getName(), null);
			}
		}
	}

	/**
	 * add a regular file to the zip archive
	 * @param out ZipOutputStream
	 * @param sourceFile file to be added to the archive
	 * @param destinationFileName name of the destination file in the archive
	 * @param comment the comment of the entry, may be null
	 * @throws IOException
	 */
	static protected void addRegularFile(ZipOutputStream out, File sourceFile, String destinationFileName, String comment) throws IOException {
		byte[] buf= new byte[IOBufferSize];
		ZipEntry entry = new ZipEntry(destinationFileName);
		if ( comment  != null) entry.setComment(comment);
		out.putNextEntry(entry);
		
		FileInputStream in = new FileInputStream(sourceFile);
		try	{
			int bytesRead=in.read(buf);
			while ( bytesRead>=0 ) {
				out.write(buf, 0, bytesRead);
				bytesRead=in.read(buf);
			}
		} finally { in.close(); }
		out.closeEntry();
		out.flush();
	}

	/**
	 * Unzips a file in the local filesystem in a given directory creating necessary intermediate directories
	 * @param srczip
	 * 		the zip file to unpack
	 * @param destdir
	 * 		directory where to copy the unpacked archive
	 * @param delete_on_exit
	 * 		if true, all temporary files created will be placed in a list to be deleted at shutdown
	 * @param delete_srczip
	 * 		whether to delete the source zip file. Defaults to true.
	 * @return
	 * 		the number of entries extracted, or -1 on an error, the zip file being then kept
	 */
	static public int unzip(File srczip, File destdir, boolean delete_on_exit, boolean delete_srczip) {
		// A null archive counts as zero entries, not as an error.
		if (srczip == null) return 0;
		int nb_entries=0;
		try (FileInputStream fIn = new FileInputStream(srczip); ZipInputStream in= new ZipInputStream(fIn)) {
			ZipEntry entry = in.getNextEntry();
			long t0=GregorianCalendar.getInstance().getTimeInMillis();
			Log.log.fine("Uncompressing: "+srczip);
			byte[] buffer= new byte[IOBufferSize];
			while (entry != null) {
				nb_entries++;
				Log.log.fine("  inflating: "+entry.getName());
				File tmpf= new File(destdir,entry.getName());
				// This check runs before anything is written for the entry. An entry such as
				// "../x" aborts the whole extraction with -1, and the zip file is then kept.
				if ( !isInsideDirectory(destdir, tmpf) )
					throw new IOException("Zip entry is outside of the destination directory: "+entry.getName());
				if ( entry.isDirectory() ) {
					tmpf.mkdirs();
				} else {
					File parentDir= tmpf.getParentFile();
					if ( parentDir != null && (!parentDir.exists()) )
						parentDir.mkdirs();
					FileOutputStream out=null;
					try {
						out= new FileOutputStream(tmpf);
						// in.read returns -1 at the end of the current entry, not at the end of
						// the archive.
						int bytesRead=in.read(buffer);
						while (bytesRead>=0) {
							out.write(buffer, 0, bytesRead);
							bytesRead=in.read(buffer);
						}
						out.flush();
					}
					finally {
						if (out!=null) out.close();
					}
					// Only files are registered for deletion on exit; created directories are not.
					if ( delete_on_exit )
						tmpf.deleteOnExit();
				}
				entry = in.getNextEntry();
			}
			long t1=GregorianCalendar.getInstance().getTimeInMillis();
			Log.log.fine((t1-t0)+"ms. needed to uncompress "+srczip);
		} catch (IOException ioe) {
			Log.log.severe("Error while decompressing: "+srczip);
			ioe.printStackTrace();
			return -1;
		}
		// This is reached only after every entry was extracted, because the error path returns -1
		// first.
		if (delete_srczip)
			srczip.delete();
		return nb_entries;
	}
	/**
	 * Unzips a file in the local filesystem in a given directory creating necessary intermediate directories
	 * @param srczip
	 * 		the zip file to unpack
	 * @param destdir
	 * 		directory where to copy the unpacked archive
	 * @param delete_on_exit
	 * 		if true, all temporary files created will be placed in a list to be deleted at shutdown.
	 * 		The zip file itself will be deleted before returning, unless an error occurred.
	 * @return
	 * 		the number of entries extracted, or -1 on an error
	 */
	static public int unzip(File srczip, File destdir, boolean delete_on_exit) {
		return unzip(srczip,destdir,delete_on_exit,true);
	}

	/**
	 * Both paths are made canonical so that ".." segments and symbolic links are resolved before
	 * comparing. The separator is appended to the base so that "/tmp/outside" is not taken as
	 * lying inside "/tmp/out". A null dir means the current directory, the same place new
	 * File(null, name) resolves to.
	 */
	private static boolean isInsideDirectory(File dir, File file) throws IOException {
		String base= (dir == null ? new File(".") : dir).getCanonicalPath();
		String path= file.getCanonicalPath();
		String prefix= base.endsWith(File.separator) ? base : base + File.separator;
		return path.equals(base) || path.startsWith(prefix);
	}
	/**
	 * Unzips a file in the local filesystem in a given directory creating necessary intermediate directories, the zip file being deleted afterwards
	 * @param srczip
	 * 		the zip file to unpack
	 * @param destdir
	 * 		directory where to copy the unpacked archive
	 * @return
	 * 		the number of entries extracted, or -1 on an error
	 */
	static public int unzip(File srczip, File destdir) {
		return unzip(srczip,destdir,false);
	}
	
	public static String exceptionToString(Throwable th) {
		// Only this throwable's own frames are listed; its causes are not.
		String stTrace= th.toString()+'\n';
		StackTraceElement[] stackElements = th.getStackTrace();
		for ( int i=0; i < stackElements.length; i++ )
			stTrace+= "    at: "+stackElements[i].toString()+'\n';
		return stTrace;
	}
	
	public static Dimension textDimension(Component c, Font font, String txt) {
		// getGraphics returns null until the component is displayable.
		Graphics2D g2d = (Graphics2D)c.getGraphics();
		FontRenderContext fontRenderContext = g2d.getFontRenderContext();
		TextLayout labelLayout = new TextLayout(txt,font,fontRenderContext);
		Rectangle2D r = labelLayout.getBounds();
		// The bounds are truncated to whole pixels by the int casts.
		return new Dimension((int)r.getWidth(),(int)r.getHeight());
	}

	public static String byteArrayToHex(byte[] bytes) {
		// The hex string is upper case, two characters per byte.
		return DatatypeConverter.printHexBinary(bytes);
	}

	public static byte[] hexToByteArray(String hex) throws NumberFormatException {
		// An odd-length string or a non-hex character makes parseHexBinary throw
		// IllegalArgumentException.
		return DatatypeConverter.parseHexBinary(hex);
	}

	public static byte[] serialize(Object object) throws IOException{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(object);
		// ObjectOutputStream buffers its output, so it must be flushed before the bytes are taken.
		oos.flush();
		return baos.toByteArray();
	}

	public static String serializeObject(Object object) throws IOException {
		return byteArrayToHex(serialize(object));
	}

	public static Object deserializeObject(String hexString) throws IOException, ClassNotFoundException {
		ByteArrayInputStream bais = new ByteArrayInputStream(hexToByteArray(hexString));
		ObjectInputStream ois = new ObjectInputStream(bais);
		return ois.readObject();
	}

	/**
	 * Split a filename to separate the filename, without extension, from the extension.
	 * 
	 * @param filename
	 * @return
	 * 		A String[2] array whose first string is the filename (without the extension)
	 * 		and the second one is the file extension, <strong>including the '.' character</strong>
 	 *		(if it exists).
	 * 
	 * Examples:
	 * Given filename=toto.tar.bz
	 * 		the returned array will be ["toto.tar",".bz"]
	 * Given filename=toto.xml.h
	 * 		the returned array will be ["toto.xml",".h"]
	 * <strong> Given filename=toto (without any dot!)</strong><br />
	 * 		the returned array will be ["toto",""]
	 */
	public static String[] nameAndExtensionForFilename(String filename) {
		// lastIndexOf means only the last dot splits the name, and a leading dot counts too:
		// ".bashrc" gives ["", ".bashrc"].
		int dot = filename.lastIndexOf(".");
		String file_wo_ext = filename;
		String ext = "";
		if( dot != -1 ) {
			file_wo_ext = filename.substring(0,dot);
			ext = filename.substring(dot);
		}
		return new String[] {file_wo_ext, ext};
	}
	
	/**
	 * 
	 * @param file
	 * @return
	 * 		a File object whose pathname does not exist.
	 * 		If <i>file</i> does not exist, the same file will be returned.
	 * 
	 * Examples of file change,
	 * 		archive.tar.bz => archive.tar-2.bz
	 * 		data.zip => data-2.zip
	 */
	public static File nonCollidingFileForFile(File file) {
		if( !file.exists() )
			return file;
		File result = file;
		String[] name_n_ext = nameAndExtensionForFilename(file.getName());
		int n = 2;
		// Numbering starts at 2 and the number goes before the extension: data.zip, data-2.zip,
		// data-3.zip, and so on.
		while( result.exists() ) {
			result = new File(file.getParentFile(), name_n_ext[0]+"-"+n+name_n_ext[1]);
			n++;
		}
		return result;
	}
	


	/**
	 * @param prefix A prefix for the temporary directory name.
	 * @param suffix
	 * @param directory where the temporary directory will be created.
	 * @return the path to the temporary directory.
	 * 
	 * Tries to create a directory with a name not already taken.
	 */
	public static File createTempDirectory(String prefix,
			String suffix, File directory) {
		long n = 0;
		File dir = null;
		
		if ( directory.exists() && (
				!directory.isDirectory() ||
				!directory.canWrite()
				) ) {
			Log.log.fine(directory.getPath()+" exists but it is"
					+" not a directory or it is not writable");
			return null;
		}
		if ( !directory.exists() && !directory.mkdirs() ) {
			Log.log.fine("Cannot create directory "+directory.getPath());
			return null;
		}
		SecureRandom r= new SecureRandom();
		while (dir == null || dir.exists()) {
			n= r.nextLong();
			// Math.abs(Long.MIN_VALUE) is still negative, so that one value is mapped to 0.
			// Generated names therefore never contain a minus sign.
			if (n==Long.MIN_VALUE)
				n=0;
			else
				n=Math.abs(n);

			dir= new File(directory,prefix+Long.toString(n)+suffix);
			// mkdir only succeeds when it creates the directory itself. A name taken in the
			// meantime makes it return false, and a new random number is drawn.
			if ( dir.mkdir() )
				break;
		}
		return dir;
	}
	
	static public void unimplemented() { unimplemented("Unimplemented"); }
	static public void unimplemented(String msg) { throw new RuntimeException(msg); }
	
	static public String[] serverForString(String s) {
		if ( s == null || s.equals("") )
			return null;
		// split drops trailing empty strings, so "a:b:" has 2 elements and throws. Only 3 or 5
		// fields are accepted.
		String[] srv_elements= s.split(":");
		switch ( srv_elements.length ) {
		case 3:
			return srv_elements;
		case 5:
			return srv_elements;
		default:
			throw new IllegalArgumentException();
		}
	}
	
	static public String getContentOfTextFile(File aFile) {
		try {
			return getContent( new FileReader(aFile) );
		} catch (IOException ex) {
			return null;
		}
	}
	
	static public String getContentOfTextStream(InputStream stream){
		return getContent(new InputStreamReader(stream));
	}
	
	/**
	 * Fetch the entire contents of a reader, and return it in a String.
	 * This style of implementation does not throw Exceptions to the caller.
	 * @param reader
	 *            the reader to read; it is closed afterwards.
	 * @return the content, or null if an error occurred
	 */
	static public String getContent(Reader reader) {
		StringBuilder contents= new StringBuilder();
		try {
			BufferedReader input= new BufferedReader(reader);
			try {
				String line;
				// readLine strips the line terminators and every line gets "\n" back. CRLF files
				// therefore come out with LF, a last line without a terminator gains one, and an
				// empty reader gives "".
				while (( line = input.readLine()) != null){
					contents.append(line);
					contents.append("\n");
				}
			}
			finally {
				input.close();
			}
		}
		catch (IOException ex){
			return null;
		}
		return contents.toString();
	}

	/**
	 * Fetch the contents of a text file, up to maximumSize bytes, and return it in a String.
	 * This style of implementation does not throw Exceptions to the caller.
	 * @param aFile
	 *            is a file which already exists and can be read.
	 * @param maximumSize
	 *            the maximum number of bytes to read
	 * @param messageIfTruncated
	 *            appended to the result when maximumSize bytes were read; may be null
	 */
	static public String getContentOfTextFile(File aFile, int maximumSize, String messageIfTruncated) {
		byte[] buffer= new byte[maximumSize];
		int nbytes=0;
		try {
			BufferedInputStream input=null;
			try {
				input = new BufferedInputStream(new FileInputStream(aFile));
				// read may return fewer bytes than asked, so the loop continues at offset i until
				// maximumSize bytes are read or the stream ends. For example, with maximumSize 10,
				// reads of 4 and then 6 bytes give nbytes 10.
				for ( int i=0, c; i < maximumSize && ((c=input.read(buffer,
						i, buffer.length-i))!= -1); i+=c) {
					nbytes=i+c;
				}
			}
			finally {
			    if (input != null) {
					input.close();
				}
			}
		}
		catch (IOException ex){
			return null;
		}
		// The message is also appended to a file of exactly maximumSize bytes, since reading stops
		// at the limit without looking further.
		if (messageIfTruncated!=null && nbytes >= maximumSize){
			// The bytes are decoded with the platform default charset, so a multi-byte character
			// may be cut at the limit.
			return new String(buffer, 0, maximumSize)+messageIfTruncated;
		}
		return new String(buffer, 0, nbytes);
	}

	static public File searchSystemPath(String executableName) {
		// PATH must be set, since getenv returns null otherwise. Directories are searched in PATH
		// order and the first executable match wins.
		for ( String path : System.getenv("PATH").split(File.pathSeparator)) {
			String[] executables= {executableName};
			// On Windows the bare name is tried before the .exe, .bat and .com forms.
			if (SystemUtils.IS_OS_WINDOWS) {
				if ( executableName.endsWith(".exe") || executableName.endsWith(".bat") || executableName.endsWith(".com") )
					executables= new String[] {executableName};
				else
					executables= new String[] {executableName,
					executableName+".exe",executableName+".bat",executableName+".com"};
			}
			for (String name : executables) {
				File execFile = new File(path, name);
				if (execFile.exists() && execFile.canExecute())
					return execFile;
			}		
		}
		return null;
	}
	
	static public boolean isBrowseSupported(){
		// outside Linux, rely on java desktop
		if (!SystemUtils.IS_OS_LINUX) {
			if (Desktop.isDesktopSupported()) {
				if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
					return true;
				}
			}
			return false;
		}
		// else
		File url_open = searchSystemPath("xdg-open");
		if (url_open == null) {
			// try gnome-open instead
			url_open = searchSystemPath("gnome-open");
		}
		if (url_open != null) {
			if (url_open.canExecute()) {
				return true;
			}
		}
		if (Desktop.isDesktopSupported()) {
			if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
				return true;
			}
		}
		return false;
	}
	
	static public boolean browse( URI uri ) {
		if (!SystemUtils.IS_OS_LINUX) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) {
				return false;
			}
			return true;
		}
		// In Linux, use xdg-open or gnome-open when available
		File url_open = searchSystemPath("xdg-open");
		if (url_open == null) {
			// try gnome-open instead
			url_open = searchSystemPath("gnome-open");
		}
		if ( url_open == null ) {
			try {
				Desktop.getDesktop().browse(uri);
			} catch (IOException e) {
				return false;
			}
			return true;
		}			
		
		try {
			// Passing an array keeps the URI as a single argument, with no splitting on blanks.
			Runtime.getRuntime().exec(new String[] { url_open.toString(), uri.toString() } );
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	
	static private String appPaths32= null;
	static private String appPaths6432Node= null;
	/**
	 * use the registry to search for executableName
	 * 
	 * @param executableName
	 * @return the command to execute executableName, or null if not found
	 */
	static public String[] searchWindowsAppPathsInRegistry(String executableName) {
		if ( !SystemUtils.IS_OS_WINDOWS )
			return null;
		final String appPaths32Key= "HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\App Paths";
		final String appPaths64Key= "HKEY_LOCAL_MACHINE\\SOFTWARE\\Wow6432Node\\Microsoft\\Windows\\CurrentVersion\\App Paths";
		String[] cmd= null;
		final String[] cmdTmpl= {"cmd", "/c", "start", "exec. name here"};
		String[] executables;
		if ( executableName.endsWith(".exe") || executableName.endsWith(".bat") || executableName.endsWith(".com") ) {
			executables= new String[] { executableName };
		} else
			executables= new String[] {executableName, executableName+".exe", executableName+".bat", executableName+".com"};
		// Each registry listing is queried once and then kept in a static field for the life of
		// the process. After an interrupt the field stays null, the interrupt flag is restored,
		// and the next call queries again.
		if ( appPaths32 == null ) {
			String[] reg_query= { "reg", "query", appPaths32Key };
			SystemExecution execution = new SystemExecution(reg_query, null, new File(
					System.getProperty("user.dir")));
			try {
				execution.execute(new StringWriter(),-1L,null,-1L);
				appPaths32= execution.getStdout().toString().toLowerCase();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		if ( appPaths6432Node == null ) {
			String[] reg_query= { "reg", "query", appPaths64Key };
			SystemExecution execution = new SystemExecution(reg_query, null, new File(
					System.getProperty("user.dir")));
			try {
				execution.execute(new StringWriter(),-1L,null,-1L);
				appPaths6432Node= execution.getStdout().toString().toLowerCase();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return null;
			}
		}
		for ( String name : executables ) {
			Matcher m32, m64;
			// The name must follow a backslash and be followed by a blank or the end of a line, so
			// "\barfoo.exe" does not match "foo.exe". Both the output and the name are
			// lower-cased, making the match case-insensitive.
			m32= Pattern.compile("\\\\"+name.toLowerCase()+"(\\p{Blank}|\r|\n|$)").matcher(appPaths32);
			m64= Pattern.compile("\\\\"+name.toLowerCase()+"(\\p{Blank}|\r|\n|$)").matcher(appPaths6432Node);
			if ( m32.find() || m64.find() ) {
				// The template is cloned so that only the copy gets the executable name at index
				// 3.
				cmd= cmdTmpl.clone();
				cmd[3]= name;
				return cmd;
			}
		}
		return null;
	}

	public static LinkedHashMap<String, File> listFiles(File srcPath) {
		return internalListFiles(srcPath, "", new LinkedHashMap<String, File>());
	}

	protected static LinkedHashMap<String, File> internalListFiles(File srcPath, String prefix, LinkedHashMap<String, File> names) {
		// Sort the files
		final File[] dirContent = srcPath.listFiles();
		Arrays.sort(dirContent, new Comparator<File>() {
			@Override
			public int compare(File o1, File o2) {
				return o1.getName().compareTo(o2.getName());
			}
		});
		for (File f : dirContent) {
			if (f.isDirectory()) {
				// null value for directories to keep the order
				names.put(prefix + f.getName(), null);
				internalListFiles(f, prefix + f.getName() + "/", names);
			} else {
				names.put(prefix + f.getName(), f);
			}
		}
		return names;
	}

	public static String[] splitCommandLine(String cmdline) throws IllegalArgumentException {
		if (cmdline == null)
			return new String[] {};
		
		// With returnDelims set, quotes, blanks and tabs come back as tokens of their own, which
		// drives the state machine below. Adjacent quoted and unquoted parts join into one
		// argument: cmd -p'v1' --p3="v"'"'"3" gives [cmd] [-pv1] [--p3=v"3]. A quoted empty string
		// "" yields no argument, and backslashes escape nothing.
		StringTokenizer t = new StringTokenizer(cmdline, "\"' \t",true);
		ArrayList<String> args = new ArrayList<String>();
		/*
			Implementation:	simple state automaton
			NQS: outside quotes, DQS: inside double quotes, SQS: inside single quotes
		*/
		final int NQS=0, DQS=1, SQS=2;
		int context=NQS;
		StringBuffer currentArg=new StringBuffer();
		while ( t.hasMoreElements() ) {
			String token= t.nextToken();
			switch ( context ) {
			case NQS:
				if ( token.equals("\"") ) {
					context= DQS;
				} else if ( token.equals("'") ) {
					context= SQS;
				} else if ( token.equals(" ") || token.equals("\t") ) {
					if ( currentArg.length() != 0 ) {
						args.add(currentArg.toString());
						currentArg.setLength(0);
					}
				} else {
					currentArg.append(token);
				}
				break;
			case DQS:
				// '"' => back to NQS
				// other => APPEND
				
				if ( token.equals("\"") ) {
					context=NQS;
				} else
					currentArg.append(token);
				break;
			case SQS:
				// "'" => back to NQS
				// other => APPEND
				if ( token.equals("'") ) {
					context=NQS;
				} else
					currentArg.append(token);
				break;
			}
		}
		if ( currentArg.length() != 0 ) {
			args.add(currentArg.toString());
		}
		// This check comes after the last argument was collected, so an open quote throws instead
		// of returning a partial result.
		if ( context == DQS || context == SQS )
			throw new IllegalArgumentException("There are unbalanced quotes");
		return args.toArray(new String[args.size()]);
	}
	
	public static void main(String[] args) {
		String test="cmd -p'v1' --p3=\"v\"'\"'\"3\"";
		System.out.println("Parsing: "+test);
		try {
			for ( String arg : splitCommandLine(test))
				System.out.print("["+arg+"] ");
		} catch (Throwable t) {
			t.printStackTrace();
		}
		System.out.println();
	}
}

package eu.pelviria.praxis.client.ui.dialog;

import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * A "Builder" class to provide preconfigured instances of
 * {@link JFileChooser}.
 *
 */
public class JFileChooserBuilder {

    /**
     * A file filter accepting directories and files with the given extensions.
     *
     */
    public static class ExtensionFilter extends FileFilter {

        /** The extensions. */
        String[] extensions;

        /** The description. */
        String description;

        /**
         * Instantiates a new extension filter.
         *
         * @param description the description
         * @param extension the extension
         */
        public ExtensionFilter(String description, String extension) {
            this.description = description;
            // An extension with no dot gets one, e.g. "xml" becomes ".xml"; "tar.gz" already has a
            // dot and is kept as it is.
            if(extension.indexOf(".")==-1) {
                extension = "."+extension;
            }
            this.extensions = new String[] { extension };
        }

        /**
         * Instantiates a new extension filter.
         *
         * @param description the description
         * @param extensions the extensions
         */
        public ExtensionFilter(String description, String extensions[]) {
            // An empty list is rejected here; getDescription would otherwise cut " (" from the
            // description.
            if(extensions.length<1) {
                throw new IllegalArgumentException("empty arrays are not valid");
            }
            this.description = description;
            this.extensions = new String[extensions.length];
            int idx=0;
            for (String ext : extensions) {
                if(ext.indexOf(".")==-1) {
                    this.extensions[idx] = "."+ext;
                } else {
                    this.extensions[idx] = ext;
                }
                idx++;
            }
        }

        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#accept(java.io.File)
         */
        public boolean accept(File file) {
            // Directories are always accepted so the user can still browse into them.
            if (file.isDirectory()) {
                return true;
            }
            for(String extension : extensions) {
                // Case-sensitive: ".xml" does not match "A.XML".
                if (file.getName().endsWith(extension)) {
                    return true;
                }
            }
            return false;
        }

        /* (non-Javadoc)
         * @see javax.swing.filechooser.FileFilter#getDescription()
         */
        public String getDescription() {
            // Transforms "JPEG Images" to "JPEG Images (*.jpg, *.jpeg)".
            StringBuffer desc = new StringBuffer(description);
            desc.append(" (");
            for (String ext : extensions) {
                desc.append("*"+ext+", ");
            }
            // Drops the trailing ", ", e.g. "XML" with ".xml" and ".xsd" gives "XML (*.xml,
            // *.xsd)".
            return desc.substring(0, desc.length() - 2)+")";
        }
    }

    /**
     * Create a JFileChooser instance.
     *
     * @param filename the filename
     * @return the j file chooser
     */
    public static JFileChooser build(final File filename) {
        return build(filename, false);
    }

    /**
     * Create a JFileChooser dialog.
     *
     * @param filename Default file for file chooser.
     * @param directoryChooser the directory chooser
     *
     * @return A new (preconfigured) instance of {@link JFileChooser}
     */
    public static JFileChooser build(final File filename, boolean directoryChooser) {
        JFileChooser dialog = new JFileChooser();
        if(directoryChooser) {
            dialog.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }
        dialog.setBorder( BorderFactory.createEtchedBorder() );
        dialog.setControlButtonsAreShown(true);
        if(filename != null) {
            // For a bare name getParentFile is null, and JFileChooser then opens on the user's
            // default directory.
            dialog.setCurrentDirectory(filename.getParentFile());
            dialog.setSelectedFile(filename);
            dialog.ensureFileIsVisible(filename);
        }
        return dialog;
    }

    /**
     * Adds a filter to the JFileChooser.
     *
     * @param dialog The dialog
     * @param description The description
     * @param extension The extension
     */
    public static void addFilter(final JFileChooser dialog,
                                   final String description,
                                   final String extension) {
        dialog.addChoosableFileFilter(new ExtensionFilter(description,extension));
    }

    /**
     * Adds a filter to the JFileChooser.
     *
     * @param dialog The JFileChooser
     * @param description The description
     * @param extensions The extensions
     */
    public static void addFilter(final JFileChooser dialog,
                                final String description,
                                final String extensions[]) {
        dialog.addChoosableFileFilter(new ExtensionFilter(description,extensions));
    }

    /**
     * Ensures that this utility class is never instantiated.
     */
    private JFileChooserBuilder() { }
}

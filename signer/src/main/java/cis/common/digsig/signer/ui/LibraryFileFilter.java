package cis.common.digsig.signer.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.springframework.stereotype.Component;

/**
 * The filter used to pick the PKCS#11 v2.0 or later implementation library (.dll, .so).
 *
 */
@Component
public class LibraryFileFilter extends FileFilter {

    @Override
    public boolean accept(File aFile) {
        // Directories are accepted so the user can navigate into them in the file chooser.
        if (aFile.isDirectory()) {
            return true;
        }
        // Lower-casing makes the extension check case-insensitive, so ".DLL" also matches.
        String fileName = aFile.getName().toLowerCase();
        
       return (fileName.endsWith( ".dll" ) || fileName.endsWith( ".so" ));
        
    }

    @Override
    public String getDescription() {
        return "PKCS#11 v2.0 ot later implementation library (.dll, .so)";
    }

}

/*
 * Handles a restore that comes from a web upload: the write step saves the uploaded file to the
 * path the base class supplies, wraps that file in a ZipMap and passes it back to the base class.
 */
package com.garvozo.ignition.gateway.util;

import com.garvozo.ignition.common.util.ZipMap;
import com.garvozo.ignition.gateway.SRContext;

import java.io.File;
import java.io.IOException;

import org.apache.wicket.markup.html.form.upload.FileUpload;

public class WebBackupRestoreDelegate extends BackupRestoreDelegate {

    /**
     * Kept from construction until writeToRestoreFile saves it to disk.
     */
    private FileUpload upload;

	
    // Constructor
	public WebBackupRestoreDelegate(SRContext context, String dataDirPath, String gwbkFilePath, FileUpload upload) {

		super(context,dataDirPath,gwbkFilePath);
		this.upload = upload;
        
	}

   @Override
   protected void writeToRestoreFile() throws IOException {
	  	 // Save the zip to disk for later processing	             
	     File fileToWrite = getFileToWrite();
	     // The upload is saved before the ZipMap is created, so the map is built over the saved
	     // file.
	     upload.writeTo(fileToWrite);  
	    
	     ZipMap zip = new ZipMap(fileToWrite);
	     
	     // Set the map with this fileToWrite   
	     setZipMap(zip);
			
   }

}

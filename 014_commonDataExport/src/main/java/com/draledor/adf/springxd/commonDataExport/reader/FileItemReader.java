/*
 * Hands out files one per read() for a later sending step. On the first call it lists the location
 * directory, filtered by pattern if one is set, or treats the location as a single file. It
 * returns null once the files run out, or on every call while ftpSendSwitch is false.
 */
package com.draledor.adf.springxd.commonDataExport.reader;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import nyla.solutions.global.io.IO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.batch.item.ItemReader;
import org.springframework.batch.item.NonTransientResourceException;
import org.springframework.batch.item.ParseException;
import org.springframework.batch.item.UnexpectedInputException;

public class FileItemReader implements ItemReader<File> {

  private static final Logger logger = LoggerFactory.getLogger(FileItemReader.class);

  /**
   * Built lazily and never reset, so after it runs out every later read returns null.
   */
  private Iterator<File> fileIterator = null;
  private String location = null;
  private String pattern = null;
  	
  	private boolean ftpSendSwitch = true;
  	
  	public boolean isFtpSendSwitch() {
		return ftpSendSwitch;
	}

	public void setFtpSendSwitch(boolean ftpSendSwitch) {
		this.ftpSendSwitch = ftpSendSwitch;
	}

  public File read() throws Exception, UnexpectedInputException, ParseException,
      NonTransientResourceException {
	    // Checked before location is touched, so a disabled switch ends the step even if location
	    // is unset.
	    if (!this.ftpSendSwitch){
	    	logger.info("FtpSendSwitch is false,so ftpSend is stopped.");
	    	return null;
	    }
	  
    //get the file listing if required
    if (fileIterator == null) {
      // A path that is not a directory, including one that does not exist, becomes a one-element
      // iterator, and its File is returned anyway.
      File locationFile = new File(location);

      //Is the location a directory?
      if (locationFile.isDirectory()) {

        // If the listing is empty, read returns null but leaves fileIterator null, so the next
        // read lists the directory again.
        File[] files = null;

        //list the files
        if (pattern != null) {
          files = IO.listFiles(locationFile, pattern);
        } else {
          files = IO.listFiles(location);
        }

        //if no files
        if (files == null || files.length == 0)
          return null; //do nothing

        //create a iterator
        fileIterator = Arrays.asList(files).iterator();
      } else {
        //create a single use iterator
        fileIterator = Collections.singleton(locationFile).iterator();
      }
    }

    logger.info("Picking file from..." + location + "File name(s)..." + this.fileIterator);

    if (!fileIterator.hasNext())
      return null;

    return fileIterator.next();

  }


  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public String getPattern() {
    return pattern;
  }

  public void setPattern(String pattern) {
    this.pattern = pattern;
  }


}

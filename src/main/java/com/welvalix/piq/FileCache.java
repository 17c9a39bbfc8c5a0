package com.welvalix.piq;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache {

    protected File cacheDir;
    protected static final int BUFFER_SIZE = 1024;
    protected static final String PREFIX_URL = "u_";

    /**
     * Copies to end of stream and returns the bytes copied. On IOException it logs and returns
     * -1. Neither stream is closed.
     */
    public static int copyStream(InputStream input, OutputStream output) {
    	byte[] buffer = new byte[BUFFER_SIZE];

    	BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
    	BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
    	int count = 0, read;
    	try {
    		while((read = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
    			out.write(buffer, 0, read);
    			count += read;
    		}
    		out.flush();
    	} catch (IOException e) {
    		e.printStackTrace();
    		count = -1;
    	}
    	return count;
    }

    public FileCache(Context context){
        //Find the dir to save cached images
        cacheDir = context.getCacheDir();
    }

    /**
     * Retrieves the locally cached image file
     * @param url - image url
     * @return File that correspond to the cached image
     */
    public File getUrlFile(String url){
    	// URL files are named with the u_ prefix ahead of the md5 of the URL.
    	final String key = PREFIX_URL + PictureIQActivity.md5(url);
        return getFileForKey(key);
    }
    
    /**
     * Returns the file for the corresponding identifier
     * @param key - id of the file desired
     * @return File that correspond to the identifier given
     */
    public File getFileForKey(String key){
    	// Only builds the path; the file may not exist yet.
    	return new File(cacheDir, key);
    }
}

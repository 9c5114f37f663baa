package mads.querytranslator.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Edits a zip through working copies. Each operation writes a new temporary zip from inputZip,
 * close makes it the input, and only finish writes over the original. firstPass stays true while
 * inputZip is still the original.
 */
public class ZipUtils {
	
	private String inputZip;
	private String zipName;
	private String temp;
	private boolean isTemp;
	private ZipOutputStream tempStream;
	private boolean isFinished;
	private boolean firstPass;
	
	/**
	 * Prepares the manipulation of the given zip file and creates
	 * a temporary working file.
	 */
	public ZipUtils (String fileName) throws Exception {
		
		try {
			this.zipName = fileName;
			this.temp = (File.createTempFile("ZipUtil",".zip")).toString();
			this.inputZip = this.zipName;
			this.isTemp = false;
			this.isFinished = false;
			this.firstPass = true;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Copies every entry except the one with the given name into a temporary
	 * zip, then opens a new entry with that name and returns the stream to
	 * write its content to.
	 */
	public synchronized OutputStream replaceFile(String resourcesName) throws Exception {
		
		if (this.isFinished) throw new IOException("ZipUtils manipulations finished. Recreate a ZipUtils instance if you want to manipulated your file again.");
		
		try {
			
			ZipFile zip = new ZipFile(this.inputZip);
			Enumeration entries = zip.entries();
			FileOutputStream out = new FileOutputStream(this.temp);
			this.tempStream = new ZipOutputStream(out);
			this.tempStream.setLevel(9);
		
			while(entries.hasMoreElements()) {
			
				ZipEntry current = (ZipEntry) entries.nextElement();
				
				// Exact name match. Every other entry is copied byte by byte into a fresh entry of
				// the same name.
				if (!current.getName().equals(resourcesName)) {
					InputStream in = zip.getInputStream(current);
					long size = current.getSize();
					this.tempStream.putNextEntry(new ZipEntry(current.getName()));
				
					for (long i = 0 ; i < size ; i++) {
						this.tempStream.write(in.read());
		           	} 
					in.close();
				}
				this.tempStream.flush();
			}
		
			this.isTemp = true;
			zip.close();
			// The returned stream has this entry open. The caller writes the content and then
			// calls close before any other operation, which would reopen the same temporary file.
			ZipEntry newResources = new ZipEntry(resourcesName);
			this.tempStream.putNextEntry(newResources);
			return this.tempStream;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Removes every entry whose name starts with the given name, so a
	 * single file or a whole folder with its content is erased.
	 */
	 public synchronized OutputStream deleteFile(String resourcesName) throws Exception {
		
		if (this.isFinished) throw new IOException("ZipUtils manipulations finished. Recreate a ZipUtils instance if you want to manipulated your file again.");
		
		try {
			
			ZipFile zip = new ZipFile(this.inputZip);
			Enumeration entries = zip.entries();
			FileOutputStream out = new FileOutputStream(this.temp);
			this.tempStream = new ZipOutputStream(out);
			this.tempStream.setLevel(9);
		
			while(entries.hasMoreElements()) {
			
				ZipEntry current = (ZipEntry) entries.nextElement();
			
				// Prefix match, so "img" removes "img/a.png" and also "images.txt".
				if (!current.getName().startsWith(resourcesName)) {
					InputStream in = zip.getInputStream(current);
					long size = current.getSize();
					this.tempStream.putNextEntry(new ZipEntry(current.getName()));
				
					for (long i = 0 ; i < size ; i++) {
						this.tempStream.write(in.read());
		           	} 
					in.close();
				}
				this.tempStream.flush();
			}
			
			this.isTemp = true;
			zip.close();
			// The result is already swapped in, so the returned stream has been closed and needs
			// no close call.
			this.close();
			return this.tempStream;
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Closes the open ZipOutputStream and makes the temporary file the new
	 * input zip. Fails if finish has already been called.
	 */
	public synchronized void close() throws Exception {
		
		if (this.isFinished) throw new IOException("ZipUtils manipulations finished. Recreate a ZipUtils instance if you want to manipulated your file again.");
		
		try {
			
			if (this.isTemp) {
				if (!this.firstPass) (new File(this.inputZip)).delete(); // on the first pass the input is the original file, so it is kept
				else this.firstPass = false;
				this.tempStream.close();
				this.inputZip = this.temp;
				// A fresh name keeps the next operation from writing over the zip that just became
				// the input.
				this.temp = (File.createTempFile("ZipUtil",".zip")).toString();
				this.isTemp = false;
			}
		} catch (Exception e) {
			throw e;
		}
	}
	
	/**
	 * Copies the working zip over the original file if it was modified and
	 * forbids further operations.
	 */
	public synchronized void finish() throws Exception {
		
		try {
			if (this.isTemp) this.close();
			(new File(this.temp)).delete();
			// While firstPass is true nothing was swapped in, so the original is left as it is.
			if (!this.firstPass) {
				FileInputStream in = new FileInputStream(this.inputZip);
				FileOutputStream out = new FileOutputStream(this.zipName);
			
				int b = in.read();
			
        		while (b >= 0) {
        			out.write(b);
        			b = in.read();
				}
				in.close();
				// Forces the copied bytes to disk before the working copy is deleted.
				out.getFD().sync();
				out.close();
				(new File(this.inputZip)).delete();
			}
			this.isFinished = true;
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Closes the pending stream, erases the temporary files and forbids further
	 * operations on ZipUtils.
	 */
	public synchronized void cancel() {
		
		try {
			// Errors are swallowed so that isFinished is set even if a close or delete fails.
			if (this.isTemp) this.tempStream.close();
			(new File(this.temp)).delete();
			if (!this.firstPass) (new File(this.inputZip)).delete(); // the working copy, never the original file
		} catch (Exception e) {}
		this.isFinished = true;
	}
}

package com.gallabex.report;

import com.gallabex.util.FileHelper;
import com.gallabex.util.StringHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.Objects;

/**
 * Holds a document's bytes with its base name and extension kept apart; the full name is rebuilt
 * by getFileName, e.g. "report" and "odt" give "report.odt".
 */
public class DocumentContainer implements Serializable
{
	private static final long serialVersionUID = 2L;

	private byte[] content = null;

	private String baseFileName = null;

	private String filePostfix = null;

	/**
	 * @param content A byte array with the content, Never <code>null</code>
	 * @param baseFileName The base name of the file without extension, Never <code>null</code>
	 * @param filePostfix The extension of the file, Never <code>null</code>
	 */
	public DocumentContainer(byte[] content, String baseFileName, String filePostfix) {
		Objects.requireNonNull(content);
		Objects.requireNonNull(baseFileName);
		Objects.requireNonNull(filePostfix);
		this.content = content;
		this.baseFileName = baseFileName;
		this.filePostfix = filePostfix;
	}

	/**
	 * @param content A byte array with the content
	 * @param fileName file name with or without path and extension.
	 */
	public DocumentContainer(byte[] content, String fileName) {
		// Unlike the three-argument constructor, no argument is checked for null here.
		this.content = content;
		// The path is dropped before the extension is removed, so the base name holds neither the
		// directories nor the extension.
		this.baseFileName = FileHelper.getName(fileName);
		this.baseFileName = FileHelper.removeExtension(baseFileName);
		this.filePostfix = FileHelper.getExtension(fileName);
	}

	public byte[] getContent() {
		return content;
	}
	
	@Deprecated
	public byte[] getDocumentContent() {
		return content;
	}

	/**
	 * @param content The byte array, never <code>null</code>
	 */
	public void setContent(byte[] content) {
		Objects.requireNonNull(content);
		this.content = content;
	}
	
	/**
	 * @param documentContent The byte array, never <code>null</code>
	 */
	@Deprecated
	public void setDocumentContent(byte[] documentContent) {
		Objects.requireNonNull(documentContent);
		this.content = documentContent;
	}

	public String getBaseFileName()
	{
		return this.baseFileName;
	}

	/**
	 * Sets the base name of the file without extension
	 *
	 * @param baseFileName The file name without extension, never <code>null</code>
	 */
	public void setBaseFileName(final String baseFileName)
	{
		Objects.requireNonNull(baseFileName);
		this.baseFileName = baseFileName;
	}

	public String getFilePostfix()
	{
		return this.filePostfix;
	}

	/**
	 * Sets the extension without dot, e.g. "jpg"
	 *
	 * @param filePostfix The extension, never <code>null</code>
	 */
	public void setFilePostfix(final String filePostfix)
	{
		Objects.requireNonNull(filePostfix);
		this.filePostfix = filePostfix;
	}

	/**
	 * @return The file name with extension
	 */
	public String getFileName() {
		// A null part is left out, and the dot is written only with a postfix, so a null postfix
		// gives just the base name.
		StringBuilder fileName = new StringBuilder();
		if (baseFileName != null) {
			fileName.append(baseFileName);
		}
		if (filePostfix != null) {
			fileName.append('.');
			fileName.append(filePostfix);
		}
		return fileName.toString();
	}

	/**
	 * Saves the document to a temp file and opens the file, if the operating
	 * system knows how to open the file.
	 *
	 * @param deleteOnExit If <code>true</code> the file will be deleted when the VM exits.
	 * @throws IOException If something went wrong
	 */
	public File saveAndOpen(boolean deleteOnExit) throws IOException
	{
		// The file is fully written before it is opened, and it is returned so the caller can
		// still reach it.
		File file = saveToTmpFile(deleteOnExit);
		FileHelper.open(file);
		return file;
	}
	
	/**
	 * Open in a temp file.
	 *
	 * @throws IOException If something went wrong
	 */
	public File open() throws IOException
	{
		// The temp file is always marked for deletion when the VM exits.
		return saveAndOpen(true);
	}
	
	/**
	 * Stores the embedded document into a machine-generated temporary directory within the file system.
	 * @param deleteOnExit if <code>true</code> the file will be deleted on VM exit.
	 * @return The generated File 
	 * @throws IOException
	 */
	public File saveToTmpFile(boolean deleteOnExit) throws IOException, FileNotFoundException {
		// Base name and postfix are passed separately here, while saveTo uses the joined name from
		// getFileName.
		return FileHelper.saveToTmpFile(getContent(), baseFileName, filePostfix, deleteOnExit);
	}
	
	/**
	 * Stores the embedded document into a machine-generated temporary directory within the file system.
	 * @return The generated File 
	 * @throws IOException
	 */
	public File saveToTmpFile() throws IOException, FileNotFoundException {
		return FileHelper.saveToTmpFile(getContent(), baseFileName, filePostfix);
	}
	
	/**
	 * Writes the document to the directory.
	 * @param directory the directory into which the document will be stored.
	 * @return the instance of the stored File
	 * @throws IOException
	 */
	public File saveTo(File directory) throws IOException, FileNotFoundException {
		return FileHelper.saveTo(directory, getFileName(), getContent());
	}

	/**
	 * Prints the document. It is printed to the printer named by the environment variable MI_PRINTER.
	 *
	 * @throws IOException
	 */
	public void print() throws IOException {
		print(null);
	}

	public void print(String printer) throws IOException {
		// The temp file is always removed when the VM exits. An explicit printer name wins, and
		// MI_PRINTER is read only when the argument is null.
		File file = saveToTmpFile(true);
		if (printer == null) {
			printer = StringHelper.trim(System.getenv("MI_PRINTER"));
		}

		FileHelper.print(file, printer);
	}
}

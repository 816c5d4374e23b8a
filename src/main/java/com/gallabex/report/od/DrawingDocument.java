package com.gallabex.report.od;

import com.gallabex.report.DocumentContainer;
import com.gallabex.util.exception.ErrorMessageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom2.JDOMException;

/**
 * Represents a opendocument drawing document.
 */
public class DrawingDocument extends AbstractODDocument
{

	/**
	 * Constructs a new DrawingDocument object.
	 *
	 * @param inputStream the data of this document
	 * @param language    the language to use, null otherwise
	 * @throws JDOMException
	 * @throws IOException
	 * @throws IllegalRowRangeException
	 * @throws ErrorMessageException
	 */
	public DrawingDocument(InputStream inputStream, String language, ClassLoader classLoader) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException
	{
		// Loading and content creation happen in the superclass, which calls createODContent to
		// obtain the DrawingContent.
		super(inputStream, language, classLoader);
	}



	/**
	 * Constructs a new DrawingDocument from a file.
	 *
	 * @param file     the file to open
	 * @param language the language to use, null otherwise
	 * @throws JDOMException
	 * @throws IOException
	 * @throws IllegalRowRangeException
	 * @throws ErrorMessageException
	 */
	public DrawingDocument(File file, String language, ClassLoader classLoader) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException
	{
		super(file, language, classLoader);
	}



	/**
	 * Constructs a new DrawingDocument from a byte stream.
	 *
	 * @param data     the document data
	 * @param language the language to use, null otherwise
	 * @throws JDOMException
	 * @throws IOException
	 * @throws IllegalRowRangeException
	 * @throws ErrorMessageException
	 */
	public DrawingDocument(byte[] data, String language, ClassLoader classLoader) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException
	{
		super(data, language, classLoader);
	}



	/**
	 * Constructs a new DrawingDocument from a byte stream.
	 *
	 * @param data     the document data
	 * @param language the language to use, null otherwise
	 * @throws JDOMException
	 * @throws IOException
	 * @throws IllegalRowRangeException
	 * @throws ErrorMessageException
	 */
	public DrawingDocument(byte[] data, String language) throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException
	{
		// Delegates with a null class loader.
		this(data, language, null);
	}



	/**
	 * Constructs a new DrawingDocument object.
	 *
	 * @param documentContainer the DocumentContainer to load the document from
	 * @param language          the language to use, null otherwise
	 * @throws JDOMException
	 * @throws IOException
	 * @throws IllegalRowRangeException
	 * @throws ErrorMessageException
	 */
	public DrawingDocument(DocumentContainer documentContainer, String language, ClassLoader classLoader) throws JDOMException,
			IOException, IllegalRowRangeException, ErrorMessageException
	{
		super(documentContainer, language, classLoader);
	}




	/**
	 * Method to initialize certain kinds of ODContent objects.
	 */
	@Override
	protected ODContent createODContent(InputStream inputStream) throws JDOMException, IOException
	{
		// The content gets this document as its owner, and its script context exposes it as
		// variable "doc".
		return new DrawingContent(inputStream, language, this);
	}



	/**
	 * Returns the DrawingContent instance of this odDocument.
	 */
	public DrawingContent getDrawingContent()
	{
		// This cast relies on odContent having been produced by createODContent, which always
		// returns a DrawingContent.
		return (DrawingContent) odContent;
	}



	/**
	 * Sets the data to the drawing and to its embedded documents.
	 *
	 * @param data
	 */
	@Override
	public void setValues(Object data) throws IllegalRowRangeException
	{
		// Handle the drawing document.
		getDrawingContent().setValues(data, true);

		// We also have to check for embedded documents:
		List<ODContent> embeddedODContentList = getEmbeddedODContentList();
		// A null list means the embedded documents are skipped. Each embedded content is filled
		// with the same data object but without running Groovy scripts.
		if (embeddedODContentList != null)
		{
			for (ODContent embeddedODContent : embeddedODContentList)
			{
				embeddedODContent.setValues(data, false);
			}
		}
	}



	/**
	 * A null name returns false without touching the zip. Otherwise the result is whatever
	 * replaceZipContent reports for the resolved entry name.
	 */
	@Override
	public boolean replaceImage(String imageName, byte[] imgData)
	{
		boolean wasReplaced = false;

		// 1. Has the drawing a frame called imageName?
		if (imageName != null)
		{
			String zipEntryName = getDrawingContent().getZipEntryName(imageName);

			wasReplaced = replaceZipContent(zipEntryName, imgData);
		}

		return wasReplaced;
	}



	/**
	 * Looks for the drawFrame with the name/caption 'imageName' and changes the width and height of the drawFrame.
	 *
	 * @param imageName
	 * @param width
	 * @param height
	 */
	public void setDrawFrameSize(String imageName, String width, String height)
	{
		getDrawingContent().setDrawFrameSize(imageName, width, height);
	}



	/**
	 * Returns the zip-entryname-part of the image-fieldname 'imageName' that must be added to 'Pictures/['.
	 *
	 * @param imageName
	 * @return zip-entryname for the image.
	 */
	public String getZipEntryName(String imageName)
	{
		// A null name returns null without asking the content.
		String zipEntryName = null;
		if (imageName != null)
		{
			zipEntryName = getDrawingContent().getZipEntryName(imageName);
		}

		return zipEntryName;
	}



	/**
	 * Returns the fileName in manifest.xml for the image 'imageName'
	 *
	 * @param imageName
	 * @return
	 */
	public String getImageFileName(String imageName)
	{
		// A null name returns null without asking the content.
		String imageFileName = null;
		if (imageName != null)
		{
			imageFileName = getDrawingContent().getImageFileName(imageName);
		}

		return imageFileName;
	}



	/**
	 * Sets the fileName in manifest.xml for the image 'imageName'
	 *
	 * @param imageName
	 * @param newImageFileName
	 */
	public void setImageFileName(String imageName, String newImageFileName)
	{
		// Unlike the getters, there is no null check here. The arguments go straight to the
		// content.
		getDrawingContent().setImageFileName(imageName, newImageFileName);
	}



	/**
	 * Searches for a drawFrame with the name/caption of 'oldImageName' in content.xml and replaces it with the new string 'newImageName'.
	 *
	 * @param oldImageName
	 * @param newImageName
	 */
	public void renameImage(String oldImageName, String newImageName)
	{
		// Passed straight to the content, with no null check.
		getDrawingContent().renameImage(oldImageName, newImageName);
	}

}

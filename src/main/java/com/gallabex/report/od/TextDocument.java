package com.gallabex.report.od;

import com.gallabex.report.DocumentContainer;
import com.gallabex.util.FileHelper;
import com.gallabex.util.StringHelper;
import com.gallabex.util.exception.ErrorMessageException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom2.JDOMException;

// for .odt    OpenOffice.org Text Document /  LibreOffice Writer Document    application/vnd.oasis.opendocument.text
public class TextDocument extends AbstractODDocument {
	public TextDocument(InputStream inputStream, String language, ClassLoader groovyClassLoader) throws JDOMException,
			IOException, IllegalRowRangeException, ErrorMessageException {
		super(inputStream, language, groovyClassLoader);
	}

	public TextDocument(File file, String language, ClassLoader groovyClassLoader) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException {
				super(file, language, groovyClassLoader);
	}

	public TextDocument(byte[] data, String language, ClassLoader groovyClassLoader) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException {
				super(data, language, groovyClassLoader);
	}

	public TextDocument(byte[] data, String language) throws JDOMException, IOException,
			IllegalRowRangeException, ErrorMessageException {
		// No groovy class loader is passed.
		this(data, language, null);
	}

	public TextDocument(DocumentContainer documentContainer, String language, ClassLoader groovyClassLoader)
			throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
				super(documentContainer, language, groovyClassLoader);
	}

	public TextDocument(DocumentContainer documentContainer, String language)
			throws JDOMException, IOException, IllegalRowRangeException, ErrorMessageException {
		// No groovy class loader is passed.
		this(documentContainer, language, null);
	}

	@Override
	protected ODContent createODContent(InputStream inputStream) throws JDOMException, IOException {
		return new TextContent(inputStream, language, this);
	}


	public TextContent getTextContent() {
        // The cast assumes odContent holds a TextContent.
        return (TextContent)odContent;
    }

	/**
	 * A 'content.xml' document can be linked with additional documents, which are then embedded into the content.xml as series of pages.
	 * 
	 * @param data
	 *            - the value, can be of type Object or Collection&lt;Object&gt; or ODRecord
	 * @throws IllegalRowRangeException
	 */
	@Override
	public void setValues(Object data) throws IllegalRowRangeException {
		// The main content runs the groovy scripts. Embedded contents get the same data without
		// running them again.
		getTextContent().setValues(data, true);

        List<ODContent> embeddedODContentList = getEmbeddedODContentList();
        if (embeddedODContentList != null) {
            for (ODContent embeddedODContent : embeddedODContentList) {
                // the groovy scripts are not run again for the embedded content
                embeddedODContent.setValues(data, false);
            }
        }
	}


    /**
     * Replaces the placeholder image with a new image.
     * 
     * @param imageName
     *            - The image name for example: 'image_1' or 'logo'
     * @param imageData
     *            - The new image content
     * @return - <code>True</code> if the image was replaced successfully, otherwise <code>False</code>
     */
    @Override
    public boolean replaceImage(String imageName, byte[] imageData) {
        // A null name returns false without any lookup.
        if (imageName != null) {
            String zipEntryName = getTextContent().getZipEntryName(imageName);
            return replaceZipContent(zipEntryName, imageData);
        }
        return false;
    }


    public void setDrawFrameSize(String name, String width, String height) {
    	getTextContent().setDrawFrameSize(name, width, height);
	}


    public String getZipEntryName(String imageName) {
        String zipEntryName = null;
        if (imageName != null) {
            zipEntryName = getTextContent().getZipEntryName(imageName);
        }
        return zipEntryName;
    }


    public String getImageFileName(String imageName) {
        String imageFileName = null;
        if (imageName != null) {
            imageFileName = getTextContent().getImageFileName(imageName);
        }
        return imageFileName;
    }


    public void setImageFileName(String imageName, String fileName) {
        // Unlike the getters, this passes null names through unchecked.
        getTextContent().setImageFileName(imageName, fileName);
   }


    public void renameImage(String oldImageName, String newImageName) {
        getTextContent().renameImage(oldImageName, newImageName);
    }


    /**
     * @param currentText can be a table cell or an office:text
     * @param imageBytes
     * @param placeholderImageName example: "image1"
     * @param newImageFileName example: "media/image1.jpg"
     * @throws IOException 
     */
    public void replaceImage(TextElementWrapper currentText, byte[] imageBytes, String placeholderImageName, String newImageFileName) throws IOException {
    	// remove the file of the placeholder image
    	String placeholderImageFileName = getImageFileName(placeholderImageName);
    	removeImageFile(placeholderImageFileName);

    	String newImageName = FileHelper.getNameWithoutExtension(newImageFileName);
    	String fileExtension = FileHelper.getExtension(newImageFileName);
    	// The extension is used as it is. Example: "media/image1.jpg" gives name "image1" and
    	// media type "image/jpg". Without an extension the type is just "image".
    	String mediaType = "image";
    	if (StringHelper.isNotEmpty(fileExtension)) {
    		// the file extension is the subtype of the media type, like "image" + "/" + "jpeg"
    		mediaType += "/" + fileExtension;
    	}

    	// rename the link in the draw:image element
    	currentText.renameImage(placeholderImageName, newImageName);

		// add image file into manifest and zip
		addImageFile(newImageFileName, imageBytes, mediaType);

		// update the link of the image in the draw:image element
		currentText.setImageFileName(newImageName, newImageFileName);

		// adapt drawFrame size if necessary
		currentText.adaptDrawFrameSizeToImage(newImageName, imageBytes);
    }
}

package com.gallabex.report.od;

import com.gallabex.util.geom.Distance;
import com.gallabex.util.geom.Rectangle;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.jdom2.Attribute;
import org.jdom2.Element;
import org.jdom2.filter.ElementFilter;

/**
 * This class extends the functionality of the JDOM Element object for the
 * office:text or office:drawing element (or a page of it), which contains the
 * draw:frame elements. It offers methods to change filenames, sizes ...
 *
 */
public class TextElementWrapper {

	/**
	 * The wrapped element is edited in place; every setter changes the caller's JDOM tree.
	 */
	private Element textElement;

	/**
	 * Default constructor
	 * @param textElement the element whose draw:frame descendants are edited
	 */
	public TextElementWrapper(Element textElement) {
		this.textElement = textElement;
	}

	/**
	 * Returns the frame element with the given name
	 * @param imageName name of the frame
	 * @return JDOM element or null, if not found
	 */
	private Element getFrameElement(final String imageName) {
		// Yields the first draw:frame in document order whose draw:name matches; later frames with
		// the same name are never reached. imageName must not be null.
		Element frameElement = null;

		// Find the draw:frame-element
		ElementFilter elementFilter = new ElementFilter("frame", ODConstants.nsDraw);
		Iterator it = textElement.getDescendants(elementFilter);
		Element element;
		String frameName;
		while (it.hasNext()) {
			element = (Element) it.next();
			frameName = element.getAttributeValue("name", ODConstants.nsDraw);

			if (imageName.equals(frameName)) {
				frameElement = element;
				break;
			}
		}
		return frameElement;
	}

	/**
	 * Returns the fileName of a frame element; it will typically look like
	 * Pictures/4af6f4b49d....png
	 * @param imageName name of the frame
	 * @return filename, or null, if not found
	 */
	public String getZipEntryName(String imageName) {
		// Find the draw:frame-element at first
		String zipEntryName = null;

		// Null when the frame is missing, has no draw:image child, or the image has no xlink:href.
		Element frameElement = getFrameElement(imageName);
		if (frameElement != null) {
			// Get draw:image-element within the draw:frame-element
			Element imageElement = frameElement.getChild("image", ODConstants.nsDraw);
			// Obtain filename
			if (imageElement != null) {
				zipEntryName = imageElement.getAttributeValue("href", ODConstants.nsXLink);
			}
		}
		return zipEntryName;
	}

	/**
	 * Returns the image filename, omitted of the zipEntry-name-part
	 * @param imageName - name of the frame
	 * @return filename, or null, if not found
	 */
	public String getImageFileName(String imageName) {
		String zipEntryName = getZipEntryName(imageName);

		// Remove first part of fileName (e.g. Pictures/4af...png ==> 4af...png
		if (zipEntryName != null) {
			// Keeps the text after the last slash: "Pictures/abc.png" gives "abc.png", a name
			// without a slash comes back unchanged, and a trailing slash yields an empty string.
			int lastSlash = zipEntryName.lastIndexOf('/');
			if (lastSlash >= 0 && lastSlash < zipEntryName.length()) {
				zipEntryName = zipEntryName.substring(lastSlash + 1);
			}
		}
		return zipEntryName;
	}

	/**
	 * Set the filename for an image
	 * @param imageName name of the frame
	 * @param fileName new filename of the image
	 */
	public void setImageFileName(String imageName, String fileName) {
		// Find the draw:frame-element at first
		Element frameElement = getFrameElement(imageName);
		if (frameElement != null) {
			// Get draw:image-element within the draw:frame-element
			Element imageElement = frameElement.getChild("image", ODConstants.nsDraw);
			// Obtain filename
			if (imageElement != null) {
				// Always stored under Pictures/, so getImageFileName returns fileName again. Only
				// the first frame with this name changes; nothing happens if frame or image is
				// missing.
				String path = "Pictures/" + fileName;
				imageElement.setAttribute("href", path, ODConstants.nsXLink);
			}
		}

	}

	/**
	 * Set the name for an image
	 * @param oldImageName old name of the frame
	 * @param newImageName new name of the frame
	 */
	public void renameImage(String oldImageName, String newImageName) {
		// Find the draw:frame-element at first
		Element frameElement = getFrameElement(oldImageName);
		if (frameElement != null) {
			// Only the first matching frame is renamed. If newImageName is already in use, lookups
			// by that name find whichever frame comes first.
			frameElement.setAttribute("name", newImageName, ODConstants.nsDraw);
		}
	}

	/**
	 * Set size of a draw frame-element
	 * @param name name of the frame
	 * @param width new width
	 * @param height new height
	 */
	public void setDrawFrameSize(String name, String width, String height) {
		// Find the frame element
		ElementFilter elementFilter = new ElementFilter("frame", ODConstants.nsDraw);
		// Unlike getFrameElement, this resizes every frame with this name, not just the first.
		Iterator it = textElement.getDescendants(elementFilter);
		Element element;
		String frameName;
		while (it.hasNext()) {
			element = (Element) it.next();
			frameName = element.getAttributeValue("name", ODConstants.nsDraw);

			if (name.equals(frameName)) {
				element.setAttribute("width", width, ODConstants.nsSVG);
				element.setAttribute("height", height, ODConstants.nsSVG);
			}
		}

	}

	/**
	 * Set size of a draw frame-element
	 * @param name name of the frame
	 * @param rectangle with the new and bounds of the frame
	 */
	public void setDrawFrameSize(String name, Rectangle rectangle) {
		// Only svg:width and svg:height are written, from their toString forms; position
		// attributes stay untouched.
		setDrawFrameSize(
			name,
			rectangle.getWidth().toString(),
			rectangle.getHeight().toString());
	}

	/**
	 * Get size of a draw frame-element
	 * @param name name of the frame
	 * @return rectangle with the size and bounds of the frame
	 */
	public Rectangle getDrawFrameSize(String name) {
		// Either value may be null when the frame or its attribute is missing.
		Distance width = getDrawFrameWidth(name);
		Distance height = getDrawFrameHeight(name);
		return new Rectangle(width, height);
	}

	/**
	 * Get width of a draw frame-element
	 * @param name name of the frame
	 * @return width as Distance-Object
	 */
	public Distance getDrawFrameWidth(String name) {
		// Stays null if no frame matches or it lacks svg:width. The loop does not stop at a match,
		// so with duplicate names the last frame holding the attribute wins.
		Distance width = null;
		// Find the frame element
		ElementFilter elementFilter = new ElementFilter("frame", ODConstants.nsDraw);
		Iterator it = textElement.getDescendants(elementFilter);
		Element element;
		String frameName;
		while (it.hasNext()) {
			element = (Element) it.next();
			frameName = element.getAttributeValue("name", ODConstants.nsDraw);
			if (name.equals(frameName)) {
				Attribute widthAttribute = element.getAttribute("width", ODConstants.nsSVG);
				if (widthAttribute != null) {
					String value = widthAttribute.getValue();
					width = Distance.valueOf(value);
				}
			}
		}
		return width;
	}

	/**
	 * Get height of a draw frame-element
	 * @param name name of the frame
	 * @return height as Distance-Object
	 */
	public Distance getDrawFrameHeight(String name) {
		// Same rules as getDrawFrameWidth, reading svg:height.
		Distance height = null;
		// Find the frame element
		ElementFilter elementFilter = new ElementFilter("frame", ODConstants.nsDraw);
		Iterator it = textElement.getDescendants(elementFilter);
		Element element;
		String frameName;
		while (it.hasNext()) {
			element = (Element) it.next();
			frameName = element.getAttributeValue("name", ODConstants.nsDraw);
			if (name.equals(frameName)) {
				Attribute heightAttribute = element.getAttribute("height", ODConstants.nsSVG);
				if (heightAttribute != null) {
					String value = heightAttribute.getValue();
					height = Distance.valueOf(value);
				}
			}
		}
		return height;
	}

	/**
	 * Set the size of a draw-frame to the same relation like original image content
	 * @param imageName name of the frame
	 * @param imageBytes byte[] with image
	 * @throws IOException Exception
	 */
	public void adaptDrawFrameSizeToImage(String imageName, byte[] imageBytes) throws IOException {
		InputStream inputStream = new ByteArrayInputStream(imageBytes);
		BufferedImage bufferedImage = ImageIO.read(inputStream);
		if (bufferedImage == null) {
			throw new IOException("No image reader for the image of " + imageName);
		}
		int imageWidth = bufferedImage.getWidth();
		int imageHeight = bufferedImage.getHeight();
		// Width over height of the actual pixels, e.g. 400 x 200 gives 2.0; the frame is scaled
		// with this ratio and written back to every frame of that name.
		double targetWidthToHeightRatio = (double) imageWidth / imageHeight;

		Rectangle drawFrame = getDrawFrameSize(imageName);
		drawFrame = drawFrame.scaleDown(targetWidthToHeightRatio);
		setDrawFrameSize(imageName, drawFrame);
	}

}

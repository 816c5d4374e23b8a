/*
 * Lists three image formats as constants: GIF, JPG and PNG.
 */
package com.gallabex.report.od;

public enum ImageType
{
	GIF, JPG, PNG
}

/*
 * Interface for a viewer that reports its current page as a String and takes a scale factor.
 */
package com.zentaza.viewer;

public interface PDFView
{
	String getPage();

	void setScale(float f);
}

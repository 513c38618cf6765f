/*
 * Visitor element: acceptVisitor hands this link to visitor.visitInternal.
 */
package com.zentaza.viewer;

public class LinkInfoInternal
{
	public void acceptVisitor(LinkInfoVisitor visitor)
	{
		visitor.visitInternal(this);
	}
}

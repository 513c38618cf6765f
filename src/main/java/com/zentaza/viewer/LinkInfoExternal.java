/*
 * Visitor element: acceptVisitor hands this link to visitor.visitExternal.
 */
package com.zentaza.viewer;

public class LinkInfoExternal
{
	public void acceptVisitor(LinkInfoVisitor visitor)
	{
		visitor.visitExternal(this);
	}
}

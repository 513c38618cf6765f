/*
 * Visitor element: acceptVisitor hands this link to visitor.visitRemote.
 */
package com.zentaza.viewer;

public class LinkInfoRemote
{
	public void acceptVisitor(LinkInfoVisitor visitor)
	{
		visitor.visitRemote(this);
	}
}

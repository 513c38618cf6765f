/*
 * Visitor with one abstract callback for each link kind: internal, external and remote.
 */
package com.zentaza.viewer;

abstract public class LinkInfoVisitor
{
	abstract public void visitInternal(LinkInfoInternal li);
	abstract public void visitExternal(LinkInfoExternal li);
	abstract public void visitRemote(LinkInfoRemote li);
}

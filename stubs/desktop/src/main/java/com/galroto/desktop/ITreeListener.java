/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): an SWT listener that plug-ins
 * contribute to the site tree through the extension point com.galroto.desktop.treeListeners.
 */
package com.galroto.desktop;

import org.eclipse.swt.widgets.Listener;

public interface ITreeListener extends Listener {

	/**
	 * The SWT event type the listener is added for, such as SWT.PaintItem.
	 */
	public int getListenerType();

	/**
	 * False keeps the listener off the tree on this platform.
	 */
	public boolean isNeeded();

}

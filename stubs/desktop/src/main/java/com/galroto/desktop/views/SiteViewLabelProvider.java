/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): labels, images, colours and
 * fonts of the site tree, as each node gives them.
 */
package com.galroto.desktop.views;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

public class SiteViewLabelProvider extends LabelProvider implements IColorProvider, IFontProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof IGalroToSite) {
			String text = ((IGalroToSite) element).getText();
			return text == null ? "" : text;
		}
		return super.getText(element);
	}

	@Override
	public Image getImage(Object element) {
		return element instanceof IGalroToSite ? ((IGalroToSite) element).getImage() : null;
	}

	@Override
	public Color getForeground(Object element) {
		return element instanceof AbstractSourceForgeSite ? ((AbstractSourceForgeSite) element).getForeground() : null;
	}

	@Override
	public Color getBackground(Object element) {
		return null;
	}

	@Override
	public Font getFont(Object element) {
		return element instanceof AbstractSourceForgeSite ? ((AbstractSourceForgeSite) element).getFont() : null;
	}

}

/*
 * Draws a strike-through line across the first-column text of tree items that show a closed Gerrit
 * change. It runs as a PaintItem listener and does nothing unless the strike-out preference in the
 * ee plug-in store is on. isNeeded turns it off on win32, and GerritChangeSite.getFont checks the
 * same preference.
 */
package com.galroto.gerrit;

import com.galroto.desktop.ITreeListener;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

public class ChangeDecorator implements ITreeListener {

	@Override
	public void handleEvent(Event event) {
        IPreferenceStore store = com.galroto.ee.Activator.getDefault().getPreferenceStore();
        if (!store.getBoolean("pref_strikeout_closed_artifacts")) {
        	return;
        }
		
        Object data = event.item.getData();
        if (data instanceof GerritChangeSite) {
            GerritChangeSite changeSite = (GerritChangeSite) data;
            if (changeSite.isClosed()) {
           		TreeItem treeItem = (TreeItem) event.item;
                Rectangle itemBorder = treeItem.getBounds(0);
                Rectangle textBorder = treeItem.getTextBounds(0);
                int lineY = textBorder.y + textBorder.height / 2;
                String itemText = treeItem.getText(0);
                Point itemSize = event.gc.textExtent(itemText);
                int x;
                // The line ends at the end of the text or at the item's right edge, whichever
                // comes first: text starting at x 20 and measuring 150, in an item spanning 0 to
                // 120, ends at 120 rather than 170.
                if ((textBorder.x + itemSize.x) > (itemBorder.x + itemBorder.width)) {
                    x = itemBorder.x + itemBorder.width;
                } else {
                    x = textBorder.x + itemSize.x;
                }
                event.gc.drawLine(textBorder.x, lineY, x, lineY);
            }
        }
	}

	@Override
	public int getListenerType() {
        return SWT.PaintItem;
	}

	@Override
	public boolean isNeeded() {
		return !"win32".equals(SWT.getPlatform());
	}

}

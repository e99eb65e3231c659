/*
 * Stand-in for the maker's desktop product (com.galroto.desktop): the TeamForge site tree view.
 * Roots are the TeamForge sites configured in the com.galroto.ee preferences; plug-ins add
 * children through the desktop extension points and menu items through popupMenus object
 * contributions on the node classes.
 */
package com.galroto.desktop.views;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.ITreeListener;
import com.galroto.ee.SourceForgeSite;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.part.ViewPart;

public class GalroToSiteView extends ViewPart {

	public static final String ID = "com.galroto.desktop.views.GalroToSiteView";

	private static GalroToSiteView view;

	private TreeViewer viewer;

	/**
	 * The open view, or null.
	 */
	public static GalroToSiteView getView() {
		return view;
	}

	@Override
	public void createPartControl(Composite parent) {
		viewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		viewer.setContentProvider(new SiteViewContentProvider());
		viewer.setLabelProvider(new SiteViewLabelProvider());
		viewer.setSorter(new SiteViewSorter());
		viewer.setInput(com.galroto.ee.Activator.getDefault().getSourceForgeSites());
		getSite().setSelectionProvider(viewer);

		try {
			for (ITreeListener listener : Activator.getTreeListeners()) {
				if (listener.isNeeded()) {
					viewer.getTree().addListener(listener.getListenerType(), listener);
				}
			}
		} catch (Exception e) {
			Activator.handleError(e);
		}

		viewer.addDoubleClickListener(event -> {
			Object element = ((IStructuredSelection) event.getSelection()).getFirstElement();
			if (element instanceof IGalroToSite) {
				((IGalroToSite) element).doubleClick(viewer);
			}
		});
		viewer.getTree().addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.keyCode == SWT.DEL) {
					Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
					if (element instanceof IGalroToSite) {
						IActionDelegate deleteAction = ((IGalroToSite) element).getDeleteAction();
						if (deleteAction != null) {
							deleteAction.run(null);
						}
					}
				}
			}
		});

		final Action refreshAction = new Action("Refresh") {
			@Override
			public void run() {
				Object element = ((IStructuredSelection) viewer.getSelection()).getFirstElement();
				if (element instanceof IGalroToSite) {
					((IGalroToSite) element).refresh();
					refresh(element);
				} else {
					viewer.setInput(com.galroto.ee.Activator.getDefault().getSourceForgeSites());
				}
			}
		};
		refreshAction.setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh.gif"));
		getViewSite().getActionBars().getToolBarManager().add(refreshAction);

		final Action renameAction = new Action("Rename Site...") {
			@Override
			public void run() {
				renameSite((SourceForgeSite) ((IStructuredSelection) viewer.getSelection()).getFirstElement());
			}
		};

		MenuManager menuManager = new MenuManager();
		menuManager.setRemoveAllWhenShown(true);
		menuManager.addMenuListener((IMenuManager manager) -> {
			manager.add(refreshAction);
			if (((IStructuredSelection) viewer.getSelection()).getFirstElement() instanceof SourceForgeSite) {
				manager.add(renameAction);
			}
			manager.add(new Separator(IWorkbenchActionConstants.MB_ADDITIONS));
		});
		viewer.getTree().setMenu(menuManager.createContextMenu(viewer.getTree()));
		getSite().registerContextMenu(menuManager, viewer);
		view = this;
	}

	private void renameSite(SourceForgeSite site) {
		InputDialog dialog = new InputDialog(getSite().getShell(), "Rename Site", "New name:", site.getText(),
				new IInputValidator() {
					public String isValid(String newText) {
						if (newText.trim().length() == 0 || newText.contains("/")) {
							return "Enter a name without '/'.";
						}
						return com.galroto.ee.Activator.getDefault().getSourceForgeSite(newText) == null
								? null : "A site of that name exists.";
					}
				});
		if (dialog.open() == Window.OK) {
			com.galroto.ee.Activator.getDefault().renameSite(site, dialog.getValue().trim());
			viewer.setInput(com.galroto.ee.Activator.getDefault().getSourceForgeSites());
		}
	}

	public ISelection getSelection() {
		return viewer.getSelection();
	}

	/**
	 * Reads the element's children anew from the node.
	 */
	public void refresh(final Object element) {
		BusyIndicator.showWhile(viewer.getControl().getDisplay(), () -> viewer.refresh(element));
	}

	@Override
	public void setFocus() {
		viewer.getControl().setFocus();
	}

	@Override
	public void dispose() {
		if (view == this) {
			view = null;
		}
		super.dispose();
	}

}

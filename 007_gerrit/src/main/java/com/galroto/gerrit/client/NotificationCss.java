package com.galroto.gerrit.client;

import com.google.gwt.resources.client.CssResource;

/**
 * Each method name must match a class selector in resources/notification.css. Renaming one side
 * without the other breaks the binding.
 */
public interface NotificationCss extends CssResource {

    /**
     * Style applied to column with notification forum name.
     * 
     * @return style name.
     */
    String notificationForumNameColumn();

    /**
     * Style applied to cell which contains notification types that the user
     * wants to be notified about.
     * 
     * @return style name.
     */
    String notificationTypesColumn();
    
    /**
     * Style applied to cell which delete button displayed in the each row.
     * 
     * @return style name.
     */
    String notificationDeleteColumn();
    
    /**
     * Style for delete button of the row
     * 
     * @return style name;
     */
    String notificationDeleteCell();
    
    /**
     * Style for suggest box element that displays list of possible names.
     * 
     * @return style name.
     */
    String notificationSuggestBox();
    
}

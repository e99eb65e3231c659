/*
 * Base callback for the notification REST calls that splits a response by its error code. Zero
 * goes to the subclass's onOperationSuccess. Any other code opens an ErrorDialog with a localized
 * message chosen by code, using the response's project name and, for forum errors, the first forum
 * ID. The operation name and forum-ID translator supplied at construction feed those messages.
 */
package com.galroto.gerrit.client.notifications;

import com.galroto.gerrit.client.Utils;
import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.gerrit.client.ErrorDialog;
import com.google.gerrit.client.rpc.GerritCallback;

import java.util.Arrays;
import java.util.List;

/**
 * General Callback used from RPC errors.
 * 
 *
 */
public abstract class NotificationCallback extends
        GerritCallback<NotificationConfigResourceInfo> {
    
     /**
      * Codes compared with the response's error_code field; 0, or a missing field, means success.
      */
     public static final int ERROR_CANT_MODIFY_PROJECT = 1;
     public static final int ERROR_CANT_MODIFY_FORUM = 2;
     public static final int ERROR_WHILE_READING = 3;
     public static final int ERROR_NOT_IN_THIS_PROJECT = 4;
        
     /**
      * String indicating which operation was performed.
      */
     private final String operation;
     
     /**
      * Used to extract translated forum ID for error.
      */
     private final Function<NotificationConfig, String> forumIdTranslator;

     /**
      * 
      * @param operation Name which will be printed in error message.
      * @param forumIdTranslator Extracts the forum ID shown in error message.
      */
     public NotificationCallback(String operation, Function<NotificationConfig, String> forumIdTranslator) {
         this.operation = operation;
         this.forumIdTranslator = forumIdTranslator;
     }
    
    public void onSuccess(NotificationConfigResourceInfo result) {
       // errorCode() maps an absent error_code to 0, so responses without the field are treated as
       // success.
       if(result.errorCode() != 0) {
           displayErrorMsg(result);
       } else {
           onOperationSuccess(result);
       }
    }

    protected abstract void onOperationSuccess(NotificationConfigResourceInfo result);
    
    protected void displayErrorMsg(NotificationConfigResourceInfo result) {
        switch (result.errorCode()) {
        case ERROR_CANT_MODIFY_PROJECT: 
            new ErrorDialog(Utils.M.hasNoRightsToConfigureNotificationsInProject(result.projectName())).center();
            break;
        case ERROR_CANT_MODIFY_FORUM:
            // Generic project-level text, used unless a forum ID can be taken from the response.
            String msg = Utils.M.hasNoRightsToModifyInProject(result.projectName());
            if(result.notifications() != null) {
                // Lists.transform gives a lazy view, so the translator runs only for the element
                // read; only the first configuration's ID appears in the message.
                final List<String> forumIds = Lists.transform(Arrays.asList(result.notifications()), this.forumIdTranslator);
                if(!forumIds.isEmpty()) {
                    msg = Utils.M.hasNoRightsToModifyForumInProject(result.projectName(), forumIds.get(0));
                }
            }
            new ErrorDialog(msg).center();
            break;
        case ERROR_WHILE_READING:
            new ErrorDialog(Utils.M.errorWhileReadingNotificationsConfiguration(result.projectName())).center();
            break;
        case ERROR_NOT_IN_THIS_PROJECT:
            new ErrorDialog(Utils.M.errorForumNotInProject()).center();
            break;
        // Any other code, including unknown positive or negative values, reports the operation
        // name given to the constructor.
        default:
            new ErrorDialog(Utils.M.unknownErrorWhileOperationIsPerformed(operation,result.projectName())).center();
        }
    }
    
}

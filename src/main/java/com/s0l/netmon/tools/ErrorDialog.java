/*
 * Static helpers that build and show a non-cancelable alert with the app icon, a title, a message
 * and a Yes button. The second form adds a No button only when a listener for it is given. Because
 * the alert is not cancelable, it can be left only through its buttons.
 */
package com.s0l.netmon.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.s0l.netmon.R;

public class ErrorDialog extends AlertDialog {
    public static void Show(Context context, String title, String message, android.content.DialogInterface.OnClickListener listenerOk)
    {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
        myAlertDialog.setTitle(title);
        myAlertDialog.setMessage(message);
        myAlertDialog.setCancelable(false);
        // A null listener still closes the dialog on Yes, since alert buttons dismiss on click.
        myAlertDialog.setPositiveButton(android.R.string.yes, listenerOk);
        myAlertDialog.setIcon(R.drawable.ic_launcher);
        myAlertDialog.show();
    }
    
    public static void Show(Context context, String title, String message, android.content.DialogInterface.OnClickListener listenerYes,android.content.DialogInterface.OnClickListener listenerNo)
    {
        AlertDialog.Builder myAlertDialog = new AlertDialog.Builder(context);
        myAlertDialog.setTitle(title);
        myAlertDialog.setMessage(message);
        myAlertDialog.setCancelable(false);
	    myAlertDialog.setPositiveButton(android.R.string.yes, listenerYes);
	    if (null!=listenerNo)
	    	myAlertDialog.setNegativeButton(android.R.string.no, listenerNo);        
        myAlertDialog.setIcon(R.drawable.ic_launcher);
        myAlertDialog.show();
    }
    /**
     * Only passes the context to AlertDialog; the Show methods build their dialogs with
     * AlertDialog.Builder instead.
     */
    protected ErrorDialog(Context context) {
        super(context);
    }

}

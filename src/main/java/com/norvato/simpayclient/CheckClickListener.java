/*
 * Checks the panel's form on submit and starts the request only when every check passes. Checks
 * run in order: ID length, ID digits, PIN length and digits (only if a PIN is required), terms
 * agreement, then email. The first failure shows its error dialog and stops.
 */
package com.norvato.simpayclient;

import android.view.View;

final class CheckClickListener implements android.view.View.OnClickListener
{

    private CHTAuthorizeActivity act;

    CheckClickListener(CHTAuthorizeActivity act)
    {
    	this.act = act;
    }

    public final void onClick(View view)
    {
    	if(!act.session.isIdComplete()){
    		act.session.buildErrorDialog(act, act.session.idDialogTitle, act.session.idLengthMessage).show();
    	}else if(!act.session.isIdNumeric()){
    		 act.session.buildErrorDialog(act, act.session.idDialogTitle, act.session.idDigitsMessage).show();
    	}else
        {
            // The PIN requirement is read again on each click and stored on the activity.
            act.pinRequired = Boolean.valueOf(act.session.isPinRequired());
            if(act.pinRequired.booleanValue())
                if(!act.session.isPinComplete())
                {
                    act.session.buildErrorDialog(act, act.session.pinDialogTitle, act.session.pinLengthMessage).show();
                    return;
                } else
                if(!act.session.isPinNumeric())
                {
                    act.session.buildErrorDialog(act, act.session.pinDialogTitle, act.session.pinDigitsMessage).show();
                    return;
                }
            if(!act.session.isAgreed())
            {
                act.session.buildErrorDialog(act, act.session.termsDialogTitle, act.session.termsMessage).show();
            } else
            if(!act.session.isEmailValid())
            {
                act.session.buildErrorDialog(act, act.session.emailDialogTitle, act.session.emailInvalidMessage).show();
            } else
            {
                // Reached only after every check above has passed.
                act.session.startRequest();
            }
        }
    }
}

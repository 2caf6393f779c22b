package com.norvato.simpayclient;

import android.app.Dialog;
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
    		Dialog errordialog = act.session.buildErrorDialog(act, act.session.idDialogTitle, act.session.idLengthMessage);
             errordialog.show();
    	}else if(!act.session.isIdNumeric()){
    		 Dialog errordialog = act.session.buildErrorDialog(act, act.session.idDialogTitle, act.session.idDigitsMessage);
             errordialog.show();
    	}else
        {
            act.pinRequired = Boolean.valueOf(act.session.isPinRequired());
            if(act.pinRequired.booleanValue())
                if(!act.session.isPinComplete())
                {
                    Dialog errordialog1 = act.session.buildErrorDialog(act, act.session.pinDialogTitle, act.session.pinLengthMessage);
                    errordialog1.show();
                    return;
                } else
                if(!act.session.isPinNumeric())
                {
                    Dialog errordialog2 = act.session.buildErrorDialog(act, act.session.pinDialogTitle, act.session.pinDigitsMessage);
                    errordialog2.show();
                    return;
                }
            if(!act.session.isAgreed())
            {
                Dialog errordialog3 = act.session.buildErrorDialog(act, act.session.termsDialogTitle, act.session.termsMessage);
                errordialog3.show();
            } else
            if(!act.session.isEmailValid())
            {
                Dialog errordialog4 = act.session.buildErrorDialog(act, act.session.emailDialogTitle, act.session.emailInvalidMessage);
                errordialog4.show();
            } else
            {
                act.session.startRequest();
            }
        }
    }
}

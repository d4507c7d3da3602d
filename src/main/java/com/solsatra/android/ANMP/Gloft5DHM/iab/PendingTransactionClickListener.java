/*
 * Handles the OK button of the pending-transaction dialog. It dismisses the dialog and reports the
 * dialog's sku, with -1 under key 15, through the same reflected static method GMPHelper uses. A
 * null sku becomes an empty byte array.
 */
package com.solsatra.android.ANMP.Gloft5DHM.iab;

import android.os.Bundle;
import android.view.View;

class PendingTransactionClickListener implements View.OnClickListener
{	
	final PendingTransactionDialog owner;
	final IABDialog dialog;
	
	PendingTransactionClickListener(PendingTransactionDialog owner, IABDialog dialog)
	{
		this.owner = owner;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v)
	{
		dialog.dismiss();
		
		Bundle ex = new Bundle();
		ex.putInt(GMPHelper.GET_STR_CONST(14), 2);
		
		byte[] tempsigs = new String().getBytes();
		// The sku is sent under both key 19 and key 29, as in GMPHelper's cancel handler.
		ex.putByteArray(GMPHelper.GET_STR_CONST(19), owner.sku != null ? owner.sku.getBytes() : tempsigs);
		ex.putByteArray(GMPHelper.GET_STR_CONST(29), owner.sku != null ? owner.sku.getBytes() : tempsigs);
		ex.putByteArray(GMPHelper.GET_STR_CONST(36), InAppBilling.requestTag != null ? InAppBilling.requestTag.getBytes() : tempsigs);
		ex.putByteArray(GMPHelper.GET_STR_CONST(30), InAppBilling.requestData != null ? InAppBilling.requestData.getBytes() : tempsigs);
        
        ex.putInt(GMPHelper.GET_STR_CONST(16), 1);
        ex.putInt(GMPHelper.GET_STR_CONST(15), -1);

        try
        {
        	ex = (Bundle)Class.forName(GMPHelper.GET_FQCN(152)).getMethod(GMPHelper.GET_STR_CONST(166), new Class[] {
                        Bundle.class
                  }).invoke(null, new Object[] {
			        ex
              });
        }
        catch(Exception exception) 
        {
        	GMPHelper.err("InAppBilling", "A: Error invoking reflex method " + exception.getMessage());
        }
	}
}

/*
 * Runnable that GMPHelper posts to the UI thread to show an info dialog with one OK button, whose
 * listener reports the held sku.
 */
package com.solsatra.android.ANMP.Gloft5DHM.iab;

import com.solsatra.android.ANMP.Gloft5DHM.R;

class PendingTransactionDialog implements Runnable
{	
	/**
	 * Read by PendingTransactionClickListener when it builds its report.
	 */
	final String sku;

	PendingTransactionDialog(GMPHelper helper, String sku)
    {
        this.sku = sku;
    }
    
	@Override
	public void run()
	{
		final IABDialog dialog = IABDialog.createDialog(InAppBillingPlugin.getActivityContext(), IABDialog.STYLE_INFO, R.string.waitting_confirm);
		dialog.setTitleResource(R.string.pending_transaction);
		
		dialog.addButton(1, R.string.iab_ok, new PendingTransactionClickListener(this, dialog));
		dialog.show();
	}
	
}

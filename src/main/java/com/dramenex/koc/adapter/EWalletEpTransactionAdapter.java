/*
 * Turns a list of EPTransaction records into EDollarTransactionView rows. setTransactions supplies
 * the list after construction, and the adapter is empty until then. getView rebinds a recycled row
 * when it holds the same transaction id, and otherwise clears it and builds a new one. It then
 * hides the up line on the first row and the down line on the last row. Errors are logged and
 * yield a fallback view.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dramenex.koc.adapter.view.EDollarTransactionView;
import com.dramenex.koc.model.EPTransaction;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class EWalletEpTransactionAdapter
    extends BaseAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(EWalletEpTransactionAdapter.class);
    
    private final Context context;

    private List<EPTransaction> transactions;
    
    public EWalletEpTransactionAdapter(Context context)
    {
        this.context = context;
    }
    
    /**
     * Observers are not notified here; the rows change on screen only after notifyDataSetChanged.
     */
    public void setTransactions(List<EPTransaction> transactions)
    {
        this.transactions = transactions;
    }
    
    @Override
    public int getCount()
    {
        return (null == transactions) ? 0 : transactions.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // An out-of-range position throws from List.get.
        return (null == transactions) ? null : transactions.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        logger.debug("EWalletEPTransationItemView Get View");
        // null until the item view is bound; the catch below supplies an empty view instead
        EDollarTransactionView transationView = null;
        EPTransaction model = null;
        try
        {
            model = (EPTransaction)transactions.get(position);
            if (null != convertView)
            {
                logger.debug("convertView != null");
                EDollarTransactionView oldView = (EDollarTransactionView)convertView;
                // A recycled row holding another transaction id is cleared and replaced by a new
                // view. A row with the same id is rebound in place through setData. A null
                // getData() on the recycled view throws and ends in the catch block.
                if (!oldView.getData().getTransactionId()
                    .equals(model.getTransactionId()))
                {
                    oldView.clear();
                    transationView = new EDollarTransactionView(context);
                    transationView.setData(model);
                }
                else
                {
                    oldView.setData(model);
                    transationView = oldView;
                }
            }
            else
            {
                logger.debug("convertView == null");
                transationView = new EDollarTransactionView(context);
                transationView.setData(model);
            }
            
            // Line hiding runs on both new and reused rows. With three transactions, position 0
            // hides its up line, position 2 hides its down line, and position 1 keeps both. With a
            // single transaction, both lines are hidden on the same row.
            if (0 == position)
            {
                transationView.hideUpLine();
            }
            if (position == transactions.size() - 1)
            {
                transationView.hideDownLine();
            }
            
        }
        catch(Exception e)
        {
            // Both the stack trace and a log entry are written; the row falls back to the view
            // assigned so far, or to an empty view when none was assigned.
            e.printStackTrace();
            logger.error("Function getView() Error:" + e.toString());
            if (null == transationView)
            {
                transationView = new EDollarTransactionView(context);
            }
        }
        return transationView;
    }
    
}

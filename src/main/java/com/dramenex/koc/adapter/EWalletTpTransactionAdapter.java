/*
 * Shows TPTransaction records in a list view whose rows come in several view types, one per
 * transaction type as mapped by TransactionTypes. getItemViewType and getViewTypeCount let the
 * list view keep recycled rows in separate pools by type. getView therefore only clears and
 * rebinds a convertView. getView has no error handling, so an out-of-range position or an
 * unexpected view class throws to the caller.
 */
package com.dramenex.koc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dramenex.koc.adapter.view.transaction.TransactionItemView;
import com.dramenex.koc.adapter.view.transaction.TransactionTypes;
import com.dramenex.koc.model.TPTransaction;
import com.dramenex.lib.log.LoggerProvider;

import java.util.List;

import org.slf4j.Logger;

public class EWalletTpTransactionAdapter
    extends BaseAdapter
{
    private final Logger logger = LoggerProvider.getInstance().getLogger(EWalletTpTransactionAdapter.class);
    
    private final Context context;
    
    private List<TPTransaction> transactions;
    
    public EWalletTpTransactionAdapter(Context context)
    {
        this.context = context;
    }
    
    /**
     * Only the reference is stored; the list view refreshes only after notifyDataSetChanged.
     */
    public void setTransactions(List<TPTransaction> transactions)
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
        return (null == transactions) ? null : transactions.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        // Ids are the row positions, so position 4 has id 4.
        return position;
    }
    
    /**
     * 将type从0开始排序
     */
    @Override
    public int getItemViewType(int position)
    {
        // Android requires the result to lie from 0 to getViewTypeCount() - 1, and the transaction
        // type is mapped through getTypeOrdinal to fit that range. The list view calls this only
        // for positions below getCount, so the list is non-null here.
        return TransactionTypes.getTypeOrdinal(transactions.get(position)
            .getTransactionType());
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        logger.debug("EWalletTPTransationItemView Get View");
        
        TransactionItemView itemView = null;
        // No null check is made on transactions. While it is null, getCount is 0 and the list view
        // does not ask for rows.
        TPTransaction transaction = transactions.get(position);
        View view;
        if (null == convertView)
        {
            itemView = TransactionTypes.createItemView(context);
            itemView.setData(transaction);
            view = (View)itemView;
            
            // the item view is kept as the view's tag
            view.setTag(itemView);
        }
        else
        {
            // convertView has the same view type, so it is reset and reused
            itemView = (TransactionItemView)convertView;
            // clear() empties the previous row's state before the new transaction is bound.
            itemView.clear();
            itemView.setData(transaction);
            view = (View)itemView;
        }
        return view;
    }
    
    @Override
    public int getViewTypeCount()
    {
        // This must cover every ordinal getTypeOrdinal can return, or getItemViewType would fall
        // outside the range Android accepts.
        return TransactionTypes.getTypeCount();
    }
    
}

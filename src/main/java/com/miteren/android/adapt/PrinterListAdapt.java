/*
 * Feeds a list view with the printers held in the shared ResourceService printerList, one row per
 * printer showing its name and host. The adapter keeps no copy of its own: count, items and row
 * text are read from that shared list on every call, so rows show whatever the list holds when the
 * view asks for them. Rows are reused through a holder stored as each row's tag.
 */
package com.miteren.android.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miteren.android.R;
import com.miteren.android.service.ResourceService;

public class PrinterListAdapt extends BaseAdapter {
    private LayoutInflater mInflater;

    public PrinterListAdapt(Context context){
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().printerList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().printerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	PrinterListItem listItem = null;
        // A recycled row already carries its holder in the tag, so inflation and findViewById run
        // only the first time a row is built.
        if (convertView == null) {
        	listItem = new PrinterListItem();
            convertView = mInflater.inflate(R.layout.printerlistitem, null);
            listItem.printerName = (TextView) convertView.findViewById(R.id.itemPrinterName);
            listItem.hostName = (TextView) convertView.findViewById(R.id.itemPrinterHost);
            convertView.setTag(listItem);
        } else {
        	listItem = (PrinterListItem)convertView.getTag();
        }
        listItem.printerName.setText(ResourceService.getInstance().printerList.get(position).printerName);
        listItem.hostName.setText(ResourceService.getInstance().printerList.get(position).hostName);
        // The printer's isSelected flag becomes the selected state of both text views, so a
        // selected printer is marked in its name and its host.
        listItem.printerName.setSelected(ResourceService.getInstance().printerList.get(position).isSelected);
        listItem.hostName.setSelected(ResourceService.getInstance().printerList.get(position).isSelected);
        return convertView;
    }

    /**
     * Holder stored in each row's tag, caching the two text views so that reused rows skip the
     * view lookups.
     */
    public final class PrinterListItem{
    	public TextView printerName;
    	public TextView hostName;
    }
}

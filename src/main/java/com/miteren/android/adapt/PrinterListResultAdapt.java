/*
 * Feeds a list view with the shared ResourceService searchResultList, each row showing a found
 * printer's name and host plus a checkbox. Count, items and row content are read from that shared
 * list on each call, so the adapter holds no data of its own. Each inflated row stores a holder as
 * its tag and is reused when the list passes it back as convertView.
 */
package com.miteren.android.adapt;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.miteren.android.R;
import com.miteren.android.service.ResourceService;

public class PrinterListResultAdapt extends BaseAdapter {
    private LayoutInflater mInflater;

    public PrinterListResultAdapt(Context context){
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return ResourceService.getInstance().searchResultList.size();
    }

    @Override
    public Object getItem(int position) {
        return ResourceService.getInstance().searchResultList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
    	SearchResultListItem listItem = null;
        // Only a new row is inflated and searched for its views; a recycled row gets its cached
        // holder back from the tag.
        if (convertView == null) {
        	listItem = new SearchResultListItem();
            convertView = mInflater.inflate(R.layout.search_result_listitem, null);
            listItem.printerName = (TextView) convertView.findViewById(R.id.resultItemPrinterName);
            listItem.hostName = (TextView) convertView.findViewById(R.id.resultItemPrinterHost);
            listItem.selection = (CheckBox) convertView.findViewById(R.id.resultItemSelection);
            convertView.setTag(listItem);
        } else {
        	listItem = (SearchResultListItem)convertView.getTag();
        }
        listItem.printerName.setText(ResourceService.getInstance().searchResultList.get(position).printerName);
        listItem.hostName.setText(ResourceService.getInstance().searchResultList.get(position).hostName);
        // The checkbox only shows the entry's isSelected flag; nothing in this adapter writes a
        // toggle back to the list.
        listItem.selection.setChecked(ResourceService.getInstance().searchResultList.get(position).isSelected);
        return convertView;
    }

    /**
     * Holder cached in each row's tag with the two text views and the checkbox.
     */
    public final class SearchResultListItem{
    	public TextView printerName;
    	public TextView hostName;
    	public CheckBox selection;
    }
}

/*
 * Lists recent history entries from the string held in ResourceService. Entries are separated by
 * "|" and fields by ";". Field 0 becomes the title, while field 2 formatted with info_print_time
 * and field 1 formatted with info_expire_time_ form the second line. An empty string produces one
 * placeholder row instead.
 */
package com.miteren.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.miteren.android.service.ResourceService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryCode extends Activity {
    /** 创建页面 */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_code);

        ListView lv = (ListView) findViewById(R.id.HistoryCodeListView);

        ArrayList<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        Map<String, Object> lstInstantItem;
        String[] splitArr;
        String[] iSplitArr;
        String strHistoryCode = ResourceService.getInstance().historyCodes;

        // 历史消息
        if (strHistoryCode.compareTo("") != 0) {
            // 只有一条数据
            if (strHistoryCode.indexOf("|") == -1) {
                // 分割
                splitArr = strHistoryCode.split(";");
                lstInstantItem = new HashMap<String, Object>();
                lstInstantItem.put("ItemTitle", splitArr[0]);

                String text = "";
                text += String.format(getString(R.string.info_print_time),
                        splitArr[2]);
                text += String.format(getString(R.string.info_expire_time_),
                        splitArr[1]);

                lstInstantItem.put("ItemText", text);
                data.add(lstInstantItem);
            }
            else {
                // split takes a regular expression, so the pipe must be escaped; an unescaped "|"
                // would split between every character.
                splitArr = strHistoryCode.split("\\|");
                // 只显示最近5条
                for (int i = 0, count = 1; i < splitArr.length && count <= 5; count++, i++) {
                    // An entry with fewer than three fields throws on indexing and is dropped
                    // here, but it still uses one of the five slots.
                    try {
                        iSplitArr = splitArr[i].split(";");

                        lstInstantItem = new HashMap<String, Object>();
                        lstInstantItem.put("ItemTitle", iSplitArr[0]);

                        String text = "";
                        text += String.format(
                                getString(R.string.info_print_time),
                                iSplitArr[2]);
                        text += String.format(
                                getString(R.string.info_expire_time_),
                                iSplitArr[1]);

                        lstInstantItem.put("ItemText", text);
                        data.add(lstInstantItem);
                    } catch (Exception ex) {}
                }
            }
        }
        else {
            // Placeholder row with a blank second line, shown when the history string is empty.
            lstInstantItem = new HashMap<String, Object>();
            lstInstantItem.put("ItemTitle",
                    getString(R.string.info_history_code_empty));
            lstInstantItem.put("ItemText", "");
            data.add(lstInstantItem);

        }

        // 适配
        SimpleAdapter adapter = new SimpleAdapter(this, data,
                R.layout.history_code_listitem, new String[] {
                        "ItemTitle", "ItemText"
                }, new int[] {
                        R.id.ItemTitle, R.id.ItemText
                });

        lv.setAdapter(adapter);
    }

}

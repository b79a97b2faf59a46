/*
 * Row showing a title and a page number, both taken as ready strings in the constructor and never
 * changed afterwards.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;

public class BookFehrsLstItem extends LinearLayout {
    TextView fehrs_lst_item_title , page_no;
    public BookFehrsLstItem(Context context, String title, String pageNo) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_fehrs_lst_item, this);
        fehrs_lst_item_title = (TextView) findViewById(R.id.fehrs_lst_item_title);
        page_no = (TextView) findViewById(R.id.page_no);

        // The page number is shown exactly as passed, so any formatting is up to the caller.
        fehrs_lst_item_title.setText(title);
        page_no.setText(pageNo);


    }


}

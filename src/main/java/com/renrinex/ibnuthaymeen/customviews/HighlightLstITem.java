/*
 * Shows one saved highlight as a list row: the book name when one is given, the note text or,
 * without a note, the highlighted content, a page label and a color dot. Pressing delete opens an
 * AskDialog, and only a confirming answer reaches the HighlightItemClickListener, which receives
 * the highlight to remove. Everything is set up once, in the constructor.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.dialogs.AskDialog;
import com.renrinex.ibnuthaymeen.interfaces.HighlightItemClickListener;
import com.renrinex.ibnuthaymeen.interfaces.OnSelectOperationListener;
import com.gallelio.model.Highlight;

public class HighlightLstITem extends LinearLayout {
     TextView note_title;
     TextView note_page_no;
     TextView book_title;
     ImageButton btn_note_color;
     ImageButton btn_delete_note;


    public HighlightLstITem(Context context, String pageNo,  Highlight highlight, String bookName, HighlightItemClickListener itemClickListener) {

        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.notes_lst_item, this);

       note_title=findViewById (R.id.note_title);
       note_page_no=findViewById (R.id.note_page_no);
        book_title=findViewById (R.id.book_title);
        btn_note_color=findViewById (R.id.btn_note_color);
        btn_delete_note=findViewById (R.id.btn_delete_note);

        // A null or empty book name hides the title with GONE, so it takes no space in the row.
        if(bookName!=null && !bookName.isEmpty ()){
            book_title.setVisibility (VISIBLE);
            book_title.setText (bookName);
        }
        else {
            book_title.setVisibility (GONE);
        }
        if (highlight.getNote ()!=null && !highlight.getNote ().isEmpty ()) {
            note_title.setText (highlight.getNote ());
        }else {
            note_title.setText (highlight.getContent ());
        }

        // The label is the page_text string resource, a space, then the caller's page text; for
        // pageNo "12" it ends in " 12".
        note_page_no.setText (context.getResources ().getString (R.string.page_text)+" "+pageNo);
        btn_delete_note.setOnClickListener (new OnClickListener () {
            @Override
            public void onClick(View v) {

                // With no listener the button does nothing, not even open the dialog.
                if (itemClickListener!=null){
                    AskDialog dialog=new AskDialog (context, getResources ().getString (R.string.delete), getResources ().getString (R.string.ask_to_delete));
                    dialog.setListener (new OnSelectOperationListener () {
                        @Override
                        public void selectedOperation(int opCode) {
                            // 1 means the user confirmed the deletion
                            if(opCode ==1){
                                itemClickListener.btnDeleteClicked (highlight);

                            }else {
                                // Any other code only closes the dialog; the confirm branch does
                                // not dismiss it here.
                                dialog.dismiss ();
                            }
                        }
                    });
                    dialog.show ();

                }
            }
        });

        // The style is tested with contains in the order blue, green, pink, yellow, and the first
        // match sets the dot, so a style holding several color names shows the earliest; a style
        // with none, such as the transparent constant, keeps the layout's default image.
        if (highlight.getStyle ().contains (HighlightWindow.HIGHLIGHT_COLOR_BLUE)){
            btn_note_color.setImageResource (R.drawable.blue_circle);
        }else if (highlight.getStyle ().contains (HighlightWindow.HIGHLIGHT_COLOR_GREEN)){
            btn_note_color.setImageResource (R.drawable.green_circle);
        }else if (highlight.getStyle ().contains (HighlightWindow.HIGHLIGHT_COLOR_PINK)){
            btn_note_color.setImageResource (R.drawable.pink_circle);
        }else if (highlight.getStyle ().contains (HighlightWindow.HIGHLIGHT_COLOR_YELLOW)){
            btn_note_color.setImageResource (R.drawable.yellow_circle);
        }

    }
}

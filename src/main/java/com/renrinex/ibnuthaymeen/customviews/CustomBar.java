/*
 * Provides a top bar with a title, a search field and back, menu and books buttons, built through
 * the attribute-set constructor used for layout inflation. The constructor inflates the bar's
 * layout into itself and then wires each button to pass its tap to one OnBarClickedListener set
 * through setBarListener. Taps made before a listener is set, or after it is set to null, do
 * nothing.
 */
package com.renrinex.ibnuthaymeen.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrinex.ibnuthaymeen.R;
import com.renrinex.ibnuthaymeen.interfaces.OnBarClickedListener;

public class CustomBar extends LinearLayout  {
    EditText searchEditText;
    TextView txt_barTitle;
    ImageButton btn_back, btn_menu,btn_book;
    /**
     * Receives all three button events; it may be null, which every click handler checks.
     */
    OnBarClickedListener barListener;
    Context mContext;
    public CustomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext=context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.custom_bar, this);
        initialize ();

    }

    private void initialize() {

        txt_barTitle=findViewById (R.id.custombar_txt_title);
        btn_back=findViewById (R.id.custombar_btn_back);
        btn_menu=findViewById (R.id.custombar_btn_menu);
        btn_book=findViewById (R.id.custombar_books);
        searchEditText=findViewById (R.id.custombar_search);
        btn_back.setOnClickListener (new OnClickListener () {
            @Override
            public void onClick(View v) {
                if(barListener!=null){
                    barListener.onBackSelected ();
                }
            }
        });
        btn_menu.setOnClickListener (new OnClickListener () {
            @Override
            public void onClick(View v) {
                if(barListener!=null){
                    barListener.onMenuSelected ();
                }
            }
        });

        btn_book.setOnClickListener (new OnClickListener () {
            @Override
            public void onClick(View v) {
                if(barListener!=null){

                    barListener.onBooksSelected ();
                }
            }
        });

    }

    /**
     * Returns the search field looked up during construction; the bar itself adds no listeners to
     * it.
     */
    public EditText getSearchEditText() {
        return searchEditText;
    }

    public void setTitle(String title) {
        if(txt_barTitle!=null)
        txt_barTitle.setText (title);
    }

    /**
     * Each flag shows its view when true and sets it to GONE when false, so a hidden item frees
     * its space in the bar instead of leaving a gap; for example (true, false, true, false, false)
     * leaves only the back button and the title.
     */
    public void setIconsVisibility(boolean isBackVisible, boolean isBooksVisible, boolean isTitleVisible, boolean isSearchVisible, boolean isMenuVisible) {
        btn_back.setVisibility (isBackVisible ?VISIBLE :GONE);
        btn_book.setVisibility (isBooksVisible ?VISIBLE :GONE);
        txt_barTitle.setVisibility (isTitleVisible ?VISIBLE :GONE);
        searchEditText.setVisibility (isSearchVisible ?VISIBLE :GONE);
        btn_menu.setVisibility (isMenuVisible ?VISIBLE :GONE);
    }

    public void setBarListener(OnBarClickedListener barListener) {
        this.barListener = barListener;
    }
}
